package dev.galnefen.client.packs.cem;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Scans and caches the CEM models under {@code optifine/cem} merged over every pack, keyed by file
 * name (lower-case, extension-less). Cleared via {@link #invalidate()}.
 *
 * <p>Part models ({@code .jpm}) may live next to their {@code .jem} or under {@code optifine/cem};
 * texture paths may be {@code ./x.png} (relative to the {@code .jem}), {@code &lt;ns&gt;:&lt;path&gt;}
 * or {@code ~/x.png} (relative to {@code optifine/}).
 */
public final class CemLibrary {
    private static final Logger LOG = LoggerFactory.getLogger("GalneFen/CEM");

    /**
     * Null means not yet scanned; volatile so a map built by one thread is fully visible to
     * others.
     */
    private static volatile Map<String, JemFile> models;
    private CemLibrary() {}

    public static void invalidate() {
        // The next get() rescans; JemFile instances already handed out stay with their callers.
        models = null;
    }

    /**
     * Returns the cached model for {@code name}, parsing all CEM models lazily on first request.
     */
    public static JemFile get(ResourceManager rm, String name) {
        // The field is read once, so a concurrent invalidate() between the check and the lookup
        // cannot yield null.
        Map<String, JemFile> all = models;
        if (all == null) {
            synchronized (CemLibrary.class) {
                // Rechecked under the lock so that simultaneous first calls scan only once.
                if (models == null) models = scan(rm);
                all = models;
            }
        }
        return all.get(name);
    }

    /** True if any CEM model is present. */
    public static boolean any(ResourceManager rm) {
        get(rm, "");
        // The get call above runs only to force the scan; its result is discarded.
        return !models.isEmpty();
    }

    private static Map<String, JemFile> scan(ResourceManager rm) {
        Map<String, JemFile> out = new HashMap<>();
        for (Map.Entry<Identifier, Resource> entry : rm
                .listResources("optifine/cem", id -> id.getPath().endsWith(".jem"))
                .entrySet()) {
            Identifier id = entry.getKey();
            String path = id.getPath();
            // Drops the directory and ".jem": "optifine/cem/mobs/Zombie.jem" becomes "zombie". The
            // namespace and directory are not part of the key, so equal file names collide.
            String name = path.substring(path.lastIndexOf('/') + 1, path.length() - 4).toLowerCase(Locale.ROOT);
            // First entry wins on name collision.
            if (out.containsKey(name)) continue;
            // Keeps the trailing slash, e.g. "optifine/cem/mobs/", so file names can be appended
            // directly.
            String dir = path.substring(0, path.lastIndexOf('/') + 1);
            try (Reader reader = entry.getValue().openAsReader()) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                JemFile parsed = JemFile.parse(json, subModel -> loadJpm(rm, id.getNamespace(), dir, subModel));
                // Recorded so texture() can resolve relative specs against this file's location.
                parsed.sourceNs = id.getNamespace();
                parsed.sourceDir = dir;
                out.put(name, parsed);
            } catch (Exception e) {
                // An unreadable or malformed file is logged and skipped; the scan goes on.
                LOG.warn("CEM: could not read {}: {}", id, e.toString());
            }
        }
        if (!out.isEmpty()) LOG.info("CEM: {} custom model(s): {}", out.size(), out.keySet());
        return out;
    }

    /**
     * Resolve a texture spec to an identifier in the source namespace: {@code ./x}/relative to the
     * {@code .jem} dir, {@code ~/x} relative to {@code optifine/}, {@code &lt;ns&gt;:&lt;path&gt;}, or
     * a bare file name next to the {@code .jem}.
     */
    public static Identifier texture(JemFile model, String spec) {
        if (spec == null || spec.isBlank()) return null;
        String s = spec.strip();
        // ".png" is appended before the ':' test, so "ns:tex/a" becomes "ns:tex/a.png".
        if (!s.endsWith(".png")) s = s + ".png";
        if (s.contains(":")) return Identifier.tryParse(s);
        String path;
        // With sourceDir "optifine/cem/": "./zombie.png" gives "optifine/cem/zombie.png",
        // "~/a.png" gives "optifine/a.png", and a path with '/' but neither prefix is taken from
        // the namespace root.
        if (s.startsWith("./")) path = model.sourceDir + s.substring(2);
        else if (s.startsWith("~/")) path = "optifine/" + s.substring(2);
        else if (!s.contains("/")) path = model.sourceDir + s;
        else path = s;
        return Identifier.tryBuild(model.sourceNs, path);
    }

    private static JsonObject loadJpm(ResourceManager rm, String ns, String dir, String subModel) {
        // ".jpm" is appended unless present; a name containing ':' is used as a full identifier.
        String name = subModel.endsWith(".jpm") ? subModel : subModel + ".jpm";
        String[] candidates;
        if (name.contains(":")) {
            candidates = new String[] {name};
        } else if (name.startsWith("optifine/") || name.startsWith("textures/")) {
            // Absolute reference within the source namespace.
            candidates = new String[] {ns + ":" + name};
        } else {
            // Bare part name: look next to the .jem, then under optifine/cem/.
            candidates = new String[] {
                ns + ":" + dir + name, ns + ":optifine/cem/" + name
            };
        }
        // Candidates are tried in order, and a read failure falls through to the next: dir
        // "optifine/cem/mobs/" with "arm" tries "ns:optifine/cem/mobs/arm.jpm", then
        // "ns:optifine/cem/arm.jpm".
        for (String candidate : candidates) {
            Identifier id = Identifier.tryParse(candidate);
            if (id == null) continue;
            Optional<Resource> res = rm.getResource(id);
            if (res.isEmpty()) continue;
            try (Reader reader = res.get().openAsReader()) {
                return JsonParser.parseReader(reader).getAsJsonObject();
            } catch (Exception e) {
                LOG.warn("CEM: could not read part model {}: {}", id, e.toString());
            }
        }
        LOG.warn("CEM: part model '{}' not found next to {}", subModel, dir);
        // Null when no candidate could be read; this null is what JemFile.parse receives for the
        // part.
        return null;
    }
}
