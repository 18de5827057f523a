package dev.galnefen.client.mixin;

import dev.galnefen.client.settings.GalneFenZoom;

import net.minecraft.client.Camera;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Applies the user's zoom by scaling the fov vanilla computes in
 * {@code calculateFov}. Panoramic (cubemap) frames are never zoomed, and a zoom
 * factor of 1 or more leaves the fov untouched.
 *
 * <p>By default the zoomed fov is recomputed as the angle whose tangent is vanilla's
 * tangent times the zoom factor, since the perspective projection is linear in the
 * tangent of the half angle.
 */
@Mixin(Camera.class)
public abstract class CameraMixin {

    /** {@code -Dgalnefen.zoom.linearFov=true} opts into plain linear scaling
     *  of the fov instead. */
    private static final boolean LINEAR_FOV =
            java.lang.Boolean.getBoolean("galnefen.zoom.linearFov");

    @Shadow
    public abstract boolean isPanoramicMode();

    /**
     * Hooked at RETURN so the scaling applies to vanilla's final fov, including its own modifiers.
     */
    @Inject(method = "calculateFov", at = @At("RETURN"), cancellable = true)
    private void galnefen$zoomFov(float partialTick, CallbackInfoReturnable<Float> cir) {
        // Panoramic frames are cubemap faces and need their fixed fov, so zoom is skipped.
        if (isPanoramicMode()) {
            return;
        }
        float z = GalneFenZoom.factor();
        // A factor of 1 or more would mean no zoom or a zoom-out; only narrowing is applied.
        if (z >= 1.0F) {
            return;
        }
        float fov = cir.getReturnValue();
        if (LINEAR_FOV) {
            // Plain linear scaling, behind the opt-in property above.
            cir.setReturnValue(fov * z);
            return;
        }
        // tan(zoomedHalfFov) = z * tan(fov/2). The fov is clamped to stay positive
        // so the projection cannot invert.
        double half = Math.toRadians(Math.max(fov, 0.001F) * 0.5);
        // Example: fov 70 and z 0.5 give half 35 degrees, tan 0.700, times 0.5 is 0.350, atan
        // 19.3, so about 38.6 degrees rather than the linear 35.
        cir.setReturnValue((float) Math.toDegrees(2.0 * Math.atan(Math.tan(half) * z)));
    }
}
