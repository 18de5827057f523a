// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/** Per-frame uniform blocks packed into a growing buffer, each at an aligned offset. */
public abstract class DynamicGpuData {
    public record ChunkSectionInfo(int x, int y, int z, float visibility) {}

    protected final String label;
    protected GpuBuffer buffer;
    private final List<GpuBuffer> retired = new ArrayList<>();
    private long offset;

    protected DynamicGpuData(String label, int initialSize) {
        this.label = label;
        resizeBuffers(initialSize);
    }

    /** Replaces the buffer by one of {@code size} bytes; the old one stays readable until the frame ends. */
    protected abstract void resizeBuffers(int size);

    protected abstract void store(long at, ByteBuffer data);

    protected GpuBuffer allocate(int size) {
        if (buffer != null) retired.add(buffer);
        offset = 0;
        return RenderSystem.getDevice().createBuffer(() -> label, 136, size);
    }

    public GpuBufferSlice write(ByteBuffer block) {
        int align = RenderSystem.getDevice().getDeviceInfo().limits().minUniformOffsetAlignment();
        int size = block.remaining();
        long at = (offset + align - 1) / align * align;
        if (at + size > buffer.size()) {
            resizeBuffers((int) Math.max(buffer.size() * 2, size + align));
            at = 0;
        }
        store(at, block);
        offset = at + size;
        return buffer.slice(at, size);
    }

    public void reset() {
        retired.forEach(GpuBuffer::close);
        retired.clear();
        offset = 0;
    }
}
