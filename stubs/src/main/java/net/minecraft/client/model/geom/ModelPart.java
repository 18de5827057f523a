// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.client.model.geom;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.core.Direction;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/** A model part: its cubes, named children and pose (pivot, rotation in radians, scale). */
public class ModelPart {
    public float x, y, z;
    public float xRot, yRot, zRot;
    public float xScale = 1, yScale = 1, zScale = 1;
    public boolean visible = true;
    public boolean skipDraw;
    private final List<Cube> cubes;
    private final Map<String, ModelPart> children;
    private PartPose initialPose = PartPose.ZERO;

    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) {
        this.cubes = cubes;
        this.children = children;
    }

    public ModelPart getChild(String name) {
        ModelPart child = children.get(name);
        if (child == null) throw new NoSuchElementException("Can't find part " + name);
        return child;
    }

    /** This part and all its descendants, parents first. */
    public List<ModelPart> getAllParts() {
        List<ModelPart> out = new ArrayList<>();
        out.add(this);
        for (ModelPart child : children.values()) out.addAll(child.getAllParts());
        return out;
    }

    public void setInitialPose(PartPose pose) {
        initialPose = pose;
    }

    public void loadPose(PartPose pose) {
        x = pose.x(); y = pose.y(); z = pose.z();
        xRot = pose.xRot(); yRot = pose.yRot(); zRot = pose.zRot();
        xScale = pose.xScale(); yScale = pose.yScale(); zScale = pose.zScale();
    }

    public void resetPose() {
        loadPose(initialPose);
    }

    /** Writes the posed cubes of this part and its children into {@code out} (pivot in 1/16 blocks), as the feature dispatcher draws models. */
    public void render(PoseStack poseStack, VertexConsumer out, int light, int overlay, int color) {
        if (!visible) return;
        poseStack.pushPose();
        poseStack.translate(x / 16f, y / 16f, z / 16f);
        if (xRot != 0 || yRot != 0 || zRot != 0) poseStack.mulPose(new Quaternionf().rotationZYX(zRot, yRot, xRot));
        if (xScale != 1 || yScale != 1 || zScale != 1) poseStack.scale(xScale, yScale, zScale);
        if (!skipDraw) {
            Vector3f p = new Vector3f(), n = new Vector3f();
            for (Cube cube : cubes) {
                for (Polygon poly : cube.polygons) {
                    poseStack.last().normal().transform(poly.normal(), n);
                    for (Vertex v : poly.vertices()) {
                        poseStack.last().pose().transformPosition(v.x() / 16f, v.y() / 16f, v.z() / 16f, p);
                        out.addVertex(p.x, p.y, p.z, color, v.u(), v.v(), overlay, light, n.x, n.y, n.z);
                    }
                }
            }
        }
        for (ModelPart child : children.values()) child.render(poseStack, out, light, overlay, color);
        poseStack.popPose();
    }

    /** An axis-aligned box of up to six textured polygons. */
    public static final class Cube {
        public final Polygon[] polygons;

        /** A box at (x, y, z) of size (w, h, d) grown by (gx, gy, gz), with the box UV layout at (u, v) on a texW x texH texture. */
        public Cube(int u, int v, float x, float y, float z, float w, float h, float d, float gx, float gy, float gz,
                    boolean mirror, float texW, float texH, Set<Direction> faces) {
            float x0 = x - gx, y0 = y - gy, z0 = z - gz, x1 = x + w + gx, y1 = y + h + gy, z1 = z + d + gz;
            if (mirror) { float t = x0; x0 = x1; x1 = t; }
            Vertex a = new Vertex(x0, y0, z0, 0, 0), b = new Vertex(x1, y0, z0, 0, 0), c = new Vertex(x1, y1, z0, 0, 0), e = new Vertex(x0, y1, z0, 0, 0);
            Vertex f = new Vertex(x0, y0, z1, 0, 0), g = new Vertex(x1, y0, z1, 0, 0), i = new Vertex(x1, y1, z1, 0, 0), j = new Vertex(x0, y1, z1, 0, 0);
            List<Polygon> out = new ArrayList<>();
            if (faces.contains(Direction.DOWN)) out.add(new Polygon(new Vertex[] {g, f, a, b}, u + d, v, u + d + w, v + d, texW, texH, mirror, Direction.DOWN));
            if (faces.contains(Direction.UP)) out.add(new Polygon(new Vertex[] {c, e, j, i}, u + d + w, v + d, u + d + w + w, v, texW, texH, mirror, Direction.UP));
            if (faces.contains(Direction.WEST)) out.add(new Polygon(new Vertex[] {a, f, j, e}, u, v + d, u + d, v + d + h, texW, texH, mirror, Direction.WEST));
            if (faces.contains(Direction.NORTH)) out.add(new Polygon(new Vertex[] {b, a, e, c}, u + d, v + d, u + d + w, v + d + h, texW, texH, mirror, Direction.NORTH));
            if (faces.contains(Direction.EAST)) out.add(new Polygon(new Vertex[] {g, b, c, i}, u + d + w, v + d, u + d + w + d, v + d + h, texW, texH, mirror, Direction.EAST));
            if (faces.contains(Direction.SOUTH)) out.add(new Polygon(new Vertex[] {f, g, i, j}, u + d + w + d, v + d, u + d + w + d + w, v + d + h, texW, texH, mirror, Direction.SOUTH));
            polygons = out.toArray(new Polygon[0]);
        }
    }

    public record Polygon(Vertex[] vertices, Vector3fc normal) {
        /** The four vertices with UVs spanning (u1, v1)-(u2, v2) in texels, facing {@code dir}. */
        public Polygon(Vertex[] vertices, float u1, float v1, float u2, float v2, float texW, float texH, boolean mirror, Direction dir) {
            this(uv(vertices, u1 / texW, v1 / texH, u2 / texW, v2 / texH, mirror),
                new Vector3f(mirror && dir.getAxis() == Direction.Axis.X ? -dir.getStepX() : dir.getStepX(), dir.getStepY(), dir.getStepZ()));
        }

        private static Vertex[] uv(Vertex[] in, float u1, float v1, float u2, float v2, boolean mirror) {
            float[][] uv = {{u2, v1}, {u1, v1}, {u1, v2}, {u2, v2}};
            Vertex[] out = new Vertex[4];
            for (int k = 0; k < 4; k++) out[mirror ? 3 - k : k] = new Vertex(in[k].x(), in[k].y(), in[k].z(), uv[k][0], uv[k][1]);
            return out;
        }
    }

    public record Vertex(float x, float y, float z, float u, float v) {
    }
}
