// Stand-in for Fabric API (renderer), written from GalneFen's callers; not Fabric's code.
package net.fabricmc.fabric.api.client.renderer.v1.mesh;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.renderer.v1.Renderer;
import net.fabricmc.fabric.api.util.TriState;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.core.Direction;

/** The renderer's quad: an emitter whose emitted quads go, as copies, to a sink. */
public class MeshQuad implements QuadEmitter {
    public static final Renderer RENDERER = Mesh::new;
    private final float[] pos = new float[12];
    private final float[] uv = new float[8];
    private final int[] color = new int[4];
    private final int[] light = new int[4];
    private Direction cullFace;
    private Direction nominalFace;
    private int tintIndex;
    private ChunkSectionLayer layer;
    private QuadAtlas atlas;
    private boolean animated;
    private TriState ao;
    private final Consumer<MeshQuad> sink;
    private final ArrayDeque<QuadTransform> transforms = new ArrayDeque<>();

    public MeshQuad(Consumer<MeshQuad> sink) {
        this.sink = sink;
        clear();
    }

    @Override
    public MeshQuad clear() {
        Arrays.fill(pos, 0);
        Arrays.fill(uv, 0);
        Arrays.fill(color, -1);
        Arrays.fill(light, 0);
        cullFace = null;
        nominalFace = null;
        tintIndex = -1;
        layer = null;
        atlas = QuadAtlas.BLOCK;
        animated = false;
        ao = TriState.DEFAULT;
        return this;
    }

    @Override
    public MeshQuad emit() {
        for (QuadTransform t : transforms) {
            if (!t.transform(this)) return clear();
        }
        MeshQuad copy = new MeshQuad(null);
        copy.copyFrom(this);
        sink.accept(copy);
        return clear();
    }

    @Override
    public void pushTransform(QuadTransform transform) {
        transforms.push(transform);
    }

    @Override
    public void popTransform() {
        transforms.pop();
    }

    @Override public float posByIndex(int vertex, int coord) { return pos[vertex * 3 + coord]; }
    @Override public float u(int vertex) { return uv[vertex * 2]; }
    @Override public float v(int vertex) { return uv[vertex * 2 + 1]; }
    @Override public int color(int vertex) { return color[vertex]; }
    @Override public int lightmap(int vertex) { return light[vertex]; }
    @Override public Direction cullFace() { return cullFace; }
    @Override public Direction nominalFace() { return nominalFace; }
    @Override public int tintIndex() { return tintIndex; }
    @Override public ChunkSectionLayer chunkLayer() { return layer; }
    @Override public QuadAtlas atlas() { return atlas; }
    @Override public boolean animated() { return animated; }
    @Override public TriState ambientOcclusion() { return ao; }

    @Override
    public MeshQuad pos(int vertex, float x, float y, float z) {
        pos[vertex * 3] = x;
        pos[vertex * 3 + 1] = y;
        pos[vertex * 3 + 2] = z;
        return this;
    }

    @Override
    public MeshQuad uv(int vertex, float u, float v) {
        uv[vertex * 2] = u;
        uv[vertex * 2 + 1] = v;
        return this;
    }

    @Override public MeshQuad color(int vertex, int c) { color[vertex] = c; return this; }
    @Override public MeshQuad lightmap(int vertex, int l) { light[vertex] = l; return this; }
    @Override public MeshQuad cullFace(Direction face) { cullFace = face; if (face != null) nominalFace = face; return this; }
    @Override public MeshQuad nominalFace(Direction face) { nominalFace = face; return this; }
    @Override public MeshQuad tintIndex(int t) { tintIndex = t; return this; }
    @Override public MeshQuad chunkLayer(ChunkSectionLayer l) { layer = l; return this; }
    @Override public MeshQuad atlas(QuadAtlas a) { atlas = a; return this; }
    @Override public MeshQuad animated(boolean a) { animated = a; return this; }
    @Override public MeshQuad ambientOcclusion(TriState a) { ao = a; return this; }

    @Override
    public MeshQuad copyFrom(QuadView q) {
        for (int i = 0; i < 4; i++) {
            pos(i, q.posByIndex(i, 0), q.posByIndex(i, 1), q.posByIndex(i, 2));
            uv(i, q.u(i), q.v(i));
            color[i] = q.color(i);
            light[i] = q.lightmap(i);
        }
        cullFace = q.cullFace();
        nominalFace = q.nominalFace();
        tintIndex = q.tintIndex();
        layer = q.chunkLayer();
        atlas = q.atlas();
        animated = q.animated();
        ao = q.ambientOcclusion();
        return this;
    }

    /** Positions (x, y, z per vertex) of a square on a block face; see {@link MutableQuadView#square}. */
    public static float[] squarePositions(Direction face, float left, float bottom, float right, float top, float depth) {
        float[][] lt = {{left, top}, {left, bottom}, {right, bottom}, {right, top}};
        float[] out = new float[12];
        for (int i = 0; i < 4; i++) {
            float a = lt[i][0], b = lt[i][1];
            float[] p = switch (face) {
                case UP -> new float[] {a, 1 - depth, 1 - b};
                case DOWN -> new float[] {a, depth, b};
                case NORTH -> new float[] {1 - a, b, depth};
                case SOUTH -> new float[] {a, b, 1 - depth};
                case WEST -> new float[] {depth, b, a};
                case EAST -> new float[] {1 - depth, b, 1 - a};
            };
            System.arraycopy(p, 0, out, i * 3, 3);
        }
        return out;
    }

    @Override
    public String toString() {
        return "Quad{" + nominalFace + " uv=" + Arrays.toString(uv) + " layer=" + layer + "}";
    }

    /** A list of quads with an emitter that appends to it. */
    public static final class Mesh implements MutableMesh {
        private final List<MeshQuad> quads = new ArrayList<>();
        private final MeshQuad emitter = new MeshQuad(quads::add);

        @Override public QuadEmitter emitter() { return emitter; }
        @Override public int size() { return quads.size(); }
        @Override public void clear() { quads.clear(); emitter.clear(); }

        @Override
        public void outputTo(QuadEmitter out) {
            for (MeshQuad q : quads) {
                out.copyFrom(q);
                out.emit();
            }
        }
    }
}
