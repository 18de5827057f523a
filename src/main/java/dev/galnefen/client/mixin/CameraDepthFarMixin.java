package dev.galnefen.client.mixin;

import dev.galnefen.client.lod.LodRenderer;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Extends the camera's depth-far at the end of vanilla's update to the range the
 *  LOD renderer wants, never shrinking it. */
@Mixin(Camera.class)
public abstract class CameraDepthFarMixin {

    @Shadow
    private float depthFar;

    /**
     * Runs at TAIL so vanilla has already set depthFar for this frame; an earlier hook would be
     * overwritten.
     */
    @Inject(method = "update", at = @At("TAIL"))
    private void galnefen$extendDepthFar(DeltaTracker deltaTracker, CallbackInfo ci) {
        float wanted = LodRenderer.wantedDepthFar();
        // Only ever raises the value, so a smaller LOD range never clips vanilla's own view
        // distance.
        if (wanted > depthFar) {
            depthFar = wanted;
        }
    }
}
