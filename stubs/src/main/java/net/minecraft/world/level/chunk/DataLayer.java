// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.world.level.chunk;

// 4096 light levels of 4 bits, index (y << 8) | (z << 4) | x, the low nibble first.
public final class DataLayer {
    private byte[] data;

    public DataLayer() {}
    public DataLayer(byte[] data) { this.data = data; }

    public int get(int x, int y, int z) {
        if (data == null) return 0;
        int i = y << 8 | z << 4 | x;
        return data[i >> 1] >> ((i & 1) << 2) & 15;
    }

    public void set(int x, int y, int z, int level) {
        if (data == null) data = new byte[2048];
        int i = y << 8 | z << 4 | x, shift = (i & 1) << 2;
        data[i >> 1] = (byte) (data[i >> 1] & ~(15 << shift) | (level & 15) << shift);
    }

    public byte[] getData() {
        if (data == null) data = new byte[2048];
        return data;
    }

    public boolean isEmpty() {
        if (data == null) return true;
        for (byte b : data) if (b != 0) return false;
        return true;
    }
}
