// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

// The biomes the stand-in's generator places.
public final class Biomes {
    private Biomes() {}

    /**
     * Biome values are built in code here; in the game this class holds only keys, and biomes come
     * from data-driven registries.
     */
    public static final Registry<Biome> REGISTRY = new Registry<>(Registries.BIOME);

    public static final ResourceKey<Biome> OCEAN = register("ocean", new Biome(0.5f, true, 0x8EB971, 0x71A74D, 0x3F76E4));
    public static final ResourceKey<Biome> BEACH = register("beach", new Biome(0.8f, true, 0x91BD59, 0x77AB2F, 0x3F76E4));
    public static final ResourceKey<Biome> PLAINS = register("plains", new Biome(0.8f, true, 0x91BD59, 0x77AB2F, 0x3F76E4));
    public static final ResourceKey<Biome> FOREST = register("forest", new Biome(0.7f, true, 0x79C05A, 0x59AE30, 0x3F76E4));
    public static final ResourceKey<Biome> SNOWY_SLOPES = register("snowy_slopes", new Biome(-0.3f, true, 0x80B497, 0x60A17B, 0x3D57D6));

    private static ResourceKey<Biome> register(String name, Biome biome) {
        return REGISTRY.register(Identifier.withDefaultNamespace(name), biome).key();
    }

    public static Holder<Biome> holder(ResourceKey<Biome> key) { return REGISTRY.getOrThrow(key); }
}
