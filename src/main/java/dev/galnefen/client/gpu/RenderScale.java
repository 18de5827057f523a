package dev.galnefen.client.gpu;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.FramerateLimitTracker;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.commands.RenderPassDescriptor;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import dev.galnefen.client.GalneFenClient;
import dev.galnefen.client.debug.Autopilot;
import dev.galnefen.client.mixin.RenderTargetAccessor;
import dev.galnefen.client.rt.RtUpscale;
import dev.galnefen.client.settings.GalneFenConfig;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

import org.joml.Vector4f;

/**
 * Dynamic resolution scaling: render the world into smaller intermediates and
 * bilinear-upscale the final color into the game's full-size targets.
 *
 * <p>The game's main {@code RenderTarget} is swapped to two dedicated low-res
 * intermediates in {@link #beginWorld} and restored right after the upscale in
 * {@link #endWorld}, so the world pipeline runs at scale*size. A governor lowers
 * the scale on sustained misses of the {@code targetFps} frame-time budget and
 * climbs back toward the configured cap once the next step would fit that budget.</p>
 */
public final class RenderScale {

    private RenderScale() {}

    /**
     * Ascending order is required: capIndex, floorIndex and the step-up ratio all assume it, and
     * the last entry must be 1.0 so that the top step means no scaling.
     */
    private static final float[] STEPS = {0.5f, 0.58f, 0.67f, 0.75f, 0.83f, 0.92f, 1.0f};
    /** Seconds after a scale change before the governor decides again. */
    private static final double SETTLE_S = 2.5;
    /** Seconds after a change during which frames are not sampled at all. */
    private static final double IGNORE_S = 0.6;
    /** Base holdoff (seconds) after a futile down-step; doubles per repeat. */
    private static final double BACKOFF_S = 30.0;
    /**
     * Caps the backoff at 2^3, so the longest holdoff is 30 s * 8 = 240 s.
     */
    private static final int BACKOFF_MAX_DOUBLINGS = 3;
    /**
     * Extra settle for the first seconds in a new level: frame times can spike
     * while chunks load, and the governor should not react to that. Only governor
     * decisions pay this; applying the cap stays instant.
     */
    private static final double WARMUP_S = 15.0;

    private static long lastFrameNs;
    private static long lastChangeNs;
    /**
     * Starts at full scale; the first governor call lowers it to the cap index if the cap is
     * smaller.
     */
    private static int step = STEPS.length - 1; // index into STEPS; clamped to the cap on first use

    /**
     * Per-step failure memory: when stepping down turned out to be futile (no
     * speedup), the step above is penalized and further down-steps are held off,
     * doubling per repeat.
     */
    private static final double[] failureMs = new double[STEPS.length];
    private static final int[] failures = new int[STEPS.length];
    /** The median of samples right before a down-step; judges the pending down-step. */
    private static double emaBeforeDown = -1;
    /** Earliest time a down-step may happen again after a futile one. */
    private static long holdUntilNs;
    private static boolean probing;

    /** The level the warmup and failure memory belong to; both reset on change. */
    private static WeakReference<Object> lastLevel = new WeakReference<>(null);
    private static long warmupUntilNs;

    private static GpuTexture lowColor, lowDepth;
    private static GpuTextureView lowColorView, lowDepthView;
    private static int lowW, lowH;
    private static GpuTexture fullColor, fullDepth;
    private static GpuTextureView fullColorView, fullDepthView;
    private static int fullW, fullH;
    private static boolean swapped;

    /** The scale applied to the current world build. */
    private static float lastWorldScale = 1f;

    /** The scale the current world build renders at; 1.0 when not scaling. */
    public static float lastWorldScale() {
        return lastWorldScale;
    }

    /** The scale currently installed on the main target; 1.0 when not swapped. */
    public static float current() {
        // Reports the scale after rounding, not the step value: a low width of 960 over a full
        // width of 1920 gives 0.5.
        return swapped ? (float) lowW / Math.max(1, fullW) : 1f;
    }

    private static final List<Runnable> AFTER_UPSCALE = new ArrayList<>();

    /**
     * Runs {@code r} once the upscaled frame has landed in the full targets —
     * immediately when the targets are not swapped, otherwise after the
     * {@link #endWorld} upscale this frame.
     */
    public static void afterUpscale(Runnable r) {
        // Queued work runs only when endWorld performs the upscale, so it waits until endWorld is
        // called.
        if (swapped) AFTER_UPSCALE.add(r);
        else r.run();
    }

    /** The user-facing scale cap (config, 1.0 in RT mode or under Autopilot). */
    private static float cap() {
        float cap;
        // RT mode always renders at native scale.
        if (RtUpscale.enabled()) cap = 1f;
        else {
            cap = Autopilot.enabled() ? 1f : GalneFenConfig.get().renderScale;
            String prop = System.getProperty("galnefen.renderScale");
            // An explicit property wins unconditionally.
            if (prop != null) {
                try {
                    cap = Float.parseFloat(prop.trim());
                } catch (NumberFormatException ignored) {
                }
            } else if (DENSITY_AWARE && !Autopilot.enabled()) {
                // On displays with a pixel density below 1.5 the slider value is
                // scaled up, relative to a density of 2.
                try {
                    float s = Minecraft.getInstance().getWindow().getPixelDensity();
                    // Density 1.0 with a slider of 0.5 gives min(1, 0.5 * 2 / 1) = 1.0. Density
                    // 1.25 with a slider of 0.6 gives 0.96.
                    if (s > 0f && s < 1.5f) cap = Math.min(1f, cap * 2f / Math.max(1f, s));
                } catch (RuntimeException ignored) {
                }
            }
        }
        // Whatever the source, the cap ends up in [0.5, 1], which matches the range of STEPS.
        return Math.max(0.5f, Math.min(1f, cap));
    }

    /** Density-aware cap (default on; {@code -Dgalnefen.renderScale.densityAware=false}). */
    private static final boolean DENSITY_AWARE =
            !"false".equals(System.getProperty("galnefen.renderScale.densityAware"));

    /** The floor scale for the frame budget: 1 / pixel density, clamped to [STEPS[0], 1]. */
    static float pointFloor() {
        if (POINT_FLOOR && !Autopilot.enabled()) {
            try {
                float density = Minecraft.getInstance().getWindow().getPixelDensity();
                // Density 2 gives a floor of 0.5 and density 1.5 gives 0.667. Densities of 1 or
                // below give 1.0.
                if (density > 0f) return Math.max(STEPS[0], Math.min(1f, 1f / density));
            } catch (RuntimeException ignored) {
            }
            return STEPS[0];
        }
        return STEPS[0];
    }

    private static final boolean POINT_FLOOR =
            !"false".equals(System.getProperty("galnefen.renderScale.pointFloor"));

    private static final int SAFETY_FPS = 20;

    private static int targetFps() {
        // Autopilot frame times must be machine-independent, like the frames.
        int fps = GalneFenConfig.get().targetFps;
        if (Autopilot.enabled() && fps > SAFETY_FPS) fps = SAFETY_FPS;
        // Tests may override (e.g. -Dgalnefen.targetFps=0 to hold a scale).
        String prop = System.getProperty("galnefen.targetFps");
        if (prop != null) {
            try {
                fps = Integer.parseInt(prop.trim());
            } catch (NumberFormatException ignored) {
            }
        }
        fps = Math.max(0, fps);
        // Never target more FPS than the game's own framerate limit allows.
        if (fps > 0) {
            int limit = Minecraft.getInstance().getFramerateLimitTracker().getFramerateLimit();
            // A limit of 260 or more is treated as unlimited and does not lower the target.
            if (limit > 0 && limit < 260) fps = Math.min(fps, limit);
        }
        return fps;
    }

    private static int capIndex(float scale) {
        int k = 0;
        // Picks the highest step at or below the scale. A cap of 0.8 gives index 3 (0.75). The
        // 1e-4 slack lets a cap typed as 0.67 still select 0.67.
        for (int i = 0; i < STEPS.length; i++) if (STEPS[i] <= scale + 1e-4f) k = i;
        return k;
    }

    /** The lowest step that is still >= {@code scale}. */
    private static int floorIndex(float scale) {
        // The slack of 1e-3 lets a floor of 0.6667 (1/1.5) map to index 2 (0.67) rather than 0.75.
        for (int i = 0; i < STEPS.length; i++) if (STEPS[i] >= scale - 1e-3f) return i;
        return STEPS.length - 1;
    }

    /** Below the floor step the budget relaxes to at least 50 ms. */
    private static double targetMsAt(int k, int floorIdx, double budgetMs) {
        // With a budget of 16.7 ms and floorIdx 2, k = 1 gets 50 ms, so steps below the floor are
        // reached only at 20 FPS or worse.
        return k < floorIdx ? Math.max(budgetMs, 50.0) : budgetMs;
    }

    private static final double[] WINDOW = new double[512];
    private static int windowN;
    private static double windowMedian() {
        double[] a = Arrays.copyOf(WINDOW, windowN);
        Arrays.sort(a);
        // Takes the upper median for even counts. windowN must be positive; governor only calls
        // this once there are at least 20 samples.
        return a[windowN / 2];
    }

    /**
     * VSync-aware governing (default on; {@code -Dgalnefen.renderScale.vsyncAware=false}).
     *
     * <p>When the frame-time median sits close to the target, the median GPU timer
     * span of our passes stands in for it in the step-up check, since the frame
     * time may only reflect waiting for vsync.</p>
     */
    private static final boolean VSYNC_AWARE =
            !"false".equals(System.getProperty("galnefen.renderScale.vsyncAware"));

    private static final double[] GPU_WINDOW = new double[512];
    private static int gpuN;

    /** Latest GPU span of our passes (ms), or -1 without a timer. */
    private static double gpuSpanMs() {
        NacreRenderer r = GalneFenClient.renderer();
        GpuTimer t = r == null ? null : r.timer();
        return t == null ? -1 : t.lastSpanMs();
    }

    private static double gpuMedian() {
        double[] a = Arrays.copyOf(GPU_WINDOW, gpuN);
        Arrays.sort(a);
        // gpuN must be positive; headroomMs only calls this once gpuN is at least 20.
        return a[gpuN / 2];
    }

    /** Picks this frame's scale from the recent frame times. */
    private static float governor() {
        long now = System.nanoTime();
        if (RtUpscale.enabled()) {
            // RT mode renders at native scale: reset the governor's state.
            step = STEPS.length - 1;
            windowN = gpuN = 0;
            lastFrameNs = now;
            return 1f;
        }
        float cap = cap();
        int capIdx = capIndex(cap);
        int fps = targetFps();
        // The first frame yields 0 ms, which the sampling check below rejects.
        double dtMs = lastFrameNs == 0 ? 0 : (now - lastFrameNs) / 1e6;
        lastFrameNs = now;
        if (fps <= 0) { // governing off: follow the cap exactly
            step = capIdx;
            windowN = gpuN = 0;
            probing = false;
            return cap;
        }
        // Switching the cap down caps immediately; switching it up falls through
        // to the governor, which may climb below it again.
        if (step > capIdx) step = capIdx;
        // A new level starts the warmup and forgets the failure memory.
        ClientLevel level = Minecraft.getInstance().level;
        if (level != lastLevel.get()) {
            lastLevel = new WeakReference<>(level);
            warmupUntilNs = now + (long) (WARMUP_S * 1e9);
            Arrays.fill(failures, 0); // a new house owes no old grudges
        }
        boolean warmingUp = now < warmupUntilNs;
        if (warmingUp) {
            windowN = gpuN = 0;
            lastChangeNs = now;
            return STEPS[step];
        }
        // The game throttled our frames (minimized, unfocused etc.): the frame time
        // is no workload measure. Stand still until frames are trustworthy again.
        if (Minecraft.getInstance().getFramerateLimitTracker().getThrottleReason()
                != FramerateLimitTracker.FramerateThrottleReason.NONE) {
            restartWindow(now);
            return STEPS[step];
        }
        // Keep outliers (hitches, tab-outs) and frames right after a change out
        // of the sample window.
        double sinceChangeS = (now - lastChangeNs) / 1e9;
        // Once the window holds 512 samples it stops growing, but decisions still run on the
        // samples it has.
        if (dtMs > 0 && dtMs < 250 && sinceChangeS > IGNORE_S
                && windowN < WINDOW.length) {
            WINDOW[windowN++] = dtMs;
            double span = VSYNC_AWARE ? gpuSpanMs() : -1;
            if (span > 0 && gpuN < GPU_WINDOW.length) GPU_WINDOW[gpuN++] = span;
        }
        if (sinceChangeS < SETTLE_S || windowN < 20) return STEPS[step];
        double medianMs = windowMedian();
        double budgetMs = 1000.0 / fps;
        // Pending down-step: one step is either enough, as expected, or wasted
        // work with no speedup — then go back up and remember the futility.
        if (probing) {
            probing = false;
            // A median more than 15% above the pre-step value means the load changed, not that the
            // step failed.
            if (medianMs > emaBeforeDown * 1.15) {
                // The frame time jumped: the sample says nothing about the step.
                // Stand still and measure again.
                restartWindow(now);
                return STEPS[step];
            }
            // Less than a 4% gain counts as futile. Going from 20 ms to 19.5 ms fails, since 19.5
            // > 19.2.
            if (medianMs > emaBeforeDown * 0.96) {
                int up = Math.min(capIdx, step + 1);
                change(up, now, "no gain from the last step down (%.1f -> %.1f ms)",
                        emaBeforeDown, medianMs);
                failureMs[up] = emaBeforeDown;
                // Post-increment, so the first failure uses a streak of 0 and a 30 s holdoff.
                int streak = failures[up]++;
                // Holdoff doubles per repeat: 30 s, 1 min, 2 min, then 4 min.
                holdUntilNs = now
                        + (long) (BACKOFF_S * (1 << Math.min(streak, BACKOFF_MAX_DOUBLINGS)) * 1e9);
                return STEPS[step];
            }
        }
        // Recovery: the frame time moved far from the one recorded at the
        // failure, so the failure memory for this step no longer applies.
        if (failures[step] > 0 && failureMs[step] > 0
                && Math.abs(medianMs - failureMs[step]) > failureMs[step] * 0.20) {
            failures[step] = 0;
        }
        int floor = Math.min(capIdx, floorIndex(pointFloor()));
        double targetMs = step > 0 ? targetMsAt(step - 1, floor, budgetMs) : budgetMs;
        double upTargetMs = targetMsAt(step, floor, budgetMs);
        // The 8% margin keeps medians that sit on the budget from stepping down. targetMs belongs
        // to the step below, so the relaxed 50 ms applies once that step is under the floor.
        if (medianMs > targetMs * 1.08 && step > 0 && now >= holdUntilNs) {
            // Switch on the window's median, never on a single hitch.
            emaBeforeDown = medianMs;
            probing = true;
            change(step - 1, now, "%.1f ms over a %.1f ms target", medianMs, targetMs);
        } else if (step < capIdx
                && headroomMs(medianMs, upTargetMs) < upTargetMs * 0.85) {
            // Climb only once the step above would plausibly fit: frame time is
            // assumed to scale with the pixel count.
            double ratio = STEPS[step + 1] / STEPS[step];
            double predictMs = headroomMs(medianMs, upTargetMs);
            // Stepping from 0.75 to 0.83 gives a ratio of 1.107 and a pixel factor of 1.225. A 12
            // ms median predicts 14.7 ms, which is under 0.95 * 16.7 = 15.8 ms, so it climbs.
            if (predictMs * ratio * ratio < upTargetMs * 0.95) {
                change(step + 1, now, "%.1f ms under a %.1f ms target",
                        predictMs, upTargetMs);
            } else {
                // Miss: re-measure at the current step after another window.
                restartWindow(now);
            }
        } else {
            restartWindow(now); // hold: the current step is fine
        }
        return STEPS[step];
    }

    /**
     * The frame time used for the step-up check: with enough GPU samples and a
     * median near the target, the smaller of the median and the GPU span median.
     */
    private static double headroomMs(double medianMs, double targetMs) {
        if (!VSYNC_AWARE || gpuN < 20 || medianMs < targetMs * 0.85
                || medianMs > targetMs * 1.04) return medianMs;
        return Math.min(medianMs, gpuMedian());
    }

    private static void restartWindow(long now) {
        // The 600 ms offset must stay equal to IGNORE_S, or frames will be skipped or sampled too
        // early after a restart.
        lastChangeNs = now - 600_000_000L; // backdated by IGNORE_S so sampling resumes at once
        windowN = gpuN = 0;
    }

    private static void change(int s, long now, String fmt, Object... args) {
        if (!"false".equals(System.getProperty("galnefen.renderScale.log"))) {
            GalneFenClient.LOG.info("render scale {} -> {}: {}",
                    STEPS[step], STEPS[s], String.format(fmt, args));
        }
        FrameDiagnostics.scaleStep = STEPS[step] + "->" + STEPS[s];
        FrameDiagnostics.scaleStepNs = System.nanoTime();
        step = s;
        lastChangeNs = now;
        windowN = gpuN = 0;
    }

    /**
     * Before any world pass draws: allocate (or reuse) the low-res targets and
     * redirect the main target's attachments onto them. At full scale the low-res
     * targets are released.
     */
    public static void beginWorld(RenderTarget main) {
        float scale = governor();
        lastWorldScale = 1f;
        // While swapped, the existing install is kept until endWorld or restore. releaseLow itself
        // refuses to close textures while swapped.
        if (swapped || scale >= 0.999f) { // scaling off, or the swap is already live
            if (scale >= 0.999f) releaseLow();
            return;
        }
        if (!GalneFenClient.isActive() || GalneFenPipelines.UPSCALE == null
                || !PipelineStatus.usable(GalneFenPipelines.UPSCALE)) return;

        RenderTargetAccessor m = (RenderTargetAccessor) main;
        GpuTexture ct = m.galnefen$colorTexture();
        GpuTexture dt = m.galnefen$depthTexture();
        // Without both attachments there is nothing to swap: run at full scale.
        if (ct == null || dt == null) return;

        // Rounded, with a minimum of 1. A width of 1920 at 0.67 gives 1286.4, rounded to 1286.
        int w = Math.max(1, Math.round(main.width * scale));
        int h = Math.max(1, Math.round(main.height * scale));
        // The textures are recreated on any change in size or attachment format, so they always
        // match the formats of the full targets they stand in for.
        if (lowColor == null || lowW != w || lowH != h
                || lowColor.getFormat() != ct.getFormat()
                || lowDepth.getFormat() != dt.getFormat()) {
            releaseLow();
            GpuDevice d = RenderSystem.getDevice();
            lowColor = d.createTexture(() -> "galnefen/render_scale / Color", TEXTURE_USAGE, ct.getFormat(), w, h, 1, 1);
            lowColorView = d.createTextureView(lowColor);
            lowDepth = d.createTexture(() -> "galnefen/render_scale / Depth", TEXTURE_USAGE, dt.getFormat(), w, h, 1, 1);
            lowDepthView = d.createTextureView(lowDepth);
            lowW = w; lowH = h;
        }
        // The full attachments are saved before install overwrites them; restore needs them back.
        fullColor = ct; fullColorView = m.galnefen$colorTextureView();
        fullDepth = dt; fullDepthView = m.galnefen$depthTextureView();
        fullW = main.width; fullH = main.height;
        install(main, lowColor, lowColorView, lowDepth, lowDepthView, lowW, lowH);
        swapped = true;
        // Computed from the rounded width, so it can differ slightly from STEPS[step].
        lastWorldScale = (float) lowW / Math.max(1, fullW);
    }

    /**
     * After the world build: upscale the low-res color into the full-size color
     * target, then restore the main target to its full-size attachments. Depth is
     * not resolved.
     *
     * <p>The color attachment is cleared to opaque black first when
     * {@code NacreRenderer.CLEAR_OVERWRITTEN} is set, and loaded otherwise.</p>
     */
    public static void endWorld(RenderTarget main) {
        if (!swapped) return;
        try {
            CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
            RenderPassDescriptor rpd = RenderPassDescriptor.builder(() -> "galnefen/upscale")
                    .withColorAttachment(fullColorView, NacreRenderer.CLEAR_OVERWRITTEN
                            ? Optional.of(new Vector4f(0f, 0f, 0f, 1f)) : Optional.empty())
                    .withRenderArea(new RenderPass.RenderArea(0, 0, fullW, fullH)).build();
            NacreRenderer beacon = GalneFenClient.renderer();
            GpuTimer gt = beacon == null ? null : beacon.timer();
            int gtHandle = gt == null ? -1 : gt.begin(encoder, "upscale");
            // A single fullscreen triangle (3 vertices) covers the render area, so no vertex
            // buffer is bound.
            try (RenderPass pass = encoder.createRenderPass(rpd)) {
                pass.setPipeline(RenderSystem.getCompiledPipeline(GalneFenPipelines.UPSCALE));
                pass.setUniform("InSampler", lowColorView, RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR));
                pass.draw(3, 1, 0, 0);
            }
            if (gt != null) gt.end(encoder, gtHandle);
        } finally {
            // In finally so the main target gets its full-size attachments back even if encoding
            // the upscale throws.
            restore(main);
        }
        // Deferred work runs after the restore, against the full-size targets.
        if (!AFTER_UPSCALE.isEmpty()) {
            // Copy and clear before running. swapped is false by now, so any afterUpscale call
            // made inside a runnable runs at once instead of joining this batch.
            Runnable[] batch = AFTER_UPSCALE.toArray(new Runnable[0]);
            AFTER_UPSCALE.clear();
            for (Runnable r : batch) r.run();
        }
    }

    /** Restores the main target to the full-size attachments; does nothing when not swapped. */
    public static void restore(RenderTarget main) {
        if (!swapped) return;
        install(main, fullColor, fullColorView, fullDepth, fullDepthView, fullW, fullH);
        swapped = false;
        // Dropping the references leaves the low-res textures as the only ones this class still
        // owns.
        fullColor = null; fullColorView = null; fullDepth = null; fullDepthView = null;
    }

    private static void install(RenderTarget main, GpuTexture c, GpuTextureView cv,
                               GpuTexture d, GpuTextureView dv, int w, int h) {
        RenderTargetAccessor m = (RenderTargetAccessor) main;
        m.galnefen$setColorTexture(c);
        m.galnefen$setColorTextureView(cv);
        m.galnefen$setDepthTexture(d);
        m.galnefen$setDepthTextureView(dv);
        main.width = w;
        main.height = h;
    }

    private static void releaseLow() {
        // While swapped, the low-res textures are the main target's live
        // attachments; they must not be closed until restore has run.
        if (swapped) return;
        if (lowColorView != null) lowColorView.close();
        if (lowColor != null) lowColor.close();
        if (lowDepthView != null) lowDepthView.close();
        if (lowDepth != null) lowDepth.close();
        lowColor = lowDepth = null;
        lowColorView = lowDepthView = null;
        lowW = lowH = 0;
    }

    private static final int TEXTURE_USAGE = 15;
}
