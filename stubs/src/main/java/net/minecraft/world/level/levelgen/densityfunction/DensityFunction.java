// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.world.level.levelgen.densityfunction;

import net.minecraft.world.level.levelgen.RandomState;

public interface DensityFunction {
    double compute(RandomState noise, int x, int y, int z);
}
