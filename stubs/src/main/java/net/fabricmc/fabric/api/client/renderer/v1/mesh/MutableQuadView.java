// Stand-in for Fabric API (renderer), written from GalneFen's callers; not Fabric's code.
package net.fabricmc.fabric.api.client.renderer.v1.mesh;

import net.fabricmc.fabric.api.util.TriState;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;

public interface MutableQuadView extends QuadView {
    MutableQuadView pos(int vertex, float x, float y, float z);

    MutableQuadView uv(int vertex, float u, float v);

    MutableQuadView color(int vertex, int color);

    MutableQuadView lightmap(int vertex, int lightmap);

    /** Also sets the nominal face. */
    MutableQuadView cullFace(Direction face);

    MutableQuadView nominalFace(Direction face);

    MutableQuadView tintIndex(int tintIndex);

    MutableQuadView chunkLayer(ChunkSectionLayer layer);

    MutableQuadView atlas(QuadAtlas atlas);

    MutableQuadView animated(boolean animated);

    MutableQuadView ambientOcclusion(TriState ao);

    MutableQuadView copyFrom(QuadView quad);

    /**
     * A rectangle on {@code face}, {@code depth} in from the block's face, in the face's own
     * left/bottom/right/top coordinates (as seen from outside); vertices run top-left,
     * bottom-left, bottom-right, top-right.
     */
    default MutableQuadView square(Direction face, float left, float bottom, float right, float top, float depth) {
        float[] p = MeshQuad.squarePositions(face, left, bottom, right, top, depth);
        for (int i = 0; i < 4; i++) pos(i, p[i * 3], p[i * 3 + 1], p[i * 3 + 2]);
        return cullFace(Math.abs(depth) < 1e-5f ? face : null).nominalFace(face);
    }

    /** Copies a baked quad's geometry and material; colours white, lightmap 0. */
    default MutableQuadView fromBakedQuad(BakedQuad quad) {
        for (int i = 0; i < 4; i++) {
            pos(i, quad.position(i, 0), quad.position(i, 1), quad.position(i, 2));
            uv(i, quad.u(i), quad.v(i));
            color(i, -1);
            lightmap(i, 0);
        }
        nominalFace(quad.direction());
        tintIndex(quad.materialInfo().tintIndex());
        atlas(QuadAtlas.BLOCK);
        animated(quad.materialInfo().sprite().contents().isAnimated());
        return this;
    }
}
