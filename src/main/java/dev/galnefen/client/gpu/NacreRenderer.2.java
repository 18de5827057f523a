package dev.galnefen.client.gpu;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.commands.RenderPassDescriptor;
import com.mojang.renderpearl.api.device.DeviceInfo;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.sun.management.OperatingSystemMXBean;
import dev.galnefen.client.GalneFenClient;
import dev.galnefen.client.rt.RtSystem;
import dev.galnefen.client.rt.RtUpscale;
import dev.galnefen.client.uniform.FrameUniforms;

import java.lang.management.ManagementFactory;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.jspecify.annotations.Nullable;

public final class NacreRenderer implements AutoCloseable {
    private final GBuffer gbuffer = new GBuffer();
    private final BlockLightGrid lightGrid = new BlockLightGrid();
    private final BlockClassGrid blockClass = new BlockClassGrid();
    private final GrassSurfaceMap grassSurface = new GrassSurfaceMap();
    private final RainHeightMap rainHeight = new RainHeightMap();
    private final FrameUniforms.Frame frame = new FrameUniforms.Frame();
    private final GpuTimer timer;

    private final Map<String, GpuBuffer> hdrProbes = new HashMap<>();
    /** Set by the render-pass barrier mixin once it has run; zero until then. */
    public static volatile int passBarrierDecision;
    private long shadowFrame;
    private int barrierCheckFrames;
    private boolean barrierWarned;

    /**
     * Reads the target back asynchronously and logs a 5x5 grid of its Rgba16F
     * texels. {@code -Drockstarshaders.autopilot.hdrProbe=x,y;x,y} also logs
     * those pixels and the brightest pixel of the target.
     */
    private void probeHdrTarget(String label, GBuffer.Target target) {
        if (target == null) {
            return;
        }
        int width = target.width();
        int height = target.height();
        // Each texel is read as four 16-bit halves (8 bytes), of which only the first three, RGB,
        // are logged. For example, a 1920x1080 target needs a 16,588,800-byte readback buffer.
        int bytes = width * height * 8;
        // one readback buffer per label suffix, reused across calls
        String slot = label.substring(label.lastIndexOf(' ') + 1);
        GpuBuffer readBack = hdrProbes.get(slot);
        if (readBack == null) {
            // A buffer is created once for each slot and kept in hdrProbes. It is sized for the
            // target at the time of creation, so a later, larger target under the same slot would
            // copy past its end.
            readBack = RenderSystem.getDevice().createBuffer(
                    () -> "galnefen/hdr_probe_" + slot,
                    9, bytes);
            hdrProbes.put(slot, readBack);
        }
        GpuBuffer finalReadBack = readBack;
        // The callback runs once the copy has finished, so the mapped data reflects this frame's
        // texture rather than whatever the buffer held before.
        RenderSystem.getDevice().createCommandEncoder().copyTextureToBuffer(target.texture,
                finalReadBack, 0L, () -> {
                    try (GpuBufferSlice.MappedView mapped =
                                 finalReadBack.map(true, false)) {
                        var data = mapped.data().order(ByteOrder.LITTLE_ENDIAN);
                        StringBuilder grid = new StringBuilder();
                        for (int gy = 0; gy < 5; gy++) {
                            for (int gx = 0; gx < 5; gx++) {
                                // Each grid sample sits at the centre of one fifth of the target.
                                // With a width of 1000, gx 0 gives px 100 and gx 4 gives px 900.
                                int px = (int) ((gx + 0.5) * width / 5.0);
                                int py = (int) ((gy + 0.5) * height / 5.0);
                                // The byte offset is the row-major pixel index times 8. The buffer
                                // was ordered little-endian above, so getShort reads each half in
                                // the right byte order.
                                int i = (py * width + px) * 8;
                                grid.append(String.format(Locale.ROOT,
                                        "(%.3f %.3f %.3f) ",
                                        Float.float16ToFloat(data.getShort(i)),
                                        Float.float16ToFloat(data.getShort(i + 2)),
                                        Float.float16ToFloat(data.getShort(i + 4))));
                            }
                            grid.append("| ");
                        }
                        GalneFenClient.LOG.info("autopilot: {} scene hdr 5x5: {}",
                                label, grid);
                        String probe = System.getProperty("galnefen.autopilot.hdrProbe");
                        if (probe != null && !probe.isEmpty()) {
                            StringBuilder out = new StringBuilder();
                            for (String spec : probe.split(";")) {
                                String[] xy = spec.trim().split(",");
                                // Entries without exactly one comma, including empty pieces from a
                                // trailing ';', are skipped.
                                if (xy.length != 2) {
                                    continue;
                                }
                                // Each coordinate is clamped into the target, so an out-of-range
                                // probe reads the edge pixel instead of indexing past the buffer.
                                // A non-number throws, and the catch below logs it as a failed
                                // probe.
                                int px = Math.clamp(Integer.parseInt(xy[0].trim()), 0, width - 1);
                                int py = Math.clamp(Integer.parseInt(xy[1].trim()), 0, height - 1);
                                int i = (py * width + px) * 8;
                                out.append(String.format(Locale.ROOT,
                                        "(%d,%d: %.4f %.4f %.4f) ",
                                        px, py,
                                        Float.float16ToFloat(data.getShort(i)),
                                        Float.float16ToFloat(data.getShort(i + 2)),
                                        Float.float16ToFloat(data.getShort(i + 4))));
                            }
                            int bestX = 0;
                            int bestY = 0;
                            // The search starts below any real luma, so the first pixel always
                            // becomes the initial best even when the whole image is black.
                            float bestLuma = -1f;
                            for (int y = 0; y < height; y++) {
                                for (int x = 0; x < width; x++) {
                                    int i = (y * width + x) * 8;
                                    float r = Float.float16ToFloat(data.getShort(i));
                                    float g = Float.float16ToFloat(data.getShort(i + 2));
                                    float b = Float.float16ToFloat(data.getShort(i + 4));
                                    // These weights are the Rec. 709 luma coefficients. Ties keep
                                    // the first pixel found in row-major order.
                                    float luma = 0.2126f * r + 0.7152f * g + 0.0722f * b;
                                    if (luma > bestLuma) {
                                        bestLuma = luma;
                                        bestX = x;
                                        bestY = y;
                                    }
                                }
                            }
                            int i = (bestY * width + bestX) * 8;
                            out.append(String.format(Locale.ROOT,
                                    "max (%d,%d: %.4f %.4f %.4f)",
                                    bestX, bestY,
                                    Float.float16ToFloat(data.getShort(i)),
                                    Float.float16ToFloat(data.getShort(i + 2)),
                                    Float.float16ToFloat(data.getShort(i + 4))));
                            GalneFenClient.LOG.info("autopilot: {} scene hdr probe: {}",
                                    label, out);
                        }
                    } catch (RuntimeException ex) {
                        GalneFenClient.LOG.warn("hdr probe failed: {}", ex.toString());
                    }
                }, 0);
    }

    /** Drops exposure adaptation. */
    public void resetExposure() {
        gbuffer.resetExposure();
    }

    /** Drops temporal history everywhere it accumulates. */
    public void resetTemporalHistory() {
        // Every grid restarts along with the G-buffer, so no accumulator keeps history from before
        // a reset.
        gbuffer.resetTemporalHistory();
        lightGrid.restart();
        blockClass.restart();
        grassSurface.restart();
        rainHeight.restart();
        // The upscaler can be null before it is set up; it is reset only when it exists.
        if (upscale != null) {
            upscale.requestReset();
        }
    }

    /**
     * Opens the frame's GPU timing span and, with vanilla marks on, the v_pre
     * mark. On MoltenVK, warns once if the render-pass barrier mixin has not
     * run after 120 frames.
     */
    public void beginTimingFrame() {
        timer.beginFrame();
        // This counts frames for the whole session and never resets.
        shadowFrame++;
        spanQuery = timer.begin(RenderSystem.getDevice().createCommandEncoder(), "frame_span");
        openMarks.clear();
        markBegin("v_pre");
        // The counter advances only while the mixin has not reported, and the check fires exactly
        // at frame 120. barrierWarned makes this a one-time check, even on devices other than
        // MoltenVK, where nothing is logged.
        if (passBarrierDecision == 0
                && ++barrierCheckFrames == 120 && !barrierWarned) {
            barrierWarned = true;
            DeviceInfo info = RenderSystem.getDevice().getDeviceInfo();
            // The driver info may be null, so it is tested before the substring check.
            if (info.driverInfo() != null && info.driverInfo().contains("MoltenVK")) {
                GalneFenClient.LOG.warn("the render-pass barrier mixin never ran in "
                        + "120 frames: Minecraft's ALL_COMMANDS barrier is back after every "
                        + "pass (expect about 8 ms slower frames; mixin/VulkanPassBarrierMixin)");
            }
        }
    }

    private int spanQuery = -1;

    /** Closes the frame's timing span, first ending any marks still open. */
    public void endFrameSpan() {
        // Marks left open, for example when v_pre was never closed, are ended before the frame
        // span. This keeps every query closed inside the span.
        if (!openMarks.isEmpty()) {
            CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
            for (int query : openMarks.values()) {
                timer.end(encoder, query);
            }
            openMarks.clear();
        }
        // A negative spanQuery means no span is open. This makes a second call, or a call without
        // beginTimingFrame, do nothing.
        if (spanQuery < 0) {
            return;
        }
        timer.end(RenderSystem.getDevice().createCommandEncoder(), spanQuery);
        // The query is reset to -1 so the span cannot be ended twice.
        spanQuery = -1;
    }

    /** Opt-in named GPU timer marks set through markBegin and markEnd. */
    public static final boolean VANILLA_MARKS =
            Boolean.getBoolean("galnefen.gpuTimer.vanillaMarks");

    private final Map<String, Integer> openMarks = new HashMap<>();

    /** The upscaler, reset together with the temporal history. */
    private RtUpscale upscale;

    /** Whether the reason upscaling is off has been logged. */
    private boolean upscaleReasonLogged;

    public void markBegin(String verb) {
        if (!VANILLA_MARKS) {
            return;
        }
        int query = timer.begin(RenderSystem.getDevice().createCommandEncoder(), verb);
        // A negative query means the timer handed out no query, so nothing is recorded and markEnd
        // becomes a no-op for this verb.
        if (query >= 0) {
            // Opening a verb that is already open replaces its stored query, so the earlier query
            // is never ended.
            openMarks.put(verb, query);
        }
    }

    /** Ends the named mark if it is open. */
    public void markEnd(String verb) {
        if (!VANILLA_MARKS) {
            return;
        }
        Integer query = openMarks.remove(verb);
        if (query != null) {
            timer.end(RenderSystem.getDevice().createCommandEncoder(), query);
        }
    }

    /** The presented (window) size. */
    private int presentW;
    private int presentH;

    /** Whether upscaling is enabled, has a source and the RT system is available. */
    private boolean upscalingThisFrame() {
        return RtUpscale.enabled() && gbuffer.upscaleSource != null && RtSystem.available();
    }

    /** Reallocates all targets for a new viewport size. */
    public void resize(int width, int height) {
        presentW = width;
        presentH = height;
        // render at the upscaler's scale when it is on
        float scale = RtUpscale.enabled() ? RtUpscale.renderScale() : 1f;
        int renderW = Math.max(1, Math.round(width * scale));
        int renderH = Math.max(1, Math.round(height * scale));
        // a render-size change invalidates the luminance meter
        if (renderW != gbuffer.width() || renderH != gbuffer.height()) {
            lumMetered = false;
        }
        gbuffer.resize(renderW, renderH, width, height);
        frame.screenWidth = renderW;
        frame.screenHeight = renderH;
        // The bloom config buffer is created only once. Its slice contents are rewritten later by
        // ensureBloomSlices when the sizes change.
        ensureBloomConfig();
        logTargetBytes(renderW, renderH, width, height);
    }

    /** Last sizes logged, so each new size logs its render-target memory once. */
    private int loggedTargetW = -1;
    private int loggedTargetH = -1;
    private int loggedPresentW = -1;
    private static final boolean LOG_TARGET_BYTES =
            !"false".equals(System.getProperty("galnefen.logTargetBytes"));

    private void logTargetBytes(int targetW, int targetH, int presentW, int presentH) {
        // The present height is not part of this key, so a change in height alone does not log
        // again.
        if (!LOG_TARGET_BYTES
                || (targetW == loggedTargetW && targetH == loggedTargetH
                && presentW == loggedPresentW)) {
            return;
        }
        loggedTargetW = targetW;
        loggedTargetH = targetH;
        loggedPresentW = presentW;
        long bytes = gbuffer.estimatedBytes();
        long total = 0;
        try {
            if (ManagementFactory.getOperatingSystemMXBean()
                    instanceof OperatingSystemMXBean os) {
                total = os.getTotalMemorySize();
            }
        } catch (RuntimeException | LinkageError ex) {
            // without the bean the log has no memory total
        }
        String line = String.format(Locale.ROOT,
                "render targets: %d MiB at %dx%d (window %dx%d)%s",
                bytes >> 20, targetW, targetH, presentW, presentH,
                total > 0 ? " of " + (total >> 30) + " GiB" : "");
        // A warning is issued only when the total is known and the targets would take more than
        // 25% of it.
        if (total > 0 && bytes > total / 4) {
            GalneFenClient.LOG.warn("{}: over a quarter of this Mac's memory", line);
        } else {
            GalneFenClient.LOG.info(line);
        }
    }

    private int bloomStride;
    private @Nullable GpuBuffer bloomConfig;
    private @Nullable GpuSampler linearClamp;
    private @Nullable GpuSampler nearestClamp;

    private void ensureBloomConfig() {
        if (bloomConfig != null) {
            return;
        }
        // slots are spaced to the device's uniform offset alignment, at least 16 bytes
        int align = RenderSystem.getDevice().getDeviceInfo().limits()
                .minUniformOffsetAlignment();
        // This gives the larger of the device alignment and 16. Each slot holds four floats, so at
        // 16 bytes slots are tightly packed, and at an alignment of 256 each one takes 256 bytes.
        bloomStride = Math.max(Math.max(align, 16), 16);
        bloomConfig = RenderSystem.getDevice().createBuffer(
                () -> "galnefen/bloom_config", 136,
                bloomStride * 10L);
    }

    private GpuBufferSlice bloomSlice(int slot) {
        // bloomConfig must exist first; ensureBloomConfig is called before any slice is used.
        return bloomConfig.slice((long) slot * bloomStride, 16);
    }

    /** Writes four floats into a bloom uniform slot. */
    private void writeBloomSlice(int slot, float texelX, float texelY, float level, float radius) {
        ByteBuffer bytes = bloomStaging;
        // The shared 16-byte staging buffer is reset and then flipped, so each write sends exactly
        // the four floats just put.
        bytes.clear();
        bytes.putFloat(texelX).putFloat(texelY).putFloat(level).putFloat(radius).flip();
        RenderSystem.getDevice().createCommandEncoder().writeToBuffer(bloomSlice(slot), bytes);
    }

    private final ByteBuffer bobWarpStaging = ByteBuffer.allocateDirect(128).order(ByteOrder.nativeOrder());
    private final Matrix4f bobWarpScratch = new Matrix4f();
    private GpuBuffer bobWarpBuffer;
    private final ByteBuffer overlayProjStaging = ByteBuffer.allocateDirect(64).order(ByteOrder.nativeOrder());
    private final Matrix4f overlayProjScratch = new Matrix4f();
    private final Matrix4f OVERLAY_Z_BIAS = new Matrix4f();
    private GpuBuffer overlayProjBuffer;
    private final ByteBuffer bloomStaging = ByteBuffer.allocateDirect(16).order(ByteOrder.nativeOrder());

    /** Sizes the bloom slice table was last written for. */
    private long bloomConfigKey = Long.MIN_VALUE;
    private String extraUboName;
    private GpuBufferSlice extraUboSlice;

    private void ensureBloomSlices() {
        ensureBloomConfig();
        // the table depends only on the target sizes
        long key = 17L;
        // The key mixes every size in order; width is shifted 20 bits so it lands apart from
        // height. The table is rebuilt only when some size changes. Distinct size sets could in
        // principle hash alike.
        key = key * 131 + ((long) gbuffer.taaCurrent.width() << 20) + gbuffer.taaCurrent.height();
        for (GBuffer.Target mip : gbuffer.bloomMips) {
            key = key * 131 + ((long) mip.width() << 20) + mip.height();
        }
        if (key == bloomConfigKey) {
            return;
        }
        bloomConfigKey = key;
        // downsample slots: texel size of each pass's source, taaCurrent first,
        // then the previous mip
        for (int i = 0; i < gbuffer.bloomMips.size(); i++) {
            GBuffer.Target source = i == 0 ? gbuffer.taaCurrent : gbuffer.bloomMips.get(i - 1);
            // Slot i holds the source texel size and the mip level i, with a radius of 0.
            writeBloomSlice(i, 1f / source.width(), 1f / source.height(), i, 0f);
        }
        // upsample slots from slot 5 on, coarsest mip first
        for (int i = gbuffer.bloomMips.size() - 1; i > 0; i--) {
            GBuffer.Target dest = gbuffer.bloomMips.get(i);
            writeBloomSlice(5 + i, 1f / dest.width(), 1f / dest.height(), 1f, 0.85f);
        }
    }

    /** A texture a resolve samples alongside the frame uniforms. */
    public record TextureBinding(String name, GpuTextureView view, boolean linear) {
    }

    /** Draws a fullscreen triangle into the target with the given pipeline and input textures. */
    public void fullscreen(String verb, RenderPipeline pipeline, GBuffer.Target target,
                           GpuBufferSlice frameSlice, boolean clear, TextureBinding... textures) {
        fullscreenTo(verb, pipeline, target.view, target.width(), target.height(),
                frameSlice, clear, textures);
    }

    /**
     * Draws a fullscreen triangle into the first target and the further targets
     * attached after it; the further targets are cleared to (0, -1, 0, 0).
     */
    public void fullscreenMrt(String verb, RenderPipeline pipeline, GBuffer.Target colorA,
                              List<GBuffer.Target> others, GpuBufferSlice frameSlice,
                              boolean clear, TextureBinding... textures) {
        // A pipeline that is not usable skips the whole pass, including its timer query.
        if (!PipelineStatus.usable(pipeline)) {
            return;
        }
        CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
        RenderPassDescriptor.Builder builder = RenderPassDescriptor.builder(() -> "galnefen/" + verb)
                .withColorAttachment(colorA.view,
                        clear ? Optional.of(new Vector4f(0, 0, 0, 1)) : Optional.empty())
                .withRenderArea(new RenderPass.RenderArea(0, 0, colorA.width(), colorA.height()));
        for (GBuffer.Target target : others) {
            // The extra attachments are always cleared to (0, -1, 0, 0), whatever the clear flag
            // says. Only the first target follows the flag, clearing to opaque black.
            builder = builder.withColorAttachment(target.view,
                    Optional.of(new Vector4f(0, -1, 0, 0)));
        }
        RenderPassDescriptor descriptor = builder.build();
        int query = timer.begin(encoder, verb);
        try (RenderPass pass = encoder.createRenderPass(descriptor)) {
            pass.setPipeline(RenderSystem.getCompiledPipeline(pipeline));
            pass.setUniform("GalneFenFrame", frameSlice);
            for (TextureBinding binding : textures) {
                pass.setUniform(binding.name, binding.view,
                        binding.linear ? linearClamp() : nearestClamp());
            }
            // Three vertices with no vertex buffer draw the fullscreen triangle.
            pass.draw(3, 1, 0, 0);
        }
        timer.end(encoder, query);
    }

    /** Draws a fullscreen triangle into two colour targets at once. */
    public void fullscreenTo2(String verb, RenderPipeline pipeline, GpuTextureView linearView,
                              GpuTextureView preciseView, int width, int height,
                              GpuBufferSlice frameSlice, TextureBinding... textures) {
        fullscreenTo2Area(verb, pipeline, linearView, preciseView, 0, 0,
                width, height, frameSlice, textures);
    }

    public void fullscreenTo2Area(String verb, RenderPipeline pipeline, GpuTextureView linearView,
                                  GpuTextureView preciseView, int originX, int originY,
                                  int width, int height, GpuBufferSlice frameSlice,
                                  TextureBinding... textures) {
        if (!PipelineStatus.usable(pipeline)) {
            return;
        }
        CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
        // Both attachments load their existing contents; this pass never clears.
        RenderPassDescriptor descriptor = RenderPassDescriptor
                .builder(() -> "galnefen/" + verb)
                .withColorAttachment(linearView, Optional.empty())
                .withColorAttachment(preciseView, Optional.empty())
                .withRenderArea(new RenderPass.RenderArea(originX, originY, width, height))
                .build();
        int query = timer.begin(encoder, verb);
        try (RenderPass pass = encoder.createRenderPass(descriptor)) {
            pass.setPipeline(RenderSystem.getCompiledPipeline(pipeline));
            pass.setUniform("GalneFenFrame", frameSlice);
            for (TextureBinding binding : textures) {
                pass.setUniform(binding.name, binding.view,
                        binding.linear ? linearClamp() : nearestClamp());
            }
            pass.draw(3, 1, 0, 0);
        }
        timer.end(encoder, query);
    }

    public void fullscreenTo(String verb, RenderPipeline pipeline, GpuTextureView color,
                             int width, int height, GpuBufferSlice frameSlice, boolean clear,
                             TextureBinding... textures) {
        fullscreenToArea(verb, pipeline, color, 0, 0, width, height, frameSlice, clear, textures);
    }

    public void fullscreenToArea(String verb, RenderPipeline pipeline, GpuTextureView color,
                                 int originX, int originY, int width, int height,
                                 GpuBufferSlice frameSlice, boolean clear,
                                 TextureBinding... textures) {
        if (!PipelineStatus.usable(pipeline)) {
            return;
        }
        CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
        RenderPassDescriptor descriptor = RenderPassDescriptor.builder(() -> "galnefen/" + verb)
                .withColorAttachment(color,
                        clear ? Optional.of(new Vector4f(0, 0, 0, 1)) : Optional.empty())
                .withRenderArea(new RenderPass.RenderArea(originX, originY, width, height))
                .build();
        int query = timer.begin(encoder, verb);
        try (RenderPass pass = encoder.createRenderPass(descriptor)) {
            pass.setPipeline(RenderSystem.getCompiledPipeline(pipeline));
            pass.setUniform("GalneFenFrame", frameSlice);
            // The extra uniform block is bound only in this path; the MRT and two-target passes
            // never bind it.
            if (extraUboName != null) {
                pass.setUniform(extraUboName, extraUboSlice);
            }
            for (TextureBinding binding : textures) {
                pass.setUniform(binding.name, binding.view,
                        binding.linear ? linearClamp() : nearestClamp());
            }
            pass.draw(3, 1, 0, 0);
        }
        timer.end(encoder, query);
    }

    private static final int LUM_METER_EVERY =
            Integer.getInteger("galnefen.exposure.meterEvery", 2);

    private static final boolean LUM_FOLD = Boolean.getBoolean("galnefen.lumFold");

    private static final boolean BLOOM_FOLD = Boolean.getBoolean("galnefen.bloomFold");

    private int lumMeterFrame;
    private boolean lumMetered;

    /** G-buffer layers named, comma-separated, in -Drockstarshaders.skipGbufferLayers. */
    private static final Set<String> SKIP_GBUFFER_LAYERS = Set.of(System.getProperty(
            "galnefen.skipGbufferLayers", "").toLowerCase(Locale.ROOT).split(","));

    private static final boolean SHADOW_CULL =
            !"false".equals(System.getProperty("galnefen.shadowCull"));

    private static final boolean RT_DENOISE_MERGE =
            !"false".equals(System.getProperty("galnefen.rtDenoiseMerge"));

    private static final boolean RT_DENOISE_DEPTH_ONLY =
            !"false".equals(System.getProperty("galnefen.rtDenoiseDepthOnly"));

    private static final boolean HYBRID_DIRECT =
            !"false".equals(System.getProperty("galnefen.hybridDirect"));

    private static final boolean PARTICLE_DEPTH_ONLY =
            !"false".equals(System.getProperty("galnefen.particleDepth.depthOnly"));

    private static final boolean PARTICLE_MOTION =
            !"false".equals(System.getProperty("galnefen.particleMotion"));

    private static final float SHADOW_CULL_MARGIN_TEXELS = 64.0F;

    private boolean shadowCullWarned;

    /** First reported difference. */
    private String shadowCullMismatch;

    private long shadowCullFrames;

    private static final boolean SHADOW_CULL_FAST =
            !"false".equals(System.getProperty("galnefen.shadowCull.fast"));

    private static final float OVERLAY_REPLAY_DEPTH_BIAS = -0.0004F;

}
