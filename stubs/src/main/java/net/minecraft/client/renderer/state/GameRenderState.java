// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.client.renderer.state;

/** The state extracted for one frame of the game renderer. */
public class GameRenderState {
    public final LightmapRenderState lightmapRenderState = new LightmapRenderState();
    public final OptionsRenderState optionsRenderState = new OptionsRenderState();
}
