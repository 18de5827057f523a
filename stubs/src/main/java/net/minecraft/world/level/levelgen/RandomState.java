// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.world.level.levelgen;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;

// The seeded terrain of the stand-in's generator: value noise at a few scales.
// Ground height = 66 + 24 continents (384 blocks) + 8 hills (96) + 2 detail (24), plus mountains
// where a 256-block mask exceeds 0.3. Sea level 63: water fills up to y 62.
public final class RandomState {
    public static final int SNOW_LINE = 100;

    private final long seed;

    private RandomState(long seed) { this.seed = seed; }

    public static RandomState create(long seed) { return new RandomState(seed); }

    public float sampleBlockValueUncached(DensityFunction f, int x, int y, int z) { return (float) f.compute(this, x, y, z); }

    long hash(long salt, long a, long b) {
        long h = seed ^ salt * 0x9E3779B97F4A7C15L ^ a * 0xC2B2AE3D27D4EB4FL ^ b * 0x165667B19E3779F9L;
        h = (h ^ h >>> 30) * 0xBF58476D1CE4E5B9L;
        h = (h ^ h >>> 27) * 0x94D049BB133111EBL;
        return h ^ h >>> 31;
    }

    // In [-1, 1], smooth between lattice points 'scale' blocks apart.
    private double noise(long salt, int x, int z, int scale) {
        int gx = Math.floorDiv(x, scale), gz = Math.floorDiv(z, scale);
        double fx = (double) Math.floorMod(x, scale) / scale, fz = (double) Math.floorMod(z, scale) / scale;
        fx = fx * fx * (3 - 2 * fx);
        fz = fz * fz * (3 - 2 * fz);
        double a = lattice(salt, gx, gz), b = lattice(salt, gx + 1, gz), c = lattice(salt, gx, gz + 1), d = lattice(salt, gx + 1, gz + 1);
        return (a + (b - a) * fx) * (1 - fz) + (c + (d - c) * fx) * fz;
    }

    private double lattice(long salt, int gx, int gz) { return (hash(salt, gx, gz) >>> 11) * 0x1.0p-52 - 1.0; }

    // The y of the topmost ground block.
    public int surfaceHeight(int x, int z) {
        double h = 66 + 24 * noise(1, x, z, 384) + 8 * noise(2, x, z, 96) + 2 * noise(3, x, z, 24);
        double m = noise(4, x, z, 256);
        if (m > 0.3) h += (m - 0.3) * 150;
        return (int) Math.floor(Math.clamp(h, -56, 270));
    }

    public ResourceKey<Biome> biomeAt(int x, int z) { return biomeFor(surfaceHeight(x, z), x, z); }

    ResourceKey<Biome> biomeFor(int h, int x, int z) {
        if (h < 60) return Biomes.OCEAN;
        if (h <= 64) return Biomes.BEACH;
        if (h >= SNOW_LINE) return Biomes.SNOWY_SLOPES;
        return noise(5, x, z, 160) > 0.15 ? Biomes.FOREST : Biomes.PLAINS;
    }
}
