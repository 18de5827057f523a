package dev.galnefen.client.gpu;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.commands.GpuQueryPool;
import com.mojang.renderpearl.api.device.GpuDevice;

import dev.galnefen.client.GalneFenClient;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * Places {@link GpuQueryPool GPU timestamp queries} around our own render
 * passes, so the debug screen can show per-pass GPU cost.
 *
 * <p><b>Enabled only when the device actually supports timestamps</b>
 * ({@code pool != null}); on timestamp-less devices the markers are no-ops.
 *
 * <p><b>Lifecycle (called from {@link NacreRenderer}).</b> Queries write
 * into a {@link #FRAMES two}-frame ring of {@link #PASSES slots}: a slot's
 * results are read in {@link #beginFrame} when the ring comes back around
 * to it, so the CPU never reads the frame it is still recording.
 */
public final class GpuTimer implements AutoCloseable {
    private static final int PASSES = 96;
    /**
     * Ring depth: a slot is resolved in {@link #beginFrame} when the ring
     * returns to it (see the class docs).
     */
    private static final int FRAMES = 2;

    private final @Nullable GpuQueryPool pool;
    /** Names, valid for the last {@code begin}ed frame only. */
    private final List<String> passNames = new ArrayList<>();
    private static boolean ceilingWarned;
    /** The recorded but not yet resolved pass names, one list per ring slot. */
    private final List<List<String>> pendingNames = new ArrayList<>();
    /** Last resolved measurement, summed per name across its occurrences. */
    private final Map<String, Double> lastMillis = new LinkedHashMap<>();
    /** Sum of every resolved sampled frame's measurement, per name. */
    private final Map<String, Double> sumMillis = new LinkedHashMap<>();
    private int sumFrames;
    private final float periodNs;
    private boolean enabled;
    /** Ring slot of the frame currently being recorded. */
    private int frameParity;

    public GpuTimer(boolean enabled) {
        this.enabled = enabled;
        GpuDevice device = RenderSystem.getDevice();
        GpuQueryPool resolved = null;
        // The period is read even when timing is off, so timestampPeriodNs() always has a value.
        this.periodNs = device.getDeviceInfo().timestampPeriod();
        for (int i = 0; i < FRAMES; i++) this.pendingNames.add(new ArrayList<>());
        if (enabled) {
            try {
                // Two timestamps (start, end) per pass per ring slot: slot k owns indices
                // [k*PASSES*2, (k+1)*PASSES*2), 96 * 2 * 2 = 384 in all.
                resolved = device.createTimestampQueryPool(PASSES * FRAMES * 2);
            } catch (RuntimeException e) {
                // No timestamp support: off for the whole run.
                resolved = null;
                this.enabled = false;
            }
        }
        this.pool = resolved;
    }

    public boolean enabled() {
        return this.enabled && this.pool != null;
    }

    /**
     * Hitch logging: frames whose {@link #beginFrame} interval exceeds 25 ms
     * and 2.5× a smoothed "typical" interval get one line in the log:
     * {@code hitch: frame <ms> ms (typical <ms> ms); gpu top:<passes> | <cpu phases and extra reports>}.
     * {@code -Dgalnefen.hitchLog=false} silences it.
     */
    private static final boolean HITCH_LOG = !"false".equals(System.getProperty("galnefen.hitchLog"));
    /**
     * Extra suppliers appended to every hitch line. Return null/empty for
     * silence; exceptions are swallowed.
     */
    public static final java.util.List<java.util.function.Supplier<String>> HITCH_SOURCES =
            new java.util.concurrent.CopyOnWriteArrayList<>();
    /** An EMA of recent frame intervals (ms), seeded by the first interval. */
    private double typicalMs;
    private int hitchesLogged;

    /**
     * Starts a frame: resolves the ring slot about to be reused. Must be
     * called once per frame, before any {@link #begin}.
     */
    public void beginFrame() {
        final long now = System.nanoTime();
        FrameDiagnostics.install();
        // Swap the CPU-phase buffers: the finished frame becomes the "last"
        // one for hitch lines, and the reused buffer is zeroed.
        if (LEAN_CPU) { final java.util.Map<String, long[]> s = lastFrameCpu; lastFrameCpu = frameCpu; frameCpu = s; for (final long[] v : frameCpu.values()) v[0] = 0L; }
        else {
        final Map<String, Long> swap = lastFrameCpuNs;
        lastFrameCpuNs = frameCpuNs;
        frameCpuNs = swap;
        // Lean mode keeps the keys and zeroes the counts, while here the map is emptied outright;
        // both leave the new frame at zero.
        frameCpuNs.clear();
        }
        this.frameIndex++;
        if (this.lastFrameStartNs != 0L) {
            final long intervalNs = now - this.lastFrameStartNs;
            this.sumIntervalNs += intervalNs;
            this.intervalFrames++;
            // 0.5 ms bins: a 16.7 ms interval lands in bin 33; anything from 249.5 ms up clamps
            // into the last bin.
            final int bin = Math.min((int) (intervalNs / 500_000L), INTERVAL_BINS - 1);
            this.intervalHist[bin]++;
            final double ms = intervalNs / 1_000_000.0;
            // typicalMs > 0 keeps the very first interval, which only seeds the average, from ever
            // counting as a hitch; the 400 cap bounds log volume per run.
            final boolean hitch = this.typicalMs > 0.0 && ms > 25.0 && ms > 2.5 * this.typicalMs
                    && HITCH_LOG && this.hitchesLogged < 400;
            final String window = FrameDiagnostics.window(this.lastFrameStartNs, now, hitch);
            if (hitch) {
                this.hitchesLogged++;
                final StringBuilder detail = new StringBuilder();
                detail.append(LEAN_CPU ? cpuPhasesLean(lastFrameCpu) : cpuPhases(lastFrameCpuNs));
                for (var src : HITCH_SOURCES) {
                    String extra;
                    try { extra = src.get(); } catch (RuntimeException e) { extra = ""; }
                    if (extra != null && !extra.isEmpty()) detail.append(" | ").append(extra);
                }
                try {
                    final String lod = dev.galnefen.client.lod.LodRenderer.hitchReport();
                    if (lod != null && !lod.isEmpty()) detail.append(" | ").append(lod);
                } catch (RuntimeException | LinkageError ignored) {}
                if (!window.isEmpty()) detail.append(" | ").append(window);
                // GPU results are not resolved yet: queue the line and
                // print it once per-pass results can be attached.
                final Pending pending = new Pending(ms, this.typicalMs, detail.toString(), this.frameIndex + 1);
                // Without per-pass stamps there is nothing to wait for:
                // print now instead of leaving queued lines unflushed.
                if (enabled() && PASS_STAMPS) this.pendingHitches.add(pending);
                else printHitch(pending, null, 0L, -1.0);
                // Sample the next frame too, so the frame right behind a
                // spike gets per-pass stamps.
                this.sampleNext = true;
            }
            // EMA with weight 0.05; each sample is clipped to 3× typical first, so one long stall
            // moves the baseline at most 0.1× typical. E.g. typical 10, sample 100 -> 10 + (30 -
            // 10) * 0.05 = 11.
            this.typicalMs = this.typicalMs == 0.0 ? ms
                    : this.typicalMs + (Math.min(ms, 3.0 * this.typicalMs) - this.typicalMs) * 0.05;
        }
        // Profile-window summary: every {@code -Dgalnefen.profile=seconds}
        // log the averages, then reset them for the next window.
        if (PROFILE_SECONDS > 0 && this.lastProfileNs != 0L
                && now - this.lastProfileNs > (long) (PROFILE_SECONDS * 1_000_000_000L)) {
            GalneFenClient.LOG.info("profile: {}", summaryAverage());
            resetAverages();
            this.lastProfileNs = now;
        } else if (this.lastProfileNs == 0L) {
            this.lastProfileNs = now;
        }
        this.lastFrameStartNs = now;
        // Advancing the parity here means the slot read below is the one recorded two frames ago
        // (FRAMES = 2), never the frame that just finished recording.
        this.frameParity = (this.frameParity + 1) % FRAMES;
        // Resolve the slot before it is overwritten. Stamps without both
        // values are skipped.
        boolean resolved = false;
        double posted = -1.0;                       // frame span of the resolved slot, -1 when absent
        // Read before pendingFrame is overwritten at the end of this method, so it still holds the
        // index of the frame whose stamps are resolved here.
        final long resolvedFrame = this.pendingFrame[this.frameParity];
        if (enabled()) {
            final List<String> names = this.pendingNames.get(this.frameParity);
            if (!names.isEmpty()) {
                try {
                    final int base = this.frameParity * PASSES * 2;
                    // Only names.size() pairs are read; the slot's remaining indices hold stale
                    // stamps from older frames and are never consulted.
                    final java.util.OptionalLong[] values = this.pool.getValues(base, names.size() * 2);
                    final boolean measured = this.pendingSampled[this.frameParity];
                    // Unsampled frames leave lastMillis untouched, so summary() and hitch lines
                    // keep showing the most recent sampled frame rather than a span-only one.
                    if (measured) this.lastMillis.clear();
                    for (int i = 0; i < names.size(); i++) {
                        final java.util.OptionalLong start = values[i * 2];
                        final java.util.OptionalLong end = values[i * 2 + 1];
                        if (start.isPresent() && end.isPresent()) {
                            // Ticks times periodNs gives ns; e.g. 1,400,000 ticks at a 1.0 ns
                            // period is 1.40 ms.
                            final double passMs = (double) (end.getAsLong() - start.getAsLong()) * this.periodNs / 1_000_000.0;
                            if (SPAN.equals(names.get(i))) {    // the frame span is tracked on every frame, sampled or not
                                posted = passMs;
                                this.sumSpanAllMs += passMs;
                                this.spanAllFrames++;
                            }
                            // Only sampled frames' passes feed the summary.
                            if (measured) {
                                // Merge sums repeated names, so a pass stamped twice in a frame
                                // shows as one combined entry.
                                this.lastMillis.merge(names.get(i), passMs, Double::sum);
                                this.sumMillis.merge(names.get(i), passMs, Double::sum);
                            }
                        }
                    }
                    // Counts a frame toward the averages only when at least one pair resolved, so
                    // a slot whose stamps all came back empty does not dilute the sums.
                    if (measured && !this.lastMillis.isEmpty()) { this.sumFrames++; this.lastPassesFrame = resolvedFrame; }
                    resolved = measured && !this.lastMillis.isEmpty();
                } catch (RuntimeException ignored) {}
            }
            // Cleared even when getValues throws, so a failed read cannot leave names that would
            // mismatch the next frame's stamps in this slot.
            names.clear();
        }
        // passNames indexes the slot being recorded; clearing it restarts pass ids at 0 for the
        // new frame.
        this.passNames.clear();
        if (posted >= 0.0) this.lastSpanMs = posted;
        // Print due hitches with the freshest per-pass results: the
        // just-resolved frame when it was sampled, otherwise the last
        // sampled frame together with its age and the current span,
        // otherwise n/a.
        while (!this.pendingHitches.isEmpty() && this.pendingHitches.peekFirst().printAt <= this.frameIndex) {
            final Pending hitch = this.pendingHitches.pollFirst();
            if (resolved) printHitch(hitch, this.lastMillis, 0L, -1.0);
            else if (this.lastPassesFrame >= 0L && !this.lastMillis.isEmpty() && posted >= 0.0)
                printHitch(hitch, this.lastMillis, resolvedFrame - this.lastPassesFrame, posted);
            else printHitch(hitch, null, 0L, -1.0);
        }
        // Per-pass stamps go to sampled frames only: every SAMPLE_EVERY-th
        // frame, the frame after a hitch, or all frames when fullStamps().
        // The frame span is stamped every frame.
        this.sampleThisFrame = fullStamps() || this.sampleNext || (SAMPLE_EVERY > 1 && this.frameIndex % SAMPLE_EVERY == 0);
        this.sampleNext = false;
        // Remembered per slot because whether the frame was sampled is only needed two frames
        // later, when its stamps are resolved.
        this.pendingSampled[this.frameParity] = this.sampleThisFrame;
        this.pendingFrame[this.frameParity] = this.frameIndex;
    }

    /**
     * Per-pass stamps only on every {@code SAMPLE_EVERY}th frame (1 = every
     * frame).
     */
    private static final int SAMPLE_EVERY = Integer.getInteger("galnefen.gpuTimer.sampleEvery", 17);
    private boolean sampleThisFrame = true;
    private boolean sampleNext;
    private final boolean[] pendingSampled = new boolean[FRAMES];
    private final long[] pendingFrame = new long[FRAMES];
    private long lastPassesFrame = -1L;              // frame index of the last RESOLVED per-pass sample
    private double sumSpanAllMs;                     // EVERY frame's span (unsampled included)
    private int spanAllFrames;

    /**
     * Every frame gets per-pass stamps when sampling is disabled, when
     * profiling, under autopilot (unless
     * {@code -Dgalnefen.gpuTimer.fullUnderAutopilot=false}), or while
     * the config's {@code showPasses} is on.
     */
    private static final boolean FULL_UNDER_AUTOPILOT =
            !"false".equals(System.getProperty("galnefen.gpuTimer.fullUnderAutopilot"));
    private static boolean fullStamps() {
        if (SAMPLE_EVERY == 1 || PROFILE_SECONDS > 0) return true;
        if (FULL_UNDER_AUTOPILOT && dev.galnefen.client.debug.Autopilot.enabled()) return true;
        try { return dev.galnefen.client.settings.GalneFenConfig.get().showPasses; }
        catch (RuntimeException ignored) { return true; }          // no config: stamp every frame
    }

    /** A queued hitch line plus the frame index at which it is printed. */
    private record Pending(double ms, double typical, String rest, long printAt) {}
    private final java.util.ArrayDeque<Pending> pendingHitches = new java.util.ArrayDeque<>();
    private long frameIndex;
    /** The name of the whole-frame span mark. */
    public static final String SPAN = "frame_span";

    /**
     * Prints one hitch line: the CPU material gathered at detection time
     * plus the GPU reading — the top passes of a resolved frame (with their
     * age in frames and the current span when they are older), or
     * {@code n/a} when no results are available.
     */
    private void printHitch(final Pending hitch, final @Nullable Map<String, Double> gpu, final long spanFrames, final double spanMs) {
        final StringBuilder gpuPart = new StringBuilder();
        // spanFrames > 0 means the passes are older than the resolved slot, so the span printed is
        // the current one and no gap is computed, since the two are from different frames.
        if (gpu != null && spanFrames > 0) {
            gpuPart.append(String.format(java.util.Locale.ROOT, " span=%.2f; passes from %d frames earlier:",
                    spanMs, spanFrames));
            gpu.entrySet().stream().filter(e -> !NOT_IN_TOTAL.contains(e.getKey()))
                    .sorted((a, b) -> Double.compare(b.getValue(), a.getValue())).limit(4)
                    .forEach(e -> gpuPart.append(' ').append(e.getKey()).append('=')
                            .append(String.format(java.util.Locale.ROOT, "%.2f", e.getValue())));
            double sum = 0.0;
            for (final Map.Entry<String, Double> e : gpu.entrySet())
                if (!NOT_IN_TOTAL.contains(e.getKey())) sum += e.getValue();
            gpuPart.append(String.format(java.util.Locale.ROOT, " total=%.2f", sum));
        } else if (gpu != null) {
            gpu.entrySet().stream()
                    .filter(e -> !NOT_IN_TOTAL.contains(e.getKey()))
                    .sorted((a, b) -> Double.compare(b.getValue(), a.getValue()))
                    .limit(4).forEach(e -> gpuPart.append(' ').append(e.getKey()).append('=')
                            .append(String.format(java.util.Locale.ROOT, "%.2f", e.getValue())));
            double sum = 0.0;
            for (final Map.Entry<String, Double> e : gpu.entrySet())
                if (!NOT_IN_TOTAL.contains(e.getKey())) sum += e.getValue();
            gpuPart.append(String.format(java.util.Locale.ROOT, " total=%.2f", sum));
            // gap = span - total: GPU time in the frame not covered by any counted pass.
            final Double span = gpu.get(SPAN);
            if (span != null) gpuPart.append(String.format(java.util.Locale.ROOT,
                    " span=%.2f gap=%.2f", span, span - sum));
        } else {
            gpuPart.append(" n/a");
        }
        GalneFenClient.LOG.info("hitch: frame {} ms (typical {} ms); gpu top:{} | {}",
                String.format(java.util.Locale.ROOT, "%.1f", hitch.ms()),
                String.format(java.util.Locale.ROOT, "%.1f", hitch.typical()), gpuPart, hitch.rest());
    }

    /**
     * Marks reported alongside the passes they contain but kept out of the
     * totals, so nothing is counted twice: the frame span, and by default
     * the copies {@code rt_copy} and {@code rt_reflect_copy}. Total = sum of
     * the remaining passes, gap = frame_span − total.
     * {@code -Dgalnefen.gpuTimer.nestedInTotal=true} excludes only the
     * frame span.
     */
    private static final Set<String> NOT_IN_TOTAL =
            Boolean.getBoolean("galnefen.gpuTimer.nestedInTotal")
            ? Set.of(SPAN) : Set.of("rt_copy", "rt_reflect_copy", SPAN);

    /** Formats the non-zero lean CPU phases through {@link #cpuPhases}. */
    private static String cpuPhasesLean(final java.util.Map<String, long[]> raw) {
        final java.util.Map<String, Long> adapted = new java.util.LinkedHashMap<>();
        for (final java.util.Map.Entry<String, long[]> e : raw.entrySet())
            if (e.getValue()[0] != 0L) adapted.put(e.getKey(), e.getValue()[0]);
        return cpuPhases(adapted);
    }

    /** CPU phases in ms, largest first, at most 14. */
    private static String cpuPhases(final java.util.Map<String, Long> ns) {
        if (ns.isEmpty()) return "cpu: n/a";
        final StringBuilder sb = new StringBuilder("cpu:");
        ns.entrySet().stream().sorted((a, b) -> Long.compare(b.getValue(), a.getValue())).limit(14)
                .forEach(e -> sb.append(' ').append(e.getKey()).append('=')
                        .append(String.format(java.util.Locale.ROOT, "%.2f", e.getValue() / 1_000_000.0)));
        return sb.toString();
    }

    /**
     * Marks {@code encoder} before a pass and returns the id to
     * {@link #end} with. No-op ({@code -1}) when disabled/unsupported.
     */
    public int begin(final CommandEncoder encoder, final String name) {
        if (!enabled() || !PASS_STAMPS) return -1;
        // The frame span is stamped on every frame; other passes only on
        // sampled frames.
        if (!this.sampleThisFrame && !SPAN.equals(name)) return -1;
        // PASSES bounds the slot's index range; a further mark would write into the next slot's
        // stamps.
        if (this.passNames.size() >= PASSES) {
            // Say it once per session, so the undercount is not silent.
            if (!ceilingWarned) {
                // Static, so the warning appears once per process even across several timer
                // instances.
                ceilingWarned = true;
                GalneFenClient.LOG.warn("gpu timer: more than {} marks in one frame; "
                        + "'{}' and the rest are missing from every gpu-ms line this session, "
                        + "so the totals undercount", PASSES, name);
            }
            return -1;
        }
        final int pass = this.passNames.size();
        this.passNames.add(name);
        this.pendingNames.get(this.frameParity).add(name);
        // Start stamp of pass p in slot k sits at k*192 + 2p; end() writes the odd index right
        // after it, so beginFrame can read pairs as values[2i], values[2i+1].
        encoder.writeTimestamp(this.pool, this.frameParity * PASSES * 2 + pass * 2);
        return pass;
    }

    public void end(final CommandEncoder encoder, final int pass) {
        if (!enabled() || pass < 0) return;
        // Uses the current frameParity, so end() must be called in the same frame as its begin();
        // after beginFrame the parity has moved and the stamp would land in the other slot.
        encoder.writeTimestamp(this.pool, this.frameParity * PASSES * 2 + pass * 2 + 1);
    }

    /** Most recent resolved frame: {@code "gpu-ms: light-cull=0.21 composite=1.40 total=1.61"}. */
    public String summary() {
        if (!enabled()) return "gpu-timer: off";
        if (this.lastMillis.isEmpty()) return "gpu-timer: no results yet";
        final StringBuilder sb = new StringBuilder("gpu-ms:");
        double total = 0.0;
        for (final Map.Entry<String, Double> e : this.lastMillis.entrySet()) {
            sb.append(' ').append(e.getKey()).append('=').append(String.format(java.util.Locale.ROOT, "%.3f", e.getValue()));
            if (!NOT_IN_TOTAL.contains(e.getKey())) total += e.getValue();
        }
        // This format uses the default locale, unlike the other figures, which use Locale.ROOT.
        sb.append(String.format(" total=%.3f", total));
        // gap = frame span − total.
        final Double span = this.lastMillis.get(SPAN);
        if (span != null) {
            sb.append(String.format(java.util.Locale.ROOT, " gap=%.3f", span - total));
        }
        return sb.toString();
    }

    private final java.util.Map<String, Long> sumCpuNs = new java.util.LinkedHashMap<>();
    /** THIS frame's CPU phases (ns), swapped into {@link #lastFrameCpuNs} at beginFrame. */
    private java.util.Map<String, Long> frameCpuNs = new java.util.LinkedHashMap<>();
    /** The previous frame's CPU phases (ns) — hitch lines read these (this frame's are still open). */
    private java.util.Map<String, Long> lastFrameCpuNs = new java.util.LinkedHashMap<>();
    /**
     * CPU phases kept in single-slot {@code long[]} values, so
     * {@link #addCpu} adds in place without boxing.
     * {@code -Dgalnefen.gpuTimer.leanCpu=false} uses the boxed
     * {@code Long} maps instead.
     */
    private static final boolean LEAN_CPU =
            !"false".equals(System.getProperty("galnefen.gpuTimer.leanCpu"));
    private final java.util.Map<String, long[]> sumCpu = new java.util.LinkedHashMap<>();
    private java.util.Map<String, long[]> frameCpu = new java.util.LinkedHashMap<>();
    private java.util.Map<String, long[]> lastFrameCpu = new java.util.LinkedHashMap<>();

    /**
     * Adds {@code nanos} of main-thread CPU spent inside a named frame
     * phase. Shown by {@link #summaryAverage} and in hitch lines.
     */
    public void addCpu(final String name, final long nanos) {
        if (LEAN_CPU) {
            long[] s = this.sumCpu.get(name); if (s == null) this.sumCpu.put(name, s = new long[1]); s[0] += nanos;
            long[] f = this.frameCpu.get(name); if (f == null) this.frameCpu.put(name, f = new long[1]); f[0] += nanos;
            return;
        }
        this.sumCpuNs.merge(name, nanos, Long::sum);
        this.frameCpuNs.merge(name, nanos, Long::sum);
    }

    /**
     * {@link #addCpu} on the active renderer's timer; does nothing when
     * there is no renderer.
     */
    public static void addCpuActive(final String name, final long nanos) {
        final NacreRenderer r = GalneFenClient.renderer();
        if (r != null) r.timer().addCpu(name, nanos);
    }

    /** Clears all averages. */
    public void resetAverages() {
        this.sumMillis.clear(); this.sumCpuNs.clear(); this.sumCpu.clear(); this.sumFrames = 0;
        this.sumSpanAllMs = 0.0; this.spanAllFrames = 0;
        this.sumIntervalNs = 0L; this.intervalFrames = 0;
        java.util.Arrays.fill(this.intervalHist, 0);
    }

    /**
     * GPU timestamp marks ({@link #begin}/{@link #end}), on by default;
     * {@code -Dgalnefen.gpuTimer.stamps=false} turns them off, and
     * hitch lines then print at once without GPU results.
     */
    private static final boolean PASS_STAMPS =
            !"false".equals(System.getProperty("galnefen.gpuTimer.stamps"));

    /**
     * Average over every sampled frame since the last {@link #resetAverages}:
     * {@code "gpu-avg-ms(120f): light-cull=0.19 composite=1.36 total=1.55 cpu-render=10.40"}.
     */
    public String summaryAverage() {
        if (!enabled()) return "gpu-avg-ms: off";
        // Pass measurements are SAMPLED; the frame-interval histogram is
        // not — so the interval figures are reported even with
        // sumFrames == 0.
        if (this.sumFrames == 0 && this.intervalFrames > 0) {
            return String.format("gpu-avg-ms(0f): frame-interval=%.3f",
                    this.sumIntervalNs / 1_000_000.0 / this.intervalFrames) + spanAll() + intervalDistribution();
        }
        if (this.sumFrames == 0) return "gpu-avg-ms: no frames";
        final StringBuilder sb = new StringBuilder("gpu-avg-ms(" + this.sumFrames + "f):");
        double total = 0.0;
        for (final Map.Entry<String, Double> e : this.sumMillis.entrySet()) {
            final double avg = e.getValue() / this.sumFrames;
            sb.append(' ').append(e.getKey()).append('=').append(String.format(java.util.Locale.ROOT, "%.3f", avg));
            if (!NOT_IN_TOTAL.contains(e.getKey())) total += avg;
        }
        sb.append(String.format(" total=%.3f", total));
        // gap = span − total, measured against the SAMPLED frames' own span.
        final Double span = this.sumMillis.get(SPAN);
        if (span != null) {
            // Dividing by sumFrames matches the SPAN sum, which only gathers on sampled frames, so
            // gap compares like with like.
            sb.append(String.format(java.util.Locale.ROOT, " gap=%.3f", span / this.sumFrames - total));
        }
        // Main-thread CPU per frame (see {@link #addCpu}).
        for (final Map.Entry<String, Long> e : this.sumCpuNs.entrySet()) {
            sb.append(" cpu-").append(e.getKey()).append('=')
                    .append(String.format(java.util.Locale.ROOT, "%.3f",
                            e.getValue() / 1_000_000.0 / Math.max(this.sumFrames, this.spanAllFrames)));
        }
        for (final Map.Entry<String, long[]> e : this.sumCpu.entrySet()) {
            sb.append(" cpu-").append(e.getKey()).append('=')
                    .append(String.format(java.util.Locale.ROOT, "%.3f",
                            e.getValue()[0] / 1_000_000.0 / Math.max(this.sumFrames, this.spanAllFrames)));
        }
        // The average wall-clock frame interval next to the per-pass costs.
        if (this.intervalFrames > 0) {
            sb.append(String.format(" frame-interval=%.3f",
                    this.sumIntervalNs / 1_000_000.0 / this.intervalFrames));
        }
        // The average frame span over EVERY frame, sampled or not.
        sb.append(spanAll());
        // Distribution next to the averages: uneven frame pacing can average
        // out to a healthy mean.
        if (this.intervalFrames > 0) sb.append(intervalDistribution());
        return sb.toString();
    }

    private String spanAll() {
        return this.spanAllFrames == 0 ? "" : String.format(java.util.Locale.ROOT, " span-all=%.3f(%df)",
                this.sumSpanAllMs / this.spanAllFrames, this.spanAllFrames);
    }

    /**
     * Profile-window summary period in seconds, from
     * {@code -Dgalnefen.profile[=seconds]} (0 = off).
     */
    private static final double PROFILE_SECONDS = profileSeconds(System.getProperty("galnefen.profile"));
    private long lastProfileNs;

    /** Whether a profile window was requested through {@code -Dgalnefen.profile}. */
    public static boolean profileRequested() { return PROFILE_SECONDS > 0; }

    /**
     * Parses the {@code galnefen.profile} property: absent/blank/
     * {@code false} = off (0.0); bare {@code true} = 5 s; a positive finite
     * number = that many seconds; anything else is off (a non-number is
     * warned about).
     */
    static double profileSeconds(String prop) {
        if (prop == null || prop.isBlank() || "false".equalsIgnoreCase(prop.trim())) return 0.0;
        if ("true".equalsIgnoreCase(prop.trim())) return 5.0;
        try {
            final double s = Double.parseDouble(prop.trim());
            // NaN, infinities, zero and negative numbers all turn profiling off.
            return Double.isFinite(s) && s > 0 ? s : 0.0;
        } catch (final NumberFormatException e) {
            GalneFenClient.LOG.warn("-Dgalnefen.profile={} is not a number of seconds "
                    + "(or true); profiling stays off", prop);
            return 0.0;
        }
    }

    /**
     * Timer opt-out, read fresh on each call from
     * {@code -Dgalnefen.gpuTimer=false} (on by default).
     */
    public static boolean onByDefault() {
        return !"false".equals(System.getProperty("galnefen.gpuTimer"));
    }

    private long sumIntervalNs;
    private int intervalFrames;
    private long lastFrameStartNs;
    /**
     * Inter-frame-interval histogram across the averaging window:
     * {@value #INTERVAL_BINS} bins of 0.5 ms, the last one catching
     * everything longer.
     */
    private final int[] intervalHist = new int[INTERVAL_BINS];
    private static final int INTERVAL_BINS = 500;

    private String intervalDistribution() {
        int n = 0;
        for (final int c : this.intervalHist) n += c;
        if (n == 0) return "";
        double p50 = -1, p90 = -1, p99 = -1;
        int below = 0;
        for (int b = 0; b < INTERVAL_BINS; b++) {
            below += this.intervalHist[b];
            // Percentiles are reported as bin upper edges, so they round up to the next 0.5 ms;
            // the catch-all last bin reports 250.0 however long its frames were.
            final double ms = (b + 1) * 0.5;               // bin b covers [b/2, (b+1)/2): report its top edge
            if (p50 < 0 && below >= 0.50 * n) p50 = ms;
            if (p90 < 0 && below >= 0.90 * n) p90 = ms;
            if (p99 < 0 && below >= 0.99 * n) p99 = ms;
        }
        // Share of frames within ±1 ms of 8.33 ms and 16.67 ms (one and two
        // refreshes at 120 Hz).
        int step8 = 0, step16 = 0;
        for (int b = 0; b < INTERVAL_BINS; b++) {
            // With centres at 0.25 + 0.5b, each window takes 4 bins, e.g. 7.25 to 9.25 ms around
            // 8.33.
            final double ms = (b + 0.5) * 0.5;              // bin center
            if (Math.abs(ms - 8.333) <= 1.0) step8 += this.intervalHist[b];
            if (Math.abs(ms - 16.667) <= 1.0) step16 += this.intervalHist[b];
        }
        return String.format(java.util.Locale.ROOT,
                " interval-p50=%.1f p90=%.1f p99=%.1f near8.3=%.0f%% near16.7=%.0f%%",
                p50, p90, p99, 100.0 * step8 / n, 100.0 * step16 / n);
    }

    /** The last resolved per-pass measurements (ms), without the marks excluded from totals. */
    public Map<String, Double> lastResults() {
        final Map<String, Double> copy = new java.util.LinkedHashMap<>(this.lastMillis);
        // Spans ride the map for the summary; only pass markers are returned.
        copy.keySet().removeAll(NOT_IN_TOTAL);
        return copy;
    }

    public float timestampPeriodNs() {
        return this.periodNs;
    }

    /** The frame span of the most recent resolved frame, in ms (-1 when none yet). */
    private double lastSpanMs = -1.0;
    /**
     * Reports -1 while disabled even if a span was measured earlier.
     */
    public double lastSpanMs() { return enabled() ? this.lastSpanMs : -1.0; }

    @Override
    public void close() {
        if (this.pool != null) {
            // close() failures are swallowed so shutdown continues.
            try { this.pool.close(); } catch (final RuntimeException ignored) {}
        }
    }
}
