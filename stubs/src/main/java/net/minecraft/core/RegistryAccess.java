// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.core;

import java.util.Map;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.levelgen.presets.WorldPresets;

// The registries a level sees: the built-in ones plus the world's biomes and presets.
public final class RegistryAccess implements HolderLookup.Provider {
    public static final RegistryAccess INSTANCE = new RegistryAccess();

    private RegistryAccess() {}

    private static Map<ResourceKey<?>, Registry<?>> registries() {
        // Only these four resolve; the game's access also holds entity types.
        return Map.of(Registries.BLOCK, BuiltInRegistries.BLOCK, Registries.ITEM, BuiltInRegistries.ITEM,
            Registries.BIOME, Biomes.REGISTRY, Registries.WORLD_PRESET, WorldPresets.REGISTRY);
    }

    @Override @SuppressWarnings("unchecked")
    public <T> Registry<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> key) {
        Registry<?> r = registries().get(key);
        if (r == null) throw new IllegalStateException("Missing registry: " + key);
        return (Registry<T>) r;
    }
}
