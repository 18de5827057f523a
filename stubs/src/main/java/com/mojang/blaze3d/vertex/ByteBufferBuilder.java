// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** A growable byte store; {@link #build} hands out what was written since the last build. */
public class ByteBufferBuilder implements AutoCloseable {
    private ByteBuffer buffer;
    private int start;

    public ByteBufferBuilder(int capacity) { buffer = ByteBuffer.allocate(Math.max(capacity, 64)).order(ByteOrder.nativeOrder()); }

    /** Reserves {@code bytes} and returns a view of them to write into. */
    public ByteBuffer reserve(int bytes) {
        if (buffer.remaining() < bytes) {
            ByteBuffer bigger = ByteBuffer.allocate(Math.max(buffer.capacity() * 2, buffer.position() + bytes)).order(ByteOrder.nativeOrder());
            bigger.put(buffer.flip());
            buffer = bigger;
        }
        ByteBuffer view = buffer.slice(buffer.position(), bytes).order(ByteOrder.nativeOrder());
        buffer.position(buffer.position() + bytes);
        return view;
    }

    public Result build() {
        if (buffer.position() == start) return null;
        Result r = new Result(buffer.slice(start, buffer.position() - start).order(ByteOrder.nativeOrder()));
        start = buffer.position();
        return r;
    }

    public void clear() {
        buffer.clear();
        start = 0;
    }

    @Override
    public void close() { clear(); }

    public static class Result implements AutoCloseable {
        private final ByteBuffer bytes;

        Result(ByteBuffer bytes) { this.bytes = bytes; }

        public ByteBuffer byteBuffer() { return bytes.duplicate().order(ByteOrder.nativeOrder()); }

        /**
         * Does nothing here; closing the game's result lets its builder reuse that memory.
         */
        @Override
        public void close() {}
    }
}
