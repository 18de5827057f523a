// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package com.mojang.renderpearl.frontend;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.commands.GpuQueryPool;
import com.mojang.renderpearl.api.device.DeviceInfo;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.pipeline.ShaderSource;
import com.mojang.renderpearl.api.textures.AddressMode;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.mojang.renderpearl.backend.api.GpuDeviceBackend;
import java.util.OptionalDouble;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Supplier;

/** The device the game hands out; it checks nothing and forwards to its backend. */
public class FrontendGpuDevice implements GpuDevice {
    private final GpuDeviceBackend backend;

    public FrontendGpuDevice(GpuDeviceBackend backend) { this.backend = backend; }

    public void endFrame() { backend.endFrame(); }

    @Override
    public GpuBuffer createBuffer(Supplier<String> label, int usage, long size) { return backend.createBuffer(label, usage, size); }

    @Override
    public GpuTexture createTexture(Supplier<String> label, int usage, GpuFormat format, int width, int height, int depthOrLayers, int mipLevels) {
        return backend.createTexture(label, usage, format, width, height, depthOrLayers, mipLevels);
    }

    @Override
    public GpuTextureView createTextureView(GpuTexture texture, int baseMipLevel, int mipLevels) {
        return backend.createTextureView(texture, baseMipLevel, mipLevels);
    }

    @Override
    public GpuSampler createSampler(AddressMode u, AddressMode v, FilterMode min, FilterMode mag, int maxAnisotropy, OptionalDouble maxLod) {
        return backend.createSampler(u, v, min, mag, maxAnisotropy, maxLod);
    }

    @Override
    public GpuQueryPool createTimestampQueryPool(int size) { return backend.createTimestampQueryPool(size); }

    @Override
    public CommandEncoder createCommandEncoder() { return new FrontendCommandEncoder(backend.createCommandEncoder()); }

    @Override
    public CompletableFuture<CompiledRenderPipeline.Pending> compilePipeline(RenderPipeline pipeline, ShaderSource source, Executor executor) {
        return backend.compilePipeline(pipeline, source, executor);
    }

    @Override
    public DeviceInfo getDeviceInfo() { return backend.getDeviceInfo(); }
}
