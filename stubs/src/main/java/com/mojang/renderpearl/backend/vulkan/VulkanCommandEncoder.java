// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package com.mojang.renderpearl.backend.vulkan;

import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.GpuQueryPool;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.commands.RenderPassDescriptor;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.backend.api.CommandEncoderBackend;
import java.nio.ByteBuffer;
import org.joml.Vector4fc;
import org.lwjgl.system.MemoryStack;

/** Executes commands at once on the in-memory device: bytes move between buffers and textures as the command says. */
public class VulkanCommandEncoder implements CommandEncoderBackend {
    private final VulkanDevice device;

    VulkanCommandEncoder(VulkanDevice device) { this.device = device; }

    /** Orders the previous command before the next; nothing to wait for in memory (no native stack is needed). */
    private void memoryBarrier(MemoryStack stack) {
        // Only counts the barrier, and every caller passes a null stack; a Vulkan backend records
        // a pipeline barrier into the command buffer instead.
        device.barriers++;
    }

    /**
     * Semaphore signal and wait have empty bodies here, so no work is ordered across queues; a
     * Vulkan backend attaches semaphores to queue submissions so that one submission waits for
     * another.
     */
    public void signalSemaphore(long semaphore, long value, long stageMask) {}

    public void waitSemaphore(long semaphore, long value, long stageMask) {}

    @Override
    public RenderPass createRenderPass(RenderPassDescriptor descriptor) {
        for (RenderPassDescriptor.ColorAttachment c : descriptor.colorAttachments()) {
            c.clearColor().ifPresent(v -> fill(c.view().texture(), v.x(), v.y(), v.z(), v.w()));
        }
        if (descriptor.depthAttachment() != null && descriptor.clearDepth().isPresent()) {
            fill(descriptor.depthAttachment().texture(), (float) descriptor.clearDepth().getAsDouble());
        }
        return new VulkanRenderPass(this, descriptor);
    }

    void submitRenderPass(VulkanRenderPass pass) {
        device.submitted.add(pass);
        memoryBarrier(null);
    }

    @Override
    public void clearColorTexture(GpuTexture texture, Vector4fc color) {
        fill(texture, color.x(), color.y(), color.z(), color.w());
        memoryBarrier(null);
    }

    @Override
    public void clearColorAndDepthTextures(GpuTexture color, Vector4fc colorValue, GpuTexture depth, double depthValue) {
        fill(color, colorValue.x(), colorValue.y(), colorValue.z(), colorValue.w());
        fill(depth, (float) depthValue);
        memoryBarrier(null);
    }

    @Override
    public void clearDepthTexture(GpuTexture depth, double value) {
        fill(depth, (float) value);
        memoryBarrier(null);
    }

    @Override
    public void writeToBuffer(GpuBufferSlice slice, ByteBuffer data) {
        slice.bytes().put(data.duplicate());
        memoryBarrier(null);
    }

    @Override
    public void copyToBuffer(GpuBufferSlice source, GpuBufferSlice target) {
        target.bytes().put(source.bytes());
        memoryBarrier(null);
    }

    @Override
    public void writeToTexture(GpuTexture texture, ByteBuffer data, int mipLevel, int layer, int x, int y, int width, int height) {
        GpuBufferSlice staging = device.transientMemory.uploadStaging(data, texture.getFormat().blockSize(), 0);
        int row = width * texture.getFormat().blockSize();
        copyRows(staging.bytes(), 0, row, texture.bytes(mipLevel), texture.offset(mipLevel, layer, x, y),
                texture.getWidth(mipLevel) * texture.getFormat().blockSize(), row, height);
        memoryBarrier(null);
    }

    @Override
    public void copyBufferToTexture(GpuBufferSlice source, int srcX, int srcY, int srcRowLength, int srcRows, GpuTexture target,
            int x, int y, int width, int height, int mipLevel, int layer) {
        int block = target.getFormat().blockSize();
        copyRows(source.bytes(), (srcY * srcRowLength + srcX) * block, srcRowLength * block, target.bytes(mipLevel),
                target.offset(mipLevel, layer, x, y), target.getWidth(mipLevel) * block, width * block, height);
        memoryBarrier(null);
    }

    @Override
    public void copyTextureToBuffer(GpuTexture texture, GpuBuffer buffer, long offset, Runnable done, int mipLevel) {
        ByteBuffer src = texture.bytes(mipLevel);
        src.limit((int) Math.min(src.capacity(), buffer.size() - offset));
        buffer.bytes(offset, src.remaining()).put(src);
        memoryBarrier(null);
        done.run();
    }

    @Override
    public void copyTextureToTexture(GpuTexture source, GpuTexture target, int mipLevel, int dstX, int dstY, int srcX, int srcY, int width, int height) {
        int block = source.getFormat().blockSize();
        copyRows(source.bytes(mipLevel), source.offset(mipLevel, 0, srcX, srcY), source.getWidth(mipLevel) * block,
                target.bytes(mipLevel), target.offset(mipLevel, 0, dstX, dstY), target.getWidth(mipLevel) * block, width * block, height);
        memoryBarrier(null);
    }

    @Override
    public void writeTimestamp(GpuQueryPool pool, int index) {
        // Reads the host clock when this is called, not a GPU timestamp written when the queue
        // reaches this point in its work.
        pool.set(index, (long) (System.nanoTime() / device.getDeviceInfo().timestampPeriod()));
    }

    private static void copyRows(ByteBuffer src, int srcOffset, int srcStride, ByteBuffer dst, int dstOffset, int dstStride, int rowBytes, int rows) {
        for (int r = 0; r < rows; r++) {
            dst.put(dstOffset + r * dstStride, src, srcOffset + r * srcStride, rowBytes);
        }
    }

    /** Sets every texel of every mip level and layer to the value. */
    private static void fill(GpuTexture texture, float... value) {
        ByteBuffer texel = ByteBuffer.allocate(texture.getFormat().blockSize()).order(java.nio.ByteOrder.nativeOrder());
        texture.getFormat().encode(texel, value.length == 1 ? new float[] {value[0], 0, 0, 0} : value);
        texture.fill(texel.array());
    }
}
