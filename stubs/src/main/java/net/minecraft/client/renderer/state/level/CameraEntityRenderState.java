// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.client.renderer.state.level;

/** What the camera's entity contributes to the view (bobbing, blinding effects). */
public class CameraEntityRenderState {
    public boolean isPlayer, doesMobEffectBlockSky;
    public float backwardsInterpolatedWalkDistance, bob;
}
