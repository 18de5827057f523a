// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package com.mojang.renderpearl.api.commands;

import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.pipeline.IndexType;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import java.util.Collection;
import java.util.function.BiConsumer;

public interface RenderPass extends AutoCloseable {
    void setPipeline(CompiledRenderPipeline pipeline);

    void setUniform(String name, GpuBuffer buffer);

    void setUniform(String name, GpuBufferSlice slice);

    void setUniform(String name, GpuTextureView view, GpuSampler sampler);

    void setVertexBuffer(int slot, GpuBufferSlice slice);

    void setIndexBuffer(GpuBuffer buffer, IndexType type);

    void enableScissor(int x, int y, int width, int height);

    void disableScissor();

    void draw(int vertexCount, int instanceCount, int firstVertex, int firstInstance);

    void drawIndexed(int indexCount, int instanceCount, int firstIndex, int baseVertex, int firstInstance);

    <T> void drawMultipleIndexed(Collection<Draw<T>> draws, GpuBuffer indexBuffer, IndexType indexType,
            Collection<String> dynamicUniforms, T userData);

    @Override
    void close();

    interface UniformUploader {
        void setUniform(String name, GpuBufferSlice slice);
    }

    record Draw<T>(int slot, GpuBuffer vertexBuffer, GpuBuffer indexBuffer, IndexType indexType, int firstIndex,
            int indexCount, int baseVertex, BiConsumer<T, UniformUploader> uniformUploaderConsumer) {}

    record RenderArea(int x, int y, int width, int height) {}
}
