// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.client.renderer;

import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import org.joml.Matrix4fc;
import org.joml.Vector4fc;

/** The per-draw uniform blocks of a frame: chunk section origins and entity transforms. */
public class DynamicUniforms {
    private final DynamicGpuData chunkSections = new DynamicGpuDataStorageMapped("Chunk section UBO", 1 << 16);
    private final DynamicGpuData transforms = new DynamicGpuDataStorageNonMapped("Dynamic transforms UBO", 1 << 16);
    private final ByteBuffer transform = ByteBuffer.allocateDirect(80).order(ByteOrder.nativeOrder());

    public GpuBufferSlice[] writeChunkSections(DynamicGpuData.ChunkSectionInfo... infos) {
        GpuBufferSlice[] out = new GpuBufferSlice[infos.length];
        ByteBuffer block = ByteBuffer.allocate(16).order(ByteOrder.nativeOrder());
        for (int i = 0; i < infos.length; i++) {
            DynamicGpuData.ChunkSectionInfo info = infos[i];
            block.clear().putInt(info.x()).putInt(info.y()).putInt(info.z()).putFloat(info.visibility()).flip();
            out[i] = chunkSections.write(block);
        }
        return out;
    }

    /** Model-view matrix then colour modulator. */
    public GpuBufferSlice writeTransform(Matrix4fc modelView, Vector4fc color) {
        modelView.get(0, transform);
        color.get(64, transform);
        return transforms.write(transform.clear());
    }

    public void reset() {
        chunkSections.reset();
        transforms.reset();
    }
}
