package dev.galnefen.client.mixin;

import dev.galnefen.client.GalneFenClient;

import net.minecraft.client.renderer.ScreenEffectRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Drops the vanilla underwater overlay while shaders are active, unless the
 * {@code galnefen.vanillaUnderwaterOverlay} system property asks to keep it.
 */
@Mixin(ScreenEffectRenderer.class)
public abstract class ScreenEffectWaterMixin {
    /**
     * Read once at class load, so changing the property later has no effect.
     */
    @Unique
    private static final boolean KEEP_VANILLA = Boolean.getBoolean("galnefen.vanillaUnderwaterOverlay");

    /**
     * require = 0 lets loading continue if submitWater is absent.
     */
    @Inject(method = "submitWater", at = @At("HEAD"), cancellable = true, require = 0)
    private static void galnefen$packMediumOnly(CallbackInfo ci) {
        // Vanilla is kept when asked for or when shaders are inactive.
        if (KEEP_VANILLA || !GalneFenClient.isActive()) {
            return;
        }
        ci.cancel();
    }
}
