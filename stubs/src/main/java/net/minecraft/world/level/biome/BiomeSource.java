// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.world.level.biome;

import net.minecraft.world.level.levelgen.RandomState;

// Biomes follow the terrain of the stand-in's generator (see RandomState).
public final class BiomeSource {
    public BiomeResolver createUncachedResolver(RandomState state) {
        return (qx, qy, qz) -> Biomes.holder(state.biomeAt((qx << 2) + 2, (qz << 2) + 2));
    }
}
