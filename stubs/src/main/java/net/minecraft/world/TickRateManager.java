// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.world;

// The stand-in has no tick freezing or stepping: the game always ticks at its normal rate.
public class TickRateManager {
    public boolean runsNormally() { return true; }
}
