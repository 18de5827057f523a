// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.feature.QuadParticleFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderType;
import org.joml.Matrix4f;

/** Keeps the submits of a frame until the feature dispatcher prepares them. */
public class SubmitNodeStorage implements SubmitNodeCollector {
    public record ModelSubmit(int order, Model<?> model, Object state, Matrix4f pose, RenderType renderType, int light, int overlay, int outlineColor) {}

    private final List<ModelSubmit> models = new ArrayList<>();
    private final List<QuadParticleFeatureRenderer.Submit> particles = new ArrayList<>();
    private int order;

    @Override
    public SubmitNodeCollector order(int newOrder) {
        SubmitNodeStorage self = this;
        return new SubmitNodeCollector() {
            @Override
            public SubmitNodeCollector order(int o) { return self.order(o); }

            @Override
            public <S> void submitModel(Model<? super S> model, S state, PoseStack poseStack, RenderType type, int light, int overlay, int outline) {
                models.add(new ModelSubmit(newOrder, model, state, new Matrix4f(poseStack.last().pose()), type, light, overlay, outline));
            }

            @Override
            public void submitParticle(QuadParticleFeatureRenderer.Submit particle) { particles.add(particle); }
        };
    }

    @Override
    public <S> void submitModel(Model<? super S> model, S state, PoseStack poseStack, RenderType type, int light, int overlay, int outline) {
        order(order).submitModel(model, state, poseStack, type, light, overlay, outline);
    }

    @Override
    public void submitParticle(QuadParticleFeatureRenderer.Submit particle) { particles.add(particle); }

    /** The model submits by order (stable within an order). */
    public List<ModelSubmit> models() { return models.stream().sorted(Comparator.comparingInt(ModelSubmit::order)).toList(); }

    public List<QuadParticleFeatureRenderer.Submit> particles() { return particles; }
}
