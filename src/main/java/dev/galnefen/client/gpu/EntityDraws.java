package dev.galnefen.client.gpu;

import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.pipeline.IndexType;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import dev.galnefen.client.GalneFenClient;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.rendertype.PreparedRenderType;

/**
 * Indexed entity draws captured during a frame so the renderer can re-issue them. Capture is open between
 * {@link #beginFrame()} and {@link #endFrame()} and only while the shaders are active.
 */
public final class EntityDraws {

    public record Draw(
            RenderPipeline pipeline,
            GpuBufferSlice dynamicTransforms,
            GpuBufferSlice projection,
            GpuTextureView texture,
            GpuSampler sampler,
            GpuBuffer vertexBuffer,
            GpuBuffer indexBuffer,
            IndexType indexType,
            int baseVertex,
            int firstIndex,
            int indexCount,
            /** Whether the draw was captured inside a shadow-only pass. */
            boolean shadowOnly,
            /** Every texture the draw bound. */
            List<PreparedRenderType.Texture> textures,
            /** The phase the draw was captured under ({@link #PHASE_MAIN}, {@link #PHASE_SEE_THROUGH}, {@link #PHASE_ON_TOP}). */
            int phase) {}

    /** Draws in capture order. */
    private static final List<Draw> FRAME = new ArrayList<>(256);

    /**
     * Capture stays closed until the first beginFrame.
     */
    private static boolean capturing;

    /** True while capture is inside a shadow-only pass; draws captured then are tagged {@code shadowOnly}. */
    private static boolean shadowOnly;

    /** Phase tags for captured draws. */
    public static final int PHASE_MAIN = 0;

    public static final int PHASE_SEE_THROUGH = 1;
    public static final int PHASE_ON_TOP = 2;
    /**
     * Phase and hold persist across frames only until beginFrame resets them.
     */
    private static int phase = PHASE_MAIN;

    /** Whether on-top draws are currently being held. */
    private static boolean holdOnTop;

    /** Start tagging captured draws as shadow-only. */
    public static void beginShadowOnly() {
        shadowOnly = true;
    }

    public static void endShadowOnly() {
        shadowOnly = false;
    }

    public static boolean isShadowOnly() {
        return shadowOnly;
    }

    /** Set the phase subsequent draws are captured under. */
    public static void setPhase(final int p) {
        phase = p;
    }

    public static void setHoldOnTop(final boolean hold) {
        holdOnTop = hold;
    }

    public static boolean isHoldingOnTop() {
        return holdOnTop;
    }

    /** Clear the captured draws and open capture for a new frame. */
    public static void beginFrame() {
        FRAME.clear();
        capturing = true;
        phase = PHASE_MAIN;
        // Shadow-only is not reset here, so a missing endShadowOnly carries over into the next
        // frame.
        holdOnTop = false;
    }

    /** Close capture for the frame. */
    public static void endFrame() {
        capturing = false;
    }

    /** Capture one indexed draw with its pass bindings, tagged with the current shadow-only flag and phase. */
    public static void record(
            final RenderPipeline pipeline,
            final GpuBufferSlice dynamicTransforms,
            final GpuBufferSlice projection,
            final GpuTextureView texture,
            final GpuSampler sampler,
            final GpuBuffer vertexBuffer,
            final GpuBuffer indexBuffer,
            final IndexType indexType,
            final int baseVertex,
            final int firstIndex,
            final int indexCount,
            final List<PreparedRenderType.Texture> textures) {
        // Draws outside the frame window or with the shaders off are dropped silently.
        if (!capturing || !GalneFenClient.isActive()) {
            return;
        }
        // A null vertex or index buffer would break the re-issue later, so such draws are dropped
        // here.
        if (indexCount <= 0 || vertexBuffer == null || indexBuffer == null) {
            // Empty draws and draws without buffers are not captured.
            return;
        }
        FRAME.add(new Draw(
                pipeline,
                dynamicTransforms,
                projection,
                texture,
                sampler,
                vertexBuffer,
                indexBuffer,
                indexType,
                baseVertex,
                firstIndex,
                indexCount,
                shadowOnly,
                textures,
                phase));
    }

    /** The shadow-only draw count last reported. */
    private static int shadowDraws;

    public static void reportShadowDraws(final int shadowDrawCount) {
        shadowDraws = shadowDrawCount;
    }

    public static int lastShadowDraws() {
        return shadowDraws;
    }

    /**
     * The live list is returned, not a copy; it is cleared in place at the next beginFrame.
     */
    public static List<Draw> frame() {
        return FRAME;
    }

    private EntityDraws() {}
}
