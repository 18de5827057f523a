// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package com.mojang.renderpearl.frontend;

import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.commands.GpuQueryPool;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.commands.RenderPassDescriptor;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.backend.api.CommandEncoderBackend;
import java.nio.ByteBuffer;
import org.joml.Vector4fc;

public class FrontendCommandEncoder implements CommandEncoder {
    private final CommandEncoderBackend backend;

    public FrontendCommandEncoder(CommandEncoderBackend backend) { this.backend = backend; }

    @Override
    public RenderPass createRenderPass(RenderPassDescriptor descriptor) { return backend.createRenderPass(descriptor); }

    @Override
    public void clearColorTexture(GpuTexture texture, Vector4fc color) { backend.clearColorTexture(texture, color); }

    @Override
    public void clearColorAndDepthTextures(GpuTexture color, Vector4fc colorValue, GpuTexture depth, double depthValue) {
        backend.clearColorAndDepthTextures(color, colorValue, depth, depthValue);
    }

    @Override
    public void clearDepthTexture(GpuTexture depth, double value) { backend.clearDepthTexture(depth, value); }

    @Override
    public void writeToBuffer(GpuBufferSlice slice, ByteBuffer data) { backend.writeToBuffer(slice, data); }

    @Override
    public void copyToBuffer(GpuBufferSlice source, GpuBufferSlice target) { backend.copyToBuffer(source, target); }

    @Override
    public void writeToTexture(GpuTexture texture, ByteBuffer data, int mipLevel, int layer, int x, int y, int width, int height) {
        backend.writeToTexture(texture, data, mipLevel, layer, x, y, width, height);
    }

    @Override
    public void copyBufferToTexture(GpuBufferSlice source, int srcX, int srcY, int srcRowLength, int srcRows, GpuTexture target,
            int x, int y, int width, int height, int mipLevel, int layer) {
        backend.copyBufferToTexture(source, srcX, srcY, srcRowLength, srcRows, target, x, y, width, height, mipLevel, layer);
    }

    @Override
    public void copyTextureToBuffer(GpuTexture texture, GpuBuffer buffer, long offset, Runnable done, int mipLevel) {
        backend.copyTextureToBuffer(texture, buffer, offset, done, mipLevel);
    }

    @Override
    public void copyTextureToTexture(GpuTexture source, GpuTexture target, int mipLevel, int dstX, int dstY, int srcX, int srcY, int width, int height) {
        backend.copyTextureToTexture(source, target, mipLevel, dstX, dstY, srcX, srcY, width, height);
    }

    @Override
    public void writeTimestamp(GpuQueryPool pool, int index) { backend.writeTimestamp(pool, index); }
}
