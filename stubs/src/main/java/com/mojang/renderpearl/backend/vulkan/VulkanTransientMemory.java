// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package com.mojang.renderpearl.backend.vulkan;

import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import java.nio.ByteBuffer;

/** A staging ring: uploads are copied in at an aligned offset and read back out by the encoder. */
public class VulkanTransientMemory {
    private GpuBuffer buffer;
    private long cursor;

    public GpuBufferSlice uploadStaging(ByteBuffer data, long alignment, int usage) {
        int size = data.remaining();
        long offset = (cursor + alignment - 1) / alignment * alignment;
        if (buffer == null || offset + size > buffer.size()) {
            if (buffer == null || size > buffer.size()) buffer = new VulkanGpuBuffer.Direct(() -> "staging", usage, Math.max(size, 1 << 20));
            offset = 0;
        }
        buffer.bytes(offset, size).put(data.duplicate());
        cursor = offset + size;
        return buffer.slice(offset, size);
    }
}
