package dev.galnefen.client.mixin;

import dev.galnefen.client.gpu.OutlineProjection;

import net.minecraft.client.renderer.LevelRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Wraps the outline pass with {@link OutlineProjection#begin()} and {@link OutlineProjection#end()}.
 * require=0: a renamed member leaves the outline pass unwrapped instead of breaking startup.
 */
@Mixin(LevelRenderer.class)
public abstract class LevelRendererOutlineMixin {

    /**
     * begin and end bracket executeOutline; if the HEAD hook is missing the RETURN hook still runs
     * end alone.
     */
    @Inject(method = "executeOutline", at = @At("HEAD"), require = 0)
    private void galnefen$outlineProjection(final CallbackInfo ci) {
        OutlineProjection.begin();
    }

    @Inject(method = "executeOutline", at = @At("RETURN"), require = 0)
    private void galnefen$outlineProjectionRestore(final CallbackInfo ci) {
        OutlineProjection.end();
    }
}
