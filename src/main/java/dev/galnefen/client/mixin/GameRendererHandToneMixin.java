package dev.galnefen.client.mixin;

import com.mojang.blaze3d.pipeline.RenderTarget;

import dev.galnefen.client.gpu.HandTone;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.state.OptionsRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.PlayerRenderState;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Tones the first-person hand: meters the main target before {@code render3dHud}
 * and applies the tone after it, using the HUD depth target when the hand was drawn
 * with its own depth.
 *
 * <p>{@code require = 0} keeps the mixin dormant if the target is missing.
 */
@Mixin(GameRenderer.class)
public abstract class GameRendererHandToneMixin {

    @Shadow @Final private RenderTarget mainRenderTarget;
    @Shadow @Final private RenderTarget hud3DTarget;

    /**
     * Meters before the hand is drawn, so the reading excludes the hand itself.
     */
    @Inject(method = "render3dHud", at = @At("HEAD"), require = 0)
    private void galnefen$handMeter(final CameraRenderState camera, final PlayerRenderState player,
            final OptionsRenderState options, final boolean hudDepth, final CallbackInfo ci) {
        HandTone.meter(this.mainRenderTarget);
    }

    @Inject(method = "render3dHud", at = @At("TAIL"), require = 0)
    private void galnefen$handTone(final CameraRenderState camera, final PlayerRenderState player,
            final OptionsRenderState options, final boolean hudDepth, final CallbackInfo ci) {
        // Uses the HUD depth target only when the hand had its own depth and that target exists;
        // otherwise the main target's depth.
        final RenderTarget depthSource = hudDepth && this.hud3DTarget != null ? this.hud3DTarget : this.mainRenderTarget;
        HandTone.tone(this.mainRenderTarget, depthSource.getDepthTextureView());
    }
}
