// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import java.nio.ByteBuffer;

/** Writes the blocks with the command encoder. */
public class DynamicGpuDataStorageNonMapped extends DynamicGpuData {
    public DynamicGpuDataStorageNonMapped(String label, int initialSize) { super(label, initialSize); }

    @Override
    protected void resizeBuffers(int size) { buffer = allocate(size); }

    @Override
    protected void store(long at, ByteBuffer data) {
        RenderSystem.getDevice().createCommandEncoder().writeToBuffer(buffer.slice(at, data.remaining()), data);
    }
}
