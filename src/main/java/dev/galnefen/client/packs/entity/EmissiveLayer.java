package dev.galnefen.client.packs.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;

/**
 * The emissive overlay layer: when the texture being drawn has an emissive twin
 * ({@code <texture><suffix>.png}), the model is submitted again with the twin through the eyes render type,
 * without overlay.
 */
public final class EmissiveLayer<S extends LivingEntityRenderState, M extends EntityModel<? super S>>
        extends RenderLayer<S, M> {

    private final LivingEntityRenderer<?, S, M> owner;

    public EmissiveLayer(LivingEntityRenderer<?, S, M> owner) {
        // The raw cast is needed because the generic owner type does not match RenderLayerParent's
        // parameters directly.
        super((RenderLayerParent) owner);
        this.owner = owner;
    }

    @Override
    public void submit(PoseStack poseStack, SubmitNodeCollector nodes, int light, S state, float yRot, float xRot) {
        // Invisible entities draw no glow, matching the base model being skipped.
        if (state.isInvisible || RandomTextures.EMISSIVE_OFF) return;
        // The twin is looked up for the random-texture variant the base model actually uses.
        Identifier emissive = EmissiveTextures.forTexture(RandomTextures.pick(
                this.owner.getTextureLocation(state),
                ((FactsHolder) state).galnefen$facts().texture));
        if (emissive == null) return;
        // Order 1 submits after the base model so the overlay draws on top of it.
        nodes.order(1).submitModel(this.getParentModel(), state, poseStack,
                RenderTypes.eyes(emissive),
                REAL_LIGHT ? light : 15728880,
                OverlayTexture.NO_OVERLAY, state.outlineColor);
    }

    /**
     * On by default: the overlay uses the world light. Setting {@code galnefen.emissiveRealLight=false}
     * draws it full-bright instead.
     */
    private static final boolean REAL_LIGHT = !"false".equals(System.getProperty("galnefen.emissiveRealLight"));
}
