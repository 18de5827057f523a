package dev.galnefen.client.mixin;

import dev.galnefen.client.GalneFenClient;

import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Reports improved transparency as off while the shader pack is active, so the level renderer takes the classic
 * transparency path that the main-pass split hooks into. The stored option itself is not changed.
 */
@Mixin(GameRenderer.class)
public abstract class GameRendererTransparencyMixin {

    /**
     * Cancels at HEAD only while active; when inactive the vanilla method runs and returns the
     * stored option.
     */
    @Inject(method = "useImprovedTransparency", at = @At("HEAD"), cancellable = true)
    private void galnefen$classicWhileActive(final CallbackInfoReturnable<Boolean> cir) {
        if (GalneFenClient.isActive()) cir.setReturnValue(false);
    }
}
