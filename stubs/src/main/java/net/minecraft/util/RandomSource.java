// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.util;

import java.util.SplittableRandom;

public interface RandomSource {
    void setSeed(long seed);
    int nextInt(int bound);
    float nextFloat();

    /**
     * The same seed gives other numbers here than in the game, whose seeded source follows
     * java.util.Random's generator.
     */
    static RandomSource create(long seed) {
        return new RandomSource() {
            private SplittableRandom r = new SplittableRandom(seed);
            @Override public void setSeed(long s) { r = new SplittableRandom(s); }
            @Override public int nextInt(int bound) { return r.nextInt(bound); }
            @Override public float nextFloat() { return (float) r.nextDouble(); }
        };
    }
}
