package dev.galnefen.client.gpu;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import dev.galnefen.client.GalneFenClient;

import java.util.Optional;
import java.util.OptionalDouble;

import org.joml.Vector4f;
import org.joml.Vector4fc;
import org.jspecify.annotations.Nullable;

/**
 * Folds the level's color and depth clear into the load action of the next render pass that opens on the same targets.
 * Instead of issuing a standalone clear, the clear is held; a pass that binds exactly the held targets without its own
 * clears takes it over as its load action, and any other pass flushes the held clear first as a standalone clear.
 * <p>
 * Disabled by setting the system property {@code galnefen.levelClearFold} to {@code false}.
 */
public final class LevelClearFold {

    /**
     * Any value other than exactly "false", including an unset property, leaves folding enabled.
     */
    public static final boolean ENABLED = !"false".equals(System.getProperty("galnefen.levelClearFold"));

    /** The held clear's targets; both are set or neither is. */
    private static @Nullable GpuTexture color;
    private static @Nullable GpuTexture depth;
    private static final Vector4f clearColor = new Vector4f();
    private static double clearDepth;
    // Set by arm(); hold() only takes a clear once this is set.
    private static boolean armed;
    private static boolean logged;

    private LevelClearFold() {
    }

    /**
     * Allows subsequent clears to be held.
     */
    public static void arm() {
        armed = true;
    }

    /**
     * Discards the held clear without issuing it.
     */
    public static void drop() {
        color = null;
        depth = null;
    }

    /**
     * Holds a clear of the given targets for the next pass instead of issuing it now.
     *
     * @return true when the clear was held and the caller must not issue it itself; false when the caller should clear as usual
     */
    public static boolean hold(GpuTexture color, Vector4fc clearColor, GpuTexture depth, double clearDepth) {
        // Any false return leaves an earlier held clear untouched; only an accepted hold flushes
        // it.
        if (!ENABLED || !armed || !GalneFenClient.isActive() || color == null || depth == null) return false;
        // Any clear still held is issued before the new one replaces it.
        flush();
        LevelClearFold.color = color;
        LevelClearFold.depth = depth;
        // The color is copied into the static vector, so the caller may reuse its own vector
        // afterwards.
        LevelClearFold.clearColor.set(clearColor);
        LevelClearFold.clearDepth = clearDepth;
        return true;
    }

    /**
     * True only between a successful hold() and the next flush(), taken() or drop().
     */
    public static boolean pending() {
        return color != null;
    }

    /**
     * Whether the pass about to open can take the held clear: same color and depth targets, and no clears of its own.
     * <p>
     * If a clear is held and the pass does not match, the held clear is flushed first.
     */
    public static boolean fits(@Nullable GpuTextureView colorOut, Optional<?> colorClear, @Nullable GpuTextureView depthOut, OptionalDouble depthClear) {
        // Without a held clear nothing is flushed and the pass opens with its own load actions
        // unchanged.
        if (color == null) return false;
        boolean fits = colorOut != null && depthOut != null
            && colorClear.isEmpty() && depthClear.isEmpty()
            && colorOut.texture() == color && depthOut.texture() == depth;
        // A mismatching pass must see the targets already cleared, so the held clear is issued
        // before it opens rather than after.
        if (!fits) flush();
        return fits;
    }

    /**
     * The held color clear, to be used as the pass's color load action.
     */
    public static Optional<Vector4fc> colorClear() {
        // Returns a copy, so a caller changing the vector cannot alter a clear that is held later.
        return Optional.of(new Vector4f(clearColor));
    }

    public static OptionalDouble depthClear() {
        return OptionalDouble.of(clearDepth);
    }

    /**
     * Marks the held clear as consumed by a pass's load action; logs once the first time this happens.
     */
    public static void taken() {
        // Nulling the targets without clearing is correct only because the pass's load action
        // performs the clear.
        color = null;
        depth = null;
        if (!logged) {
            logged = true;
            GalneFenClient.LOG.info("galnefen: the level clear rides on the first pass's load action (the 2026-09-23 performance pass, P01-4b)");
        }
    }

    /**
     * Issues the held clear, if any, as a standalone clear and releases the hold.
     */
    public static void flush() {
        GpuTexture color = LevelClearFold.color;
        GpuTexture depth = LevelClearFold.depth;
        // A half-set hold is never issued; both fields are reset so pending() reports false
        // afterwards.
        if (color == null || depth == null) {
            LevelClearFold.color = null;
            LevelClearFold.depth = null;
            return;
        }
        // The fields are nulled before the clear is issued, so the hold is released even if the
        // clear call throws.
        LevelClearFold.color = null;
        LevelClearFold.depth = null;
        RenderSystem.getDevice().createCommandEncoder().clearColorAndDepthTextures(color, new Vector4f(clearColor), depth, clearDepth);
    }
}
