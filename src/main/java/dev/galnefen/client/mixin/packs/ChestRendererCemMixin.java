package dev.galnefen.client.mixin.packs;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import dev.galnefen.client.packs.cem.CemRuntime;

import net.minecraft.client.renderer.blockentity.ChestRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Links the chest model's state (its boxed lid openness), made while the chest submits, to that chest. */
@Mixin(ChestRenderer.class)
public abstract class ChestRendererCemMixin {

    /**
     * This has no ordinal, so it matches every Float.valueOf in submit, and each boxed float there
     * is noted as the lid openness.
     */
    @ModifyExpressionValue(method = "submit", at = @At(value = "INVOKE", target = "Ljava/lang/Float;valueOf(F)Ljava/lang/Float;"))
    private Float galnefen$cemState(Float open) {
        CemRuntime.noteModelState(open);
        return open;
    }

}
