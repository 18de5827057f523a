package dev.galnefen.client.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.galnefen.client.debug.Autopilot;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Autopilot's walk bob: at the point {@code bobView} reads the camera entity's
 * render state, feeds it Autopilot's walk distance with player bob settings
 * (player, bob 0.1), so the vanilla bob formula runs as if walking.
 */
@Mixin(GameRenderer.class)
public abstract class GameRendererBobMixin {

    @Inject(method = "bobView", at = @At("HEAD"))
    private void galnefen$walkBob(
            final CameraRenderState cameraState,
            final PoseStack poseStack, final CallbackInfo ci) {
        final float walk = Autopilot.walkBobDistance();
        // NaN means Autopilot is not walking; without an entity render state there is nothing to
        // feed.
        if (Float.isNaN(walk) || cameraState.entityRenderState == null) return;
        // Player bob is forced on so the vanilla formula uses the walk distance set below.
        cameraState.entityRenderState.isPlayer = true;
        cameraState.entityRenderState.backwardsInterpolatedWalkDistance = walk;
        cameraState.entityRenderState.bob = 0.1F;
    }
}
