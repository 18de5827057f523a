// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.pipeline.IndexType;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.vertex.VertexFormat;
import com.mojang.renderpearl.api.vertex.VertexFormatElement;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/** Vertices staged on the CPU during a frame, then uploaded into one vertex buffer from which the features draw. */
public class StagedVertexBuffer {
    /** One staged draw: its format and topology, the staged bytes and where its first vertex lands in the vertex buffer. */
    public record Draw(VertexFormat format, PrimitiveTopology primitiveTopology, List<ByteBufferBuilder.Result> vertexBufferSlices,
            int vertexCount, int vertexOffset) {
        public boolean isEmpty() { return vertexCount == 0; }
    }

    /** Where an uploaded draw is in the buffers. */
    public record ExecuteInfo(GpuBuffer vertexBuffer, GpuBuffer indexBuffer, IndexType indexType, int baseVertex, int firstIndex, int indexCount) {}

    private final ByteBufferBuilder builder = new ByteBufferBuilder(1 << 16);
    private final List<Draw> draws = new ArrayList<>();
    private int vertices;
    private GpuBuffer vertexBuffer;

    /** Stages the vertices {@code writer} adds, packed in {@code format}. */
    public Draw stage(VertexFormat format, PrimitiveTopology topology, Consumer<VertexConsumer> writer) {
        int[] count = {0};
        writer.accept((x, y, z, color, u, v, overlay, light, nx, ny, nz) -> {
            ByteBuffer b = builder.reserve(format.getVertexSize());
            for (VertexFormatElement e : format.getElements()) {
                b.position(e.offset());
                switch (e.name()) {
                    case "Position" -> b.putFloat(x).putFloat(y).putFloat(z);
                    case "Color" -> b.put((byte) (color >> 16)).put((byte) (color >> 8)).put((byte) color).put((byte) (color >>> 24));
                    case "UV0" -> b.putFloat(u).putFloat(v);
                    case "UV1" -> b.putShort((short) overlay).putShort((short) (overlay >>> 16));
                    case "UV2" -> b.putShort((short) light).putShort((short) (light >>> 16));
                    case "Normal" -> GpuFormat.RGBA8_SNORM.encode(b, nx, ny, nz, 0f);
                    default -> { }
                }
            }
            count[0]++;
        });
        ByteBufferBuilder.Result result = builder.build();
        Draw draw = new Draw(format, topology, result == null ? List.of() : List.of(result), count[0], vertices);
        vertices += count[0];
        draws.add(draw);
        return draw;
    }

    /** Uploads every draw staged this frame (all in one vertex size) and returns the vertex buffer. */
    public GpuBuffer upload(GpuDevice device, int vertexSize) {
        long bytes = Math.max((long) vertices * vertexSize, 64);
        if (vertexBuffer == null || vertexBuffer.size() < bytes) {
            if (vertexBuffer != null) vertexBuffer.close();
            vertexBuffer = device.createBuffer(() -> "Staged vertex buffer", 40, bytes * 2);
        }
        uploadDrawsToBuffers(device, draws, vertexBuffer, null, vertexSize, 0);
        return vertexBuffer;
    }

    public void uploadDrawsToBuffers(GpuDevice device, List<Draw> drawList, GpuBuffer vertices, GpuBuffer indices, int vertexSize, int indexSize) {
        for (Draw d : drawList) {
            long at = (long) d.vertexOffset() * vertexSize;
            for (ByteBufferBuilder.Result r : d.vertexBufferSlices()) {
                ByteBuffer data = r.byteBuffer();
                device.createCommandEncoder().writeToBuffer(vertices.slice(at, data.remaining()), data);
                at += data.remaining();
            }
        }
    }

    public void endFrame() {
        draws.clear();
        vertices = 0;
        builder.clear();
    }
}
