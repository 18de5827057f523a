// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.client.renderer.feature;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.textures.FilterMode;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.StagedVertexBuffer;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.rendertype.PreparedRenderType;
import net.minecraft.client.renderer.state.GameRenderState;
import net.minecraft.client.resources.model.AtlasManager;
import net.minecraft.client.resources.model.ModelManager;
import org.joml.Vector4f;

/** Turns a frame's submits into staged vertices and prepared render types, then draws them into the passes it is given. */
public class FeatureRenderDispatcher {
    private final RenderBuffers buffers;
    private final QuadParticleFeatureRenderer particles = new QuadParticleFeatureRenderer();
    private final ModelFeatureRenderer modelRenderer = new ModelFeatureRenderer();

    /**
     * This stub keeps only the buffers and ignores the model manager, atlases, font and game
     * state, which the game's dispatcher uses for its block, item and text features.
     */
    public FeatureRenderDispatcher(RenderBuffers buffers, ModelManager models, AtlasManager atlases, Font font, GameRenderState state) {
        this.buffers = buffers;
    }

    private record Prepared(PreparedRenderType type, StagedVertexBuffer.Draw draw) {}

    public PreparedFrame prepareFrame(SubmitNodeStorage storage) {
        StagedVertexBuffer staged = buffers.stagedVertexBuffer();
        List<Prepared> solid = new ArrayList<>(), translucent = new ArrayList<>();
        // Only model and particle submits become draws here, while the game's dispatcher also
        // draws other kinds of submit, such as text, items and shadows.
        for (SubmitNodeStorage.ModelSubmit m : storage.models()) {
            PoseStack pose = new PoseStack();
            pose.last().pose().set(m.pose());
            pose.last().pose().normal(pose.last().normal());
            StagedVertexBuffer.Draw draw = staged.stage(DefaultVertexFormat.ENTITY, PrimitiveTopology.QUADS,
                    out -> modelRenderer.prepareModel(m, pose, out));
            var transforms = RenderSystem.getDynamicUniforms().writeTransform(RenderSystem.getModelViewMatrixCopy(), new Vector4f(1f));
            var texture = new PreparedRenderType.Texture("Sampler0",
                    Minecraft.getInstance().getTextureManager().getTexture(m.renderType().texture()).getTextureView(),
                    RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST));
            (m.renderType().translucent() ? translucent : solid).add(new Prepared(
                    new PreparedRenderType(m.renderType().pipeline(), transforms, List.of(texture)), draw));
        }
        GpuBuffer vertices = solid.isEmpty() && translucent.isEmpty() ? null
                : staged.upload(RenderSystem.getDevice(), DefaultVertexFormat.ENTITY.getVertexSize());
        particles.beginFrame();
        return new PreparedFrame(new FeatureFrameContext(RenderSystem.getModelViewMatrixCopy()), vertices, solid, translucent,
                List.copyOf(storage.particles()));
    }

    public class PreparedFrame implements AutoCloseable {
        private final FeatureFrameContext context;
        private final GpuBuffer vertices;
        private final List<Prepared> solid, translucent;
        private final List<QuadParticleFeatureRenderer.Submit> particleSubmits;

        PreparedFrame(FeatureFrameContext context, GpuBuffer vertices, List<Prepared> solid, List<Prepared> translucent,
                List<QuadParticleFeatureRenderer.Submit> particleSubmits) {
            this.context = context;
            this.vertices = vertices;
            this.solid = solid;
            this.translucent = translucent;
            this.particleSubmits = particleSubmits;
        }

        private void draw(List<Prepared> list, RenderPass pass) {
            RenderSystem.AutoStorageIndexBuffer indices = RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS);
            for (Prepared p : list) {
                if (p.draw().isEmpty()) continue;
                int count = p.draw().vertexCount() / 4 * 6;
                p.type().drawFromBuffer(new StagedVertexBuffer.ExecuteInfo(vertices, indices.getBuffer(count), indices.type(),
                        p.draw().vertexOffset(), 0, count), pass);
            }
        }

        public void executeSolid(RenderPass pass) {
            draw(solid, pass);
            particles.execute(context, pass, particleSubmits, false);
        }

        public void executeTranslucent(RenderPass pass) {
            draw(translucent, pass);
            particles.execute(context, pass, particleSubmits, true);
        }

        @Override
        public void close() {
            solid.clear();
            translucent.clear();
        }
    }
}
