/*
 * Cancels the list background and separator extraction whenever
 * GalneFenSubScreen.seeThroughActive() is true, leaving the entries drawn over whatever lies
 * behind. The flag is checked on every call, so the vanilla look returns as soon as it turns
 * false.
 */
package dev.galnefen.client.mixin;

import dev.galnefen.client.settings.GalneFenSubScreen;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSelectionList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips a list's background and separators while a see-through sub-screen is active.
 */
@Mixin(AbstractSelectionList.class)
public abstract class SelectionListSeeThroughMixin {
    @Inject(method = "extractListBackground", at = @At("HEAD"), cancellable = true)
    private void galnefen$skipBackground(GuiGraphicsExtractor g, CallbackInfo ci) {
        if (GalneFenSubScreen.seeThroughActive()) {
            ci.cancel();
        }
    }

    @Inject(method = "extractListSeparators", at = @At("HEAD"), cancellable = true)
    private void galnefen$skipSeparators(GuiGraphicsExtractor g, CallbackInfo ci) {
        if (GalneFenSubScreen.seeThroughActive()) {
            ci.cancel();
        }
    }
}
