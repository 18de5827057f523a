// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;

public record NoiseRouter(DensityFunction chunkSurfaceLevel, DensityFunction depth) {
}
