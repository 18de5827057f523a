package dev.galnefen.client.mixin.packs;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.galnefen.client.packs.entity.EmissiveLayer;
import dev.galnefen.client.packs.entity.FactsHolder;
import dev.galnefen.client.packs.entity.RandomTextures;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Per-entity texture applicators on every living entity renderer: an emissive overlay
 * layer, and random textures (the base texture identifier used for the render type is
 * swapped for a variant matched against the entity facts on the render state).
 */
@Mixin(LivingEntityRenderer.class)
public abstract class LivingEntityRendererTexturesMixin<S extends LivingEntityRenderState, M extends EntityModel<? super S>> {

    @Shadow
    protected abstract boolean addLayer(RenderLayer<S, M> layer);

    /** Adds the emissive overlay layer to every living entity renderer. */
    @Inject(method = "<init>", at = @At("TAIL"))
    private void galnefen$emissive(EntityRendererProvider.Context ctx, M model, float shadow, CallbackInfo ci) {
        // Added at the end of construction, so the emissive layer comes after the renderer's own
        // layers.
        addLayer(new EmissiveLayer<>((LivingEntityRenderer<?, S, M>) (Object) this));
    }

    /**
     * Only the texture used for the render type is swapped; other callers of getTextureLocation
     * still get the base texture.
     */
    @WrapOperation(method = "getRenderType", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/entity/LivingEntityRenderer;getTextureLocation(Lnet/minecraft/client/renderer/entity/state/LivingEntityRenderState;)Lnet/minecraft/resources/Identifier;"))
    private Identifier galnefen$random(LivingEntityRenderer<?, ?, ?> self, LivingEntityRenderState state, Operation<Identifier> original) {
        final Identifier base = original.call(self, state);
        // The vanilla texture is the fallback when no variant matches the facts.
        return RandomTextures.pick(base, ((FactsHolder) state).galnefen$facts().texture);
    }

}
