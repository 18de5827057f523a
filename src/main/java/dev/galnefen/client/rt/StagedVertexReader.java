package dev.galnefen.client.rt;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;

import java.util.List;

/**
 * Positional reads spanning the staged upload segments of one drawn buffer. The segment cursor
 * is kept between reads, so forward reads walk the segments incrementally.
 */
final class StagedVertexReader {
    private java.nio.ByteBuffer[] src = new java.nio.ByteBuffer[4];
    /**
     * start has one more slot than src: start[n] holds the total and bounds the last segment.
     */
    private int[] start = new int[5];
    private int n;
    private int cursor;

    /** Binds to the staged segments; returns the total byte count. */
    int bind(List<ByteBufferBuilder.Result> uploads) {
        n = uploads.size();
        if (src.length < n) {
            // Grows to the next power of two above n, e.g. 5 segments gives 8 slots.
            src = new java.nio.ByteBuffer[Integer.highestOneBit(n) << 1];
            start = new int[src.length + 1];
        }
        int total = 0;
        for (int i = 0; i < n; i++) {
            // Sets little-endian on each segment buffer itself, not on a copy; reads are absolute,
            // so positions are left unchanged.
            java.nio.ByteBuffer segment = uploads.get(i).byteBuffer().order(java.nio.ByteOrder.LITTLE_ENDIAN);
            src[i] = segment;
            start[i] = total;
            total += segment.remaining();
        }
        start[n] = total;
        cursor = 0;
        return total;
    }

    boolean single() {
        return n == 1;
    }

    float readFloat(int pos) {
        int i = cursor;
        // A backward read restarts the scan from segment 0; forward reads continue from the
        // cursor.
        if (pos < start[i]) i = 0;
        while (i < n - 1 && pos >= start[i + 1]) i++;
        cursor = i;
        java.nio.ByteBuffer segment = src[i];
        int local = pos - start[i];
        // Fast path: the whole float lies inside one segment; otherwise it is assembled byte by
        // byte across the segment boundary.
        if (local + Float.BYTES <= segment.remaining()) {
            return segment.getFloat(segment.position() + local);
        }
        int bits = 0;
        // Little-endian assembly, byte b goes to bits 8*b, matching the segment byte order.
        for (int b = 0; b < Float.BYTES; b++) bits |= (byteAt(pos + b) & 0xff) << (8 * b);
        return Float.intBitsToFloat(bits);
    }

    /** Smallest squared length of the position read as three floats at {@code offset} per
     *  {@code stride}, across {@code count} vertices. */
    float nearestSq(int count, int stride, int offset) {
        // With count 0 the result stays Float.MAX_VALUE.
        float nearest = Float.MAX_VALUE;
        for (int v = 0; v < count; v++) {
            // No overflow check: v * stride must stay below Integer.MAX_VALUE.
            int pos = v * stride + offset;
            float x = readFloat(pos);
            float y = readFloat(pos + 4);
            float z = readFloat(pos + 8);
            float dist = x * x + y * y + z * z;
            if (dist < nearest) nearest = dist;
        }
        return nearest;
    }

    /**
     * Repacks a single-segment buffer into {@code dst} as tightly packed 28-byte records using
     * the given vertex layout offsets, with one {@code ByteBuffer.put} per component.
     */
    void repackSingle(java.nio.ByteBuffer dst, int vertexCount, int inStride, int posOff, int colorOff, int uvOff, int uvxOff) {
        // Valid only when single() is true; other segments are ignored.
        java.nio.ByteBuffer in = src[0];
        int inBase = in.position();
        // Absolute puts leave the position at 0, so after limit(out) dst holds exactly
        // vertexCount*28 bytes.
        dst.clear();
        int out = 0;
        for (int v = 0; v < vertexCount; v++) {
            int p = inBase + v * inStride;
            dst.put(out, in, p + posOff, 12); out += 12;  // position
            dst.put(out, in, p + colorOff, 4); out += 4;  // RGBA8
            dst.put(out, in, p + uvOff, 8); out += 8;     // atlas UV
            dst.put(out, in, p + uvxOff, 4); out += 4;
        }
        dst.limit(out);
    }

    /** Copies every segment, in order, into {@code dst}. */
    void copyAll(byte[] dst) {
        int at = 0;
        for (int i = 0; i < n; i++) {
            java.nio.ByteBuffer segment = src[i];
            int len = segment.remaining();
            // Absolute get leaves segment positions untouched; dst must hold at least the total
            // returned by bind().
            segment.get(segment.position(), dst, at, len);
            at += len;
        }
    }

    private byte byteAt(int pos) {
        int i = 0;
        while (i < n - 1 && pos >= start[i + 1]) i++;
        java.nio.ByteBuffer segment = src[i];
        return segment.get(segment.position() + (pos - start[i]));
    }
}
