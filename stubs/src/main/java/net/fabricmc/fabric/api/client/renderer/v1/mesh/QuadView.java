// Stand-in for Fabric API (renderer), written from GalneFen's callers; not Fabric's code.
package net.fabricmc.fabric.api.client.renderer.v1.mesh;

import net.fabricmc.fabric.api.util.TriState;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.core.Direction;

/** Read access to a quad: 4 vertices (position, UV, colour, lightmap) and its material. */
public interface QuadView {
    /** Coordinate {@code coord} (0 x, 1 y, 2 z) of vertex {@code vertex}. */
    float posByIndex(int vertex, int coord);

    float u(int vertex);

    float v(int vertex);

    int color(int vertex);

    int lightmap(int vertex);

    /** The face this quad is hidden with when its neighbour covers it, or null. */
    Direction cullFace();

    /** The face the quad lies on or faces. */
    Direction nominalFace();

    int tintIndex();

    ChunkSectionLayer chunkLayer();

    QuadAtlas atlas();

    boolean animated();

    TriState ambientOcclusion();
}
