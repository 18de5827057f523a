/*
 * Intercepts every projection matrix passed to getBuffer and records its unjittered form. When the
 * client is active and jitter is enabled, it substitutes a jittered copy, so
 * FrameCapture.setProjection receives whichever matrix is actually used.
 */
package dev.galnefen.client.mixin;

import dev.galnefen.client.GalneFenClient;
import dev.galnefen.client.gpu.FrameCapture;

import net.minecraft.client.renderer.ProjectionMatrixBuffer;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(ProjectionMatrixBuffer.class)
public abstract class ProjectionMatrixBufferMixin {
    /** Scratch matrix reused for the jittered projection. */
    @Unique
    private static final Matrix4f GALNEFEN$JITTERED = new Matrix4f();

    /** Records the projection and, when jitter is enabled, replaces it with a jittered copy. */
    @ModifyVariable(method = "getBuffer(Lorg/joml/Matrix4f;)Lcom/mojang/renderpearl/api/buffers/GpuBufferSlice;", at = @At("HEAD"), argsOnly = true)
    private Matrix4f galnefen$jitterProjection(Matrix4f projectionMatrix) {
        // Stored before the branch, so the unjittered projection is recorded on both paths.
        FrameCapture.setProjectionUnjittered(projectionMatrix);
        if (!GalneFenClient.isActive() || !FrameCapture.jitterEnabled()) {
            FrameCapture.setProjection(projectionMatrix);
            return projectionMatrix;
        }
        // The jitter advances on every jittered getBuffer call, using the current window size.
        FrameCapture.advanceJitter(FrameCapture.windowWidth(), FrameCapture.windowHeight());
        // The shared scratch matrix is the destination, so no matrix is allocated per call, but
        // each call overwrites the previous result.
        Matrix4f jittered = FrameCapture.jittered(projectionMatrix, GALNEFEN$JITTERED);
        FrameCapture.setProjection(jittered);
        return jittered;
    }
}
