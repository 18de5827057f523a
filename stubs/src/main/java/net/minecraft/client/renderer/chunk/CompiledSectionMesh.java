// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.client.renderer.chunk;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.pipeline.IndexType;
import java.nio.ByteBuffer;
import java.util.EnumMap;
import java.util.Map;

/** A section's quads per layer (DefaultVertexFormat.BLOCK), each layer in a vertex buffer of its own, drawn with the shared quad indices. */
public class CompiledSectionMesh implements SectionMesh {
    private final Map<ChunkSectionLayer, GpuBuffer> vertexBuffers = new EnumMap<>(ChunkSectionLayer.class);
    private final Map<ChunkSectionLayer, SectionDraw> draws = new EnumMap<>(ChunkSectionLayer.class);

    public CompiledSectionMesh(Map<ChunkSectionLayer, ByteBuffer> vertices) {
        int vertexSize = DefaultVertexFormat.BLOCK.getVertexSize();
        vertices.forEach((layer, data) -> {
            int quads = data.remaining() / vertexSize / 4;
            if (quads == 0) return;
            GpuBuffer buffer = RenderSystem.getDevice().createBuffer(() -> "Section vertex buffer - layer: " + layer, 40, data.remaining());
            RenderSystem.getDevice().createCommandEncoder().writeToBuffer(buffer.slice(), data);
            vertexBuffers.put(layer, buffer);
            // hasCustomIndexBuffer is always false, so translucent quads stay unsorted; the game
            // gives the translucent layer sorted indices of its own.
            draws.put(layer, new SectionDraw(quads * 6, IndexType.INT, false));
        });
    }

    @Override
    public SectionDraw getSectionDraw(ChunkSectionLayer layer) { return draws.get(layer); }

    public boolean isVertexBufferUploaded(ChunkSectionLayer layer) {
        GpuBuffer b = vertexBuffers.get(layer);
        return b != null && !b.isClosed();
    }

    GpuBuffer vertexBuffer(ChunkSectionLayer layer) { return vertexBuffers.get(layer); }

    @Override
    public void close() { vertexBuffers.values().forEach(GpuBuffer::close); }
}
