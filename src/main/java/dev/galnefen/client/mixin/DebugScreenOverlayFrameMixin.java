package dev.galnefen.client.mixin;

import dev.galnefen.client.settings.GalneFenOverlay;

import net.minecraft.client.gui.components.DebugScreenOverlay;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Forwards each frame duration logged by the debug overlay to Rockstar Shaders' own overlay.
 *
 * <p>{@code require = 0} keeps the mixin dormant instead of failing if the target is missing.
 */
@Mixin(DebugScreenOverlay.class)
public abstract class DebugScreenOverlayFrameMixin {

    /**
     * Receives the duration in nanoseconds, before vanilla logs it.
     */
    @Inject(method = "logFrameDuration", at = @At("HEAD"), require = 0)
    private void galnefen$frame(final long frameDurationNs, final CallbackInfo ci) {
        GalneFenOverlay.onFrame(frameDurationNs);
    }
}
