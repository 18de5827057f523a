// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.client.renderer.feature;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.SubmitNodeStorage;

/** Draws submitted models (entities, their layers, block entities): poses each for its submitted state, then writes its cubes. */
public class ModelFeatureRenderer {
    @SuppressWarnings("unchecked")
    public void prepareModel(SubmitNodeStorage.ModelSubmit submit, PoseStack poseStack, VertexConsumer out) {
        ((Model<Object>) submit.model()).setupAnim(submit.state());
        submit.model().root().render(poseStack, out, submit.light(), submit.overlay(), 0xFFFFFFFF);
    }
}
