// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

// size^3 values as indices into a palette; one value and no index array while the container is uniform.
public final class PalettedContainer<T> {
    private final int size;
    private final List<T> palette;
    private byte[] data;

    public PalettedContainer(int size, T value) {
        this.size = size;
        this.palette = new ArrayList<>(List.of(value));
    }

    PalettedContainer(int size, List<T> palette, byte[] data) {
        this.size = size;
        this.palette = new ArrayList<>(palette);
        this.data = data;
    }

    private int index(int x, int y, int z) { return (y * size + z) * size + x; }

    public synchronized T get(int x, int y, int z) {
        return data == null ? palette.get(0) : palette.get(data[index(x, y, z)] & 0xFF);
    }

    public synchronized T getAndSet(int x, int y, int z, T value) {
        T old = get(x, y, z);
        if (old == value) return old;
        int id = palette.indexOf(value);
        if (id < 0) {
            // At 256 distinct values this stub only drops entries no index uses and keeps byte
            // indices, whereas the game's container widens its bit storage and moves to the global
            // palette.
            if (palette.size() == 256) compact();
            id = palette.size();
            palette.add(value);
        }
        if (data == null) data = new byte[size * size * size];
        data[index(x, y, z)] = (byte) id;
        return old;
    }

    // Drops palette entries that no index uses any more.
    private void compact() {
        int[] used = new int[256];
        for (byte b : data) used[b & 0xFF]++;
        List<T> kept = new ArrayList<>();
        int[] remap = new int[256];
        for (int i = 0; i < palette.size(); i++) if (used[i] > 0) { remap[i] = kept.size(); kept.add(palette.get(i)); }
        for (int i = 0; i < data.length; i++) data[i] = (byte) remap[data[i] & 0xFF];
        palette.clear();
        palette.addAll(kept);
    }

    public synchronized boolean maybeHas(Predicate<T> test) {
        for (T t : palette) if (test.test(t)) return true;
        return false;
    }

    public synchronized int count(Predicate<T> test) {
        if (data == null) return test.test(palette.get(0)) ? size * size * size : 0;
        int n = 0;
        for (byte b : data) if (test.test(palette.get(b & 0xFF))) n++;
        return n;
    }

    public synchronized PalettedContainer<T> copy() { return new PalettedContainer<>(size, palette, data == null ? null : data.clone()); }

    synchronized List<T> palette() { return List.copyOf(palette); }
    synchronized byte[] data() { return data == null ? null : data.clone(); }
    int size() { return size; }
}
