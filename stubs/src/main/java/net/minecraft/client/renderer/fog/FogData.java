// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.client.renderer.fog;

/** Fog distances of the frame, in blocks. */
public class FogData {
    public float environmentalStart, environmentalEnd = 1024f, renderDistanceEnd = 1024f, skyEnd = 1024f, cloudEnd = 1024f;
}
