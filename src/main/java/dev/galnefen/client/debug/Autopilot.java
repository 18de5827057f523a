package dev.galnefen.client.debug;
import dev.galnefen.client.GalneFenClient;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;

import org.jspecify.annotations.Nullable;

/**
 * Walks through a scripted list of camera shots, waits for each one to settle, captures it and advances.
 * Unarmed unless `-Drockstarshaders.autopilot=1`.
 */
public final class Autopilot {
    /**
     * {@code -Drockstarshaders.autopilot.biome}; when absent, biome-relative shots are excluded.
     */
    private static final @Nullable String BIOME_NAME = System.getProperty("galnefen.autopilot.biome");

    /**
     * Camera spec. {@link #panning} adds `yawRate` degrees per tick to `yaw`.
     */
    public record Shot(String name, List<String> commands, float yaw, float pitch, int settleTicks, double dx, double dy, double dz,
                       double absoluteY, float yawRate, boolean world) {

        public Shot(String name, List<String> commands, float yaw, float pitch, int settleTicks) {
            // NaN absoluteY means "no absolute height"; a zero yawRate means the camera does not
            // pan.
            this(name, commands, yaw, pitch, settleTicks, 0.0, 0.0, 0.0, Double.NaN, 0.0f, false);
        }

        /** Shot positioned in world coordinates instead of offset from the anchor. */
        public Shot atWorld(double x, double y, double z) {
            // A world shot always resets absoluteY to NaN, so an earlier atHeight is dropped; call
            // atHeight after atWorld if both are wanted.
            return new Shot(name, commands, yaw, pitch, settleTicks, x, y, z, Double.NaN, yawRate, true);
        }

        /**
         * Player offset from the anchor.
         */
        public Shot at(double x, double y, double z) {
            // Keeps the world flag, so after atWorld the values become world coordinates rather
            // than an anchor offset.
            return new Shot(name, commands, yaw, pitch, settleTicks, x, y, z, absoluteY, yawRate, world);
        }

        /**
         * Absolute eye height for the shot.
         */
        public Shot atHeight(double y) {
            return new Shot(name, commands, yaw, pitch, settleTicks, dx, dy, dz, y, yawRate, world);
        }

        public Shot panning(float yawRate) {
            return new Shot(name, commands, yaw, pitch, settleTicks, dx, dy, dz, absoluteY, yawRate, world);
        }

        /**
         * The yaw at tick `i`: shots in {@link #PAN_STOP_LEAD} stop that many ticks after the settle time and start
         * after their {@link #PAN_HOLD} delay, shots in {@link #PAN_STOPS_AT_CAPTURE} stop at the settle time, and
         * all others keep turning.
         */
        public float yawAt(int i) {
            // A shot listed in PAN_STOP_LEAD takes precedence over PAN_STOPS_AT_CAPTURE; PAN_HOLD
            // is only read when a lead is present.
            Integer lead = PAN_STOP_LEAD.get(name);
            // With a lead, the pan turns for i in [hold, settleTicks + lead] and is clamped at 0
            // before the hold; e.g. settle 60, lead 10, hold 20, rate 0.5 gives yaw + 0.5 * 50 =
            // yaw + 25 from tick 70 on.
            return yaw + yawRate * (lead != null
                ? Math.max(0, Math.min(i, settleTicks + lead) - PAN_HOLD.getOrDefault(name, 0))
                : PAN_STOPS_AT_CAPTURE.contains(name) ? Math.min(i, settleTicks) : i);
        }
    }

    /** Pans that stop turning at the capture tick. */
    static final Set<String> PAN_STOPS_AT_CAPTURE = Set.of("9ZG_turn");

    /** Per-shot tick offset from the settle time at which the pan stops. */
    static final Map<String, Integer> PAN_STOP_LEAD = new HashMap<>();
    /** Per-shot tick delay before the pan starts. */
    static final Map<String, Integer> PAN_HOLD = new HashMap<>();

    /**
     * PREGEN_PAGE is listed after DONE, so the order of the constants is not the order in which
     * the phases run.
     */
    private enum Phase {CREATE_WORLD, WAIT_WORLD, ANCHOR, SHOOTING, SETTINGS_TOUR, DONE, PREGEN_PAGE}

    /**
     * Settings-verification tour mode (`-Drockstarshaders.autopilot.settingsTour=true`).
     */
    private static final boolean SETTINGS_TOUR =
        Boolean.getBoolean("galnefen.autopilot.settingsTour");
    private static int tourStep;        // which op is currently applied
    private static int tourWait;        // ticks settled on that op
    private static int tourGeneration;
    private static Object tourRenderer;

    /**
     * Seed for the test world (`autopilot.seed`).
     */
    private static final long SEED = Long.getLong("galnefen.autopilot.seed", 20260906L);
    /** World name the autopilot creates. */
    private static final String TEST_WORLD = "GalneFenTest";
    /** {@code -Drockstarshaders.autopilot.bench=1}: run the water bench shot list. */
    private static final boolean BENCH =
        "1".equals(System.getProperty("galnefen.autopilot.bench"));

    private static final List<Shot> SHOTS = new ArrayList<>();
    private static boolean enabled;
    private static Path outDir;

    private static Phase phase = Phase.CREATE_WORLD;
    private static boolean worldRequested;
    private static int createWait;

    private static int shotIndex;
    /** Ticks into the current shot; drives the look curve. */
    private static int timer;
    /** Ticks spent waiting for the world to load. */
    private static int worldWait;

    /** True once the capture for this shot has been requested. */
    private static boolean captureRequested;
    /** Ticks spent waiting for the settled frame to capture. */
    private static int captureWait;

    /** Last observed coverage value; -1 before the first sample. */
    private static int coverLast = -1;
    /** Ticks the coverage has been stable. */
    private static int coverStable;
    /** Ticks spent waiting for coverage to stabilize. */
    private static int coverWait;
    /**
     * Coverage must hold the same value for this many ticks before it counts as settled.
     */
    private static final int COVER_STABLE_TICKS = 20;
    private static final int COVER_MAX_WAIT = Integer.getInteger(
        "galnefen.autopilot.coverMaxWait", 600
    );

    // ── burst mode (-Drockstarshaders.autopilot.burst=N) ──
    // N=1 (default) = one capture per shot. N>1 fires N captures per shot.

    private static final int BURST = Math.max(1,
        Integer.getInteger("galnefen.autopilot.burst", 1));
    /**
     * Spacing between burst frames, in look-animation ticks.
     */
    private static final int BURST_STRIDE = Math.max(1,
        Integer.getInteger("galnefen.autopilot.burstStride", 1));

    /**
     * Freeze mode (`-Drockstarshaders.autopilot.burstFreeze=true`): the animation clock does not advance
     * between burst frames.
     */
    private static final boolean BURST_FREEZE =
        Boolean.getBoolean("galnefen.autopilot.burstFreeze");
    /**
     * Test hook (`-Drockstarshaders.autopilot.lodReloadAt=N`): LOD reload from this shot index on.
     * Default -1 = never.
     */
    private static final int LOD_RELOAD_AT =
        Integer.getInteger("galnefen.autopilot.lodReloadAt", -1);
    /**
     * Test hook (`-Drockstarshaders.autopilot.resourceReloadAt=...`): resource reload schedule.
     * Default empty = never.
     */
    private static final String RESOURCE_RELOAD_AT =
        System.getProperty("galnefen.autopilot.resourceReloadAt", "");
    private static int resourceReloadStep;
    private static int resourceReloadClock;

    /**
     * Test hook (`-Drockstarshaders.autopilot.hitchMs=N`): length of an artificial hitch in ms (see `hitchEvery`).
     */
    private static final int HITCH_MS =
        Integer.getInteger("galnefen.autopilot.hitchMs", 0);
    /**
     * Gap between artificial hitches; at least 1.
     */
    private static final int HITCH_EVERY = Math.max(1,
        Integer.getInteger("galnefen.autopilot.hitchEvery", 12));
    private static int hitchCounter;

    /** Current frame within the shot's burst. */
    private static int burstIndex;
    private static int burstSkip;
    private static volatile @Nullable String burstShot;

    /** Anchor for shots without absolute coordinates. */
    private static double anchorX;
    private static double anchorY;
    private static double anchorZ;
    private static boolean anchored;

    /** Pending capture request; null when none is pending. */
    private static volatile @Nullable String pendingCapture;

    public static boolean enabled() {
        return enabled;
    }

    // Init: only arms the autopilot; world creation and capture happen in tick().

    /**
     * Animation-clock position for the current capture:
     * `shotIndex * 100 + min(timer, settleTicks) * 0.05 (+ burstIndex * 0.05 unless frozen)`.
     */
    public static float captureAnimClock() {
        // Returns 0 once every shot is done or the autopilot is off, so callers never index past
        // the list.
        if (!enabled || shotIndex >= SHOTS.size()) return 0.0f;
        // Clamped to at least 1 so a shot with zero or negative settleTicks still has a clock
        // range to sample.
        int idx = Math.max(1, SHOTS.get(shotIndex).settleTicks());
        // Each shot owns a 100-unit band, so the clock is unique per shot as long as settleTicks *
        // 0.05 plus the burst term stays below 100; e.g. shot 3, timer 200, settle 120 gives 300 +
        // 6 = 306.
        return shotIndex * 100.0f + Math.min(timer, idx) * 0.05f
            + (BURST_FREEZE ? 0.0f : burstIndex * 0.05f);
    }

    public static void init() {
        enabled = "1".equals(System.getProperty("galnefen.autopilot"));
        if (!enabled) return;

        outDir = Path.of(System.getProperty("galnefen.autopilot.out", "galnefen-shots"))
            .toAbsolutePath();
        try {
            Files.createDirectories(outDir);
        } catch (Exception e) {
            GalneFenClient.LOG.error("autopilot: cannot create {}", outDir, e);
            // Disarming here also keeps tick() from ever being registered, because the method
            // returns before the registration.
            enabled = false;
            return;
        }

        if (BENCH) buildBenchScript();
        else buildDefaultScript();
        // Without -Drockstarshaders.autopilot.biome, biome-relative shots are dropped.
        if (!BENCH && BIOME_NAME == null) SHOTS.removeIf(Autopilot::isBiomeRelative);
        // Optional name filter: keep only shots whose name starts with one of the comma-separated prefixes, e.g.
        // -Drockstarshaders.autopilot.shots=0_fall,1_ledge runs just those.
        String only = System.getProperty("galnefen.autopilot.shots");
        if (only != null && !only.isBlank()) {
            // Prefixes are trimmed, so "a, b" works; an empty entry such as the one from a
            // trailing comma is a prefix of every name and keeps all shots.
            String[] prefixes = only.split(",");
            SHOTS.removeIf(s -> {
                for (String p : prefixes) if (s.name().startsWith(p.trim())) return false;
                return true;
            });
            GalneFenClient.LOG.info("autopilot: shot filter '{}' keeps {}", only,
                SHOTS.stream().map(Shot::name).toList());
        } else if (!BENCH) {
            // Default run: drop the diagnostic shots.
            SHOTS.removeIf(s -> DIAGNOSTIC_SHOTS.contains(s.name()));
        }

        // Nothing to shoot: quit the client after a short delay.
        if (SHOTS.isEmpty()) {
            GalneFenClient.LOG.error("autopilot: no shots left after filtering; quitting");
            // Cleared before quitting so enabled() and captureAnimClock() report off while the
            // client shuts down.
            enabled = false;
            Minecraft mc = Minecraft.getInstance();
            // The stop runs on a separate thread after a delay and is handed back to the client
            // thread through execute, so init itself never blocks on it.
            new Thread(() -> {
                try { Thread.sleep(1500); } catch (InterruptedException ignored) {}
                mc.execute(mc::stop);
            }, "galnefen-autopilot-abort").start();
            return;
        }

        GalneFenClient.LOG.info("autopilot armed: {} shots -> {}", SHOTS.size(), outDir);
        // Registered only after the shot list is final, so tick() never sees an empty or
        // still-changing list.
        ClientTickEvents.END_CLIENT_TICK.register(Autopilot::tick);
    }

    /**
     * Water bench page: a fixed set of cameras at absolute world positions, plus sun-relative views at three times of day.
     */
    private static void buildBenchScript() {
        record V(String name, double x, double y, double z, float yaw, float pit) {
        }
        // Bench positions are fixed world coordinates built around this origin, not offsets from
        // the anchor.
        int ox = 400, oz = 400, sy = 80;       // absolute spawn
        int S = 20, SETTLE = 120;
        List<V> views = List.of(
            new V("e_shore", ox + 24, sy + 1.8, oz + 0, 90, 6),
            new V("grazing", ox + 34, sy + .9, oz + 34, 135, 1.5f),
            new V("high", ox + 28, sy + 20, oz + 28, 135, 40),
            new V("topdown", ox + 0, sy + 34, oz + 0, 0, 89),
            new V("under_up", ox + 0, sy - 2, oz + 0, 0, -38),
            new V("under_flat", ox + 0, sy - 2.6, oz + 8, 0, 0),
            new V("fall", ox + S, sy + 1.6, oz - 1, 145, 8),
            new V("rings", ox + S - 8, sy + 1.5, oz + 6, 180, 12),
            new V("waterline", ox + 0, sy + 1.2, oz - S + 1, 0, 14),
            new V("stream", ox - S * 1.4, sy + 5, oz - S * 0.7, -41, 25)
        );
        for (int k = 0; k < views.size(); k++) {
            V v = views.get(k);
            // Names are numbered from 1 with two digits, e.g. the first view becomes
            // "b01_e_shore", so the files sort in script order.
            SHOTS.add(new Shot(String.format("b%02d_%s", k + 1, v.name()), List.of("time set noon", "weather clear"), v.yaw(), v.pit(), SETTLE)
                .atWorld(v.x(), v.y(), v.z()));
        }
        SHOTS.add(new Shot(String.format("b%02d_under_rings", views.size() + 1), List.of("time set noon", "weather clear"), 145, -25, SETTLE)
            .atWorld(ox + S - 6, sy - 1.6, oz - 4));
        // Index 3 of the sunView result is used as the yaw; only the height and position are set
        // by hand here.
        double[] uv = WaterBench.sunView(12000, true);
        SHOTS.add(new Shot(String.format("b%02d_under_sunset", views.size() + 2), List.of("time set 12000", "weather clear"), (float) uv[3], -18, SETTLE)
            .atWorld(ox, sy - 1.8, oz + 4));

        // Continues the numbering after the two extra under-water shots, and is pre-incremented
        // before every later use.
        int idx = views.size() + 2;
        // sun matrix: 3 times × (toward the sun + away)
        long[] times = {6000, 12000, 23000};
        String[] tn = {"noon", "sunset", "night"};
        for (int t = 0; t < times.length; t++) {
            for (int side = 0; side < 2; side++) {
                // side 0 faces the sun and side 1 faces away; the result gives the position in
                // indices 0 to 2, the yaw in 3 and the pitch in 4.
                double[] sv = WaterBench.sunView(times[t], side == 0);
                // With idx at 12, the six shots get numbers 13 to 18, e.g. "b13_sun_noon" and
                // "b14_sunback_noon".
                SHOTS.add(new Shot(String.format("b%02d_sun%s_%s", ++idx, side == 0 ? "" : "back", tn[t]),
                    List.of("time set " + times[t], "weather clear"), (float) sv[3], (float) sv[4], SETTLE)
                    .atWorld(sv[0], sv[1], sv[2]));
            }
        }
        // The fixed "b9x" names fall outside the sequential numbering so they sort after it.
        SHOTS.add(new Shot("b90_stack", List.of("time set noon", "weather clear"), -90, 4, SETTLE)
            .atWorld(ox + 4, sy + 4, oz - 9));
        SHOTS.add(new Shot("b92_stack_under", List.of("time set noon", "weather clear"), -90, 2, SETTLE)
            .atWorld(ox + 6, sy - 1.5, oz - 9));
        SHOTS.add(new Shot("b93_rings_sun", List.of("time set 12000", "weather clear"), -157, 6, SETTLE)
            .atWorld(ox + 2, sy + 1.2, oz + 8));
        SHOTS.add(new Shot("b93_rings_sun", List.of("time set 12000", "weather clear"), -157, 6, SETTLE)
            .atWorld(ox + 2, sy + 1.2, oz + 8));
        // Takes the next number after the sun matrix, 19, so its name sorts ahead of the fixed b9x
        // shots.
        SHOTS.add(new Shot(String.format("b%02d_rain_topdown", ++idx), List.of("time set noon", "weather rain"), 0, 89, SETTLE)
            .atWorld(ox, sy + 34, oz));

        GalneFenClient.LOG.info("autopilot: WATER BENCH, {} shots at ({}, {}, {})", SHOTS.size(), ox, sy, oz);
    }
}
