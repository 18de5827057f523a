// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package com.mojang.renderpearl.api.buffers;

import java.nio.ByteBuffer;

public record GpuBufferSlice(GpuBuffer buffer, long offset, long length) {
    public ByteBuffer bytes() { return buffer.bytes(offset, length); }

    public MappedView map(boolean read, boolean write) {
        ByteBuffer data = bytes();
        return () -> data;
    }

    /** The mapped bytes of a slice; writes through it land in the buffer. */
    public interface MappedView extends AutoCloseable {
        ByteBuffer data();

        @Override
        default void close() {}
    }
}
