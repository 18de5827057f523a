// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.client.renderer.chunk;

import com.mojang.renderpearl.api.pipeline.IndexType;

public interface SectionMesh extends AutoCloseable {
    /** What one layer of the mesh draws; null when the layer is empty. */
    SectionDraw getSectionDraw(ChunkSectionLayer layer);

    @Override
    default void close() {}

    record SectionDraw(int indexCount, IndexType indexType, boolean hasCustomIndexBuffer) {}

    SectionMesh EMPTY = layer -> null;
}
