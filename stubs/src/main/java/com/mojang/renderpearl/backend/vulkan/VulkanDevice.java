// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package com.mojang.renderpearl.backend.vulkan;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.commands.GpuQueryPool;
import com.mojang.renderpearl.api.device.DeviceInfo;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.pipeline.ShaderSource;
import com.mojang.renderpearl.api.textures.AddressMode;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.mojang.renderpearl.backend.api.GpuDeviceBackend;
import java.util.ArrayList;
import java.util.List;
import java.util.OptionalDouble;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Supplier;
import org.lwjgl.vulkan.VkDevice;

/** The in-memory device: buffers and textures are byte stores, passes are kept as recorded, pipelines compile from their description. */
public class VulkanDevice implements GpuDeviceBackend {
    private final DeviceInfo info;
    private final VulkanQueue queue = new VulkanQueue();
    final VulkanTransientMemory transientMemory = new VulkanTransientMemory();
    /** Passes submitted in the current frame, and those of the last finished frame. */
    public final List<VulkanRenderPass> submitted = new ArrayList<>();
    public List<VulkanRenderPass> lastFrame = List.of();
    public int barriers;

    public VulkanDevice(DeviceInfo info) { this.info = info; }

    /** No native device, allocator or queue behind the in-memory device. */
    public VkDevice vkDevice() { return null; }

    public long vma() { return 0L; }

    public VulkanQueue graphicsQueue() { return queue; }

    @Override
    public void endFrame() {
        lastFrame = List.copyOf(submitted);
        submitted.clear();
    }

    @Override
    public GpuBuffer createBuffer(Supplier<String> label, int usage, long size) { return new VulkanGpuBuffer.Direct(label, usage, size); }

    @Override
    public GpuTexture createTexture(Supplier<String> label, int usage, GpuFormat format, int width, int height, int depthOrLayers, int mipLevels) {
        if (width <= 0 || height <= 0 || depthOrLayers <= 0 || mipLevels <= 0) throw new IllegalArgumentException("bad texture size");
        return new VulkanGpuTexture(usage, label.get(), format, width, height, depthOrLayers, mipLevels);
    }

    @Override
    public GpuTextureView createTextureView(GpuTexture texture, int baseMipLevel, int mipLevels) {
        return new GpuTextureView(texture, baseMipLevel, mipLevels);
    }

    @Override
    public GpuSampler createSampler(AddressMode u, AddressMode v, FilterMode min, FilterMode mag, int maxAnisotropy, OptionalDouble maxLod) {
        return new GpuSampler(u, v, min, mag, maxAnisotropy, maxLod);
    }

    @Override
    public GpuQueryPool createTimestampQueryPool(int size) { return new GpuQueryPool(size); }

    @Override
    public VulkanCommandEncoder createCommandEncoder() { return new VulkanCommandEncoder(this); }

    @Override
    public CompletableFuture<CompiledRenderPipeline.Pending> compilePipeline(RenderPipeline pipeline, ShaderSource source, Executor executor) {
        return CompletableFuture.supplyAsync(() -> {
            // GLSL is not compiled; a shader text that a pack gives without an entry point is what fails to compile.
            for (ShaderSource.ShaderType type : ShaderSource.ShaderType.values()) {
                var id = type == ShaderSource.ShaderType.VERTEX ? pipeline.getShaders().vertex() : pipeline.getShaders().fragment();
                String text = id == null ? null : source.get(id, type);
                // Only a shader text that lacks the substring "main" fails here, so syntax and
                // link errors that a real GLSL compile would reject still give a compiled
                // pipeline.
                if (text != null && !text.contains("main")) throw new IllegalStateException(type + " shader " + id + " did not compile: no main()");
            }
            return new CompiledRenderPipeline.Pending(new Compiled(pipeline));
        }, executor);
    }

    @Override
    public DeviceInfo getDeviceInfo() { return info; }

    /** An open pipeline for a described one; GLSL is not compiled. */
    static final class Compiled implements CompiledRenderPipeline {
        private final RenderPipeline info;
        private boolean closed;

        Compiled(RenderPipeline info) { this.info = info; }

        @Override
        public RenderPipeline info() { return info; }

        @Override
        public boolean isClosed() { return closed; }

        @Override
        public void close() { closed = true; }

        @Override
        public String toString() { return "compiled " + info; }
    }
}
