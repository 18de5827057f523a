package dev.galnefen.client.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.galnefen.client.GalneFenClient;
import dev.galnefen.client.gpu.FrameCapture;
import dev.galnefen.client.gpu.PipelineStatus;
import dev.galnefen.client.gpu.GalneFenPipelines;
import dev.galnefen.client.gpu.ViewLifecycle;
import dev.galnefen.client.settings.GalneFenZoom;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Defers GameRenderer's {@code bobView} (view bob). While {@link GalneFenClient#isActive()} and the bob-warp
 * pipeline is usable, the bob is run into a scratch {@code PoseStack} and its pose and projection are cached in
 * {@link FrameCapture} for a later warp pass instead of being applied to the level pose stack. Otherwise
 * {@code bobView} is applied in place as in vanilla.
 */
@Mixin(GameRenderer.class)
public abstract class GameRendererLevelBobMixin {

    /**
     * Shadow of the private vanilla bobView so the redirect can run the original bob into any pose
     * stack, either the caller's or a scratch one.
     */
    @Shadow private void bobView(CameraRenderState cameraState, PoseStack poseStack) { throw new AssertionError(); }

    // Clear the cached bob each frame (default on) so a frame without a warp cannot reuse stale warp params. Set the
    // system property {@code galnefen.bobClearEachFrame} to {@code false} to turn this off.
    private static final boolean CLEAR_EACH_FRAME = !"false".equals(System.getProperty("galnefen.bobClearEachFrame"));

    /**
     * Runs before any bob capture in the frame, so the cache is emptied first and setBob later in
     * the same frame is the only value a warp can see.
     */
    @Inject(method = "renderLevel", at = @At("HEAD"))
    private void galnefen$frameStart(final CallbackInfo ci) {
        if (CLEAR_EACH_FRAME) FrameCapture.clearBob();
        ViewLifecycle.onFrame();
    }

    /**
     * Replaces the single bobView call in renderLevel; every path either applies the bob in place
     * or caches it, never both.
     */
    @Redirect(method = "renderLevel", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/GameRenderer;bobView(Lnet/minecraft/client/renderer/state/level/CameraRenderState;Lcom/mojang/blaze3d/vertex/PoseStack;)V"))
    private void galnefen$deferBob(final GameRenderer self, final CameraRenderState cameraState, final PoseStack poseStack) {
        // Under zoom, scale the bob weight by the relative-FOV factor; the original value is always restored afterwards.
        float saved = Float.NaN;
        float rel = GalneFenZoom.relativeBobScale();
        // A factor at or above 0.999 is treated as no zoom and leaves bob untouched; a null entity
        // state skips scaling, and saved staying NaN marks that nothing needs restoring.
        if (rel < 0.999F && cameraState.entityRenderState != null) {
            saved = cameraState.entityRenderState.bob;
            cameraState.entityRenderState.bob = saved * rel;
        }
        try {
            // Any one of these missing (pack inactive, bob post-processing off, or the warp
            // pipeline unusable) falls back to the vanilla in-place bob.
            if (!GalneFenClient.isActive() || !FrameCapture.BOB_POST || !PipelineStatus.usable(GalneFenPipelines.BOB_WARP)) {
                bobView(cameraState, poseStack);
                // Clearing here also matters when CLEAR_EACH_FRAME is off, since otherwise an
                // earlier frame's cached bob could be warped on top of this in-place bob.
                FrameCapture.clearBob(); // this frame applies the bob in place; don't warp
                return;
            }
            // Run bob into a scratch stack so the caller's stack stays unbobbed; the cached pose is applied later by the warp.
            final PoseStack captured = new PoseStack();
            // The scratch stack starts at identity, so its last pose holds the bob transform
            // alone.
            bobView(cameraState, captured);
            FrameCapture.setBob(captured.last().pose(), cameraState.projectionMatrix);
        } finally {
            // Runs on every path, including an exception from bobView, so the scaled weight never
            // leaks into later users of the state.
            if (!Float.isNaN(saved)) cameraState.entityRenderState.bob = saved; // restore the shared CameraRenderState
        }
    }
}
