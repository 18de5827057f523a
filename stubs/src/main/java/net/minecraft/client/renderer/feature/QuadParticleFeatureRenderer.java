// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.client.renderer.feature;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.StagedVertexBuffer;
import net.minecraft.client.renderer.oit.OitStage;
import org.joml.Vector3f;

/** Draws particles as camera-facing quads, in groups of consecutive submits of the same kind. */
public class QuadParticleFeatureRenderer {
    /** One particle: centre (camera-relative), half size, ARGB colour, UV rectangle, packed light. */
    public record Submit(float x, float y, float z, float size, int color, float u0, float v0, float u1, float v1, int light, boolean translucent) {}

    private final StagedVertexBuffer staged = new StagedVertexBuffer();

    public void beginFrame() { staged.endFrame(); }

    /** Executes the submits of one kind ({@code translucent} or not), one group per run of consecutive submits. */
    public void execute(FeatureFrameContext context, RenderPass pass, List<Submit> submits, boolean translucent) {
        List<Submit> group = new ArrayList<>();
        int index = 0;
        for (Submit s : submits) {
            if (s.translucent() != translucent) {
                if (!group.isEmpty()) executeGroup(context, null, pass, index++, List.copyOf(group), translucent);
                group.clear();
            } else {
                group.add(s);
            }
        }
        if (!group.isEmpty()) executeGroup(context, null, pass, index, List.copyOf(group), translucent);
    }

    public void executeGroup(FeatureFrameContext context, OitStage stage, RenderPass renderPass, int groupIndex, List<Submit> submits,
            boolean strictlyOrdered) {
        Vector3f right = new Vector3f(), up = new Vector3f();
        context.modelView().getRow(0, right);
        context.modelView().getRow(1, up);
        StagedVertexBuffer.Draw draw = staged.stage(DefaultVertexFormat.ENTITY, PrimitiveTopology.QUADS, out -> {
            for (Submit s : submits) {
                float[][] corners = {{-1, -1, s.u1(), s.v1()}, {-1, 1, s.u1(), s.v0()}, {1, 1, s.u0(), s.v0()}, {1, -1, s.u0(), s.v1()}};
                for (float[] c : corners) {
                    out.addVertex(s.x() + (right.x * c[0] + up.x * c[1]) * s.size(), s.y() + (right.y * c[0] + up.y * c[1]) * s.size(),
                            s.z() + (right.z * c[0] + up.z * c[1]) * s.size(), s.color(), c[2], c[3], 0, s.light(), 0, 1, 0);
                }
            }
        });
        GpuBuffer vertices = staged.upload(RenderSystem.getDevice(), DefaultVertexFormat.ENTITY.getVertexSize());
        RenderSystem.AutoStorageIndexBuffer indices = RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS);
        int indexCount = draw.vertexCount() / 4 * 6;
        renderPass.setPipeline(RenderSystem.getCompiledPipeline(RenderPipelines.PARTICLE));
        renderPass.setVertexBuffer(0, vertices.slice());
        renderPass.setIndexBuffer(indices.getBuffer(indexCount), indices.type());
        renderPass.drawIndexed(indexCount, 1, 0, draw.vertexOffset(), 0);
    }
}
