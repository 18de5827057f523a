// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package com.mojang.renderpearl.api.commands;

import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.mojang.blaze3d.platform.NativeImage;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.function.Supplier;
import org.joml.Vector4fc;

public interface CommandEncoder {
    RenderPass createRenderPass(RenderPassDescriptor descriptor);

    default RenderPass createRenderPass(Supplier<String> label, GpuTextureView color, Optional<Vector4fc> clearColor,
            GpuTextureView depth, OptionalDouble clearDepth) {
        RenderPassDescriptor.Builder builder = RenderPassDescriptor.builder(label).withColorAttachment(color, clearColor);
        if (depth != null) builder.withDepthAttachment(depth, clearDepth);
        return createRenderPass(builder.build());
    }

    void clearColorTexture(GpuTexture texture, Vector4fc color);

    void clearColorAndDepthTextures(GpuTexture color, Vector4fc colorValue, GpuTexture depth, double depthValue);

    void clearDepthTexture(GpuTexture depth, double value);

    void writeToBuffer(GpuBufferSlice slice, ByteBuffer data);

    void copyToBuffer(GpuBufferSlice source, GpuBufferSlice target);

    void writeToTexture(GpuTexture texture, ByteBuffer data, int mipLevel, int layer, int x, int y, int width, int height);

    /** Writes the image (RGBA8, as ABGR ints) into mip level 0 of the texture. */
    default void writeToTexture(GpuTexture texture, NativeImage image) {
        ByteBuffer data = ByteBuffer.allocate(image.getWidth() * image.getHeight() * 4).order(ByteOrder.LITTLE_ENDIAN);
        data.asIntBuffer().put(image.getPixelsABGR());
        writeToTexture(texture, data, 0, 0, 0, 0, image.getWidth(), image.getHeight());
    }

    void copyBufferToTexture(GpuBufferSlice source, int srcX, int srcY, int srcRowLength, int srcRows, GpuTexture target,
            int x, int y, int width, int height, int mipLevel, int layer);

    /** Copies mip level {@code mipLevel} of the texture into the buffer at {@code offset}, then runs {@code done}. */
    void copyTextureToBuffer(GpuTexture texture, GpuBuffer buffer, long offset, Runnable done, int mipLevel);

    void copyTextureToTexture(GpuTexture source, GpuTexture target, int mipLevel, int dstX, int dstY, int srcX, int srcY, int width, int height);

    void writeTimestamp(GpuQueryPool pool, int index);
}
