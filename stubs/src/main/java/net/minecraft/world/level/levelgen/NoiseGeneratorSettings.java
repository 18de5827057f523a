// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.world.level.levelgen;

public record NoiseGeneratorSettings(NoiseRouter noiseRouter, int seaLevel) {
    // The surface is the ground height; depth falls by 1/128 per block and crosses zero there.
    public static final NoiseGeneratorSettings OVERWORLD = new NoiseGeneratorSettings(new NoiseRouter(
        (noise, x, y, z) -> noise.surfaceHeight(x, z),
        (noise, x, y, z) -> (noise.surfaceHeight(x, z) - y) / 128.0), 63);
}
