// Stand-in for Fabric Loader, written from GalneFen's callers; not Fabric's code.
package net.fabricmc.loader.impl;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigSource;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.metadata.ModMetadata;

/** The loader: every fabric.mod.json on the class path is a mod. */
public final class StandInLoader implements FabricLoader {
    public static final StandInLoader INSTANCE = new StandInLoader();
    private static final Set<String> HOST_IDS = Set.of("minecraft", "fabricloader", "fabric-api", "java");

    /** One fabric.mod.json: its id, version, mixin configs and entry point classes by key. */
    public record Mod(String id, String version, List<String> mixins, Map<String, List<String>> entrypoints)
            implements ModContainer, ModMetadata, Version, IMixinConfigSource {
        @Override public ModMetadata getMetadata() { return this; }
        @Override public String getId() { return id; }
        @Override public String getDescription() { return "mod " + id; }
        @Override public Version getVersion() { return this; }
        @Override public String getFriendlyString() { return version; }
    }

    private List<Mod> mods;

    private StandInLoader() {}

    public synchronized List<Mod> mods() {
        if (mods != null) return mods;
        List<Mod> found = new ArrayList<>();
        try {
            for (URL url : Collections.list(ClassLoader.getSystemResources("fabric.mod.json"))) {
                try (Reader in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    found.add(parse(JsonParser.parseReader(in).getAsJsonObject()));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("reading fabric.mod.json", e);
        }
        return mods = List.copyOf(found);
    }

    private static Mod parse(JsonObject json) {
        List<String> mixins = new ArrayList<>();
        if (json.has("mixins")) {
            // Each entry's environment is ignored here, so every listed config is used on both
            // sides, whereas Fabric Loader applies a config only in the environment it names.
            for (JsonElement m : json.getAsJsonArray("mixins")) {
                // A mixins entry is a file name or {"config": name, "environment": ...}.
                mixins.add(m.isJsonObject() ? m.getAsJsonObject().get("config").getAsString() : m.getAsString());
            }
        }
        Map<String, List<String>> entrypoints = new java.util.LinkedHashMap<>();
        if (json.has("entrypoints")) {
            for (var e : json.getAsJsonObject("entrypoints").entrySet()) {
                List<String> classes = new ArrayList<>();
                for (JsonElement c : e.getValue().getAsJsonArray()) {
                    classes.add(c.isJsonObject() ? c.getAsJsonObject().get("value").getAsString() : c.getAsString());
                }
                entrypoints.put(e.getKey(), List.copyOf(classes));
            }
        }
        // A fabric.mod.json without a version gets "0" here, whereas Fabric Loader rejects it.
        return new Mod(json.get("id").getAsString(), json.has("version") ? json.get("version").getAsString() : "0",
                List.copyOf(mixins), Map.copyOf(entrypoints));
    }

    @Override
    public Optional<ModContainer> getModContainer(String id) {
        return mods().stream().filter(m -> m.id().equals(id)).map(m -> (ModContainer) m).findFirst();
    }

    @Override
    public boolean isModLoaded(String id) {
        // The host ids count as loaded even with no fabric.mod.json for them, fabric-api included.
        // The fabric.standin.mods property can add more ids, separated by commas. Fabric Loader
        // reports only the mods it found.
        if (HOST_IDS.contains(id) || getModContainer(id).isPresent()) return true;
        for (String extra : System.getProperty("fabric.standin.mods", "").split(",")) {
            if (extra.strip().equals(id)) return true;
        }
        return false;
    }

    @Override
    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> out = new ArrayList<>();
        for (Mod mod : mods()) {
            for (String name : mod.entrypoints().getOrDefault(key, List.of())) {
                try {
                    Class<?> c = Class.forName(name, true, ClassLoader.getSystemClassLoader());
                    // Only the no-argument constructor is used, and any adapter is ignored.
                    // Fabric's default adapter also takes Class::field and Class::method values,
                    // and Fabric Loader reports failures as EntrypointException.
                    out.add(type.cast(c.getDeclaredConstructor().newInstance()));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("entry point " + key + " of " + mod.id() + ": " + name, e);
                }
            }
        }
        return out;
    }

    @Override
    public Path getGameDir() {
        String dir = System.getProperty("fabric.gameDir");
        return (dir == null ? Path.of("") : Path.of(dir)).toAbsolutePath().normalize();
    }

    @Override
    public Path getConfigDir() {
        Path config = getGameDir().resolve("config");
        try {
            return Files.createDirectories(config);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public boolean isDevelopmentEnvironment() {
        return Boolean.getBoolean("fabric.development");
    }
}
