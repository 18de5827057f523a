package dev.galnefen.client.mixin.packs;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.galnefen.client.packs.cem.CemRuntime;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** CEM on living entities: the rig animates after the model's own setupAnim, and draws with the rig's texture. */
@Mixin(LivingEntityRenderer.class)
public abstract class LivingEntityRendererCemMixin {

    /**
     * The original runs first, so the rig's pose is applied after the model's own setupAnim rather
     * than being replaced by it.
     */
    @WrapOperation(method = "submit", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/model/EntityModel;setupAnim(Ljava/lang/Object;)V"))
    private void galnefen$cemAnimate(EntityModel<?> model, Object state, Operation<Void> original) {
        original.call(model, state);
        // Noted before the rig animates, with "living" marking which renderer reached the model.
        CemRuntime.hookSeen("living", model, state);
        CemRuntime.afterSetupAnim(model.root(), state);
    }

    /** The texture chosen for the render type; null from the runtime keeps the renderer's own. */
    @ModifyExpressionValue(method = "getRenderType", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/entity/LivingEntityRenderer;getTextureLocation(Lnet/minecraft/client/renderer/entity/state/LivingEntityRenderState;)Lnet/minecraft/resources/Identifier;"))
    private Identifier galnefen$cemTexture(Identifier texture) {
        // This is keyed by the model's root part, the same key afterSetupAnim receives, so the
        // texture and the animation come from one rig.
        final Identifier cem = CemRuntime.textureFor(((LivingEntityRenderer<?, ?, ?>) (Object) this).getModel().root());
        return cem != null ? cem : texture;
    }

}
