// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.client.renderer;

import java.nio.ByteBuffer;

/** Writes the blocks through a mapped view of the buffer. */
public class DynamicGpuDataStorageMapped extends DynamicGpuData {
    public DynamicGpuDataStorageMapped(String label, int initialSize) { super(label, initialSize); }

    @Override
    protected void resizeBuffers(int size) { buffer = allocate(size); }

    @Override
    protected void store(long at, ByteBuffer data) {
        try (var view = buffer.slice(at, data.remaining()).map(false, true)) {
            view.data().put(data.duplicate());
        }
    }
}
