package dev.galnefen.client.packs.entity;

import dev.galnefen.client.packs.OptiProperties;

import java.io.InputStream;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OptiFine-compatible emissive textures: a texture is emissive when a sibling texture exists at
 * {@code <texture><suffix>.png}, with the suffix taken from {@code optifine/emissive.properties}
 * ({@code suffix.emissive}). This registry resolves those siblings for the current resource manager and
 * answers "base texture -> emissive twin" lookups.
 */
public final class EmissiveTextures {

    private static final Logger LOG = LoggerFactory.getLogger("GalneFen/Emissive");
    // Per-texture base -> emissive (empty = verified absent).
    private static final Map<Identifier, Optional<Identifier>> CACHE = new ConcurrentHashMap<>();

    private static volatile ResourceManager manager;
    private static volatile String suffix;

    private EmissiveTextures() {}

    /** Reload step: forgets cached lookups and reads the emissive suffix of the given resource manager. */
    public static void invalidate(ResourceManager rm) {
        // Cleared before the new manager is set, so no answer from the old packs outlives the
        // reload.
        CACHE.clear();
        manager = rm;
        // Reset first, so a pack without emissive.properties, or one that fails to parse, leaves
        // emission off.
        suffix = null;

        Optional<Resource> props = rm.getResource(Identifier.withDefaultNamespace("optifine/emissive.properties"));
        if (props.isEmpty()) return; // no emissive settings in the active packs
        try (InputStream in = props.get().open()) {
            String s = OptiProperties.read(in).get("suffix.emissive");
            if (s != null && !s.isBlank()) {
                // Surrounding whitespace is stripped, since it would otherwise be glued into every
                // file name.
                suffix = s.strip();
                LOG.info("Emissive textures: suffix '{}'", suffix);
            }
        } catch (Exception e) {
            LOG.warn("Emissive textures: could not read emissive.properties: {}", e.toString());
        }
    }

    /** The configured emissive suffix, or null when none is set. */
    public static String suffix() {
        return suffix;
    }

    /** The emissive twin of {@code base} (texture id), or null when it has none. */
    public static Identifier forTexture(Identifier base) {
        String s = suffix;
        ResourceManager rm = manager;
        // A null suffix or manager means invalidate has not run or found no settings, so there is
        // never a twin.
        if (s == null || rm == null || base == null) return null;
        return CACHE.computeIfAbsent(base, id -> {
            // "textures/entity/creeper/creeper.png" -> "textures/entity/creeper/creeper<suffix>.png"
            String emPath = id.getPath();
            // Ids without a ".png" ending are cached as having no twin.
            if (!emPath.endsWith(".png")) return Optional.empty();
            // Example: with suffix "_e", "entity/zombie.png" becomes "entity/zombie_e.png".
            emPath = emPath.substring(0, emPath.length() - 4) + s + ".png";
            Identifier em = Identifier.tryBuild(id.getNamespace(), emPath);
            return em != null && rm.getResource(em).isPresent() ? Optional.of(em) : Optional.empty();
        }).orElse(null);
    }
}
