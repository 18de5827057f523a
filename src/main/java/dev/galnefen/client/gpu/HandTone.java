/*
 * Applies an evening-out correction to the first-person hand in two passes that must run in order
 * within a frame. The meter pass reduces the frame colour, albedo and depth into a persistent
 * one-pixel half-float target, and the tone pass then draws onto the frame colour using that pixel
 * and the hand depth. The two passes share static state: decide() gates them on a change in the
 * renderer's hybrid frame count, and the metered flag carries success from meter() to tone().
 * While autopilot is enabled, every sixtieth toned frame reads the pixel back and logs the ratio
 * and the derived gain.
 */
package dev.galnefen.client.gpu;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import dev.galnefen.client.GalneFenClient;
import dev.galnefen.client.debug.Autopilot;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.joml.Vector4f;

/**
 * Evens out the first-person hand's tone: a meter pass reduces the frame into a one-pixel
 * per-channel ratio, and a tone pass applies the correction where the hand depth is.
 */
public final class HandTone {

    /** The correction's kill switch: {@code -Dgalnefen.handTone=false}. */
    public static final boolean ON = !"false".equals(System.getProperty("galnefen.handTone"));

    // The one-pixel target the meter pass writes and the tone pass reads.
    private static GpuTexture meterTex;
    private static GpuTextureView meterView;
    /**
     * tone() clears this flag again, so a second tone call without a fresh meter pass draws
     * nothing.
     */
    private static boolean metered; // set when this frame's meter pass ran
    /**
     * A 16-byte readback buffer, created on the first log and reused afterwards.
     */
    private static GpuBuffer probe;
    /**
     * Counts toned frames only while autopilot is enabled, because the increment sits behind that
     * check.
     */
    private static int frames;
    private static boolean loggedState;
    private static boolean activeNow;

    private HandTone() {}

    /** Whether the hand tone is active for the current frame. */
    public static boolean active() {return activeNow;}

    /**
     * Starts at -1, so the first call counts as a change unless the renderer itself reports -1.
     */
    private static int lastHybrid = -1;

    /** Active only when the renderer's hybrid frame count changed since the last call and both pipelines are usable. */
    private static boolean decide() {
        // Cleared first, so every early return below leaves the hand tone inactive.
        activeNow = false;
        if (!ON) return false;
        var renderer = GalneFenClient.renderer();
        if (renderer == null) return false;
        int hybrid = renderer.hybridFrames();
        // If the count stays at 7 across two calls, the second call is inactive, so the passes run
        // at most once per change of the count.
        boolean edge = hybrid != lastHybrid;
        lastHybrid = hybrid;
        activeNow = edge && PipelineStatus.usable(GalneFenPipelines.HAND_METER)
                && PipelineStatus.usable(GalneFenPipelines.HAND_TONE);
        return activeNow;
    }

    /** Runs the meter pass over the frame colour, albedo and depth. */
    public static void meter(RenderTarget target) {
        // Cleared before any check, so tone() skips unless this call reaches the end of the meter
        // pass.
        metered = false;
        boolean active = decide();
        if (!loggedState && active) {
            loggedState = true;
            GalneFenClient.LOG.info("hand tone: metering the frame for the first-person hand");
        }
        // The first-use log above runs before this check, so it can appear on a frame that then
        // returns without metering.
        if (!active || target == null || target.getColorTextureView() == null) {
            activeNow = false;
            return;
        }
        NacreRenderer renderer = GalneFenClient.renderer();
        var frame = renderer.lastFrameSlice();
        GBuffer gbuffer = renderer.gbuffer();
        if (frame == null || gbuffer.albedo == null || gbuffer.depth == null) {
            activeNow = false;
            return;
        }
        try {
            // Created once and cleared to 1 in every channel, so any read before the first meter
            // result sees a ratio of 1, which gain() maps to 1.
            if (meterTex == null) {
                GpuDevice device = RenderSystem.getDevice();
                // One pixel holding the per-channel ratio.
                meterTex = device.createTexture("galnefen/hand_meter", 1 | 2 | 4 | 8, GpuFormat.RGBA16_FLOAT, 1, 1, 1, 1);
                meterView = device.createTextureView(meterTex);
                device.createCommandEncoder().clearColorTexture(meterTex, new Vector4f(1));
            }
            renderer.fullscreenTo(
                    "hand_meter",
                    GalneFenPipelines.HAND_METER,
                    meterView,
                    1,
                    1,
                    frame,
                    false,
                    new NacreRenderer.TextureBinding("FrameColor", target.getColorTextureView(), false),
                    new NacreRenderer.TextureBinding("AlbedoSampler", gbuffer.albedo.view, false),
                    new NacreRenderer.TextureBinding("DepthSampler", gbuffer.depth.view, false)
            );
            // Set only after the pass returns without throwing, so a failed draw leaves tone()
            // skipped.
            metered = true;
        } catch (RuntimeException e) {
            // The failure is logged and the frame continues without the correction.
            activeNow = false;
            GalneFenClient.LOG.warn("hand meter failed: {}", e.toString());
        }
    }

    /** Applies the metered correction to the frame target, keyed on the hand depth. */
    public static void tone(RenderTarget target, GpuTextureView source) {
        // After this call active() reports false whether or not the tone pass draws.
        activeNow = false;
        if (!metered) return;
        metered = false;
        NacreRenderer renderer = GalneFenClient.renderer();
        var frame = renderer == null ? null : renderer.lastFrameSlice();
        if (frame == null || target.getColorTextureView() == null || source == null) return;
        renderer.fullscreenTo(
                "hand_tone",
                GalneFenPipelines.HAND_TONE,
                target.getColorTextureView(),
                target.width,
                target.height,
                frame,
                false,
                new NacreRenderer.TextureBinding("HandMeter", meterView, false),
                new NacreRenderer.TextureBinding("HandDepth", source, false)
        );

        // With autopilot on, the readback happens on the 60th, 120th and later toned frames.
        if (Autopilot.enabled() && ++frames % 60 == 0) logMeter();
    }

    private static void logMeter() {
        if (probe == null) probe = RenderSystem
                .getDevice()
                .createBuffer(() -> "galnefen/hand_meter_probe", 9, 16L);
        GpuBuffer buffer = probe;
        RenderSystem
                .getDevice()
                .createCommandEncoder()
                .copyTextureToBuffer(
                        meterTex,
                        buffer,
                        0L,
                        () -> {
                            // Runs once the copy completes, and reads the first three half-float
                            // channels of the pixel at byte offsets 0, 2 and 4.
                            try (GpuBufferSlice.MappedView view = buffer.map(true, false)) {
                                ByteBuffer data = view.data().order(ByteOrder.LITTLE_ENDIAN);
                                float r = Float.float16ToFloat(data.getShort(0)),
                                        g = Float.float16ToFloat(data.getShort(2)),
                                        b = Float.float16ToFloat(data.getShort(4));
                                GalneFenClient.LOG.info(
                                        "autopilot: hand tone: ratio={} {} {} gain={} {} {}",
                                        String.format("%.3f", r),
                                        String.format("%.3f", g),
                                        String.format("%.3f", b),
                                        String.format("%.3f", gain(r)),
                                        String.format("%.3f", gain(g)),
                                        String.format("%.3f", gain(b))
                                );
                            } catch (RuntimeException e) {
                                GalneFenClient.LOG.warn("hand meter probe failed: {}", e.toString());
                            }
                        },
                0
                );
    }

    // The gain per channel for logging: the ratio, clamped to [0.02, 4], to the 1/2.2 power,
    // capped at 2.
    private static float gain(float ratio) {
        // A ratio of 0.01 is clamped to 0.02, which gives about 0.169; a ratio of 0.5 gives about
        // 0.730; a ratio of 4 gives about 1.878.
        double clamped = Math.max(0.02, Math.min(4, ratio));
        return (float) Math.min(2, Math.pow(clamped, 1.0 / 2.2));
    }

}
