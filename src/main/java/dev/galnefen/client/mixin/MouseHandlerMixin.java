/*
 * Adapts mouse input to the zoom kept in GalneFenZoom. While zooming, camera turning is scaled by
 * the zoom factor; while the zoom key is held in the game view, vertical wheel input adjusts the
 * zoom instead.
 */
package dev.galnefen.client.mixin;

import dev.galnefen.client.settings.GalneFenZoom;

import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MouseHandler.class)
public abstract class MouseHandlerMixin {
    /**
     * The deltas consumed by turnPlayer; scaling them at its head means this turn already uses the
     * reduced movement, for example a factor of 0.25 turns an accumulated 8 into 2.
     */
    @Shadow
    private double accumulatedDX;
    @Shadow
    private double accumulatedDY;
    @Shadow
    @Final
    private Minecraft minecraft;

    /** Scales the accumulated mouse movement by the zoom factor while zooming. */
    @Inject(method = "turnPlayer", at = @At("HEAD"))
    private void galnefen$zoomSensitivity(double now, CallbackInfo ci) {
        if (!GalneFenZoom.zooming()) {
            return;
        }
        float z = GalneFenZoom.factor();
        this.accumulatedDX *= z;
        this.accumulatedDY *= z;
    }

    /** While the zoom key is held, wheel input in the game view adjusts the zoom instead of the vanilla scroll handling. */
    @Inject(method = "onScroll", at = @At("HEAD"), cancellable = true)
    private void galnefen$zoomScroll(long window, double xOffset, double yOffset, CallbackInfo ci) {
        // A zero vertical offset, such as purely horizontal scrolling, falls through to vanilla
        // handling.
        if (!GalneFenZoom.keyHeld() || yOffset == 0.0) {
            return;
        }
        // Only the game window with no overlay and no open screen is redirected; menus keep normal
        // scrolling.
        if (window != this.minecraft.getWindow().handle() || this.minecraft.gui.overlay() != null || this.minecraft.gui.screen() != null) {
            return;
        }
        // With discrete scrolling only the sign is kept, so 2.5 becomes 1.0; a sensitivity of 0.5
        // then yields 0.5.
        double y = this.minecraft.options.discreteMouseScroll().get() ? Math.signum(yOffset) : yOffset;
        y *= this.minecraft.options.mouseWheelSensitivity().get();
        this.minecraft.getFramerateLimitTracker().onInputReceived();
        GalneFenZoom.scroll(y);
        // Cancelling keeps vanilla scroll handling from also acting on this event.
        ci.cancel();
    }
}
