/*
 * Drives CemRuntime's frame timing from the head of GameRenderer.renderLevel.
 */
package dev.galnefen.client.mixin.packs;

import dev.galnefen.client.packs.cem.CemRuntime;

import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Ticks the CEM clock once per rendered frame. */
@Mixin(GameRenderer.class)
public abstract class CemFrameClockMixin {

    @Inject(method = "renderLevel", at = @At("HEAD"), require = 0)
    private void galnefen$cemClock(CallbackInfo ci) {
        // The clock advances only while CEM is enabled; when it is off, frameStart is not called.
        if (CemRuntime.enabled()) CemRuntime.frameStart();
    }

}
