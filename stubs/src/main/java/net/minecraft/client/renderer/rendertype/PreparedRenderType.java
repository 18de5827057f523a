// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.client.renderer.rendertype;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import java.util.List;
import net.minecraft.client.renderer.StagedVertexBuffer;

/** A render type made ready for a frame: its pipeline, its transform block and its bound textures. */
public class PreparedRenderType {
    public record Texture(String name, GpuTextureView textureView, GpuSampler sampler) {}

    private final RenderPipeline pipeline;
    private final GpuBufferSlice dynamicTransforms;
    private final List<Texture> textures;

    public PreparedRenderType(RenderPipeline pipeline, GpuBufferSlice dynamicTransforms, List<Texture> textures) {
        this.pipeline = pipeline;
        this.dynamicTransforms = dynamicTransforms;
        this.textures = textures;
    }

    public RenderPipeline pipeline() { return pipeline; }
    public GpuBufferSlice dynamicTransforms() { return dynamicTransforms; }
    public List<Texture> textures() { return textures; }

    public void drawFromBuffer(StagedVertexBuffer.ExecuteInfo info, RenderPass pass) {
        pass.setPipeline(RenderSystem.getCompiledPipeline(pipeline));
        pass.setUniform("DynamicTransforms", dynamicTransforms);
        for (Texture t : textures) if (t.textureView() != null) pass.setUniform(t.name(), t.textureView(), t.sampler());
        pass.setVertexBuffer(0, info.vertexBuffer().slice());
        pass.setIndexBuffer(info.indexBuffer(), info.indexType());
        pass.drawIndexed(info.indexCount(), 1, info.firstIndex(), info.baseVertex(), 0);
    }
}
