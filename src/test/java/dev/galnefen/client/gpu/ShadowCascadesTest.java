/*
 * Checks ShadowCascades without a running game: fit gives update a reversed-Z 70° 16:9 projection
 * with the camera at the origin, a fixed sun direction and a world-origin offset, and update fills
 * the splits, per-cascade light matrices and texel sizes. The first test checks the split
 * distances, that a point in the middle of each slice lands inside its cascade at the same place
 * for any offset, that cascade radii come in 1/16 m steps, and that atlas viewports match
 * atlasRect. The second checks that the last cascade holds the far corners and that a sub-texel
 * camera move shifts the map by whole texels.
 */
package dev.galnefen.client.gpu;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.junit.jupiter.api.Test;

class ShadowCascadesTest {
    /**
     * Passed both to the projection and to update, so the last split ends at FAR.
     */
    static final float NEAR = 0.05f, FAR = 256f;

    static ShadowCascades fit(Vector3f offset) {
        ShadowCascades c = new ShadowCascades();
        // Reversed-Z perspective (near maps to 1, far to 0), camera at the origin looking down -z.
        c.update(new Matrix4f().perspective((float) Math.toRadians(70), 16f / 9f, FAR, NEAR, true), new Matrix4f(),
                new Vector3f(0.3f, 0.9f, 0.2f).normalize(), offset, NEAR, FAR);
        return c;
    }

    @Test
    void cascadesSplitTheViewAndEachHoldsItsSliceWhereverTheOriginIs() {
        ShadowCascades at0 = fit(new Vector3f()), far = fit(new Vector3f(4096.5f, 64f, -300.25f));
        float previous = NEAR;
        for (int i = 0; i < ShadowCascades.COUNT; i++) {
            float p = (i + 1) / 4f;
            // Blend of logarithmic and even splits; for i = 0, p = 0.25: 0.72 · 0.05 · 5120^0.25 ≈
            // 0.305 plus 0.28 · (0.05 + 255.95 · 0.25) ≈ 17.93, so the first split is about 18.2;
            // for i = 3, p = 1, both terms give 256.
            assertEquals(0.72f * NEAR * Math.pow(FAR / NEAR, p) + 0.28f * (NEAR + (FAR - NEAR) * p), at0.splits[i], 1e-3 * at0.splits[i]);
            // A point on the view axis in the middle of the slice lands inside the cascade's box, at the same place for
            // any origin offset (within a texel of the snapping).
            Vector4f a = new Vector4f(0, 0, -(previous + at0.splits[i]) / 2, 1).mul(at0.matrices[i]);
            Vector4f b = new Vector4f(0, 0, -(previous + at0.splits[i]) / 2, 1).mul(far.matrices[i]);
            assertTrue(Math.abs(a.x) < 1 && Math.abs(a.y) < 1 && a.z > 0 && a.z < 1, i + ": " + a);
            float texel = at0.texelWorldSize[i];
            float radius = texel * ShadowCascades.CASCADE_RESOLUTION / 2;
            assertTrue(radius >= 1 && radius * 16 == Math.round(radius * 16), "radius " + radius + " in 1/16 m steps");
            // The box spans clip x from -1 to 1 over 2 · radius metres, so one texel is texel /
            // radius in clip units and this allows two texels of snapping.
            assertEquals(a.x, b.x, 2 * texel / radius + 1e-3);
            assertEquals(a.y, b.y, 2 * texel / radius + 1e-3);
            previous = at0.splits[i];
        }
        assertEquals(FAR, at0.splits[3], 1e-3);
        for (int i = 0; i < 4; i++) {
            float[] r = ShadowCascades.atlasRect(i);
            int[] v = ShadowCascades.atlasViewport(i);
            // Each viewport is the rectangle's fractional corner scaled to atlas pixels,
            // truncated, with one cascade's resolution as width and height.
            assertArrayEquals(new int[] {(int) (r[0] * ShadowCascades.ATLAS_SIZE), (int) (r[1] * ShadowCascades.ATLAS_SIZE),
                    ShadowCascades.CASCADE_RESOLUTION, ShadowCascades.CASCADE_RESOLUTION}, v);
        }
    }

    @Test
    void theLastCascadeReachesTheFarCornersAndTheTexelGridStaysPutAsTheCameraCreeps() {
        ShadowCascades c = fit(new Vector3f(10.3f, 64f, -3.7f));
        Matrix4f unproject = new Matrix4f().perspective((float) Math.toRadians(70), 16f / 9f, FAR, NEAR, true).invert();
        for (int x = -1; x <= 1; x += 2)
            for (int y = -1; y <= 1; y += 2) {
                // Clip z 0 is the far plane under reversed-Z, so these are the four far corners in
                // view space after the divide by w.
                Vector4f corner = new Vector4f(x, y, 0, 1).mul(unproject);
                Vector4f in = corner.div(corner.w).mul(c.matrices[3]);
                assertTrue(Math.abs(in.x) <= 1 && Math.abs(in.y) <= 1, "far corner outside the last cascade: " + in);
            }
        // The camera moves a fraction of a texel: a fixed world point moves across the map by whole texels only.
        Vector3f step = new Vector3f(0.0013f, 0f, 0.0021f);
        ShadowCascades moved = fit(new Vector3f(10.3f, 64f, -3.7f).add(step));
        Vector4f a = new Vector4f(0, 0, -1, 1).mul(c.matrices[0]);
        // The same world point as a: with the origin moved by step, its camera-relative position
        // is shifted by minus step.
        Vector4f b = new Vector4f(-step.x, -step.y, -1 - step.z, 1).mul(moved.matrices[0]);
        // Clip x and y span CASCADE_RESOLUTION texels over a width of 2, so the difference times
        // resolution / 2 is the shift in texels.
        for (float texels : new float[] {(a.x - b.x) * ShadowCascades.CASCADE_RESOLUTION / 2, (a.y - b.y) * ShadowCascades.CASCADE_RESOLUTION / 2})
            assertEquals(Math.round(texels), texels, 0.05, "texels moved");
    }
}
