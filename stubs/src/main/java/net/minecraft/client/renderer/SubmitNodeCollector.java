// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.feature.QuadParticleFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderType;

/** Where entity renderers and particles submit what a frame draws. */
public interface SubmitNodeCollector {
    /** Submits made through the returned collector draw after those of lower orders. */
    SubmitNodeCollector order(int order);

    <S> void submitModel(Model<? super S> model, S state, PoseStack poseStack, RenderType renderType, int light, int overlay, int outlineColor);

    /**
     * Game's collector also submits text, items, blocks.
     */
    void submitParticle(QuadParticleFeatureRenderer.Submit particle);
}
