// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.client.renderer.feature;

import org.joml.Matrix4f;

/** What the features of a frame share: the model-view matrix at prepare time (particles face it). */
public record FeatureFrameContext(Matrix4f modelView) {}
