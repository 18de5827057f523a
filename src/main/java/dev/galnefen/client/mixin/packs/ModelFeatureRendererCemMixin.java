package dev.galnefen.client.mixin.packs;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.galnefen.client.packs.cem.CemRuntime;

import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * CEM on submitted models (feature layers and block entities): the rig animates after the model's
 * own setupAnim, each time a submit is drawn.
 */
@Mixin(ModelFeatureRenderer.class)
public abstract class ModelFeatureRendererCemMixin {

    /**
     * This runs on every prepareModel call, so a model shared by several submits is posed again
     * for each of them. The original runs first, so the rig's pose comes last.
     */
    @WrapOperation(method = "prepareModel", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/model/Model;setupAnim(Ljava/lang/Object;)V"))
    private void galnefen$cemAnimate(Model<?> model, Object state, Operation<Void> original) {
        original.call(model, state);
        CemRuntime.hookSeen("feature", model, state);
        CemRuntime.afterSetupAnim(model.root(), state);
    }

}
