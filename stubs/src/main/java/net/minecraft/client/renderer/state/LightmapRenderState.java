// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.client.renderer.state;

import org.joml.Vector3f;

/** What the lightmap is computed from this frame. */
public class LightmapRenderState {
    public float skyFactor = 1f, brightness = 0.5f, darknessEffectScale, nightVisionEffectIntensity, bossOverlayWorldDarkening;
    public Vector3f skyLightColor = new Vector3f(1f, 1f, 1f);
}
