package dev.galnefen.client.rt;

import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.backend.vulkan.VulkanCommandEncoder;

import dev.galnefen.client.GalneFenClient;
import dev.galnefen.client.gpu.GBuffer;
import dev.galnefen.client.mixin.CommandEncoderAccessor;
import dev.galnefen.client.uniform.FrameUniforms;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;

/**
 * MetalFX temporal upscaling: the low-resolution composite, depth and motion textures are
 * exported to Metal and reconstructed into the display-sized output texture, with a sub-pixel
 * camera jitter. The Vulkan side signals a shared timeline before MetalFX runs and waits on it
 * afterwards, so the rest of the frame continues only after the reconstruction. Motion vectors
 * are scaled by {@code galnefen.mfx.motionSign}, which defaults to -1 (negated).
 */
public final class RtUpscale {
    // MTLPixelFormat values passed to the scaler for the composite, depth and motion inputs.
    private static final int MTL_RGBA16F = 115;
    /**
     * These MTLPixelFormat values must agree with the texture formats the G-buffer allocates; a
     * mismatch makes the exported views disagree with the data.
     */
    private static final int MTL_RG16F = 65;
    private static final int MTL_DEPTH32F = 252;

    /**
     * Static, so one failure disables upscaling for every instance until restart; enabled() then
     * reports false and capture falls back to full size.
     */
    private static boolean failed;
    private static String failure = "not initialised";

    private long scaler;
    private int inW, inH, outW, outH;
    private long colorMtl, depthMtl, motionMtl, outputMtl;
    private GpuTexture colorSrc, depthSrc, motionSrc, outputSrc;
    private boolean needsReset = true;
    /**
     * On unless the property is exactly "false"; any other value, including a typo, keeps cut
     * resets enabled.
     */
    private static final boolean CUT_RESET = !"false".equals(System.getProperty("galnefen.mfx.cutReset"));
    private Object lastCameraType;
    private int lastPlayer;

    private int frames;
    private MetalSync.Timeline timeline;
    private long serial;

    // VK_PIPELINE_STAGE_ALL_COMMANDS_BIT, used on both the signal and the wait side.
    private static final long ALL_COMMANDS = 0x10000L;

    /** The configured render scale in {@code [0.5, 1.0]}, read from {@code galnefen.mfx.scale}. */
    public static float renderScale() {
        float scale = 0.67f;
        try {
            // An unparsable value leaves the 0.67 default; trim() lets a value with surrounding
            // spaces still parse.
            scale = Float.parseFloat(System.getProperty("galnefen.mfx.scale", "0.67").trim());
        } catch (NumberFormatException ignored) {
        }
        // Clamped, so 0.3 becomes 0.5 and 2.0 becomes 1.0.
        return Math.max(0.5f, Math.min(1.0f, scale));
    }

    /** The capture-size multiplier to apply: the render scale when upscaling is enabled,
     *  otherwise 1.0. */
    public static float activeScale() {
        return enabled() ? renderScale() : 1.0f;
    }

    /** True when upscaling was requested via the system property, the scale is below 1 and it
     *  can run on this backend. */
    public static boolean enabled() {
        // The 0.999 threshold treats a clamped scale of 1.0 as "no upscaling", so a scale of
        // exactly 1 never pays for the scaler.
        return !failed && renderScale() < 0.999f
                && Boolean.parseBoolean(System.getProperty("galnefen.mfx", "false"))
                && RtSystem.available();
    }

    /** True when {@code -Dgalnefen.mfx=true} was passed, regardless of whether the
     *  backend can run it. */
    public static boolean requested() {
        return Boolean.parseBoolean(System.getProperty("galnefen.mfx", "false"));
    }

    /** Why the scaler is not running, or {@code "ok"} while it is healthy. */
    public static String status() {
        return failed ? failure : "ok";
    }

    /** Resets the temporal history at the next dispatch. */
    public void requestReset() {
        needsReset = true;
    }

    /** Creates (or re-creates) the scaler for the given size pair and aliases the textures. */
    public boolean ensure(GBuffer gbuffer, GpuTexture inColor, GpuTexture outColor, int outputWidth, int outputHeight) {
        if (failed) return false;
        VrtBridge bridge = RtSystem.bridge();
        if (bridge == null) {
            fail("ray-tracing bridge unavailable");
            return false;
        }
        int w = gbuffer.width();
        int h = gbuffer.height();
        // An unsized G-buffer is skipped without marking failure, so a later call can still
        // succeed.
        if (w <= 0 || h <= 0) return false;
        // Reused only when all four sizes and all four source texture objects are unchanged; a
        // reallocated texture forces re-export even at the same size.
        if (scaler != 0 && w == inW && h == inH && outputWidth == outW && outputHeight == outH
                && colorSrc == inColor && depthSrc == gbuffer.depth.texture
                && motionSrc == gbuffer.motion.texture && outputSrc == outColor) {
            return true;
        }

        // The old scaler and exported handles are dropped before the new exports, so a failure
        // below leaves no stale handles behind.
        destroyScaler();
        colorSrc = inColor;
        depthSrc = gbuffer.depth.texture;
        motionSrc = gbuffer.motion.texture;
        outputSrc = outColor;
        colorMtl = MetalSync.exportTexture(inColor);
        depthMtl = MetalSync.exportTexture(gbuffer.depth.texture);
        motionMtl = MetalSync.exportTexture(gbuffer.motion.texture);
        outputMtl = MetalSync.exportTexture(outColor);
        if (colorMtl == 0 || depthMtl == 0 || motionMtl == 0 || outputMtl == 0) {
            fail("one of the colour/depth/motion/output textures could not be exported");
            return false;
        }
        GalneFenClient.LOG.info("MetalFX formats: composite={} depth={} motion={} output={}",
                inColor.getFormat(), gbuffer.depth.texture.getFormat(),
                gbuffer.motion.texture.getFormat(), outColor.getFormat());
        // The output format comes from the live texture; an unmatched format yields 0, which is
        // passed through unchanged.
        scaler = bridge.mfxCreate(w, h, outputWidth, outputHeight,
                MTL_RGBA16F, MTL_DEPTH32F, MTL_RG16F, mtlFormatOf(outColor), false);
        if (scaler == 0) {
            fail("MetalFX scaler creation failed: " + bridge.lastError());
            return false;
        }
        inW = w;
        inH = h;
        outW = outputWidth;
        outH = outputHeight;
        // A new scaler has no valid history, so the first dispatch must reset it.
        needsReset = true;
        GalneFenClient.LOG.info("MetalFX temporal upscaling: {}x{} -> {}x{}", w, h, outputWidth, outputHeight);
        return true;
    }

    /**
     * Schedules the temporal upscale of the current frame between a timeline signal and wait
     * on the given encoder. Returns whether the dispatch was encoded.
     */
    public boolean encode(FrameUniforms.Frame frame, CommandEncoder encoder) {
        if (scaler == 0 || failed) return false;
        VrtBridge bridge = RtSystem.bridge();
        if (bridge == null) return false;
        if (timeline == null) {
            timeline = MetalSync.createTimeline();
            if (!timeline.valid()) {
                fail("no shared timeline semaphore for the upscaler");
                return false;
            }
        }
        // Signal and wait are only available on the Vulkan encoder; any other backend disables
        // upscaling permanently.
        if (!(((CommandEncoderAccessor) encoder).galnefen$backend() instanceof VulkanCommandEncoder backend)) {
            fail("command encoder backend is not Vulkan");
            return false;
        }
        // A camera perspective switch or a new player object invalidates the temporal history.
        if (CUT_RESET) {
            Minecraft minecraft = Minecraft.getInstance();
            CameraType cameraType = minecraft.options.getCameraType();
            // Identity hash rather than equals, so a respawned player object counts as a cut even
            // if it compares equal; 0 stands for no player.
            int player = minecraft.player == null ? 0 : System.identityHashCode(minecraft.player);
            // The first frame after construction only records state; a cut is detected only once
            // both values have been seen.
            if ((lastCameraType != null && cameraType != lastCameraType) || (lastPlayer != 0 && player != lastPlayer)) {
                needsReset = true;
            }
            lastCameraType = cameraType;
            lastPlayer = player;
        }
        // Each frame uses a fresh odd/even pair above the previous one, e.g. serial 1 gives signal
        // 3 and wait 4, serial 2 gives 5 and 6, so timeline values strictly increase.
        long signalValue = 2 * (++serial) + 1;
        long waitValue = signalValue + 1;
        // Everything recorded before this point happens-before MetalFX via the timeline signal.
        backend.signalSemaphore(timeline.vkSemaphore(), signalValue, ALL_COMMANDS);
        // Jitter is converted into input pixels: a jitter of 0.25 at an input width of 1280 gives
        // 0.25*0.5*1280 = 160.
        float jitterX = frame.jitterX * 0.5f * inW;
        float jitterY = frame.jitterY * 0.5f * inH;
        // Sign applied to the motion-vector scale; the default -1 negates the vectors.
        float mvSign = Float.parseFloat(System.getProperty("galnefen.mfx.motionSign", "-1"));
        float reference = 1.0f;
        // Motion is scaled by the input size, e.g. -1280 and -720 at 1280x720.
        if (!bridge.mfxEncode(scaler, colorMtl, depthMtl, motionMtl, outputMtl,
                jitterX, jitterY, mvSign * inW, mvSign * inH, needsReset,
                reference, timeline.mtlSharedEvent(), signalValue, waitValue)) {
            fail("MetalFX encode failed: " + bridge.lastError());
            return false;
        }
        // Later Vulkan work waits for MetalFX to signal completion on the same timeline.
        backend.waitSemaphore(timeline.vkSemaphore(), waitValue, ALL_COMMANDS);
        // Cleared only after a successful encode, so a pending reset survives a skipped frame.
        needsReset = false;
        frames++;
        return true;
    }

    public int frames() {
        return frames;
    }

    private void destroyScaler() {
        if (scaler != 0) {
            VrtBridge bridge = RtSystem.bridge();
            if (bridge != null) bridge.mfxDestroy(scaler);
            scaler = 0;
        }
        // Clearing the sources makes the next ensure() compare unequal and rebuild.
        colorSrc = depthSrc = motionSrc = outputSrc = null;
        colorMtl = depthMtl = motionMtl = outputMtl = 0;
    }

    public void destroy() {
        destroyScaler();
        // The timeline outlives scaler rebuilds and is released only here.
        if (timeline != null) {
            MetalSync.destroy(timeline);
            timeline = null;
        }
    }

    private static int mtlFormatOf(GpuTexture texture) {
        String format = String.valueOf(texture.getFormat());
        // RGBA16 is tested after the 8-bit checks; the 8-bit names do not contain "RGBA16", so the
        // order does not change a match.
        if (format.contains("RGBA8")) return 70;
        if (format.contains("BGRA8")) return 80;
        if (format.contains("RGBA16")) return MTL_RGBA16F;
        return 0; // MTLPixelFormatInvalid
    }

    private static void fail(String reason) {
        failed = true;
        failure = reason;
        GalneFenClient.LOG.warn("MetalFX upscaling disabled: {}", reason);
    }
}
