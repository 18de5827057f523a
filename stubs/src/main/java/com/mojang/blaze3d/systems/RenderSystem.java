// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.ProjectionType;
import com.mojang.blaze3d.pipeline.PipelineCache;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.pipeline.IndexType;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.frontend.FrontendGpuDevice;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.EnumMap;
import java.util.Map;
import net.minecraft.client.renderer.DynamicUniforms;
import org.joml.Matrix4f;
import org.joml.Matrix4fStack;

/**
 * The render thread's state: the device, the current pipeline cache, the projection and model-view matrices and
 * the shared buffers. The start calls {@link #initRenderer} with the device, {@link #setPipelineCache} once the
 * shaders are loaded, and {@link #flipFrame} after each frame.
 */
public final class RenderSystem {
    private static GpuDevice device;
    private static PipelineCache currentPipelineCache;
    private static SamplerCache samplerCache;
    private static DynamicUniforms dynamicUniforms;
    private static GpuBuffer globalSettingsUniform;
    private static GpuBufferSlice projectionMatrixBuffer;
    private static ProjectionType projectionType = ProjectionType.PERSPECTIVE;
    private static final Matrix4fStack MODEL_VIEW_STACK = new Matrix4fStack(16);
    private static final Map<PrimitiveTopology, AutoStorageIndexBuffer> SEQUENTIAL = new EnumMap<>(PrimitiveTopology.class);

    private RenderSystem() {}

    public static void initRenderer(GpuDevice gpuDevice) {
        device = gpuDevice;
        samplerCache = new SamplerCache();
        dynamicUniforms = new DynamicUniforms();
        globalSettingsUniform = device.createBuffer(() -> "Global Settings UBO", 136, 64);
        SEQUENTIAL.clear();
    }

    public static GpuDevice getDevice() {
        if (device == null) throw new IllegalStateException("Can't getDevice() before it was initialized");
        return device;
    }

    public static GpuDevice tryGetDevice() { return device; }

    public static void setPipelineCache(PipelineCache cache) {
        if (currentPipelineCache != null && currentPipelineCache != cache) currentPipelineCache.close();
        currentPipelineCache = cache;
    }

    public static CompiledRenderPipeline getCompiledPipeline(RenderPipeline pipeline) {
        if (currentPipelineCache == null) throw new IllegalStateException("no pipeline cache yet");
        return currentPipelineCache.getOrCompile(pipeline);
    }

    /** Ends the frame on the device: the passes submitted since the last flip become the device's last frame. */
    public static void flipFrame() {
        // Only ends the device frame here; the game's flip also swaps the window buffers and polls
        // events.
        if (device instanceof FrontendGpuDevice frontend) frontend.endFrame();
        dynamicUniforms.reset();
    }

    public static SamplerCache getSamplerCache() { return samplerCache; }
    public static DynamicUniforms getDynamicUniforms() { return dynamicUniforms; }
    public static GpuBuffer getGlobalSettingsUniform() { return globalSettingsUniform; }

    public static void setProjectionMatrix(GpuBufferSlice buffer, ProjectionType type) {
        projectionMatrixBuffer = buffer;
        projectionType = type;
    }

    public static GpuBufferSlice getProjectionMatrixBuffer() { return projectionMatrixBuffer; }
    public static ProjectionType getProjectionType() { return projectionType; }
    public static Matrix4fStack getModelViewStack() { return MODEL_VIEW_STACK; }
    public static Matrix4f getModelViewMatrixCopy() { return new Matrix4f(MODEL_VIEW_STACK); }

    /** Binds what every pass reads: the projection and the global settings. */
    public static void bindDefaultUniforms(RenderPass pass) {
        if (projectionMatrixBuffer != null) pass.setUniform("Projection", projectionMatrixBuffer);
        pass.setUniform("Globals", globalSettingsUniform);
    }

    public static AutoStorageIndexBuffer getSequentialBuffer(PrimitiveTopology topology) {
        return SEQUENTIAL.computeIfAbsent(topology, AutoStorageIndexBuffer::new);
    }

    /** An index buffer counting 0, 1, 2, ... (as triangles for quads) that grows to the largest count asked. */
    public static final class AutoStorageIndexBuffer {
        private final PrimitiveTopology topology;
        private GpuBuffer buffer;
        private int indexCount;

        AutoStorageIndexBuffer(PrimitiveTopology topology) { this.topology = topology; }

        /**
         * Always INT here; the game's buffer uses 16-bit indices while the count fits in them.
         */
        public IndexType type() { return IndexType.INT; }

        public GpuBuffer getBuffer(int requiredIndices) {
            if (buffer == null || requiredIndices > indexCount) {
                indexCount = Math.max(requiredIndices, indexCount * 2);
                if (buffer != null) buffer.close();
                buffer = getDevice().createBuffer(() -> "Auto Storage index buffer for " + topology, 64, (long) indexCount * 4);
                ByteBuffer data = ByteBuffer.allocate(indexCount * 4).order(ByteOrder.nativeOrder());
                for (int i = 0; i < indexCount; i++) {
                    // Quads as two triangles: 0 1 2, 2 3 0 of each group of four vertices.
                    data.putInt(topology == PrimitiveTopology.QUADS ? (i / 6) * 4 + new int[] {0, 1, 2, 2, 3, 0}[i % 6] : i);
                }
                getDevice().createCommandEncoder().writeToBuffer(buffer.slice(), data.flip());
            }
            return buffer;
        }
    }
}
