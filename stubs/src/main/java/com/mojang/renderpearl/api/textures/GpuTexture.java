// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package com.mojang.renderpearl.api.textures;

import com.mojang.renderpearl.api.GpuFormat;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** A texture of the in-memory device: one byte store per mip level, holding every layer, rows tightly packed. */
public abstract class GpuTexture implements AutoCloseable {
    private final String label;
    private final int width, height, depthOrLayers, mipLevels;
    private final GpuFormat format;
    private final ByteBuffer[] mips;
    /** Per mip level, the texel a whole-texture clear set, written out only when the bytes are next used. */
    private final byte[][] fills;
    private boolean closed;

    protected GpuTexture(int usage, String label, GpuFormat format, int width, int height, int depthOrLayers, int mipLevels) {
        this.label = label;
        this.format = format;
        this.width = width;
        this.height = height;
        this.depthOrLayers = depthOrLayers;
        this.mipLevels = mipLevels;
        this.mips = new ByteBuffer[mipLevels];
        this.fills = new byte[mipLevels][];
    }

    public String getLabel() { return label; }
    public GpuFormat getFormat() { return format; }
    public int getWidth(int mip) { return Math.max(1, width >> mip); }
    public int getHeight(int mip) { return Math.max(1, height >> mip); }
    public int getMipLevels() { return mipLevels; }
    public boolean isClosed() { return closed; }

    /** The bytes of one mip level (all layers, zero until written; allocated on first use); position 0, native order. */
    public ByteBuffer bytes(int mip) {
        byte[] fill = fills[mip];
        if (mips[mip] == null) mips[mip] = ByteBuffer.allocate(getWidth(mip) * getHeight(mip) * depthOrLayers * format.blockSize());
        if (fill != null) {
            fills[mip] = null;
            byte[] a = mips[mip].array();
            System.arraycopy(fill, 0, a, 0, Math.min(fill.length, a.length));
            for (int n = fill.length; n < a.length; n *= 2) System.arraycopy(a, 0, a, n, Math.min(n, a.length - n));
        }
        return mips[mip].duplicate().order(ByteOrder.nativeOrder());
    }

    /** Sets every texel of every mip level and layer to this texel's bytes. */
    public void fill(byte[] texel) {
        boolean zero = true;
        for (byte b : texel) zero &= b == 0;
        for (int m = 0; m < mipLevels; m++) {
            if (zero && mips[m] == null) fills[m] = null;
            else fills[m] = texel;
        }
    }

    /** Byte offset of texel (x, y) of a layer in a mip level. */
    public int offset(int mip, int layer, int x, int y) {
        return ((layer * getHeight(mip) + y) * getWidth(mip) + x) * format.blockSize();
    }

    @Override
    public void close() {
        closed = true;
        java.util.Arrays.fill(mips, null);
        java.util.Arrays.fill(fills, null);
    }
}
