// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.client.renderer.state.level;

public class WorldBorderRenderState {
    public double minX, maxX, minZ, maxZ, alpha;
    public int tint;
}
