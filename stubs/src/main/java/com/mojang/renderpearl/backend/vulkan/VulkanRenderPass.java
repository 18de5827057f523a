// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package com.mojang.renderpearl.backend.vulkan;

import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.commands.RenderPassDescriptor;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.pipeline.IndexType;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Records its draws with the pipeline, bindings and buffers in use; nothing is rasterised. Submitted on close. */
public class VulkanRenderPass implements RenderPass {
    /** One recorded draw. A binding is a GpuBuffer, a GpuBufferSlice or a {@link TextureBinding}. */
    public record Recorded(CompiledRenderPipeline pipeline, Map<String, Object> bindings, GpuBufferSlice vertexBuffer,
            GpuBuffer indexBuffer, IndexType indexType, int first, int count, int baseVertex, int instances, int[] scissor) {}

    public record TextureBinding(GpuTextureView view, GpuSampler sampler) {}

    public final RenderPassDescriptor descriptor;
    public final List<Recorded> draws = new ArrayList<>();
    private final VulkanCommandEncoder encoder;
    private final Map<String, Object> bindings = new LinkedHashMap<>();
    private final GpuBufferSlice[] vertexBuffers = new GpuBufferSlice[4];
    private CompiledRenderPipeline pipeline;
    private GpuBuffer indexBuffer;
    private IndexType indexType;
    private int[] scissor;
    private boolean closed;

    VulkanRenderPass(VulkanCommandEncoder encoder, RenderPassDescriptor descriptor) {
        this.encoder = encoder;
        this.descriptor = descriptor;
    }

    public String label() { return descriptor.label().get(); }

    @Override
    public void setPipeline(CompiledRenderPipeline pipeline) { this.pipeline = pipeline; }

    @Override
    public void setUniform(String name, GpuBuffer buffer) { bindings.put(name, buffer); }

    @Override
    public void setUniform(String name, GpuBufferSlice slice) { bindings.put(name, slice); }

    @Override
    public void setUniform(String name, GpuTextureView view, GpuSampler sampler) { bindings.put(name, new TextureBinding(view, sampler)); }

    @Override
    public void setVertexBuffer(int slot, GpuBufferSlice slice) { vertexBuffers[slot] = slice; }

    @Override
    public void setIndexBuffer(GpuBuffer buffer, IndexType type) {
        indexBuffer = buffer;
        indexType = type;
    }

    @Override
    public void enableScissor(int x, int y, int width, int height) { scissor = new int[] {x, y, width, height}; }

    @Override
    public void disableScissor() { scissor = null; }

    @Override
    public void draw(int vertexCount, int instanceCount, int firstVertex, int firstInstance) {
        // Only slot 0's vertex buffer is recorded, and firstInstance is dropped, although a Vulkan
        // draw call passes the first instance to the GPU.
        record(Map.copyOf(bindings), vertexBuffers[0], null, null, firstVertex, vertexCount, 0, instanceCount);
    }

    @Override
    public void drawIndexed(int indexCount, int instanceCount, int firstIndex, int baseVertex, int firstInstance) {
        record(Map.copyOf(bindings), vertexBuffers[0], indexBuffer, indexType, firstIndex, indexCount, baseVertex, instanceCount);
    }

    @Override
    public <T> void drawMultipleIndexed(Collection<Draw<T>> list, GpuBuffer defaultIndexBuffer, IndexType defaultIndexType,
            Collection<String> dynamicUniforms, T userData) {
        for (Draw<T> d : list) {
            Map<String, Object> b = new LinkedHashMap<>(bindings);
            if (d.uniformUploaderConsumer() != null) d.uniformUploaderConsumer().accept(userData, b::put);
            record(b, d.vertexBuffer().slice(), d.indexBuffer() != null ? d.indexBuffer() : defaultIndexBuffer,
                    d.indexType() != null ? d.indexType() : defaultIndexType, d.firstIndex(), d.indexCount(), d.baseVertex(), 1);
        }
    }

    private void record(Map<String, Object> b, GpuBufferSlice vertices, GpuBuffer indices, IndexType type, int first, int count, int baseVertex, int instances) {
        if (closed) throw new IllegalStateException("draw on a closed render pass");
        if (pipeline == null) throw new IllegalStateException("draw without a pipeline");
        draws.add(new Recorded(pipeline, b, vertices, indices, type, first, count, baseVertex, instances, scissor));
    }

    @Override
    public void close() {
        if (closed) return;
        closed = true;
        encoder.submitRenderPass(this);
    }
}
