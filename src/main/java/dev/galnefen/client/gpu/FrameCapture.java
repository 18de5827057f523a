package dev.galnefen.client.gpu;

import dev.galnefen.client.rt.RtUpscale;

import net.minecraft.client.Minecraft;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;

/**
 * Camera state captured once per frame — the projection matrix, the TAA sub-pixel jitter built from a Halton
 * sequence, and the view-bobbing matrices.
 */
public final class FrameCapture {
    private static final Matrix4f PROJECTION = new Matrix4f();
    private static boolean hasProjection;

    /** The bobbing matrices derived in {@link #setBob}. */
    private static final Matrix4f BOB_TO_BOBBED = new Matrix4f();

    private static final Matrix4f BOB_TO_STEADY = new Matrix4f();
    private static boolean bobPending;

    /**
     * Base jitter period. With upscaling on, the period grows to {@code ceil(8 / s^2)} for render scale {@code s},
     * capped at 64; {@code galnefen.mfx.jitterPeriod=false} keeps the base period everywhere.
     */
    private static final int JITTER_PERIOD = 8;

    private static final boolean MFX_PERIOD = !"false".equals(System.getProperty("galnefen.mfx.jitterPeriod"));

    /** Apply the view bob as the BOB_WARP post pass instead of in place; {@code galnefen.bobPost=false} turns it off. */
    public static final boolean BOB_POST = !"false".equals(System.getProperty("galnefen.bobPost"));

    /** Index of the entry {@link #jitterX}/{@link #jitterY} is currently built from. */
    private static int jitterIndex;

    private static int jitterPeriod() {
        if (!MFX_PERIOD || !RtUpscale.enabled()) return JITTER_PERIOD;
        final float s = RtUpscale.renderScale();
        // At render scale 0.5 the period is ceil(8 / 0.25) = 32; at 0.25 it would be 128 and is
        // capped at 64; scales above 1 still keep 8.
        return Math.max(JITTER_PERIOD, Math.min(64, (int) Math.ceil(JITTER_PERIOD / (s * s))));
    }

    private static float halton(int index, final int base) {
        float result = 0f;
        float f = 1f;
        // Radical inverse: index 3 in base 2 gives 0.75, in base 3 gives 1/9.
        while (index > 0) {
            f /= base;
            result += f * (index % base);
            index /= base;
        }
        return result;
    }

    private static float jitterX;
    private static float jitterY;
    private static float prevJitterX;
    private static float prevJitterY;

    private FrameCapture() {}

    /**
     * Advance to the next Halton(2,3) jitter sample, keeping the previous one. Offsets are in clip space for the
     * given render resolution.
     */
    public static void advanceJitter(final int renderWidth, final int renderHeight) {
        prevJitterX = jitterX;
        prevJitterY = jitterY;
        // The index wraps inside the current period, so a change in render scale changes the
        // sequence length mid-run.
        jitterIndex = (jitterIndex + 1) % jitterPeriod();
        final int i = jitterIndex + 1; // 1+: skip the degenerate 0-offset first sample
        // Halton lies in [0, 1); centring and scaling by 2 / width gives at most one pixel of
        // clip-space span, for example ±1/1920 at width 1920.
        jitterX = (halton(i, 2) - 0.5f) * 2f / Math.max(renderWidth, 1);
        jitterY = (halton(i, 3) - 0.5f) * 2f / Math.max(renderHeight, 1);
    }

    public static float jitterX() {
        return jitterX;
    }

    public static float jitterY() {
        return jitterY;
    }

    /** The previous frame's jitter, paired with {@link #jitterX}/{@link #jitterY}. */
    public static float prevJitterX() {
        return prevJitterX;
    }

    public static float prevJitterY() {
        return prevJitterY;
    }

    /** Whether the sub-pixel projection jitter is applied; follows the TAA pipeline's availability. */
    public static boolean jitterEnabled() {
        return PipelineStatus.usable(GalneFenPipelines.TAA);
    }

    /** A jittered copy of {@code base}: a clip-space translation applied after the projection. */
    public static Matrix4f jittered(final Matrix4f base, final Matrix4f dest) {
        // Translating before the projection shifts the clip coordinates, so the offset stays fixed
        // in screen space.
        return dest.translation(jitterX, jitterY, 0f).mul(base);
    }

    /** Capture the frame's projection. */
    public static void setProjection(final Matrix4f projection) {
        PROJECTION.set(projection);
        hasProjection = true;
    }

    /** The frame's projection without the sub-pixel jitter. */
    private static final Matrix4f PROJECTION_UNJITTERED = new Matrix4f();

    public static void setProjectionUnjittered(final Matrix4f unjittered) {
        PROJECTION_UNJITTERED.set(unjittered);
    }

    /**
     * Capture the bobbing transforms: {@code steady * bobbed * steady⁻¹} and {@code steady * bobbed⁻¹ * steady⁻¹}.
     */
    public static void setBob(final Matrix4fc bobbed, final Matrix4fc steady) {
        final Matrix4f steadyInv = new Matrix4f(steady).invert();
        BOB_TO_BOBBED.set(steady).mul(bobbed).mul(steadyInv);
        // Sandwiching with the steady matrix expresses the bob in the steady frame, so the two
        // results undo each other.
        BOB_TO_STEADY.set(steady).mul(new Matrix4f(bobbed).invert()).mul(steadyInv);
        // A bob within 1e-6 of identity counts as no bob.
        final Matrix4f identity = new Matrix4f();
        bobPending = !new Matrix4f(bobbed).equals(identity, 1e-6f);
    }

    public static void clearBob() {
        bobPending = false;
    }

    /** Whether the last setBob carried a bob that is not the identity. */
    public static boolean bobPending() {
        return bobPending;
    }

    public static Matrix4f bobToBobbed(final Matrix4f dest) {
        return dest.set(BOB_TO_BOBBED);
    }

    public static Matrix4f bobToSteady(final Matrix4f dest) {
        return dest.set(BOB_TO_STEADY);
    }

    /** The last projection set through {@link #setProjectionUnjittered}. */
    public static Matrix4f projectionUnjittered(final Matrix4f dest) {
        return dest.set(PROJECTION_UNJITTERED);
    }

    public static boolean hasProjection() {
        return hasProjection;
    }

    /** The last captured projection (valid once {@link #hasProjection} is true). */
    public static Matrix4f projection(final Matrix4f dest) {
        return dest.set(PROJECTION);
    }

    /** The window width scaled by the active upscale factor and the render scale, at least 1. */
    public static int windowWidth() {
        final Minecraft minecraft = Minecraft.getInstance();
        final int w = minecraft.getWindow() != null ? Math.max(minecraft.getWindow().getWidth(), 1) : 1;
        // The result never drops below 1, so a zero scale or a missing window still gives a usable
        // size.
        return Math.max(1, Math.round(w * RtUpscale.activeScale() * RenderScale.current()));
    }

    /** The window height scaled by the active upscale factor and the render scale, at least 1. */
    public static int windowHeight() {
        final Minecraft minecraft = Minecraft.getInstance();
        final int h = minecraft.getWindow() != null ? Math.max(minecraft.getWindow().getHeight(), 1) : 1;
        return Math.max(1, Math.round(h * RtUpscale.activeScale() * RenderScale.current()));
    }
}
