package dev.galnefen.client.mixin;

import dev.galnefen.client.GalneFenClient;

import net.minecraft.client.gui.Hud;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Stops vanilla from drawing its own vignette while the shader pack is active: the read of
 * {@code vignetteBrightness} in {@code extractVignette} returns 0. The field itself is left unchanged.
 * {@code require = 0} lets the game start if the target is not found.
 */
@Mixin(Hud.class)
public abstract class HudVignetteMixin {

    /**
     * Read once at class load; changing the property later has no effect.
     */
    private static final boolean KEEP_VANILLA = Boolean.getBoolean("galnefen.vanillaVignette"); // debug escape hatch

    @Redirect(method = "extractVignette", at = @At(value = "FIELD", target = "Lnet/minecraft/client/gui/Hud;vignetteBrightness:F", opcode = Opcodes.GETFIELD), require = 0)
    private float galnefen$packVignetteOnly(final Hud self) {
        // Returning 0 while active skips vanilla's vignette; {@code galnefen.vanillaVignette} restores vanilla drawing.
        if (!KEEP_VANILLA && GalneFenClient.isActive()) return 0.0F;
        // Inactive or escape hatch set: the real field value passes through unchanged.
        return self.vignetteBrightness;
    }
}
