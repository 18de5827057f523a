// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package com.mojang.renderpearl.api.buffers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.function.Supplier;

/** A buffer of the in-memory device: its bytes are plain storage. */
public abstract class GpuBuffer implements AutoCloseable {
    private final String label;
    private final ByteBuffer storage;
    private boolean closed;

    protected GpuBuffer(Supplier<String> label, int usage, long size) {
        this.label = label.get();
        this.storage = ByteBuffer.allocateDirect(Math.toIntExact(size)).order(ByteOrder.nativeOrder());
    }

    public long size() { return storage.capacity(); }
    public boolean isClosed() { return closed; }

    /** A view of the bytes [offset, offset + length). */
    public ByteBuffer bytes(long offset, long length) {
        return storage.duplicate().order(ByteOrder.nativeOrder()).position((int) offset).limit((int) (offset + length)).slice().order(ByteOrder.nativeOrder());
    }

    public GpuBufferSlice slice() { return new GpuBufferSlice(this, 0, size()); }
    public GpuBufferSlice slice(long offset, long length) { return new GpuBufferSlice(this, offset, length); }

    public GpuBufferSlice.MappedView map(boolean read, boolean write) { return slice().map(read, write); }

    @Override
    public String toString() { return "GpuBuffer[" + label + ", " + size() + " bytes]"; }

    @Override
    public void close() { closed = true; }
}
