// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package com.mojang.renderpearl.api;

import java.nio.ByteBuffer;

/** Texel formats: component count, bytes per component and how a float is stored. */
public enum GpuFormat {
    R8_UNORM(1, 1, 'u'), RG8_UNORM(2, 1, 'u'), RGBA8_UNORM(4, 1, 'u'), RGBA8_SNORM(4, 1, 's'),
    RGBA16_UNORM(4, 2, 'u'), RG16_UNORM(2, 2, 'u'), RG16_FLOAT(2, 2, 'f'), RGBA16_FLOAT(4, 2, 'f'),
    RG32_FLOAT(2, 4, 'f'), RGB32_FLOAT(3, 4, 'f'), RGBA32_FLOAT(4, 4, 'f'), D32_FLOAT(1, 4, 'f');

    private final int components, componentBytes;
    private final char kind;

    GpuFormat(int components, int componentBytes, char kind) {
        this.components = components;
        this.componentBytes = componentBytes;
        this.kind = kind;
    }

    public int blockSize() { return components * componentBytes; }

    /** Writes one texel of the given value (r, g, b, a) at the buffer's position. */
    public void encode(ByteBuffer dst, float... rgba) {
        for (int i = 0; i < components; i++) {
            float v = rgba[i];
            switch (kind) {
                case 'u' -> {
                    long max = (1L << (8 * componentBytes)) - 1;
                    long q = Math.round(Math.clamp(v, 0f, 1f) * max);
                    if (componentBytes == 1) dst.put((byte) q); else dst.putShort((short) q);
                }
                case 's' -> dst.put((byte) Math.round(Math.clamp(v, -1f, 1f) * 127));
                default -> { if (componentBytes == 2) dst.putShort(Float.floatToFloat16(v)); else dst.putFloat(v); }
            }
        }
    }
}
