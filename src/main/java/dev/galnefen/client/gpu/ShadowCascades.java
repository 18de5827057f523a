package dev.galnefen.client.gpu;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Cascaded shadow maps, packed into a 2x2 quadrant atlas of the dedicated
 * shadow image: cascade 0 (nearest) top-left, then {@code +X}, {@code +Y},
 * {@code +X+Y}.
 *
 * <p>Per cascade: split the camera frustum along its depth (blend of uniform
 * and logarithmic splits), take the frustum slice's corners in world space, and
 * fit an ortho box around the slice's bounding sphere in light space - a sphere
 * fit rotates with the camera, so cascade resolution does not dance as the view
 * turns - then snap the box to texel steps so the shadow map does not shimmer
 * as the player walks. {@link #texelWorldSize} feeds the shader's normal-
 * offset bias.
 */
public final class ShadowCascades
{
    public static final int COUNT = 4;

    // Chooses which world axis serves as the light view's up vector.
    // Override with -Dgalnefen.shadow.pathUp=false to compare both.
    private static final boolean PATH_UP =
            !"false".equals(System.getProperty("galnefen.shadow.pathUp"));

    /** Atlas shares the shadow image size with the native shadow buffer. */
    public static final int ATLAS_SIZE = GBuffer.SHADOW_ATLAS_SIZE;

    /** Each cascade renders to a quadrant of the atlas. */
    public static final int CASCADE_RESOLUTION = ATLAS_SIZE / 2;

    /** Per-cascade light view-projection. */
    public final Matrix4f[] matrices = new Matrix4f[COUNT];

    /** Far view-space depth of each cascade, nearest first. Metres. */
    public final float[] splits = new float[COUNT];

    /** World-space size of one shadow texel, for the normal-offset bias. */
    public final float[] texelWorldSize = new float[COUNT];

    private final Vector4f corner = new Vector4f();
    private final Vector3f center = new Vector3f();
    private final Matrix4f invViewProj = new Matrix4f();
    private final Matrix4f lightView = new Matrix4f();
    private final Vector3f[] frustumCorners = new Vector3f[8];

    public ShadowCascades()
    {
        for (int i = 0; i < 8; ++i) {
            frustumCorners[i] = new Vector3f();
        }
        for (int i = 0; i < COUNT; ++i) {
            matrices[i] = new Matrix4f();
        }
    }

    /** Refit all cascades for this frame's camera and sun direction. */
    public void update(Matrix4f projection, Matrix4f view, Vector3f lightDir,
            Vector3f offset, float nearClip, float farClip)
    {
        // Blend logarithmic and uniform splits, weighted towards logarithmic.
        float logarithmicWeight = 0.72f;
        float linearWeight = 1.0f - logarithmicWeight;
        for (int i = 0; i < COUNT; ++i) {
            // With COUNT 4, p is 0.25, 0.5, 0.75, 1, so the last split always equals farClip.
            float p = (i + 1) / (float) COUNT;
            float log = (float) (nearClip * Math.pow(farClip / nearClip, p));
            float linear = nearClip + (farClip - nearClip) * p;
            splits[i] = logarithmicWeight * log + linearWeight * linear;
        }

        // Inverse of projection times view, used to carry NDC corners back into camera-local world
        // space.
        projection.mul(view, invViewProj).invert();

        float previous = nearClip;
        for (int i = 0; i < COUNT; ++i) {
            fitCascade(i, previous, splits[i], lightDir, offset);
            previous = splits[i];
        }
    }

    private void fitCascade(int index, float splitNear, float splitFar,
            Vector3f lightDir, Vector3f offset)
    {
        // Frustum corners in camera-local world space. With depth flipped to
        // reversed-Z, NDC z = 1 is the near plane and 0 the far plane.
        int n = 0;
        for (int zIndex = 0; zIndex < 2; ++zIndex) {
            float ndcZ = zIndex == 0 ? 1.0f : 0.0f;
            for (int y = -1; y <= 1; y += 2) {
                for (int x = -1; x <= 1; x += 2) {
                    corner.set(x, y, ndcZ, 1.0f).mul(invViewProj);
                    // Corners 0 to 3 are the near plane and 4 to 7 the far plane, with matching
                    // order so k and k + 4 share a frustum edge.
                    frustumCorners[n++].set(
                            corner.x / corner.w,
                            corner.y / corner.w,
                            corner.z / corner.w);
                }
            }
        }

        // View-space depth of the near and far planes (distance from the camera
        // along the plane normal), used to map the split depths onto
        // interpolation factors along the frustum edges.
        Vector3f axis = new Vector3f(frustumCorners[1]).sub(frustumCorners[0])
                .cross(new Vector3f(frustumCorners[2]).sub(frustumCorners[0])).normalize();
        float near = Math.abs(frustumCorners[0].dot(axis));
        float far = Math.abs(frustumCorners[4].dot(axis));
        // Maps split depth to a fraction of the near-far edge length; the 1e-4 floor avoids
        // dividing by zero when planes coincide, and clamping keeps slices inside the frustum.
        float sliceNear = clamp01((splitNear - near) / Math.max(far - near, 1.0e-4f));
        float sliceFar = clamp01((splitFar - near) / Math.max(far - near, 1.0e-4f));
        center.set(0.0f, 0.0f, 0.0f);
        Vector3f[] slice = new Vector3f[8];
        for (int k = 0; k < 4; ++k) {
            Vector3f cameraNear = frustumCorners[k];
            Vector3f cameraFar = frustumCorners[k + 4];
            slice[k] = new Vector3f(cameraNear).lerp(cameraFar, sliceNear);
            slice[k + 4] = new Vector3f(cameraNear).lerp(cameraFar, sliceFar);
        }
        for (Vector3f corner : slice) {
            center.add(corner);
        }
        center.div(8.0f);

        // Bounding sphere radius (rotation-invariant cascade footprint).
        float radius = 0.0f;
        for (Vector3f corner : slice) {
            radius = Math.max(radius, corner.distance(center));
        }
        // Round the radius up to a 1/16 m step so it stays stable between frames.
        float quantised = (float) Math.ceil(radius * 16.0f) / 16.0f;
        // Never below 1 m so a tiny slice cannot give a near-zero texel size.
        radius = Math.max(quantised, 1.0f);

        // Corners were built relative to the camera; the offset moves the centre into the frame
        // the light view is built in, and the final translate applies the same offset to input
        // positions.
        center.add(offset);

        // One texel spans the box width over a quadrant; with radius 32 and a 2048 atlas, 64 /
        // 1024 = 0.0625 m.
        float texel = (radius * 2.0f) / (float) CASCADE_RESOLUTION;
        texelWorldSize[index] = texel;

        // The light eye sits at least 128 m back along lightDir so casters outside the slice
        // sphere still land in depth range; far plane adds the sphere diameter to cover the whole
        // slice.
        float backDistance = Math.max(radius * 3.0f, 128.0f);
        Vector3f eye = new Vector3f(lightDir).mul(backDistance).add(center);
        Vector3f up;
        if (PATH_UP) {
            // The up vector must not be parallel to lightDir or lookAt degenerates, hence the
            // switch when the light lies within about 8 degrees of that axis.
            up = Math.abs(lightDir.z) > 0.99f ? new Vector3f(0.0f, 1.0f, 0.0f) : new Vector3f(0.0f, 0.0f, 1.0f);
        } else {
            up = Math.abs(lightDir.y) > 0.99f ? new Vector3f(0.0f, 0.0f, 1.0f) : new Vector3f(0.0f, 1.0f, 0.0f);
        }
        lightView.identity().lookAt(eye, center, up);

        // Snap the light-space centre to the texel grid; the correction is
        // folded into the ortho box so it costs nothing in the shader.
        Vector4f lsCenter = new Vector4f(center.x, center.y, center.z, 1.0f)
                .mul(new Matrix4f().lookAlong(-lightDir.x, -lightDir.y, -lightDir.z, up.x, up.y, up.z));
        // Floor to a whole texel in light space so the box moves in texel steps; the correction is
        // always in [0, texel).
        float snappedX = (float) Math.floor(lsCenter.x / texel) * texel;
        float snappedY = (float) Math.floor(lsCenter.y / texel) * texel;
        float correctX = lsCenter.x - snappedX;
        float correctY = lsCenter.y - snappedY;

        // Ortho projection with zero-to-one depth, so stored depth lies in [0, 1].
        matrices[index].identity()
                .ortho(-radius, radius, -radius, radius, 0.0f, backDistance + radius * 2.0f,
                        true)
                .translate(correctX, correctY, 0.0f)
                .mul(lightView)
                .translate(offset.x, offset.y, offset.z);
    }

    private static float clamp01(float value)
    {
        // Returns 0 for NaN, since both comparisons are false... no: NaN falls through and is
        // returned unchanged.
        return value < 0.0f ? 0.0f : (value > 1.0f ? 1.0f : value);
    }

    /** {@code xy} = UV offset of the quadrant, {@code z} = its size, in atlas UV. */
    public static float[] atlasRect(int index)
    {
        // Bit 0 picks the column and bit 1 the row; index 3 gives offset (0.5, 0.5). Only the low
        // two bits are read, so larger indices wrap.
        return new float[]{
                (index & 1) * 0.5f,
                ((index >> 1) & 1) * 0.5f,
                0.5f
        };
    }

    /** {@code x, y, w, h} viewport of a cascade's quadrant, in atlas texels. */
    public static int[] atlasViewport(int index)
    {
        // Same quadrant layout as atlasRect, in texels rather than UV.
        int x = (index & 1) * CASCADE_RESOLUTION;
        int y = ((index >> 1) & 1) * CASCADE_RESOLUTION;
        return new int[]{x, y, CASCADE_RESOLUTION, CASCADE_RESOLUTION};
    }
}
