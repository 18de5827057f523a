package dev.galnefen.client.debug;
import com.mojang.datafixers.util.Pair;

import dev.galnefen.client.DynamicLights;
import dev.galnefen.client.GalneFenClient;
import dev.galnefen.client.gpu.EntityDraws;
import dev.galnefen.client.gpu.NacreRenderer;
import dev.galnefen.client.gpu.RenderScale;
import dev.galnefen.client.lod.LodPregen;
import dev.galnefen.client.lod.LodRenderer;
import dev.galnefen.client.rt.RtShadow;
import dev.galnefen.client.settings.GalneFenAdvancedScreen;
import dev.galnefen.client.settings.GalneFenCategoryScreen;
import dev.galnefen.client.settings.GalneFenConfig;
import dev.galnefen.client.settings.GalneFenOptionsScreen;
import dev.galnefen.client.settings.GalneFenPregenScreen;
import dev.galnefen.client.settings.GalneFenSettings;
import dev.galnefen.client.settings.Setting;
import dev.galnefen.client.settings.SettingsAccess;
import dev.galnefen.client.uniform.FrameUniforms;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.FluidState;

import org.jspecify.annotations.Nullable;

/**
 * Walks through a scripted list of camera shots, waits for each one to settle, captures it and advances.
 * Unarmed unless `-Dgalnefen.autopilot=1`.
 * Scripted capture driver: creates or loads a world, anchors the camera, settles and captures each
 * shot in SHOTS, then optionally shows the pregen page and the settings tour before stopping the
 * game. All state is static and advanced once per client tick by tick().
 * Drives an automated screenshot run of the test world.
 */
public final class Autopilot {
    /**
     * {@code -Dgalnefen.autopilot.biome}; when absent, biome-relative shots are excluded.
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
     * Settings-verification tour mode (`-Dgalnefen.autopilot.settingsTour=true`).
     * Runs the settings screen tour after the scripted shots.
     */
    private static final boolean SETTINGS_TOUR =
        Boolean.getBoolean("galnefen.autopilot.settingsTour");
    /** Settings tour progress: the current step and the ticks waited on it. */
    private static int tourStep;        // which op is currently applied
    private static int tourWait;        // ticks settled on that op
    /** Pipeline generation and renderer when the tour started, to check later reloads against. */
    private static int tourGeneration;
    private static Object tourRenderer;

    /**
     * Seed for the test world (`autopilot.seed`).
     */
    private static final long SEED = Long.getLong("galnefen.autopilot.seed", 20260906L);
    /** World name the autopilot creates. */
    private static final String TEST_WORLD = "GalneFenTest";
    /**
     * {@code -Dgalnefen.autopilot.bench=1}: run the water bench shot list.
     * Benchmark mode: builds the water bench pool before shooting.
     */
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

    /**
     * Last observed coverage value; -1 before the first sample.
     * coverLast starts at -1 so the first covered count read always counts as a change and resets
     * coverStable.
     */
    private static int coverLast = -1;
    /** Ticks the coverage has been stable. */
    private static int coverStable;
    /** Ticks spent waiting for coverage to stabilize. */
    private static int coverWait;
    /**
     * Coverage must hold the same value for this many ticks before it counts as settled.
     */
    private static final int COVER_STABLE_TICKS = 20;
    /** Cap, in ticks, on the wait for a settled cover; the shot is captured anyway afterwards. */
    private static final int COVER_MAX_WAIT = Integer.getInteger(
        "galnefen.autopilot.coverMaxWait", 600
    );

    // ── burst mode (-Dgalnefen.autopilot.burst=N) ──
    // N=1 (default) = one capture per shot. N>1 fires N captures per shot.

    /**
     * Frames captured per shot (default 1).
     * Burst capture (default 1 = single frame): BURST frames per shot, named <shot>.bNN.png.
     */
    private static final int BURST = Math.max(1,
        Integer.getInteger("galnefen.autopilot.burst", 1));
    /**
     * Spacing between burst frames, in look-animation ticks.
     * Burst frames are captured every BURST_STRIDE ticks (default 1 = every tick).
     */
    private static final int BURST_STRIDE = Math.max(1,
        Integer.getInteger("galnefen.autopilot.burstStride", 1));

    /**
     * Freeze mode (`-Dgalnefen.autopilot.burstFreeze=true`): the animation clock does not advance
     * between burst frames.
     */
    private static final boolean BURST_FREEZE =
        Boolean.getBoolean("galnefen.autopilot.burstFreeze");
    /**
     * Test hook (`-Dgalnefen.autopilot.lodReloadAt=N`): LOD reload from this shot index on.
     * Default -1 = never.
     * Placement tick at which the LOD renderer is kept through a reload and recaptured (-1 = off).
     */
    private static final int LOD_RELOAD_AT =
        Integer.getInteger("galnefen.autopilot.lodReloadAt", -1);
    /**
     * Test hook (`-Dgalnefen.autopilot.resourceReloadAt=...`): resource reload schedule.
     * Default empty = never.
     * Resource reload schedule: ';'-separated steps "delayTicks[,change]". Each step waits delayTicks
     * calls after the previous one; change "+id" adds pack id, "-id" removes it, then resources reload.
     */
    private static final String RESOURCE_RELOAD_AT =
        System.getProperty("galnefen.autopilot.resourceReloadAt", "");
    private static int resourceReloadStep; // index of the next schedule step to fire
    private static int resourceReloadClock; // calls since the last step fired

    /**
     * Test hook (`-Dgalnefen.autopilot.hitchMs=N`): length of an artificial hitch in ms (see `hitchEvery`).
     * Optional artificial stall: sleep HITCH_MS on every HITCH_EVERY-th pending capture tick (0 = off).
     */
    private static final int HITCH_MS =
        Integer.getInteger("galnefen.autopilot.hitchMs", 0);
    /**
     * Gap between artificial hitches; at least 1.
     * Values below 1 are raised to 1, so the modulo in captureIfPending never divides by zero.
     */
    private static final int HITCH_EVERY = Math.max(1,
        Integer.getInteger("galnefen.autopilot.hitchEvery", 12));
    private static int hitchCounter;

    /** Current frame within the shot's burst. */
    private static int burstIndex; // 0-based index of the frame currently pending
    private static int burstSkip; // ticks to skip before the next burst frame
    /** Name of the shot whose burst is being captured. */
    private static volatile @Nullable String burstShot; // base name used for burst frame file names

    /**
     * Anchor for shots without absolute coordinates.
     * World position the run is anchored to.
     * Player anchor: offsets of non-world, non-water shots are relative to it.
     */
    private static double anchorX;
    private static double anchorY;
    private static double anchorZ;
    private static boolean anchored;

    /**
     * Pending capture request; null when none is pending.
     * File name of the capture waiting to be taken; null when none is pending.
     */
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
        // Without -Dgalnefen.autopilot.biome, biome-relative shots are dropped.
        if (!BENCH && BIOME_NAME == null) SHOTS.removeIf(Autopilot::isBiomeRelative);
        // Optional name filter: keep only shots whose name starts with one of the comma-separated prefixes, e.g.
        // -Dgalnefen.autopilot.shots=0_fall,1_ledge runs just those.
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

    /**
     * Default page: the lake, biome and fall shots, placed from the camera their search finds and turned by its
     * yaw; a pan and the stopping walks.
     */
    private static void buildDefaultScript() {
        List<String> noon = List.of("time set noon", "weather clear");
        int SETTLE = 120;
        SHOTS.add(new Shot("27_lake_underwater", noon, 0, -10, SETTLE).at(0, -2.5, 0));
        SHOTS.add(new Shot("28_lake_shore", noon, 0, 6, SETTLE).at(0, 1.6, 0));
        SHOTS.add(new Shot("37_biome_shore", noon, 0, 6, SETTLE).at(0, 1.6, 0));
        SHOTS.add(new Shot("38_biome_down", noon, 0, 89, SETTLE).at(0, 12, 0));
        SHOTS.add(new Shot("39_biome_eye", noon, 0, 0, SETTLE).at(0, 1.6, 0));
        SHOTS.add(new Shot("40_fall_eye", noon, 0, -12, SETTLE));
        SHOTS.add(new Shot("41_biome_under", noon, 0, -10, SETTLE).at(0, -2.5, 0));
        // Two more frames of the fall from the same eye, then from either side of it.
        SHOTS.add(new Shot("42_fall_t1", noon, 0, -12, SETTLE));
        SHOTS.add(new Shot("43_fall_t2", noon, 0, -12, SETTLE));
        SHOTS.add(new Shot("53_wrap_a", noon, -30, -12, SETTLE));
        SHOTS.add(new Shot("54_wrap_b", noon, 30, -12, SETTLE));
        // Bobs on the shore: listed in WALK for the bob, in WALK_BOB_ONLY so it stays in place.
        SHOTS.add(new Shot("83_lake_bob", noon, 0, 6, SETTLE).at(0, 1.6, 0));
        WALK.put("83_lake_bob", new double[] {0, 0.2});
        WALK_BOB_ONLY.add("83_lake_bob");
        SHOTS.add(new Shot("9ZG_turn", noon, 0, 4, SETTLE).panning(0.75f));
        // Walks that stop at the capture: 0.2 blocks a tick along +z (back for "away"), along x for the strafes.
        for (String n : WALK_STOPS_AT_CAPTURE.stream().sorted().toList()) {
            SHOTS.add(new Shot(n, noon, 0, 4, SETTLE));
            double v = n.endsWith("_r") || n.endsWith("_away") ? -0.2 : 0.2;
            WALK.put(n, n.contains("strafe") ? new double[] {v, 0} : new double[] {0, v});
        }
        GalneFenClient.LOG.info("autopilot: default script, {} shots", SHOTS.size());
    }

    private static final boolean COMBO_FIXTURES = Boolean.getBoolean("galnefen.autopilot.comboFixtures");
    /** Y level of the fixture test-bed; the dumpFluids y offsets are relative to it. */
    private static final int TESTBED_Y = 80;
    /** Pose used while anchoring. */
    private static final Shot ANCHOR_SHOT =
        new Shot("anchor", List.of(), 0f, 0f, 1);
    private static boolean testbedBuilt;
    /** How many of our commands named an id the registry does not have. */
    private static int unknownIdFailures = 0;
    /** How many of our commands did not run to a clean success. Incremented on the server thread. */
    private static volatile int commandFailures;
    private static int testbedAttempts;
    private static int benchAttempts;
    private static final int TESTBED_ATTEMPTS = 4;
    private static volatile boolean testbedReady;
    /** Set once sky light has reached the pool floor (or the wait ran out). */
    private static boolean testbedLit;
    private static int litWait;

    /**
     * Logs a per-layer map of the fluids in the box given by the
     * {@code galnefen.autopilot.dumpFluids} property (x0,z0,x1,z1,y0,y1 relative to the anchor
     * and the test-bed height): '.' air, '#' solid, 'S' source, 'F' falling, digits for flow amount.
     */
    private static void dumpFluids(Minecraft mc, String label) {
        final String spec = System.getProperty("galnefen.autopilot.dumpFluids");
        final IntegratedServer server = mc.getSingleplayerServer();
        if (spec == null || server == null) return;
        // Fewer than six comma-separated values throws ArrayIndexOutOfBoundsException, and a
        // non-integer throws NumberFormatException, both on the calling thread.
        final String[] p = spec.split(",");
        // Offsets are added to the anchor truncated toward zero, so a negative anchor like -3.7
        // gives -3, not -4.
        final int x0 = (int) anchorX + Integer.parseInt(p[0].trim());
        final int z0 = (int) anchorZ + Integer.parseInt(p[1].trim());
        final int x1 = (int) anchorX + Integer.parseInt(p[2].trim());
        final int z1 = (int) anchorZ + Integer.parseInt(p[3].trim());
        final int y0 = TESTBED_Y + Integer.parseInt(p[4].trim());
        final int y1 = TESTBED_Y + Integer.parseInt(p[5].trim());
        // The scan reads world state, so it runs on the integrated server thread; the log lines
        // appear later, not before this method returns.
        server.execute(() -> {
            ServerLevel level = server.overworld();
            BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
            // Layers print top-down; if y0 > y1 or x0 > x1 nothing is printed for that axis.
            for (int y = y1; y >= y0; y--) {
                StringBuilder sb = new StringBuilder();
                sb.append("fluids ").append(label).append(" y=").append(y - TESTBED_Y)
                    .append(" x ").append(x0 - (int) anchorX).append("..").append(x1 - (int) anchorX).append('\n');
                for (int z = z0; z <= z1; z++) {
                    // Row labels are signed offsets from the anchor, e.g. "z  -2".
                    sb.append(String.format("  z%+4d ", z - (int) anchorZ));
                    for (int x = x0; x <= x1; x++) {
                        FluidState fluid = level.getFluidState(pos.set(x, y, z));
                        char c;
                        if (fluid.isEmpty()) {
                            c = level.getBlockState(pos).isAir() ? '.' : '#';
                        } else if (fluid.isSource()) {
                            c = 'S';
                        } else if (fluid.getValueOrElse(FlowingFluid.FALLING, false)) {
                            c = 'F';
                        } else {
                            // A flowing amount is one digit here, e.g. amount 7 prints '7'.
                            c = (char) ('0' + fluid.getAmount());
                        }
                        sb.append(c);
                    }
                    sb.append('\n');
                }
                GalneFenClient.LOG.info(sb.toString());
            }
        });
    }

    /**
     * Builds the testbed around (ox, foundation, oz) with server commands, then logs whether a few
     * witness blocks are in place. When more than a quarter of the commands fail, the build is
     * marked as not built so it is tried again, up to four attempts in all.
     */
    private static void buildTestbed(IntegratedServer server, int ox, int oz, int foundation)
    {
        List<String> commands = new ArrayList<>();

        // Clear the air above the testbed in slabs of four blocks
        for (int y = foundation + 1; y <= foundation + 30; y += 4)
        {
            // The air slabs run from foundation + 1 to foundation + 30 in steps of four, so the
            // last slab starts at foundation + 29 and is clipped here to end at foundation + 30
            // instead of foundation + 32.
            int top = Math.min(y + 3, foundation + 30);
            commands.add(String.format("fill %d %d %d %d %d %d air",
                                       ox - 40, y, oz - 40, ox + 40, top, oz + 40));
        }

        // The stone floor is laid after the air slabs, so later features that dig below foundation
        // (basins, pools, the cave) cut into it instead of being filled over by it.
        commands.add(String.format("fill %d %d %d %d %d %d stone",
                                   ox - 40, foundation - 3, oz - 40, ox + 40, foundation, oz + 40));

        // Pillars of rising height
        for (int i = 0; i < 6; i++)
        {
            // Six pillars, eight blocks apart, from ox - 24 to ox + 16; pillar i rises to
            // foundation + 3 + 2i, so the heights run 3, 5, 7, 9, 11 and 13 blocks.
            int px = ox - 24 + i * 8;

            commands.add(String.format(
                    "fill %d %d %d %d %d %d stone_bricks",
                    px, foundation + 1, oz - 6, px + 1, foundation + 3 + i * 2, oz - 5));
        }

        // Overhead slab
        commands.add(String.format(
                "fill %d %d %d %d %d %d stone_bricks",
                ox - 6, foundation + 12, oz + 2, ox + 2, foundation + 12, oz + 10));

        String[] ceiling =
        {
                "cobblestone", "bricks", "oak_planks", "gravel", "mossy_cobblestone",
                "sandstone", "gold_block", "obsidian"
        };

        // Each ceiling material is a one-block-wide column four blocks tall at x = ox - 1, one per
        // z step from oz + 3 to oz + 10, so the eight columns sit under the overhead slab.
        for (int i = 0; i < ceiling.length; i++)
        {
            commands.add(String.format(
                    "fill %d %d %d %d %d %d %s",
                    ox - 1, foundation + 1, oz + 3 + i, ox - 1, foundation + 4, oz + 3 + i, ceiling[i]));
        }

        // Sand basin filled with stepped water
        commands.add(String.format(
                "fill %d %d %d %d %d %d sand", ox + 6, foundation - 9, oz + 6, ox + 30, foundation, oz + 30));

        // Each water step starts three blocks further along x and one block deeper: step 0 covers
        // x from ox + 6 at depth foundation, step 7 starts at ox + 27 and reaches foundation - 7.
        // Later steps overwrite parts of earlier ones, so the order gives the basin its shape.
        for (int i = 0; i < 8; i++)
        {
            commands.add(String.format(
                    "fill %d %d %d %d %d %d water",
                    ox + 6 + i * 3, foundation - i, oz + 6, ox + 30, foundation, oz + 30));
        }

        // Stained-glass wall
        String[] panes =
        {
                "red_stained_glass", "yellow_stained_glass", "lime_stained_glass",
                "cyan_stained_glass", "blue_stained_glass", "magenta_stained_glass"
        };


        for (int i = 0; i < panes.length; i++)
        {
            int px = ox - 16 + i * 2;


            commands.add(String.format(
                    "fill %d %d %d %d %d %d %s",
                    px, foundation + 1, oz + 12, px + 1, foundation + 3, oz + 12, panes[i]));
        }

        // Hollow stone room with a small opening in its roof
        commands.add(String.format("fill %d %d %d %d %d %d stone",
                                   ox - 36, foundation + 1, oz - 28, ox - 24, foundation + 8, oz - 16));
        // The air fill is one block smaller than the stone on every side except the floor, which
        // leaves walls and a roof one block thick.
        commands.add(String.format("fill %d %d %d %d %d %d air",
                                   ox - 35, foundation + 1, oz - 27, ox - 25, foundation + 7, oz - 17));
        // Cuts a 3x3 hole in the roof, centred on the room.
        commands.add(String.format(
                "fill %d %d %d %d %d %d air",
                ox - 31, foundation + 8, oz - 23, ox - 29, foundation + 8, oz - 21));

        // Torch wall
        commands.add(String.format(
                "fill %d %d %d %d %d %d stone_bricks",
                ox + 33, foundation + 1, oz + 6, ox + 33, foundation + 5, oz + 30));


        // Torches at z = oz + 6, oz + 10, ... oz + 30, seven in all, one block in front of the
        // wall.
        for (int z = oz + 6; z <= oz + 30; z += 4)
        {

            commands.add(String.format("setblock %d %d %d torch",
                                       ox + 32, foundation + 1, z));
        }

        commands.add(String.format("setblock %d %d %d glowstone",
                                   ox + 33, foundation + 3, oz + 18));

        // Pool with a pillar topped by a water source
        commands.add(String.format("fill %d %d %d %d %d %d water",
                                   ox - 25, foundation - 2, oz + 15, ox - 15, foundation, oz + 25));
        // The pillar stands in the middle of the pool, at ox - 20 and oz + 20.
        commands.add(String.format("fill %d %d %d %d %d %d stone_bricks",
                                   ox - 20, foundation + 1, oz + 20, ox - 20, foundation + 10, oz + 20));
        commands.add(String.format("setblock %d %d %d water",
                                   ox - 20, foundation + 11, oz + 20));

        // Lava + magma
        commands.add(String.format("fill %d %d %d %d %d %d stone",
                                   ox + 2, foundation - 1, oz - 38, ox + 31, foundation, oz - 20));
        // The lava fill sits in the top layer of the stone block placed just before it, so it
        // replaces stone and has stone beneath it.
        commands.add(String.format("fill %d %d %d %d %d %d lava",
                                   ox + 9, foundation, oz - 33, ox + 21, foundation, oz - 21));
        // The magma row is the single z = oz - 20 line next to the lava, still inside the stone
        // block.
        commands.add(String.format("fill %d %d %d %d %d %d magma_block",
                                   ox + 9, foundation, oz - 20, ox + 21, foundation, oz - 20));

        // Metals row: 2x2x2 blocks of metals and ices in the open
        String[] metals =
        {
                "gold_block", "iron_block", "copper_block", "netherite_block", "diamond_block",
                "ice", "packed_ice", "blue_ice", "emerald_block"
        };


        // Nine blocks at a pitch of three from ox + 4, so the last one (emerald) starts at ox +
        // 28, which the emerald witness below checks.
        for (int i = 0; i < metals.length; i++)
        {
            int px = ox + 4 + i * 3;


            commands.add(String.format(
                    "fill %d %d %d %d %d %d %s",
                    px, foundation + 1, oz - 36, px + 1, foundation + 2, oz - 35, metals[i]));
        }

        // Covered metals: the same blocks under a stone roof with walls on three sides
        String[] covered =
        {
                "gold_block", "iron_block", "copper_block", "netherite_block"
        };


        // Uses the same x pitch as the metals row, so each covered block sits five blocks behind
        // its uncovered twin.
        for (int i = 0; i < covered.length; i++)
        {
            int px = ox + 4 + i * 3;


            commands.add(String.format(
                    "fill %d %d %d %d %d %d %s",
                    px, foundation + 1, oz - 31, px + 1, foundation + 2, oz - 30, covered[i]));
        }

        int tx0 = ox + 2;
        // With four covered blocks the last one starts at ox + 13 and ends at ox + 14; ceilX1 = ox
        // + 4 + 9 + 3 = ox + 16, which leaves a two-block wall on the right.
        int ceilX1 = ox + 4 + (covered.length - 1) * 3 + 3;

        // The roof is one layer at foundation + 4, the two-block-tall metals top out at foundation
        // + 2, so there is one block of air between them.
        commands.add(String.format("fill %d %d %d %d %d %d stone",
                                   tx0, foundation + 4, oz - 34, ceilX1, foundation + 4, oz - 26));
        // Back wall on the oz - 34 / oz - 33 side; the walls below cover the left and right sides,
        // so the oz - 26 side stays open.
        commands.add(String.format("fill %d %d %d %d %d %d stone",
                                   tx0, foundation + 1, oz - 34, ceilX1, foundation + 3, oz - 33));
        commands.add(String.format("fill %d %d %d %d %d %d stone",
                                   tx0, foundation + 1, oz - 34, tx0 + 1, foundation + 3, oz - 27));
        commands.add(String.format("fill %d %d %d %d %d %d stone",
                                   ceilX1 - 1, foundation + 1, oz - 34, ceilX1, foundation + 3, oz - 27));

        // Tree cluster: a leaf sheet with regular gaps, held up by a grid of logs
        int clusterX1 = ox - 20;
        int clusterX2 = ox - 2;
        int clusterZ1 = oz - 38;
        int clusterZ2 = oz - 24;

        commands.add(String.format(
                "fill %d %d %d %d %d %d oak_leaves[persistent=true]",
                clusterX1, foundation + 8, clusterZ1, clusterX2, foundation + 8, clusterZ2));

        // Gaps are 3x3 holes on a five-block pitch, kept one block inside the sheet's edge.
        for (int x = clusterX1 + 1; x < clusterX2 - 1; x += 5)
        {
            for (int z = clusterZ1 + 1; z < clusterZ2 - 1; z += 5)
            {
                commands.add(String.format(
                        "fill %d %d %d %d %d %d air",
                        x, foundation + 8, z, x + 2, foundation + 8, z + 2));
            }
        }

        // Logs reach foundation + 7, just under the leaf sheet at foundation + 8, on a 7 by 6 grid
        // that starts six blocks in.
        for (int x = clusterX1 + 6; x < clusterX2; x += 7)
        {
            for (int z = clusterZ1 + 6; z < clusterZ2; z += 6)
            {
                commands.add(String.format(
                        "fill %d %d %d %d %d %d oak_log",
                        x, foundation + 1, z, x, foundation + 7, z));
            }
        }

        // Black walls around the tree cluster
        commands.add(String.format("fill %d %d %d %d %d %d black_concrete",
                                   clusterX1 - 1, foundation + 1, clusterZ1 - 1, clusterX1 - 1, foundation + 8, clusterZ2 + 1));
        commands.add(String.format("fill %d %d %d %d %d %d black_concrete",
                                   clusterX2 + 1, foundation + 1, clusterZ1 - 1, clusterX2 + 1, foundation + 8, clusterZ2 + 1));
        commands.add(String.format("fill %d %d %d %d %d %d black_concrete",
                                   clusterX1 - 1, foundation + 1, clusterZ1 - 1, clusterX2 + 1, foundation + 8, clusterZ1 - 1));
        commands.add(String.format("fill %d %d %d %d %d %d black_concrete",
                                   clusterX1 - 1, foundation + 1, clusterZ2 + 1, clusterX2 + 1, foundation + 8, clusterZ2 + 1));


        // Closed black box with slits cut into its roof
        int wingX0 = ox - 38;

        int wingX1 = ox - 24;
        int wingZ0 = oz - 39;
        int wingZ1 = oz - 31;

        // The box is first filled solid, one block wider than the wing on every side, from
        // foundation to foundation + 10; the air fill then hollows the inside, leaving one-block
        // walls and a roof at foundation + 10.
        commands.add(String.format("fill %d %d %d %d %d %d black_concrete",
                                   wingX0 - 1, foundation, wingZ0 - 1, wingX1 + 1, foundation + 10, wingZ1 + 1));
        commands.add(String.format("fill %d %d %d %d %d %d air",
                                   wingX0, foundation + 1, wingZ0, wingX1, foundation + 9, wingZ1));

        // Two-block-wide slits every six blocks along x, each running the full z depth of the
        // roof.
        for (int x = wingX0 + 3; x <= wingX1 - 3; x += 6)
        {
            commands.add(String.format(
                    "fill %d %d %d %d %d %d air",
                    x, foundation + 10, wingZ0, x + 1, foundation + 10, wingZ1));
        }

        // Underground cave with a pool and torches
        commands.add(String.format("fill %d %d %d %d %d %d stone",
                                   ox - 12, foundation - 14, oz + 30, ox + 2, foundation - 4, oz + 44));
        // The air fill leaves a floor layer at foundation - 14 and two stone layers above the cave
        // at foundation - 5 and foundation - 4.
        commands.add(String.format("fill %d %d %d %d %d %d air",
                                   ox - 11, foundation - 13, oz + 31, ox + 1, foundation - 6, oz + 43));
        commands.add(String.format("setblock %d %d %d torch",
                                   ox - 10, foundation - 12, oz + 32));
        commands.add(String.format("fill %d %d %d %d %d %d water",
                                   ox - 8, foundation - 13, oz + 35, ox - 2, foundation - 13, oz + 41));

        // Wall torches sit two blocks above the cave floor, against the cave wall at z = oz + 32.
        commands.add(String.format("setblock %d %d %d wall_torch[facing=south]",
                                   ox - 3, foundation - 10, oz + 32));
        commands.add(String.format("setblock %d %d %d wall_torch[facing=south]",
                                   ox - 7, foundation - 10, oz + 32));

        // Walled channel with stepped stone and water spilling from the top
        commands.add(String.format("fill %d %d %d %d %d %d stone",
                                   ox - 37, foundation + 1, oz - 15, ox - 24, foundation + 7, oz - 15));
        commands.add(String.format("fill %d %d %d %d %d %d stone",
                                   ox - 37, foundation + 1, oz - 9, ox - 24, foundation + 7, oz - 9));
        commands.add(String.format("fill %d %d %d %d %d %d stone",
                                   ox - 37, foundation + 1, oz - 14, ox - 37, foundation + 7, oz - 10));

        // Step i is two blocks wide and reaches foundation + 6 - i, so the steps drop from 6 to 1
        // block tall along x.
        for (int i = 0; i < 6; i++)
        {
            int bx = ox - 36 + i * 2;

            commands.add(String.format(
                    "fill %d %d %d %d %d %d stone",
                    bx, foundation + 1, oz - 14, bx + 1, foundation + 6 - i, oz - 10));
        }
        // This pool sits at the open end of the channel, which has no wall on that side.
        commands.add(String.format("fill %d %d %d %d %d %d water",
                                   ox - 24, foundation - 1, oz - 14, ox - 20, foundation, oz - 10));
        // The water source sits on top of the first, tallest step so that it flows down the steps.
        commands.add(String.format("setblock %d %d %d water",
                                   ox - 36, foundation + 7, oz - 12));

        // Ice floor patch
        commands.add(String.format("fill %d %d %d %d %d %d ice",
                                   ox + 8, foundation + 1, oz - 16, ox + 13, foundation + 1, oz - 11));

        // Second sand basin with stepped water
        commands.add(String.format("fill %d %d %d %d %d %d sand",
                                   ox - 39, foundation - 9, oz + 1, ox - 26, foundation, oz + 41));

        // Same stepping as the first basin, but along z: step i starts four blocks further along z
        // and one block deeper.
        for (int i = 0; i < 8; i++)
        {
            commands.add(String.format(
                    "fill %d %d %d %d %d %d water",
                    ox - 38, foundation - i, oz + 2 + i * 4, ox - 27, foundation, oz + 40));
        }

        // Glow squids held still under the water
        int squidX = ox - 32;
        int squidZ = oz + 20;

        int squidOy = foundation - 2;

        for (int i = 0; i < 3; i++)
        {
            // Locale.ROOT keeps the coordinates and the ".5" in plain ASCII digits, so the summon
            // command parses under any default locale. The ".5" centres each mob on its block.
            commands.add(String.format(
                    Locale.ROOT,
                    "summon minecraft:glow_squid %d.5 %d %d.5 "
                    + "{NoAI:1b,Silent:1b,Invulnerable:1b,NoGravity:1b}",
                    squidX + i * 2,
                    squidOy, squidZ + i));
        }

        // Still land mobs at the basin's edge
        commands.add(String.format(
                Locale.ROOT, "summon minecraft:spider %d.5 %d %d.5 {NoAI:1b,Silent:1b,Invulnerable:1b}",
                ox - 26,
                foundation + 1,
                oz + 20));

        commands.add(String.format(
                Locale.ROOT, "summon minecraft:enderman %d.5 %d %d.5 {NoAI:1b,Silent:1b,Invulnerable:1b}",
                ox - 23,
                foundation + 1,
                oz + 20));

        // Seagrass on the basin's steps
        for (int d = 1; d <= 7; d++)
        {
            // wz is one block past where step d starts along z, and wy is one above that step's
            // bottom, so each plant stands on the sand floor under the water.
            int wz = oz + 2 + d * 4 + 1;
            int wy = foundation - d + 1;

            for (int x = ox - 36; x <= ox - 29; x += 2)
            {
                commands.add(String.format("setblock %d %d %d seagrass", x, wy, wz));
                commands.add(String.format("setblock %d %d %d tall_seagrass[half=lower]", x + 1, wy, wz));
                commands.add(String.format("setblock %d %d %d tall_seagrass[half=upper]", x + 1, wy + 1, wz));
            }
        }

        // Kelp stands: five plant blocks topped by a kelp head
        for (int i = 0; i < 4; i++)
        {
            int wdx = ox - 35 + i * 3;
            int wdz = oz + 32;

            for (int dy = 0; dy < 5; dy++)
            {
                commands.add(String.format("setblock %d %d %d kelp_plant", wdx, foundation - 7 + dy, wdz));
            }
            // The head goes at foundation - 2, directly above the five plant blocks at foundation
            // - 7 to foundation - 3.
            commands.add(String.format("setblock %d %d %d kelp", wdx, foundation - 2, wdz));
        }

        // Stained-glass cubes, each with a glowstone inside
        int coneX = ox + 48;
        int coneZ = oz - 10;
        int pagodaY = foundation + 1;
        // The area is cleared before its floor is laid because this area lies outside the ±40
        // clear done at the start.
        commands.add(String.format(
                "fill %d %d %d %d %d %d air",
                coneX - 4, pagodaY, coneZ - 6, coneX + 32, pagodaY + 12, coneZ + 6));
        commands.add(String.format(
                "fill %d %d %d %d %d %d smooth_stone",
                coneX - 4, pagodaY - 1, coneZ - 6, coneX + 32, pagodaY - 1, coneZ + 6));

        String[] basin =
        {
                "red_stained_glass", "lime_stained_glass", "light_blue_stained_glass", "magenta_stained_glass"
        };

        for (int i = 0; i < basin.length; i++)
        {
            int bx = coneX + 14;
            int bz = coneZ - 4 + i * 3;


            // Each glass cube is 3x3x3 around (bx, pagodaY + 3, bz), and the glowstone replaces
            // its centre.
            commands.add(String.format(
                    "fill %d %d %d %d %d %d %s",
                    bx - 1, pagodaY + 2, bz - 1, bx + 1, pagodaY + 4, bz + 1, basin[i]));

            commands.add(String.format("setblock %d %d %d glowstone",
                                       bx, pagodaY + 3, bz));
        }

        // Lanterns hanging on chains of different lengths from a plank beam
        int buffetX = ox + 48;
        int buffetZ = oz + 10;

        int buffetY = foundation + 1;

        commands.add(String.format(
                "fill %d %d %d %d %d %d air",
                buffetX - 2, buffetY, buffetZ - 3, buffetX + 22, buffetY + 14, buffetZ + 3));

        commands.add(String.format(
                "fill %d %d %d %d %d %d smooth_stone",
                buffetX - 2, buffetY - 1, buffetZ - 3, buffetX + 22, buffetY - 1, buffetZ + 3));

        commands.add(String.format(
                "fill %d %d %d %d %d %d smooth_stone",
                buffetX - 2, buffetY, buffetZ - 4, buffetX + 22, buffetY + 15, buffetZ - 4));

        commands.add(String.format(
                "fill %d %d %d %d %d %d oak_planks",
                buffetX, buffetY + 13, buffetZ, buffetX + 20, buffetY + 13, buffetZ));

        int[] animalHeights =
        {
                2, 4, 7, 10
        };

        for (int i = 0; i < animalHeights.length; i++)
        {
            int ax = buffetX + 2 + i * 5;

            // A lantern of height h hangs from h chain links below the beam at buffetY + 13, so
            // the lantern itself sits at buffetY + 12 - h.
            for (int k = 1; k <= animalHeights[i]; k++)
            {
                commands.add(String.format(
                        "setblock %d %d %d iron_chain", ax, buffetY + 13 - k, buffetZ));
            }
            commands.add(String.format(
                    "setblock %d %d %d lantern[hanging=true]",
                    ax,
                    buffetY + 13 - animalHeights[i] - 1, buffetZ));
        }

        // Armor stands in a row
        for (int i = 0; i < 5; i++)
        {
            commands.add(String.format(
                    Locale.ROOT,
                    "summon minecraft:armor_stand %d.5 %d %d.5",
                    ox - 24 + i * 2,
                    foundation + 1,
                    oz - 2));
        }

        commands.add(String.format(
                Locale.ROOT, "summon minecraft:oak_boat %d.5 %d %d.5", ox + 24, foundation + 1, oz + 20));
        commands.add(String.format(
                Locale.ROOT,
                "summon minecraft:armor_stand %d.5 %d %d.5",
                ox + 5,
                foundation + 1,
                oz + 18));

        // Mix rig: a water pool split by a glass pane, metal swatches behind it and a slatted roof
        int rigX = ox + 50;
        int rigZ = oz + 28;
        int rigY = foundation + 1;

        commands.add(String.format(
                "fill %d %d %d %d %d %d air",
                rigX - 2, rigY, rigZ - 4, rigX + 20, rigY + 12, rigZ + 20));
        commands.add(String.format(
                "fill %d %d %d %d %d %d smooth_stone",
                rigX - 2, rigY - 5, rigZ - 4, rigX + 20, rigY - 1, rigZ + 20));

        commands.add(String.format(
                "fill %d %d %d %d %d %d water",
                rigX + 2, rigY - 4, rigZ + 4, rigX + 16, rigY - 1, rigZ + 14));

        // The glass pane runs from four blocks down in the pool up to three above the floor, so it
        // splits the water at x = rigX + 9.
        commands.add(String.format(
                "fill %d %d %d %d %d %d glass",
                rigX + 9, rigY - 4, rigZ + 6, rigX + 9, rigY + 3, rigZ + 11));

        commands.add(String.format(
                "fill %d %d %d %d %d %d light_blue_stained_glass",
                rigX + 9, rigY - 4, rigZ + 12, rigX + 9, rigY + 3, rigZ + 12));

        String[] swatches =
        {
                "iron_block", "gold_block", "copper_block", "iron_block", "diamond_block"
        };

        for (int i = 0; i < swatches.length; i++)
        {
            int wx = rigX + 3 + i * 3;


            commands.add(String.format(
                    "fill %d %d %d %d %d %d %s",
                    wx, rigY, rigZ + 15, wx + 1, rigY + 2, rigZ + 15, swatches[i]));
        }

        commands.add(String.format(
                "fill %d %d %d %d %d %d smooth_stone",
                rigX, rigY + 7, rigZ + 6, rigX + 18, rigY + 7, rigZ + 18));

        // Cuts one-block slits every four blocks along x, from rigX + 2 to rigX + 14, into the
        // roof at rigY + 7.
        for (int wx = rigX + 2; wx <= rigX + 16; wx += 4)
        {
            commands.add(String.format(
                    "fill %d %d %d %d %d %d air",
                    wx, rigY + 7, rigZ + 6, wx, rigY + 7, rigZ + 18));
        }

        // Flowing water: a source on a flat floor and one spilling into stepped trenches
        int volX = ox + 52;
        int volZ = oz + 56;
        int volY = foundation + 1;
        commands.add(String.format(
                "fill %d %d %d %d %d %d air",
                volX - 10, volY, volZ - 10, volX + 24, volY + 8, volZ + 10));
        commands.add(String.format(
                "fill %d %d %d %d %d %d smooth_stone",
                volX - 10, volY - 6, volZ - 10, volX + 24, volY - 1, volZ + 10));
        commands.add(String.format(
                "setblock %d %d %d water",
                volX, volY, volZ));
        // Trench t starts three blocks further along x and reaches t blocks deeper, so the
        // trenches step down from 1 to 5 blocks.
        for (int t = 0; t < 5; t++)
        {
            commands.add(String.format(
                    "fill %d %d %d %d %d %d air",
                    volX + 10 + t * 3, volY - 1 - t, volZ - 3,
                    volX + 12 + t * 3, volY - 1,
                    volZ + 3));
        }

        // This source sits one block before the first trench, so its flow spills down the steps;
        // the other source stays on the flat floor.
        commands.add(String.format("setblock %d %d %d water",
                                   volX + 9, volY, volZ));

        // Sign wall: wall signs of several woods, a glowing sign, a standing sign and a hanging sign
        int warmX = ox - 20;
        int warmY = foundation + 1;
        int warmZ = oz - 60;
        commands.add(String.format(
                "fill %d %d %d %d %d %d air",
                warmX - 6, warmY, warmZ - 6, warmX + 6, warmY + 5, warmZ + 8));
        commands.add(String.format(
                "fill %d %d %d %d %d %d smooth_stone",
                warmX - 6, warmY - 1, warmZ - 6, warmX + 6, warmY - 1, warmZ + 8));
        commands.add(String.format("fill %d %d %d %d %d %d stone_bricks",
                                   warmX - 4, warmY, warmZ, warmX + 4, warmY + 3, warmZ));
        String[] warmWoods =
        {
                "oak", "spruce", "birch"
        };

        for (int i = 0; i < warmWoods.length; i++)
        {
            // Wall signs face south, so they hang on the z + 1 side of the brick wall at warmZ.
            commands.add(String.format(
                    "setblock %d %d %d %s_wall_sign[facing=south]{front_text:{messages:["
                    + "\"SIGN TEXT\",\"%s wall\",\"line three\",\"0123456789\"]}}",
                    warmX - 2 + i * 2, warmY + 1, warmZ + 1, warmWoods[i], warmWoods[i]));
        }

        commands.add(String.format(
                "setblock %d %d %d oak_wall_sign[facing=south]{front_text:{has_glowing_text:1b,color:"
                + "\"light_blue\",messages:[\"GLOWING\",\"text\",\"\",\"\"]}}",
                warmX - 2, warmY + 2, warmZ + 1));
        commands.add(String.format(
                "setblock %d %d %d oak_sign[rotation=0]{front_text:{messages:["
                + "\"STANDING\",\"sign\",\"\",\"\"]}}",
                warmX, warmY, warmZ + 3));
        commands.add(String.format(
                "setblock %d %d %d oak_hanging_sign[rotation=0,attached=false]{front_text:{messages:["
                + "\"HANGING\",\"\",\"\",\"\"]}}",
                warmX + 2, warmY + 3, warmZ + 3));

        // This brick block holds up the hanging sign placed just above it at warmY + 3.
        commands.add(String.format("setblock %d %d %d stone_bricks", warmX + 2, warmY + 4, warmZ + 3));

        // Spill basin: a raised stone block with a pool on top, open towards the sandstone posts
        int basinX = ox + 44;
        int basinZ = oz + 72;
        int basinTop = foundation + 6;
        commands.add(String.format(
                "fill %d %d %d %d %d %d air",
                basinX - 2, foundation, basinZ - 2, basinX + 24, basinTop + 6, basinZ + 14));
        commands.add(String.format(
                "fill %d %d %d %d %d %d smooth_stone",
                basinX - 2, foundation - 4, basinZ - 2, basinX + 24, foundation - 1, basinZ + 14));
        // The stone block rises from foundation to basinTop, and the water replaces its top layer,
        // one block in from every side except the sandstone side.
        commands.add(String.format(
                "fill %d %d %d %d %d %d stone",
                basinX, foundation, basinZ, basinX + 7, basinTop, basinZ + 10));
        commands.add(String.format(
                "fill %d %d %d %d %d %d water",
                basinX + 1, basinTop, basinZ + 1, basinX + 7, basinTop, basinZ + 9));
        commands.add(String.format(
                "fill %d %d %d %d %d %d sandstone",
                basinX + 8, foundation, basinZ, basinX + 8, basinTop, basinZ));
        commands.add(String.format(
                "fill %d %d %d %d %d %d sandstone",
                basinX + 8, foundation, basinZ + 10, basinX + 8, basinTop, basinZ + 10));

        // run() counts the rejected commands and the ones naming an unknown id
        commandFailures = 0;
        unknownIdFailures = 0;

        for (String command : commands)
        {
            run(server, command);
        }

        // Witness blocks: name, x, y, z, expected block id
        ServerLevel level = server.overworld();
        // Each witness is checked after every command has run; they sample one block per feature.
        List<String[]> witnesses = new ArrayList<>(List.of(
                new String[]{
                        "metals row (gold)",
                        String.valueOf(ox + 4), String.valueOf(foundation + 1), String.valueOf(oz - 36), "gold_block"
                },
                new String[]{
                        "metals row (emerald)",
                        String.valueOf(ox + 28), String.valueOf(foundation + 1), String.valueOf(oz - 36), "emerald_block"
                },
                new String[]{
                        "covered metals (gold)",
                        String.valueOf(ox + 4), String.valueOf(foundation + 1), String.valueOf(oz - 31), "gold_block"
                },
                new String[]{
                        "pool water",
                        String.valueOf(ox + 10), String.valueOf(foundation), String.valueOf(oz + 10), "water"
                },
                new String[]{
                        "cave pool",
                        String.valueOf(ox - 5), String.valueOf(foundation - 13), String.valueOf(oz + 38), "water"
                },
                new String[]{
                        "cave torch",
                        String.valueOf(ox - 3), String.valueOf(foundation - 10), String.valueOf(oz + 32), "wall_torch"
                },
                new String[]{
                        "mix rig water",
                        String.valueOf(ox + 55), String.valueOf(foundation), String.valueOf(oz + 36), "water"
                },
                new String[]{
                        "mix rig glass",
                        String.valueOf(ox + 59), String.valueOf(foundation + 2), String.valueOf(oz + 36), "glass"
                },
                new String[]{
                        "mix rig mirror",
                        String.valueOf(ox + 53), String.valueOf(foundation + 1), String.valueOf(oz + 43), "iron_block"
                },
                new String[]{
                        "spill basin water",
                        String.valueOf(ox + 48), String.valueOf(foundation + 6), String.valueOf(oz + 77), "water"
                },
                new String[]{
                        "sign wall (oak sign)",
                        String.valueOf(ox - 22), String.valueOf(foundation + 2), String.valueOf(oz - 59), "oak_wall_sign"
                }
        ));

        for (String[] w : witnesses)
        {
            BlockPos at = new BlockPos(
                    Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]));
            // A witness in an unloaded chunk is reported as not loaded, which counts as missing,
            // rather than reading the block state.
            String got = level.isLoaded(at)
                         ? BuiltInRegistries.BLOCK
                                 .getKey(level.getBlockState(at).getBlock()).getPath()
                         : "<chunk not loaded>";

            if (got.equals(w[4]))
            {
                GalneFenClient.LOG.info(
                        "autopilot: testbed witness {} at {} = {}", w[0], at.toShortString(), got);
            }
            else
            {
                GalneFenClient.LOG.warn(
                        "autopilot: TESTBED WITNESS MISSING: {} at {} is {} not {}",
                        w[0], at.toShortString(), got, w[4]);
            }
        }
        if (unknownIdFailures > 0)
        {
            GalneFenClient.LOG.error(
                    "autopilot: {} command(s) named an id this version does not have; "
                    + "the testbed is INCOMPLETE and any shot of the missing feature shows "
                    + "nothing no matter what the shader does", unknownIdFailures);
        }
        // More than a quarter rejected: the server was not ready, so build again later (at most four attempts)
        if (commandFailures > commands.size() / 4)
        {
            ++testbedAttempts;
            GalneFenClient.LOG.error(
                    "autopilot: testbed build FAILED — {} of {} commands rejected (attempt {} of {});"
                    + " the server was not ready",
                    commandFailures, commands.size(), testbedAttempts, 4);
            if (testbedAttempts < 4)
            {
                // Resetting testbedBuilt lets the next pass try again; testbedReady stays false
                // until a build gets through.
                testbedBuilt = false;
                return;
            }
            GalneFenClient.LOG.error(
                    "autopilot: giving up on the testbed; the captures that follow are"
                    + " of UNBUILT terrain and must not be compared with anything");
        }
        GalneFenClient.LOG.info(
                "autopilot: testbed built at ({}, {}, {}) — {} commands", ox, foundation, oz, commands.size());
        // Also reached after the fourth failed attempt, so testbedReady only means that no more
        // building will be tried.
        testbedReady = true;
    }

    /** Whether the fall search has run. */
    private static boolean fallSearched;

    /**
     * Walk positions keyed by shot name; shots listed here skip the cover wait.
     * Per-shot walk velocity per placement tick: x, z and optionally y.
     */
    private static final Map<String, double[]> WALK = new HashMap<>();
    private static boolean serverPlaced;

    /** Live render-distance switch state (galnefen.autopilot.rdSwitch). */
    private static boolean rdSwitched;
    private static int rdSwitchTick;

    private static void tick(Minecraft minecraft) {
        if (!enabled || phase == Phase.DONE) {
            return;
        }
        switch (phase) {
            case CREATE_WORLD -> {
                // A level that is already present, for example a save loaded through the save
                // property, skips world creation.
                if (minecraft.level != null) {
                    phase = Phase.WAIT_WORLD;
                    break;
                }
                createWait++;
                // With a save given, the world already exists: just wait for the level.
                if (System.getProperty("galnefen.autopilot.save") != null) {
                    break;
                }
                // Waits 40 ticks before creating a world, and creates it only once.
                if (createWait >= 40 && !worldRequested) {
                    worldRequested = true;
                    createFreshWorld(minecraft);
                    phase = Phase.WAIT_WORLD;
                }
            }
            case WAIT_WORLD -> {
                if (minecraft.level == null || minecraft.player == null) {
                    break;
                }
                worldWait++;
                // Wait at least 100 ticks, and up to 600 for all sections to render.
                boolean rendered = minecraft.levelRenderer != null
                        && minecraft.levelRenderer.hasRenderedAllSections();
                if (worldWait < 100) {
                    break;
                }
                // Moves on after 100 ticks once all sections are rendered, or at 600 ticks whether
                // they are or not.
                if (!rendered && worldWait < 600) {
                    break;
                }
                resolveAnchor(minecraft);
                phase = Phase.ANCHOR;
                timer = 0;
            }
            case ANCHOR -> {
                // Re-send the placement every 40 ticks.
                if (timer % 40 == 0) {
                    serverPlaced = false;
                }
                place(minecraft, ANCHOR_SHOT);
                timer++;
                int top = 0;
                boolean groundLoaded = false;
                if (minecraft.level != null && minecraft.player != null) {
                    top = minecraft.level.getHeight(Heightmap.Types.MOTION_BLOCKING,
                            (int) Math.floor(minecraft.player.getX()), (int) Math.floor(minecraft.player.getZ()));
                    // Wait for real ground under the camera before pinning the anchor.
                    groundLoaded = top > minecraft.level.getMinY() + 1;
                    if (groundLoaded) {
                        anchorX = minecraft.player.getX();
                        anchorZ = minecraft.player.getZ();
                        // Bench runs hover 22 blocks above the ground under the camera; other runs
                        // use the fixed height 103.
                        anchorY = BENCH ? top + 22 : 103.0;
                    }
                }
                if (timer < 60) {
                    break;
                }
                // Give up waiting for ground after 1200 ticks rather than hang.
                if (!groundLoaded && timer < 1200) {
                    break;
                }
                if (!groundLoaded) {
                    GalneFenClient.LOG.warn("autopilot: no terrain under the camera after {} ticks"
                            + " — the world may be ungenerated here; frames will be empty", timer);
                }
                if (BENCH && !testbedBuilt) {
                    if (timer < 40) {
                        break;
                    }
                    IntegratedServer server = minecraft.getSingleplayerServer();
                    if (server == null) {
                        break;
                    }
                    // The build is verified and retried; after the final attempt the shots
                    // run anyway with whatever was built.
                    if (benchAttempts > 0 && WaterBench.lastFailures() == 0) {
                        if (minecraft.level != null) {
                            // Wait for sky light to reach the pool floor.
                            BlockPos floor = new BlockPos(400, 79, 400);
                            int skyLight = minecraft.level.getBrightness(LightLayer.SKY, floor);
                            // The pre-increment means litWait only grows while the floor is dark;
                            // the 600 cap ends the wait either way, and the branch below tells
                            // which one happened.
                            if (skyLight > 0 || ++litWait >= 600) {
                                if (litWait < 600) {
                                    GalneFenClient.LOG.info(
                                            "autopilot: bench pool lit (sky {}) after {} ticks",
                                            skyLight, litWait);
                                } else {
                                    GalneFenClient.LOG.warn(
                                            "autopilot: bench pool still at sky light 0 after {} ticks; shooting anyway",
                                            litWait);
                                }
                            } else {
                                break;
                            }
                        }
                        testbedBuilt = true;
                        testbedReady = true;
                        testbedLit = true;
                    } else if (benchAttempts < 4) {
                        benchAttempts++;
                        WaterBench.build(server);
                        // A negative timer buys time for the build: 200 ticks to climb back to 0,
                        // then 60 more before the anchor checks run again, so each attempt gets
                        // about 260 ticks before its failures are read.
                        timer = -200;
                        break;
                    } else {
                        GalneFenClient.LOG.error(
                                "autopilot: bench build still rejected after {} attempts ({} commands); shooting anyway",
                                benchAttempts, WaterBench.lastFailures());
                        testbedBuilt = true;
                        testbedReady = true;
                        testbedLit = true;
                    }
                }
                // Written once, as the shots begin: with bench on, after its build and not on every retry tick.
                GalneFenClient.LOG.info("autopilot: anchored at ({}, {}, {}) after {} ticks",
                        (int) anchorX, (int) anchorY, (int) anchorZ, timer);
                phase = Phase.SHOOTING;
                shotIndex = 0;
                timer = 0;
                captureRequested = false;
                applyShot(minecraft, SHOTS.get(0));
            }
            case SHOOTING -> {
                Shot shot = SHOTS.get(shotIndex);
                // Any shot with an absolute Y or a fall-relative pose builds the testbed first.
                if (!testbedBuilt && (Double.isFinite(shot.absoluteY()) || isFallRelative(shot))) {
                    testbedBuilt = true;
                    IntegratedServer server = minecraft.getSingleplayerServer();
                    if (server != null) {
                        int originX = (int) anchorX;
                        int originZ = (int) anchorZ;
                        server.execute(() -> buildTestbed(server, originX, originZ, 80));
                    }
                    // The settle restarts 80 ticks below zero so the build, which runs on the
                    // server thread, has time to land before the shot settles.
                    timer = -80;
                    break;
                }
                // Shooting waits for the testbed round trip.
                if (testbedBuilt && !testbedReady) {
                    timer = Math.min(timer, -80);
                    break;
                }
                // Wait (up to 600 ticks) for sky light to reach the pool floor.
                if (testbedBuilt && testbedReady && !testbedLit && minecraft.level != null) {
                    BlockPos floor = new BlockPos((int) Math.floor(anchorX) + 26, 74, (int) Math.floor(anchorZ) + 18);
                    int skyLight = minecraft.level.getBrightness(LightLayer.SKY, floor);
                    // Gives up after 601 dark ticks; testbedLit is then set anyway so this check
                    // never runs again.
                    if (skyLight <= 0 && ++litWait <= 600) {
                        timer = Math.min(timer, -80);
                        break;
                    }
                    testbedLit = true;
                    GalneFenClient.LOG.info("autopilot: testbed sky light at the pool floor = {} after {} ticks",
                            skyLight, litWait);
                    // Settle again from here.
                    timer = -80;
                }
                // Locate the fall once before settling.
                if (isFallRelative(shot) && !fallSearched) {
                    findFall(minecraft);
                    timer = Math.min(timer, -60);
                    place(minecraft, shot);
                    break;
                }
                // Hold the settle until the biome, weather, time and terrain have settled.
                if (isBiomeRelative(shot) && !biomeSettle(minecraft)) {
                    timer = Math.min(timer, -80);
                    place(minecraft, shot);
                    break;
                }
                if (!weatherSettled(minecraft, shot)) {
                    // These waits hold the timer at or below 0 instead of -80, so a shot restarts
                    // its settle from the start without the extra margin.
                    timer = Math.min(timer, 0);
                    place(minecraft, shot);
                    break;
                }
                if (!timeSettled(minecraft, shot)) {
                    timer = Math.min(timer, 0);
                    place(minecraft, shot);
                    break;
                }
                if (!terrainSettled(minecraft, shot)) {
                    timer = Math.min(timer, 0);
                    place(minecraft, shot);
                    break;
                }
                timer++;
                // Re-assert the placement every 10 ticks early in the settle, or whenever the
                // server pose drifted.
                if (timer % 10 == 0 && (timer <= 40 || serverDrifted(minecraft, shot))) {
                    serverPlaced = false;
                }
                place(minecraft, shot);
                // At half settle, reset the cover tracking and the renderer's exposure and
                // timer averages so each shot measures its own.
                if (timer == Math.max(shot.settleTicks() / 2, 1)) {
                    coverLast = -1;
                    coverStable = 0;
                    coverWait = 0;
                    NacreRenderer renderer = GalneFenClient.renderer();
                    if (renderer != null) {
                        // The resets are posted to the main thread with minecraft.execute because
                        // they touch renderer state.
                        minecraft.execute(() -> {
                            renderer.resetExposure();
                            renderer.timer().resetAverages();
                        });
                    }
                }
                if (timer < shot.settleTicks()) {
                    break;
                }
                // Still shots with the LOD ring on wait for vanilla's sections and the LOD
                // cover to hold steady for 20 ticks, capped by COVER_MAX_WAIT.
                if (!captureRequested && shot.yawRate() == 0 && !WALK.containsKey(shot.name())
                        && !rdSwitched && LodRenderer.enabled() && minecraft.levelRenderer != null) {
                    int covered = LodRenderer.get().coveredCount();
                    if (covered != coverLast) {
                        coverLast = covered;
                        coverStable = 0;
                    }
                    // Short-circuit order matters: coverStable only counts up while all vanilla
                    // sections are rendered, and a change in covered count resets it to 0 above.
                    boolean settled = minecraft.levelRenderer.hasRenderedAllSections() && ++coverStable >= 20
                            && LodRenderer.get().settled();
                    if (!settled) {
                            // After COVER_MAX_WAIT ticks the shot is captured unsettled, with a
                            // warning, instead of hanging.
                            if (++coverWait < COVER_MAX_WAIT) {
                                break;
                            }
                            GalneFenClient.LOG.warn(
                                    "autopilot: {} captured with vanilla's ring still moving"
                                            + " (covered={}, allSections={}, lod: {}) after {} ticks",
                                    shot.name(), covered, minecraft.levelRenderer.hasRenderedAllSections(),
                                    LodRenderer.get().settleState(), coverWait);
                    } else if (coverWait > 0) {
                            GalneFenClient.LOG.info("autopilot: {} waited {} ticks for vanilla's ring (covered={})",
                                    shot.name(), coverWait, covered);
                    }
                }
                // Optional live render-distance switch: rdSwitch=<distance>[,<ticks to wait after>].
                if (!captureRequested) {
                    String rd = System.getProperty("galnefen.autopilot.rdSwitch");
                    if (rd != null && !rd.isBlank()) {
                        String[] parts = rd.split(",");
                        // A second field sets how many settle ticks to wait after the switch, 20
                        // by default. For example rdSwitch=16,40 switches to 16 and captures 40
                        // ticks later. A value that is not a number makes Integer.parseInt throw
                        // here.
                        int after = parts.length > 1 ? Integer.parseInt(parts[1].trim()) : 20;
                        // rdSwitched is never reset, so the switch happens once per run, on the
                        // first shot that reaches capture.
                        if (!rdSwitched) {
                            int rdTo = Integer.parseInt(parts[0].trim());
                            rdSwitched = true;
                            rdSwitchTick = timer;
                            minecraft.execute(() -> {
                                minecraft.options.renderDistance().set(rdTo);
                                minecraft.options.save();
                                minecraft.options.broadcastOptions();
                            });
                            GalneFenClient.LOG.info("autopilot: renderDistance -> {} at settle tick {}", rdTo, timer);
                            // The tick of the switch itself captures nothing; the wait below
                            // counts from rdSwitchTick.
                            break;
                        }
                        if (timer < rdSwitchTick + after) {
                            break;
                        }
                    }
                }
                if (!captureRequested) {
                    dumpFluids(minecraft, shot.name());
                    // Arm the capture; the render hook takes it.
                    burstIndex = 0;
                    burstShot = shot.name();
                    // With bursts on, frame names carry a two-digit index, for example
                    // "sky.b00.png"; a single frame uses the plain shot name.
                    pendingCapture = BURST > 1 ? String.format("%s.b%02d.png", shot.name(), 0)
                            : shot.name() + ".png";
                    captureRequested = true;
                    captureWait = 0;
                    break;
                }
                // pendingCapture is volatile and is cleared by whoever takes the capture; the shot
                // moves on only once it is null.
                if (pendingCapture != null) {
                    // If the render hook never takes the capture, take it from the tick after
                    // 100 ticks.
                    if (++captureWait > 100) {
                        GalneFenClient.LOG.warn(
                                "autopilot: render hook did not capture {} (GalneFen inactive?)"
                                        + " — capturing from the tick instead", pendingCapture);
                        captureIfPending(minecraft);
                    }
                    break;
                }
                // Clears per-shot state before the next shot; applyShot then poses it, or the run
                // moves on after the last shot.
                captureRequested = false;
                burstIndex = 0;
                shotIndex++;
                timer = 0;
                if (shotIndex >= SHOTS.size()) {
                    GalneFenClient.LOG.info("autopilot: all {} shots captured -> {}", SHOTS.size(), outDir);
                    // pregenPageStep == 0 stops the pregen page from being entered a second time.
                    if (PREGEN_PAGE && pregenPageStep == 0) {
                        phase = Phase.PREGEN_PAGE;
                        break;
                    }
                    if (SETTINGS_TOUR) {
                        phase = Phase.SETTINGS_TOUR;
                        tourStep = 0;
                        tourWait = 0;
                        break;
                    }
                    finish(minecraft);
                } else {
                    applyShot(minecraft, SHOTS.get(shotIndex));
                }
            }
            case SETTINGS_TOUR -> settingsTour(minecraft);
            case PREGEN_PAGE -> pregenPage(minecraft);
            default -> { }
        }
    }

    private static final boolean PREGEN_PAGE = Boolean.getBoolean("galnefen.autopilot.pregenPage");

    /** Pregen page step: 1 opens the screen, 2 and 3 capture it, then it closes. */
    private static int pregenPageStep;
    private static int pregenPageWait;

    /** Opens the pregen screen, captures it every 40 ticks, then closes it and moves on. */
    private static void pregenPage(Minecraft minecraft) {
        // One step every 40 ticks, so the screen has time to open and draw before each grab.
        if (++pregenPageWait < 40) {
            return;
        }
        pregenPageWait = 0;
        pregenPageStep++;
        if (pregenPageStep == 1) {
            // The screen is opened with a null parent, so closing it returns to no screen.
            minecraft.gui.setScreen(new GalneFenPregenScreen(null));
            return;
        }
        if (pregenPageStep == 2 || pregenPageStep == 3) {
            // Step 2 grabs the idle page and step 3 the running one. When no pregen is busy, step
            // 2 jumps straight to 3, so the next step, 4, closes the screen without a second grab.
            String pngName = pregenPageStep == 2 ? "ui_pregen.png" : "ui_pregen_running.png";
            Screenshot.grab(outDir.toFile(), pngName, minecraft.gameRenderer.mainRenderTarget(), 1,
                    component -> GalneFenClient.LOG.info("autopilot: wrote {}", pngName));
            LodPregen pregen = LodPregen.get();
            GalneFenClient.LOG.info(
                    "autopilot: pregen page {}: state={} done={}/{} gui={}x{} pause={}",
                    pngName,
                    pregen.state(), pregen.doneChunks(), pregen.totalChunks(),
                    minecraft.getWindow().getGuiScaledWidth(),
                    minecraft.getWindow().getGuiScaledHeight(),
                    minecraft.isPaused());
            // Skip the running capture when no pregen is running.
            if (pregenPageStep == 2 && !pregen.busy()) {
                pregenPageStep = 3;
            }
            return;
        }
        // Reached from step 4 on: closes the pregen screen, then either starts the tour or ends
        // the run.
        minecraft.gui.setScreen(null);
        if (SETTINGS_TOUR) {
            phase = Phase.SETTINGS_TOUR;
            tourStep = 0;
            tourWait = 0;
        } else {
            finish(minecraft);
        }
    }

    /** Ends the run: marks it done and stops the game after a short delay. */
    private static void finish(Minecraft minecraft) {
        phase = Phase.DONE;
        // The delay runs on its own thread so the tick is not blocked; the stop itself is posted
        // back to the main thread.
        new Thread(() -> {
            try {
                // The 2500 ms pause lets screenshot writes in flight finish before the game stops.
                Thread.sleep(2500);
            } catch (InterruptedException e) {
                // falls through: shutting down anyway is the point
            }
            minecraft.execute(minecraft::stop);
        }, "galnefen-autopilot-shutdown").start();
    }

    /**
     * Anything but the exact string "false", including an unset property, turns this on.
     * Whether the tour presses the real Quality widget and resets everything, or only drives SettingsAccess.
     */
    private static final boolean TOUR_REAL_WIDGETS = !"false".equals(System.getProperty("galnefen.autopilot.tourRealWidgets"));

    /** Finds the Quality cycle button by its label prefix, searching nested containers depth-first. */
    private static CycleButton<?> tourFindQuality(ContainerEventHandler ctr) {
        for (GuiEventListener child : ctr.children()) {
            // Matches on the rendered label text, so the check depends on the button's displayed
            // caption starting with "Quality".
            if (child instanceof CycleButton<?> btn && btn.getMessage().getString().startsWith("Quality")) {
                return btn;
            }
            if (child instanceof ContainerEventHandler nested) {
                CycleButton<?> hit = tourFindQuality(nested);
                if (hit != null) {
                    return hit;
                }
            }
        }
        return null;
    }

    /** Logs the current profile and reports a failure when it is not the wanted one, unless
     *  a key of that profile is pinned on the command line. */
    private static void tourAssertProfile(int wantProfile, String walk) {
        int profile = SettingsAccess.currentProfile();
        boolean pinned = false;
        // Profile indices above 2 are clamped to 2 when looking up the keys that count as pinned.
        for (String key : GalneFenSettings.profile(Math.min(wantProfile, 2)).keySet()) {
            // A single pinned key is enough to skip the assertion, since a command-line pin can
            // hold the profile away from the wanted one.
            pinned |= GalneFenConfig.isPinned(key);
        }
        GalneFenClient.LOG.info("autopilot: settings tour profile check: want {} have {}{}",
                wantProfile, profile, pinned ? " (a step key is pinned on the command line: not asserted)" : "");
        if (profile != wantProfile && !pinned) {
            GalneFenClient.LOG.error("autopilot: settings tour FAILED: {} (profile {})", walk, profile);
        }
    }

    private static void settingsTour(final Minecraft mc) {
        final int RELOAD_WAIT = 30;
        // The wait counter resets only after the full wait has passed, so every step gets the same
        // 30-call gap, including step 0.
        if (++tourWait < RELOAD_WAIT) return;
        tourWait = 0;
        // a failure on any step is logged and ends the tour instead of stranding the run on a screen
        try {
            final Setting.Category[] cats = Setting.Category.values();
            final List<Setting.Category> shooted = new java.util.ArrayList<>();
            for (final Setting.Category c : cats)
                if (c != Setting.Category.GENERAL && c != Setting.Category.ADVANCED) shooted.add(c);
            // Steps 1..shooted.size() open the category screens, so the fixed steps follow them.
            // With, say, 6 shot categories, fixedA is 7, fixedK is 17 and lastStep is 18.
            final int fixedA = 1 + shooted.size();     // the Advanced screen
            final int fixedB = fixedA + 1;             // an Advanced screen with a filter typed in
            final int fixedC = fixedB + 1;             // a category after the list items have moved
            final int fixedD = fixedC + 1;             // the scene again, after that reload
            final int fixedE = fixedD + 1;             // the on-screen overlay
            final int fixedF = fixedE + 1;             // zoom
            final int fixedG = fixedF + 1;             // the pack switched off outright
            final int fixedH = fixedG + 1;             // and back on again
            final int fixedI = fixedH + 1;             // Video Settings
            final int fixedJ = fixedI + 1;             // after picking the Low profile
            final int fixedK = fixedJ + 1;             // that profile settled, the reset about to run
            final int lastStep = fixedK + 1;                  // after the reset
            // Each call advances at most one step, and only after RELOAD_WAIT (30) calls, which
            // gives a reload time to finish before the next shot. The shot taken at step N shows
            // what step N-1 opened or changed, so the file names run one step behind the actions
            // below.
            if (tourStep > 0 && tourStep <= lastStep) { // step 0 opens the menu, it has nothing open to shoot yet
                // Step 1 shoots the main options screen opened at step 0. Steps 2..fixedA shoot
                // category screen tourStep-2, numbered tourStep-1, so the first category is
                // ui_01_<name>.png.
                final String name = tourStep == 1 ? "ui_00_main.png"
                    : tourStep <= fixedA ? String.format("ui_%02d_%s.png", tourStep - 1, shooted.get(tourStep - 2).name().toLowerCase(java.util.Locale.ROOT))
                    : tourStep == fixedA + 1 ? "ui_advanced.png"
                    : tourStep == fixedB + 1 ? "ui_advanced_filtered.png"
                    : tourStep == fixedC + 1 ? "ui_after_move.png"
                    : tourStep == fixedD + 1 ? "ui_scene_after_reload.png"
                    : tourStep == fixedE + 1 ? "ui_overlay.png"
                    : tourStep == fixedF + 1 ? "ui_zoom.png"
                    : tourStep == fixedG + 1 ? "ui_pack_off.png"
                    : tourStep == fixedH + 1 ? "ui_pack_on_again.png"
                    : tourStep == fixedI + 1 ? "ui_video_settings.png"
                    : tourStep == fixedJ + 1 ? "ui_profile_low.png" : "ui_after_reset.png";
                Screenshot.grab(outDir.toFile(), name, mc.gameRenderer.mainRenderTarget(), 1, comp -> GalneFenClient.LOG.info("autopilot: wrote {}", name));
                net.minecraft.client.gui.screens.Screen ss = mc.gui.screen();
                GalneFenClient.LOG.info("autopilot: settings tour step {} -> {} (screen={}, active={}, generation={})",
                    tourStep, name, ss == null ? "none" : ss.getClass().getSimpleName(), GalneFenClient.isActive(), dev.galnefen.client.gpu.GalneFenPipelines.generation());
            }
            if (tourStep == 0) {
                // The generation and renderer are recorded before any setting changes, so the
                // fixedD check can tell whether a reload actually happened.
                tourGeneration = dev.galnefen.client.gpu.GalneFenPipelines.generation();
                // log every drift the settings self-check finds
                for (final String problem : SettingsAccess.selfCheck())
                    GalneFenClient.LOG.error("autopilot: settings tour FAILED: settings drift: {}", problem);
                tourRenderer = GalneFenClient.renderer();
                mc.gui.setScreen(new GalneFenOptionsScreen(null));
            } else if (tourStep <= shooted.size()) {
                mc.gui.setScreen(new GalneFenCategoryScreen(null, shooted.get(tourStep - 1)));
            } else if (tourStep == fixedA) {
                mc.gui.setScreen(new GalneFenAdvancedScreen(null));
            } else if (tourStep == fixedB) {
                mc.gui.setScreen(new GalneFenAdvancedScreen(null));
                // Only the first EditBox on the Advanced screen gets the filter text. A screen
                // with no EditBox is shot unfiltered without an error.
                for (final AbstractWidget w : Screens.getWidgets(mc.gui.screen()))
                    if (w instanceof EditBox eb) { eb.setValue("cloud"); break; }
            } else if (tourStep == fixedC) {
                mc.gui.setScreen(new GalneFenCategoryScreen(null, Setting.Category.SKY));
                // Changing a tune while a category screen is open and then closing it moves the
                // list items and triggers a reload. The shot at fixedC+1 and the check at fixedD
                // both depend on that.
                SettingsAccess.setTune("cloudSteps", 32f, true);
                mc.gui.screen().onClose();
            } else if (tourStep == fixedD) {
                final int gen1 = dev.galnefen.client.gpu.GalneFenPipelines.generation();
                GalneFenClient.LOG.info("autopilot: settings tour reload check: generation {} -> {}, active={}, cloudSteps={}",
                    tourGeneration, gen1, GalneFenClient.isActive(), dev.galnefen.client.gpu.GalneFenPipelines.tuneValue("cloudSteps"));
                // The pipeline generation has to go up, and the pack has to be active again, for
                // the reload to count as having brought the pack back.
                if (gen1 <= tourGeneration || !GalneFenClient.isActive())
                    GalneFenClient.LOG.error("autopilot: settings tour FAILED: the reload did not bring the pack back");
                // This is only logged, not failed. Whether the tune apply reuses the renderer is
                // recorded for comparison.
                final boolean same = GalneFenClient.renderer() == tourRenderer;
                GalneFenClient.LOG.info("autopilot: settings tour tune apply kept the renderer: {}", same);
            } else if (tourStep == fixedE) {
                // turn everything the overlay reads on at once
                SettingsAccess.setTune("cloudSteps", 64f, true);
                GalneFenConfig.get().showFps = true;
                GalneFenConfig.get().showPasses = true;
                GalneFenConfig.get().showCoords = true;
                GalneFenConfig.get().fpsExtended = true;
                SettingsAccess.applyPending();
            } else if (tourStep == fixedF) {
                // drive the zoom directly rather than through the key
                dev.galnefen.client.settings.GalneFenZoom.force(true);
            } else if (tourStep == fixedG) {
                // the master switch goes off and the overlay has to go with it
                dev.galnefen.client.settings.GalneFenZoom.force(false);
                GalneFenConfig.get().showFps = false;
                GalneFenConfig.get().showPasses = false;
                GalneFenConfig.get().showCoords = false;
                // Setting 0 of GalneFenSettings.all() is treated as the master switch here.
                // The checks at fixedH and fixedI rely on it switching the pack off at 0 and back
                // on at 1.
                SettingsAccess.set(GalneFenSettings.all().get(0), 0f);
                SettingsAccess.applyPending();
            } else if (tourStep == fixedH) {
                // This is checked one step after the switch went off, so the 30-call wait has let
                // the change apply.
                if (GalneFenClient.isActive())
                    GalneFenClient.LOG.error("autopilot: settings tour FAILED: the pack stayed active with the master switch off");
                // and back on again
                SettingsAccess.set(GalneFenSettings.all().get(0), 1f);
                SettingsAccess.applyPending();
            } else if (tourStep == fixedI) {
                if (!GalneFenClient.isActive())
                    GalneFenClient.LOG.error("autopilot: settings tour FAILED: the pack did not come back with the master switch on");
                mc.gui.setScreen(new net.minecraft.client.gui.screens.options.VideoSettingsScreen(null, mc, mc.options));
            } else if (tourStep == fixedJ) {
                // press the real Quality widget until it shows Low, as a mouse click would
                if (TOUR_REAL_WIDGETS) {
                    final GalneFenOptionsScreen screen = new GalneFenOptionsScreen(null);
                    mc.gui.setScreen(screen);
                    final CycleButton<?> button = tourFindQuality(screen);
                    if (button == null) {
                        GalneFenClient.LOG.error("autopilot: settings tour FAILED: no Quality widget on the front page");
                        // When the widget is missing, the profile is still set to 0 directly, so
                        // the rest of the tour runs on the same profile.
                        SettingsAccess.applyProfile(0);
                    } else {
                        final net.minecraft.client.input.InputWithModifiers none = new net.minecraft.client.input.InputWithModifiers() {
                            @Override public int input() { return 0; }
                            @Override public int modifiers() { return 0; }
                        };
                        // Pressing is capped at six, so a widget that never reaches 0 cannot loop
                        // forever. The value is compared as a boxed Integer 0, so a widget whose
                        // values are not Integers never matches and gets all six presses.
                        for (int i = 0; i < 6 && !Integer.valueOf(0).equals(button.getValue()); i++)
                            button.onPress(none);
                    }
                    // The screen is closed before applyPending, so the pending profile change is
                    // applied the way it would be after the user closes the menu.
                    mc.gui.setScreen(null);
                    SettingsAccess.applyPending();
                    tourAssertProfile(0, "the Quality widget did not reach Low");
                } else {
                    mc.gui.setScreen(null);
                    SettingsAccess.applyProfile(0);
                    SettingsAccess.applyPending();
                }
            } else if (tourStep == fixedK) {
                if (!GalneFenClient.isActive())
                    GalneFenClient.LOG.error("autopilot: settings tour FAILED: the pack did not come back at the Low profile");
                GalneFenClient.LOG.info("autopilot: settings tour Low profile: cloudSteps={} profile={}", dev.galnefen.client.gpu.GalneFenPipelines.tuneValue("cloudSteps"), GalneFenConfig.get().profile);
                // back to the defaults so the rest of the suite photographs them
                if (TOUR_REAL_WIDGETS) SettingsAccess.resetEverything();
                else SettingsAccess.resetAllTunes();
                SettingsAccess.applyPending();
            } else if (tourStep >= lastStep) {
                mc.gui.setScreen(null);
                GalneFenClient.LOG.info("autopilot: settings tour after reset: cloudSteps={} overrides={}",
                    dev.galnefen.client.gpu.GalneFenPipelines.tuneValue("cloudSteps"), GalneFenConfig.get().tune.size());
                if (!GalneFenClient.isActive())
                    GalneFenClient.LOG.error("autopilot: settings tour FAILED: the pack did not come back with the master switch on");
                if (TOUR_REAL_WIDGETS) tourAssertProfile(3, "Reset to defaults did not return to Ultra");
                // and everything this tour switched on goes back off
                dev.galnefen.client.settings.GalneFenZoom.force(false);
                GalneFenConfig.get().showFps = false;
                GalneFenConfig.get().showPasses = false;
                GalneFenConfig.get().showCoords = false;
                GalneFenConfig.get().fpsExtended = false;
                GalneFenConfig.get().save();
                // fixedA + 2 counts the main screen, every shot category, the Advanced screen and
                // one more.
                GalneFenClient.LOG.info("autopilot: settings tour complete ({} screens)", fixedA + 2);
                finish(mc);
                // This returns before the increment, so tourStep stays at lastStep after finish.
                return;
            }
            tourStep++;
        } catch (final RuntimeException ex) {
            // Any runtime failure ends the whole run through finish, rather than leaving it on an
            // open screen.
            GalneFenClient.LOG.error("autopilot: settings tour FAILED at step {}", tourStep, ex);
            finish(mc);
        }
    }

    /** Gamerules that keep the bench world still. */
    private static final List<String> FROZEN_GAMERULES = List.of("gamerule advance_time false",
        "gamerule advance_weather false", "gamerule random_tick_speed 0", "gamerule spawn_mobs false",
        "gamerule send_command_feedback false");

    /**
     * The world is created in Creative with the fixed SEED, so every run photographs the same
     * terrain.
     */
    private static void createFreshWorld(final net.minecraft.client.Minecraft mc) {
        try {
            final net.minecraft.world.level.LevelSettings levelSettings = new net.minecraft.world.level.LevelSettings(
                "GalneFenTest", net.minecraft.world.level.GameType.CREATIVE, net.minecraft.world.level.LevelSettings.DifficultySettings.DEFAULT,
                true, net.minecraft.world.level.WorldDataConfiguration.DEFAULT);
            final net.minecraft.world.level.levelgen.WorldOptions worldOptions =
                new net.minecraft.world.level.levelgen.WorldOptions(SEED, true, false);
            GalneFenClient.LOG.info("autopilot: creating fresh world '{}' seed={}", "GalneFenTest", SEED);
            mc.createWorldOpenFlows().createFreshLevel("GalneFenTest", levelSettings, worldOptions,
                regs -> regs.lookupOrThrow(net.minecraft.core.registries.Registries.WORLD_PRESET)
                    .getOrThrow(net.minecraft.world.level.levelgen.presets.WorldPresets.NORMAL).value().createWorldDimensions(), null);
        } catch (final RuntimeException | LinkageError t) {
            GalneFenClient.LOG.error("autopilot: world creation failed", t);
            // Clearing enabled before the stop keeps the autopilot from acting on a world that was
            // never made.
            enabled = false;
            // The stop is handed to the game thread from a separate thread after a delay, so the
            // error can be logged first.
            new Thread(() -> { // stop the game after a short delay
                try { Thread.sleep(1500L); } catch (final InterruptedException e) { /* stop regardless */ }
                mc.execute(mc::stop);
            }, "galnefen-autopilot-abort").start();
        }
    }

    /**
     * Anchors the run at the world spawn (or the fixed bench spot), switches to spectator and forceloads the area.
     */
    private static void resolveAnchor(final net.minecraft.client.Minecraft mc) {
        // The anchor is resolved only once per run. Later calls keep the first position even if
        // the spawn changes.
        if (anchored) return;
        // Y 96 is used when there is no server or the spawn lookup throws.
        anchorX = 0.5; anchorY = 96.0; anchorZ = 0.5; // defaults when the spawn cannot be resolved
        if (BENCH) { // the bench run uses a fixed spot around (400,400)
            anchorX = 400.0; anchorZ = 400.0; anchorY = 110.0;
            final IntegratedServer bs = mc.getSingleplayerServer();
            // The commands are queued on the server thread. The anchor is marked set at once,
            // before they have run.
            if (bs != null) bs.execute(() -> {
                run(bs, "gamemode spectator @a");
                // With centre 400 and radius 96, this forceloads blocks 304..496 on both axes.
                run(bs, String.format("forceload add %d %d %d %d", 400 - 96, 400 - 96, 400 + 96, 400 + 96));
                for (final String f : FROZEN_GAMERULES) run(bs, f);
            });
            anchored = true;
            return;
        }
        final IntegratedServer server = mc.getSingleplayerServer();
        if (server != null) {
            try {
                final net.minecraft.server.level.ServerLevel ow = server.overworld();
                final BlockPos s = ow.getRespawnData().globalPos().pos();
                // The spawn chunk is loaded before reading the heightmap, so the height comes from
                // generated terrain.
                ow.getChunk(s.getX() >> 4, s.getZ() >> 4);
                final int top = ow.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, s.getX(), s.getZ());
                anchorX = s.getX() + 0.5;
                anchorZ = s.getZ() + 0.5;
                // The camera goes 26 blocks above the surface, but never below Y 80. A surface at
                // 64 gives 90, and one at 40 gives 80.
                anchorY = Math.max(top + 26, 80);
                GalneFenClient.LOG.info("autopilot: world spawn {} surfaceY={}", s, top);
            } catch (final RuntimeException t) {
                GalneFenClient.LOG.warn("autopilot: could not resolve spawn, using origin: {}", t.toString());
            }
            // The cast truncates toward zero, so a spawn at -3.5 gives -3, not -4.
            final int bx = (int) anchorX, bz = (int) anchorZ;
            server.execute(() -> { // commands run on the server thread
                run(server, "gamemode spectator @a");
                // four quadrants instead of one rectangle, since a single forceload area is limited in chunk count
                final int r = 160;
                for (int qx = 0; qx < 2; qx++) for (int qz = 0; qz < 2; qz++)
                    run(server, String.format("forceload add %d %d %d %d",
                        bx + (qx == 0 ? -r : 0), bz + (qz == 0 ? -r : 0), bx + (qx == 0 ? 0 : r), bz + (qz == 0 ? 0 : r)));
            });
        }
        anchored = true;
    }

    /** Command source that keeps the first message it is sent, which is how a failure is reported. */
    private static final class CommandOutcome implements CommandSource {
        String failure;

        @Override
        public void sendSystemMessage(final Component component) {
            if (failure == null) failure = component.getString();
        }

        @Override
        public boolean acceptsSuccess() {
            return false;
        }

        @Override
        public boolean acceptsFailure() {
            return true;
        }

        @Override
        public boolean shouldInformAdmins() {
            return false;
        }
    }

    private static void run(final IntegratedServer server, final String command) {
        try {
            // an observed source, so a failure message is not discarded
            final CommandOutcome outcome = new CommandOutcome();
            // A one-element array lets the callback lambda record a failure that the enclosing
            // code can read afterwards.
            final boolean[] runFailed = {false};
            final CommandSourceStack source = server.createCommandSourceStack().withSource(outcome).withCallback((ok, result) -> { if (!ok) runFailed[0] = true; });
            server.getCommands().performPrefixedCommand(source, command);
            // A command counts as failed if either the callback reports not-ok or the source
            // received a message.
            if (runFailed[0] || outcome.failure != null) {
                // The run commands are queued with server.execute, so this increment happens on
                // the server thread.
                commandFailures++;
                GalneFenClient.LOG.warn("autopilot: command did not succeed: '{}'{}", command, outcome.failure == null ? "" : " -- " + outcome.failure);
            }
            // Failures with "Unknown" in the message are counted separately as unknown-id
            // failures, on top of the general count.
            if (outcome.failure != null && outcome.failure.contains("Unknown")) {
                unknownIdFailures++;
                GalneFenClient.LOG.error("autopilot: UNKNOWN ID in '{}' -- {}", command, outcome.failure);
            }
        } catch (final RuntimeException t) {
            // a malformed command fails only itself
            commandFailures++;
            GalneFenClient.LOG.warn("autopilot: '{}' failed: {}", command, t.toString());
        }
    }

    // ---- water-surface shots -------------------------------------------------------------------------
    // Shots placed relative to water found in the world.
    private static final Set<String> WATER_SHOTS = Set.of("27_lake_underwater", "28_lake_shore", "83_lake_bob");
    /** Minimum water depth for a lake site. */
    private static final int WATER_MIN_DEPTH = 6;
    private static boolean waterSearched;
    private static @Nullable WaterSite lakeSite;

    /**
     * A water site: a deep-water camera, a shore camera and the yaw they look along.
     * A camera over deep water, a camera at the shore, and the yaw the shots face
     */
    private record WaterSite(double[] deepCam, double[] shoreCam, float yaw) {}

    // ---- biome shots, placed relative to a searched biome ------------------------------------------
    private static final Set<String> BIOME_SHOTS = Set.of("37_biome_shore", "38_biome_down", "39_biome_eye",
        "41_biome_under");
    private static final int BIOME_MIN_DEPTH = 2;
    private static boolean biomeSearchStarted;
    private static boolean biomeSearchDone;
    private static boolean biomeReady;
    private static @Nullable BlockPos biomePos;
    private static double @Nullable [] biomeCentreCam;
    private static @Nullable WaterSite biomeSite;
    private static int biomeWait;
    /**
     * -1 marks that no terrain tick has been recorded yet.
     */
    private static int biomeTerrainTick = -1;

    private static boolean isBiomeRelative(final Shot shot) {
        return BIOME_SHOTS.contains(shot.name());
    }

    private static final Set<String> DIAGNOSTIC_SHOTS = Set.of("90_skyanchor_a", "91_skyanchor_b",
        "92_shaftlab", "91_mov_grove_walk", "92_mov_water_fly", "93_mov_glass_strafe", "94_mov_turn", "95_mov_swim",
        "96_mov_fly_far", "97_remesh", "98_mov_metals_strafe", "9B_mix_strafe", "9C_mix_still", "9D_fresh_terrain",
        "9F_plunge_top", "9G_fly_right", "9G_fly_left", "9H_fly_along", "9H_fly_back", "9I_fly_diag_high",
        "9I_turn_pool", "9K_spread", "9K_spread_low", "9J_fall_20m", "9J_fall_walkaway", "9J_fall_40m",
        "9J_fall_70m", "9J_stream_far", "9L_stream_walkaway", "9M_waterline", "9M_waterline_noon", "9M_close_down",
        "9N_under_0", "9N_under_90", "9N_under_180", "9N_under_270", "9N_night_0", "9N_dusk_0", "9P_rain_000",
        "9P_rain_030", "9P_rain_060", "9P_rain_090", "9P_rain_120", "9P_rain_150", "9P_rain_180", "9P_rain_210",
        "9P_rain_240", "9P_rain_270", "9P_rain_300", "9P_rain_330", "9Q_boat", "9R_order", "9S_kelp_night",
        "9S_kelp_noon", "9T_sunset_hill", "9V_sun_rise", "9V_sun_noon", "9V_sun_set", "9V_moon_rise",
        "9V_moon_high", "9W_mobs_water", "9W_mobs_in_pool", "9W_no_mobs", "9W_mobs_moving", "9W_no_mobs_up1",
        "9X_edge_d1", "9X_edge_d3", "9X_edge_d6", "9X_edge_d3_zoom", "9X_edge_side", "9Y_ctm", "9Y_ctm_floor",
        "9Y_sandstone", "9Z_fall_night", "9Z_fall_dusk", "9U_aurora_up", "9U_aurora_low", "9ZA_spill_face",
        "9ZA_spill_pool", "9ZB_user_fall", "9ZB_user_glass", "9ZC_signs_front", "9ZC_signs_grazing",
        "9ZC_signs_pan", "9ZD_room_000", "9ZD_room_090", "9ZD_room_180", "9ZD_room_270", "9ZD_room_down",
        "9ZD_cube_down", "9ZD_cube_south", "9ZD_cube_north", "9ZE_glassroof", "9ZE_glassroof_pan",
        "9ZE_glassroof_floor", "9ZD_diamond_close", "9ZF_self_down", "9ZF_self_steep");

    // ---- waterfall shots, placed relative to a searched fall ---------------------------------------
    private static final Set<String> FALL_SHOTS = Set.of("40_fall_eye", "42_fall_t1", "43_fall_t2", "53_wrap_a",
        "54_wrap_b");
    private static @Nullable WaterSite fallSite;
    private static int timeWait;

    private static boolean isFallRelative(final Shot shot) {
        return FALL_SHOTS.contains(shot.name());
    }

    /** Shots placed relative to a searched water site: the lake, the biome or the fall. */
    private static boolean isWaterRelative(final Shot shot) {
        // A shot counts as water-relative if it belongs to any of the three sets: lake, biome or
        // fall.
        return WATER_SHOTS.contains(shot.name()) || isBiomeRelative(shot) || isFallRelative(shot);
    }

    // Finds the tallest column of falling water near the anchor (the nearest one on ties) and frames it from
    // 8 blocks out on the anchor's side; on the testbed it uses the testbed's pillar instead.
    private static void findFall(Minecraft mc) {
        fallSearched = true;
        var level = mc.level;
        if (level == null) return;
        if (testbedBuilt) {
            int px = (int) Math.floor(anchorX) - 20;
            int pz = (int) Math.floor(anchorZ) + 20;
            double[] eye = {px + 0.5 + 5.5, 80.8, pz + 0.5 + 5.5};
            fallSite = new WaterSite(eye, eye, 135f);
            GalneFenClient.LOG.info(
                    "autopilot: fall = the testbed's pillar at ({}, {}), eye ({}, {}, {})",
                    px, pz, (int) eye[0], (int) eye[1], (int) eye[2]);
            return;
        }
        int ax = (int) Math.floor(anchorX), az = (int) Math.floor(anchorZ);
        int bestX = 0, bestZ = 0, bestLanding = 0, bestDrop = 0, bestDist = Integer.MAX_VALUE;
        // The scan covers a 385 × 385 square, about 148,000 columns, on the calling thread.
        for (int dz = -192; dz <= 192; dz++) {
            for (int dx = -192; dx <= 192; dx++) {
                int x = ax + dx, z = az + dz;
                int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
                var pos = new BlockPos.MutableBlockPos(x, top - 1, z);
                int y = top - 1;
                // step down through at most two blocks of still water lying on top of the fall
                for (int skipped = 0; skipped < 2 && y > level.getMinY()
                        && level.getFluidState(pos.set(x, y, z)).is(FluidTags.WATER)
                        && !isFalling(level.getFluidState(pos)); y--, skipped++) { }
                if (isFalling(level.getFluidState(pos.set(x, y, z)))) {
                    int fallTop = y;
                    while (y > level.getMinY() && isFalling(level.getFluidState(pos.set(x, y - 1, z)))) y--;
                    int drop = fallTop - y + 1;
                    int dist = dx * dx + dz * dz;
                    // A taller drop always wins; between equal drops the one nearer the anchor
                    // wins. Columns shorter than 3 are ignored.
                    if (drop >= 3 && (drop > bestDrop || drop == bestDrop && dist < bestDist)) {
                        bestDrop = drop;
                        bestX = x;
                        bestZ = z;
                        bestLanding = y - 1;
                        bestDist = dist;
                    }
                }
            }
        }
        if (bestDrop == 0) {
            GalneFenClient.LOG.warn(
                    "autopilot: no falling water 3+ blocks tall within 192 blocks of the anchor; 40 falls back to the anchor");
            return;
        }
        double tx = ax - bestX, tz = az - bestZ;
        // The floor stops a division by zero when the best column lies on the anchor's own column.
        double len = Math.max(Math.hypot(tx, tz), 0.001);
        double nx = tx / len, nz = tz / len;
        double[] eye = {bestX + 0.5 + nx * 8.0, bestLanding + 1.0, bestZ + 0.5 + nz * 8.0};
        // atan2(nx, -nz) gives the yaw that looks from the eye back toward the fall. For nz = -1
        // and nx = 0 that is 0°.
        float yaw = (float) Math.toDegrees(Math.atan2(nx, -nz));
        fallSite = new WaterSite(eye, eye, yaw);
        GalneFenClient.LOG.info(
                "autopilot: fall found: column ({}, {}) drop {} landing y {} eye ({}, {}, {}) yaw {}",
                bestX, bestZ, bestDrop, bestLanding, (int) eye[0], (int) eye[1], (int) eye[2], yaw);
    }

    private static boolean isFalling(FluidState state) {
        return state.is(FluidTags.WATER) && !state.isSource()
                && state.getValueOrElse(FlowingFluid.FALLING, false);
    }

    // Locates the requested biome (swamp by default) on the server thread, force-loads around it, waits for its
    // terrain and then looks for water inside it. Returns true once the biome shots can be framed.
    private static boolean biomeSettle(Minecraft mc) {
        if (biomeReady) return true;
        IntegratedServer server = mc.getSingleplayerServer();
        if (server == null || mc.level == null || mc.player == null) return false;
        if (!biomeSearchStarted) {
            biomeSearchStarted = true;
            String biome = BIOME_NAME == null ? "minecraft:swamp" : BIOME_NAME;
            BlockPos from = new BlockPos((int) Math.floor(anchorX), (int) anchorY, (int) Math.floor(anchorZ));
            // The biome search runs on the server thread. biomeSearchDone is set last, after
            // biomePos, so the client polls only that flag. It is set even when the search fails.
            server.execute(() -> {
                try {
                    var key = ResourceKey.create(Registries.BIOME, Identifier.parse(biome));
                    Pair<BlockPos, ?> found = server.overworld()
                            .findClosestBiome3d(holder -> holder.is(key), from, 6400, 32, 64);
                    if (found == null) {
                        GalneFenClient.LOG.warn(
                                "autopilot: no {} within 6400 blocks of {}; 37/38 fall back to the anchor",
                                biome, from);
                    } else {
                        BlockPos at = found.getFirst();
                        biomePos = at;
                        GalneFenClient.LOG.info(
                                "autopilot: {} found at ({}, {}) -- {} blocks from the anchor",
                                biome, at.getX(), at.getZ(), (int) Math.sqrt(at.distSqr(from)));
                        run(server, String.format("forceload add %d %d %d %d",
                                at.getX() - 112, at.getZ() - 112, at.getX() + 112, at.getZ() + 112));
                    }
                } catch (RuntimeException e) {
                    GalneFenClient.LOG.warn("autopilot: biome search failed: {}", e.toString());
                }
                biomeSearchDone = true;
            });
            return false;
        }
        if (!biomeSearchDone) return false;
        // If the biome search failed, the biome shots fall back to framing the anchor and are
        // marked ready at once.
        if (biomePos == null) {
            biomeCentreCam = new double[]{anchorX, anchorY, anchorZ};
            biomeReady = true;
            return true;
        }
        if (biomeCentreCam == null) {
            biomeCentreCam = new double[]{biomePos.getX() + 0.5, 140.0, biomePos.getZ() + 0.5};
        }
        biomeWait++;
        int top = mc.level.getHeight(Heightmap.Types.MOTION_BLOCKING, biomePos.getX(), biomePos.getZ());
        // A heightmap at or just above the minimum Y is read as a chunk that has not arrived yet.
        boolean hasTerrain = top > mc.level.getMinY() + 1;
        if (hasTerrain && biomeTerrainTick < 0) biomeTerrainTick = biomeWait;
        // wait 100 ticks after the terrain first shows, or give up after 1200 ticks
        boolean settled = biomeTerrainTick >= 0 && biomeWait >= biomeTerrainTick + 100;
        if (!settled && biomeWait < 1200) return false;
        if (!hasTerrain) {
            GalneFenClient.LOG.warn("autopilot: no terrain at the biome centre after {} ticks", biomeWait);
        }
        var key = ResourceKey.create(Registries.BIOME,
                Identifier.parse(BIOME_NAME == null ? "minecraft:swamp" : BIOME_NAME));
        ClientLevel level = mc.level;
        biomeSite = findWaterAround(level, biomePos.getX(), biomePos.getZ(), 0, 160, 2, 48,
                p -> level.getBiome(p).is(key));
        if (biomeSite == null) {
            GalneFenClient.LOG.warn(
                    "autopilot: no water {}+ deep within 160 blocks of the biome centre; 37/38 frame the centre",
                    2);
            // Without water, the biome shots frame the centre at ground height instead of the
            // default 140.
            biomeCentreCam = new double[]{biomePos.getX() + 0.5, top, biomePos.getZ() + 0.5};
        }
        biomeReady = true;
        return true;
    }

    private static int waterTop(Level level, int x, int z) {
        int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
        // -1 means the topmost motion-blocking cell is not water. Otherwise the result is the
        // heightmap value, one above the water's top block.
        return level.getFluidState(new BlockPos(x, top - 1, z)).is(FluidTags.WATER) ? top : -1;
    }

    private static int waterDepth(Level level, int x, int surface, int z) {
        int d = 0;
        while (d < 64 && level.getFluidState(new BlockPos(x, surface - 1 - d, z)).is(FluidTags.WATER)) d++;
        return d;
    }

    private static void findWater(Minecraft mc) {
        waterSearched = true;
        var level = mc.level;
        if (level == null) return;
        int ax = (int) Math.floor(anchorX), az = (int) Math.floor(anchorZ);
        lakeSite = findWaterAround(level, ax, az, 64, 220, 6, 120, null);
        if (lakeSite == null) {
            GalneFenClient.LOG.warn(
                    "autopilot: no water {}+ deep within 220 blocks of the anchor; 27/28 fall back to the anchor",
                    6);
        }
    }

    private static @Nullable WaterSite findWaterAround(
            Level level, int ax, int az, int r0, int r1, int minDepth, int shoreReach,
            @Nullable Predicate<BlockPos> coastFilter) {
        int wx = 0, wz = 0, ws = -1;
        find:
        for (int r = r0; r <= r1; r += 4) {
            for (int a = 0; a < 24; a++) {
                double th = a * Math.PI * 2 / 24;
                int ix = ax + (int) Math.round(Math.cos(th) * r);
                int iz = az + (int) Math.round(Math.sin(th) * r);
                int s = waterTop(level, ix, iz);
                if (s >= 0 && waterDepth(level, ix, s, iz) >= minDepth) {
                    wx = ix;
                    wz = iz;
                    ws = s;
                    break find;
                }
            }
        }
        if (ws < 0) return null;
        double nx = 0, nz = 0;
        int sx = wx, sz = wz, ss = ws;
        double bestScore = -1;
        for (int a = 0; a < 8; a++) {
            double th = a * Math.PI / 4;
            double dx = Math.cos(th), dz = Math.sin(th);
            int shallow = 0, last = 0, lx = wx, lz = wz, ls = ws;
            boolean ok = false;
            // Each ray steps out from the deep point until it leaves the water. A ray that is
            // still in water after shoreReach steps has ok left false and is skipped.
            for (int s = 1; s < shoreReach; s++) {
                int x = wx + (int) Math.round(dx * s), z = wz + (int) Math.round(dz * s);
                int top = waterTop(level, x, z);
                if (top < 0) {
                    // The coast filter is checked at the last water cell before dry land, not at
                    // the land cell itself.
                    ok = coastFilter == null || coastFilter.test(new BlockPos(lx, ls, lz));
                    break;
                }
                // shallow counts the unbroken run of water 3 deep or less just before the shore,
                // and resets on any deeper cell.
                shallow = waterDepth(level, x, top, z) <= 3 ? shallow + 1 : 0;
                lx = x;
                lz = z;
                ls = top;
                last = s;
            }
            if (!ok || last == 0) continue;
            // A longer shallow run wins first; the 0.01 × distance term only breaks ties, and is
            // below 1 as long as shoreReach is under 100.
            double score = shallow + last * 0.01;
            if (score > bestScore) {
                bestScore = score;
                nx = dx;
                nz = dz;
                sx = lx;
                sz = lz;
                ss = ls;
            }
        }
        // If no ray reaches a shore that passes the filter, the search runs again with no filter,
        // so the same deep point is used with any coast.
        if (bestScore < 0 && coastFilter != null) {
            return findWaterAround(level, ax, az, r0, r1, minDepth, shoreReach, null);
        }
        if (bestScore < 0) {
            // If no shore is found at all, the direction points from the water back toward the
            // search centre. The floor of 1e-3 avoids dividing by zero when they coincide.
            double dx2 = ax - wx, dz2 = az - wz, d = Math.max(Math.hypot(dx2, dz2), 1e-3);
            nx = dx2 / d;
            nz = dz2 / d;
        }
        double[] deep = {wx + 0.5, ws, wz + 0.5};
        // The camera sits 6 blocks back from the shore along the ray, on the land side, at the
        // water's surface height.
        double[] cam = {sx + 0.5 - nx * 6.0, ss, sz + 0.5 - nz * 6.0};
        float yawToward = (float) Math.toDegrees(Math.atan2(-nx, nz));
        GalneFenClient.LOG.info(
                "autopilot: water found: deep ({}, {}, {}) depth {} shore ({}, {}, {}) yaw {}",
                wx, ws, wz, waterDepth(level, wx, ws, wz), sx, ss, sz, yawToward);
        return new WaterSite(deep, cam, yawToward);
    }

    private static boolean weatherSettled(Minecraft mc, Shot shot) {
        var level = mc.level;
        if (level == null) return true;
        boolean wantThunder = shot.commands().stream().anyMatch(c -> c.contains("weather thunder"));
        // Thunder implies rain, so a thunder shot also waits for the rain level to reach full.
        boolean wantRain = wantThunder || shot.commands().stream().anyMatch(c -> c.contains("weather rain"));
        boolean wantClear = shot.commands().stream().anyMatch(c -> c.contains("weather clear"));
        float rain = level.getRainLevel(1f), thunder = level.getThunderLevel(1f);
        if (wantThunder && thunder < 0.99f) return false;
        if (wantRain && rain < 0.99f) return false;
        // A shot can ask for clear weather and rain at once; then no reading passes, and this
        // never returns true for it.
        if (wantClear && (rain > 0.01f || thunder > 0.01f)) return false;
        return true;
    }

    private static String timeWaitShot = "";

    // Hold a shot until the client's clock reads the time its "time set" command asked for; after 600 ticks
    // it captures anyway.
    private static boolean timeSettled(Minecraft mc, Shot shot) {
        var level = mc.level;
        if (level == null) return true;
        long want = -1;
        for (String cmd : shot.commands()) {
            int at = cmd.indexOf("time set ");
            if (at < 0) continue;
            String arg = cmd.substring(at + "time set ".length()).trim();
            int sp = arg.indexOf(' ');
            if (sp > 0) arg = arg.substring(0, sp);
            // If several commands set the time, the last one wins. An argument that is neither a
            // keyword nor a number gives -1 and the shot is not held.
            want = switch (arg) {
                case "day" -> 1000;
                case "noon" -> 6000;
                case "night" -> 13000;
                case "midnight" -> 18000;
                default -> {
                    try {
                        yield Long.parseLong(arg);
                    } catch (NumberFormatException e) {
                        yield -1;
                    }
                }
            };
        }
        if (want < 0) return true;
        // The wait counter restarts whenever a different shot name arrives, so a long wait on one
        // shot is not carried over to the next.
        if (!timeWaitShot.equals(shot.name())) {
            timeWaitShot = shot.name();
            timeWait = 0;
        }
        // Both the clock and the target are reduced mod 24000, so "time set 25000" matches a clock
        // reading of 1000. Only an exact tick match settles the shot.
        long day = Math.floorMod(level.getOverworldClockTime(), 24000), target = Math.floorMod(want, 24000);
        if (day == target) return true;
        if (++timeWait > 600) {
            GalneFenClient.LOG.warn(
                    "autopilot: {} asked for time {} but the client still reads {} after {} ticks; capturing anyway",
                    shot.name(), want, day, timeWait);
            return true;
        }
        return false;
    }

    private static String terrainWaitShot = "";
    private static int terrainWait;

    // Hold a world shot until the chunk under its pose is loaded and some sections are visible; after 1200 ticks
    // it captures anyway.
    private static boolean terrainSettled(Minecraft mc, Shot shot) {
        var level = mc.level;
        if (level == null || !shot.world()) return true;
        if (!terrainWaitShot.equals(shot.name())) {
            terrainWaitShot = shot.name();
            terrainWait = 0;
        }
        // Flooring the division keeps negative coordinates in the right chunk: x = -1 gives chunk
        // -1, not 0.
        int cx = (int) Math.floor(shotX(shot) / 16.0), cz = (int) Math.floor(shotZ(shot) / 16.0);
        // A pose at or above the world's top counts as seen without any visible section
        boolean residents = level.getChunkSource().hasChunk(cx, cz);
        // Any non-empty set of visible sections counts; the check does not test whether those
        // sections lie under this shot's pose.
        boolean seen = shotY(shot) >= level.getMaxY()
                || (mc.levelRenderer != null && !mc.levelRenderer.visibleSections().isEmpty());
        if (residents && seen) {
            if (terrainWait > 0) GalneFenClient.LOG.info(
                    "autopilot: {} waited {} ticks for the ground to arrive", shot.name(), terrainWait);
            terrainWait = 0;
            return true;
        }
        // Once the wait has run out, later calls for the same shot return at once and do not log
        // the warning again.
        if (terrainWait > 1200) return true;
        // The pre-increment means the warning fires on the call that takes the count from 1200 to
        // 1201, and only once per shot.
        if (++terrainWait > 1200) {
            GalneFenClient.LOG.warn(
                    "autopilot: {} ground under the pose never arrived in {} ticks (chunk={} sections={}); capturing"
                            + " anyway",
                    shot.name(), terrainWait, residents, seen);
            return true;
        }
        return false;
    }

    private static @Nullable WaterSite siteFor(Shot shot) {
        if (isFallRelative(shot)) return fallSite;
        return isBiomeRelative(shot) ? biomeSite : lakeSite;
    }

    private static double @Nullable [] waterBase(Shot shot) {
        var site = siteFor(shot);
        if (site == null) return isBiomeRelative(shot) ? biomeCentreCam : null;
        // Shots named with a 27 prefix, or ending in _down, _eye or _under, use the deep-water
        // camera; all others use the shore camera.
        return shot.name().startsWith("27") || shot.name().endsWith("_down")
                || shot.name().endsWith("_eye") || shot.name().endsWith("_under")
                ? site.deepCam() : site.shoreCam();
    }

    private static float waterYawFor(Shot shot) {
        var site = siteFor(shot);
        return site == null ? 0f : site.yaw();
    }

    public static float walkBobDistance() {
        if (!enabled || phase != Phase.SHOOTING || shotIndex < 0 || shotIndex >= SHOTS.size()) {
            // NaN means no walk bob is active; callers get it outside the shooting phase, for an
            // out-of-range index, or for a shot with no walk entry.
            return Float.NaN;
        }
        var d = WALK.get(SHOTS.get(shotIndex).name());
        if (d == null) return Float.NaN;
        var shot = SHOTS.get(shotIndex);
        double pt = Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);
        double t = timer + pt;
        // The delay and cap here match walkTicks, so the bob stays in step with the walk. This
        // version uses the partial tick, so it moves smoothly between frames.
        if (WALK_START_DELAY.containsKey(shot.name())) {
            t = Math.max(0, t - WALK_START_DELAY.get(shot.name()));
            Integer walkTicks = WALK_DURATION.get(shot.name());
            if (walkTicks != null) t = Math.min(t, walkTicks);
        }
        // Bob distance grows with the horizontal speed of the walk vector times elapsed ticks
        // times 0.6, and is negated. For d = (3, 4) after 10 ticks it is -(5 × 10 × 0.6) = -30.
        return (float) -(Math.sqrt(d[0] * d[0] + d[1] * d[1]) * t * 0.6);
    }

    // Shots listed in WALK whose walk offsets are not applied.
    private static final Set<String> WALK_BOB_ONLY = new HashSet<>();

    // Walks that come to a halt at the capture instead of walking on through it
    static final Set<String> WALK_STOPS_AT_CAPTURE = Set.of(
            "9ZK_magic_walk", "9ZK_magic_approach", "9ZM_green_strafe", "9ZM_green_strafe_r",
            "9ZN_window_toward", "9ZN_window_away");
    // Ticks over which a stopping walk slows from stride speed to standing
    static final int WALK_BRAKE_TICKS = 8;

    // Extra ticks past the settle time before these walks come to a stop
    static final Map<String, Integer> WALK_STOP_LEAD = Map.ofEntries(
            Map.entry("9ZK_magic_approach", 24),
            Map.entry("9ZM_green_strafe", 24),
            Map.entry("9ZM_green_strafe_r", 24),
            Map.entry("9ZN_window_toward", 40),
            Map.entry("9ZN_window_away", 40));

    // Per-shot ticks before the walk starts, and the cap on how many ticks it lasts
    static final Map<String, Integer> WALK_START_DELAY = new HashMap<>();
    static final Map<String, Integer> WALK_DURATION = new HashMap<>();

    // Ticks of walking done so far in the shot: delayed and capped where configured, otherwise eased to a stop
    // at the stop point for walks that stop at the capture.
    private static double walkTicks(Shot shot) {
        Integer start = WALK_START_DELAY.get(shot.name());
        if (start != null) {
            // A delayed walk counts zero ticks until its delay has passed, then is capped at its
            // duration when one is set; these shots skip the braking curve.
            double t = Math.max(0, timer - start);
            Integer dur = WALK_DURATION.get(shot.name());
            return dur == null ? t : Math.min(t, dur);
        }
        if (!WALK_STOPS_AT_CAPTURE.contains(shot.name())) return timer;
        // The stop point is the settle time plus the per-shot lead, so these walks halt before the
        // capture rather than at the first settle tick.
        double stopAt = shot.settleTicks() + WALK_STOP_LEAD.getOrDefault(shot.name(), 0);
        // Clamping the brake window to stopAt keeps c at or above zero when a shot settles in
        // fewer than 8 ticks.
        double brakeTicks = Math.min(WALK_BRAKE_TICKS, stopAt);
        double t = Math.min(timer, stopAt), c = stopAt - brakeTicks;
        if (t <= c) return t;
        double u = t - c;
        // Once braking starts the speed falls linearly from 1 to 0, so distance is c + u -
        // u²/(2b); at u = b that is c + b/2. With settleTicks 40, a lead of 24 and 8 brake ticks,
        // c = 56 and the walk ends at 60 ticks of travel.
        return c + u - u * u / (2 * brakeTicks);
    }

    private static double walkX(Shot shot) {
        double[] walk = WALK.get(shot.name());
        return walk == null || WALK_BOB_ONLY.contains(shot.name())
            ? 0.0 : walk[0] * walkTicks(shot);
    }

    private static double walkZ(Shot shot) {
        double[] walk = WALK.get(shot.name());
        return walk == null || WALK_BOB_ONLY.contains(shot.name())
            ? 0.0 : walk[1] * walkTicks(shot);
    }

    private static double shotX(Shot shot) {
        if (shot.world()) {
            return shot.dx() + walkX(shot);
        }
        // A water-relative shot's offsets are relative to the found water base, once it is known.
        if (isWaterRelative(shot) && waterBase(shot) != null) {
            return waterBase(shot)[0] + shot.dx() + walkX(shot);
        }
        return anchorX + shot.dx() + walkX(shot);
    }

    private static double shotZ(Shot shot) {
        if (shot.world()) {
            return shot.dz() + walkZ(shot);
        }
        if (isWaterRelative(shot) && waterBase(shot) != null) {
            return waterBase(shot)[2] + shot.dz() + walkZ(shot);
        }
        return anchorZ + shot.dz() + walkZ(shot);
    }

    /** Walk Y at the current placement tick; zero unless the walk has a third component. */
    private static double walkY(Shot shot) {
        double[] walk = WALK.get(shot.name());
        // Vertical walk is scaled by timer directly, while the horizontal walk uses
        // walkTicks(shot).
        return walk == null || walk.length < 3 || WALK_BOB_ONLY.contains(shot.name())
            ? 0.0 : walk[2] * timer;
    }

    private static double shotY(Shot shot) {
        if (shot.world()) {
            return shot.dy() + walkY(shot);
        }
        if (isWaterRelative(shot) && waterBase(shot) != null) {
            return waterBase(shot)[1] + shot.dy() + walkY(shot);
        }
        // A non-NaN absoluteY replaces the anchor height, while dy is still added as an offset on
        // top of it.
        double y = Double.isNaN(shot.absoluteY()) ? anchorY + shot.dy() : shot.absoluteY() + shot.dy();
        return y + walkY(shot);
    }

    /**
     * True when the integrated server's player is more than half a block away from this shot's
     * target on any axis, or when no player exists on the server yet.
     */
    private static boolean serverDrifted(Minecraft client, Shot shot) {
        IntegratedServer server = client.getSingleplayerServer();
        if (server == null) {
            // Without an integrated server there is nothing to compare, so the client pose alone
            // is taken as in place.
            return false; // no local server to be stale against
        }
        List<ServerPlayer> onServer = server.getPlayerList().getPlayers();
        if (onServer.isEmpty()) {
            // An empty player list counts as drifted, so callers keep waiting until a player
            // exists and is at the target.
            return true; // not spawned yet -> treat as stale
        }
        // Only the first listed player is compared.
        ServerPlayer me = onServer.get(0); // singleplayer: the one player
        double tx = shotX(shot);
        double ty = shotY(shot);
        double tz = shotZ(shot);
        return Math.abs(me.getX() - tx) > 0.5
            || Math.abs(me.getY() - ty) > 0.5
            || Math.abs(me.getZ() - tz) > 0.5;
    }

    /** Places the client player at the shot target and queues the server teleport and per-tick commands. */
    private static void place(Minecraft client, Shot shot) {
        if (client.player == null) {
            return;
        }
        double tx = shotX(shot);
        double ty = shotY(shot);
        double tz = shotZ(shot);
        float yaw = shot.yawAt(timer);
        // The water yaw offset is added only once the water base is known, the same condition
        // under which the position uses it.
        if (isWaterRelative(shot) && waterBase(shot) != null) {
            yaw += waterYawFor(shot);
        }
        double prevX = client.player.getX();
        double prevY = client.player.getY();
        double prevZ = client.player.getZ();
        float prevYaw = client.player.getYRot();
        client.player.snapTo(tx, ty, tz, yaw, shot.pitch());
        // Walking and turning shots keep the previous pose as the interpolation start.
        if (WALK.containsKey(shot.name()) && timer > 0) {
            client.player.xo = prevX;
            client.player.yo = prevY;
            client.player.zo = prevZ;
        }
        if (shot.yawRate() != 0.0F && timer > 0) {
            client.player.yRotO = prevYaw;
        }
        client.player.setYHeadRot(yaw);
        // Zero velocity keeps client physics from moving the player away from the snapped pose
        // before the frame renders.
        client.player.setDeltaMovement(0.0, 0.0, 0.0);
        IntegratedServer server = client.getSingleplayerServer();
        // Dimension prefix ("execute in <dimension> run ") from the shot's first such command.
        String prefix = "";
        for (String command : shot.commands()) {
            if (!command.startsWith("execute in ")) {
                continue;
            }
            // Only the first "execute in" command sets the prefix; if it has no " run " the prefix
            // stays empty and the search still stops there.
            int runAt = command.indexOf(" run ");
            if (runAt > 0) {
                prefix = command.substring(0, runAt + " run ".length());
            }
            break;
        }
        // The server teleport is re-issued only when the target moved beyond this tolerance.
        double tolerance = WALK.containsKey(shot.name()) ? 4.0 : 0.001;
        // Walking shots tolerate 4 blocks of drift before re-teleporting the server player, so the
        // server is not sent a teleport every tick of a walk; static shots use a near-zero
        // tolerance, so any real target change re-teleports. While lastPlaced is NaN every
        // comparison is false, and serverPlaced being false is what forces the first teleport.
        boolean moved = Math.abs(tx - lastPlacedX) > tolerance
            || Math.abs(ty - lastPlacedY) > tolerance
            || Math.abs(tz - lastPlacedZ) > tolerance;
        if (server != null && (!serverPlaced || moved)) {
            serverPlaced = true;
            lastPlacedX = tx;
            lastPlacedY = ty;
            lastPlacedZ = tz;
            String teleport = prefix + String.format(Locale.ROOT, "tp @a %.2f %.2f %.2f %.1f %.1f",
                tx, ty, tz, yaw, shot.pitch());
            server.execute(() -> {
                try {
                    server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), teleport);
                } catch (RuntimeException e) {
                    GalneFenClient.LOG.warn("autopilot: server teleport failed: {}", e.toString());
                }
            });
        }
        if (server != null) {
            // TICK: runs every tick, FROM:n: from tick n on, EVERY:n:a|b every n ticks alternating a and b.
            List<String> perTick = new ArrayList<>();
            for (String command : shot.commands()) {
                if (command.startsWith("TICK:")) {
                    perTick.add(prefix + command.substring(5));
                }
                if (command.startsWith("FROM:")) {
                    // Limit 3 keeps colons inside the command text; a non-numeric tick field
                    // throws NumberFormatException out of place().
                    String[] parts = command.split(":", 3);
                    if (timer >= Integer.parseInt(parts[1])) {
                        perTick.add(prefix + parts[2]);
                    }
                }
                if (command.startsWith("EVERY:")) {
                    String[] parts = command.split(":", 3);
                    // A period of zero or less is raised to 1, so the command fires every tick
                    // instead of dividing by zero.
                    int period = Math.max(1, Integer.parseInt(parts[1]));
                    String[] alternatives = parts[2].split("\\|", 2);
                    // Example: period 10 fires on ticks 0, 10, 20, 30; timer/period gives 0,1,2,3,
                    // so the first alternative runs on 0 and 20 and the second on 10 and 30.
                    // Without a "|" the single command runs every time.
                    if (timer % period == 0) {
                        perTick.add(prefix + (timer / period % 2 != 0 && alternatives.length >= 2
                            ? alternatives[1] : alternatives[0]));
                    }
                }
            }
            if (LOD_RELOAD_AT >= 0 && timer == LOD_RELOAD_AT && LodRenderer.enabled()) {
                LodRenderer lod = LodRenderer.get();
                lod.keepThroughReload("autopilot reload check at tick " + timer);
                lod.recaptureHeld();
            }
            if (!RESOURCE_RELOAD_AT.isEmpty()) {
                resourceReloadIfDue(timer);
            }
            if (!perTick.isEmpty()) {
                server.execute(() -> {
                    for (String command : perTick) {
                        try {
                            CommandSourceStack source = server.createCommandSourceStack()
                                .withCallback((success, result) -> {
                                    if (!success) {
                                        GalneFenClient.LOG.warn("autopilot: per-tick did not succeed: '{}'", command);
                                    }
                                });
                            server.getCommands().performPrefixedCommand(source, command);
                        } catch (RuntimeException e) {
                            GalneFenClient.LOG.warn("autopilot: per-tick '{}' threw: {}", command, e.toString());
                        }
                    }
                });
            }
        }
    }

    /** Fires the next RESOURCE_RELOAD_AT step once its delay has elapsed; a malformed delay ends the schedule. */
    private static void resourceReloadIfDue(int tick) {
        String[] steps = RESOURCE_RELOAD_AT.split(";");
        if (resourceReloadStep >= steps.length) {
            return;
        }
        // Splitting with limit 2 keeps any further commas inside the change part.
        String[] step = steps[resourceReloadStep].split(",", 2);
        int delay;
        try {
            delay = Integer.parseInt(step[0].trim());
        } catch (NumberFormatException e) {
            // A malformed delay ends the schedule by jumping the step index past the last step;
            // later calls return early.
            resourceReloadStep = steps.length;
            return;
        }
        // The clock counts calls, not world ticks, and only advances while a reload schedule is
        // set; delay 20 fires on the 20th call after the previous step, and a delay of 0 or less
        // fires on the next call.
        if (++resourceReloadClock < delay) {
            return;
        }
        resourceReloadClock = 0;
        resourceReloadStep++;
        Minecraft minecraft = Minecraft.getInstance();
        // The pack change and reload run on the client thread, because place() may be called off
        // it and the pack repository and reload belong to the client.
        minecraft.execute(() -> {
            if (step.length > 1) {
                String change = step[1].trim();
                PackRepository packs = minecraft.getResourcePackRepository();
                // "-id" removes; anything else is added, with one leading "+" stripped, so a bare
                // "id" also adds.
                boolean changed = change.startsWith("-") ? packs.removePack(change.substring(1))
                    : packs.addPack(change.replaceFirst("^\\+", ""));
                GalneFenClient.LOG.info("autopilot: resource pack change '{}' at tick {}: {}",
                    change, tick, changed ? "applied" : "no change");
            }
            GalneFenClient.LOG.info("autopilot: resource reload at tick {}", tick);
            minecraft.reloadResourcePacks();
        });
    }

    // Gamerules reasserted on every shot so time, weather, random ticks and mob spawning stay
    // frozen and command feedback is silent; CLOCK_RUNS leaves the time advancing.
    private static final boolean CLOCK_RUNS = Boolean.getBoolean("galnefen.autopilot.clock");
    // Last server teleport target; NaN until the first teleport.
    private static double lastPlacedX = Double.NaN;
    private static double lastPlacedY = Double.NaN;
    private static double lastPlacedZ = Double.NaN;

    // Runs a shot's gamerules and static posing commands once when the shot becomes current, then places the player.
    private static void applyShot(Minecraft client, Shot shot) {
        GalneFenClient.LOG.info("autopilot: shot {}", shot.name());
        // The water search runs at most once across all water shots, and only before the first of
        // them.
        if (WATER_SHOTS.contains(shot.name()) && !waterSearched) {
            findWater(client);
        }
        // Cleared so the first place() of the new shot always teleports the server player,
        // whatever the tolerance says.
        serverPlaced = false;
        IntegratedServer server = client.getSingleplayerServer();
        if (server != null) {
            server.execute(() -> {
                for (String gamerule : FROZEN_GAMERULES) {
                    // With CLOCK_RUNS only advance_time is left alone; the other rules are still
                    // applied.
                    if (CLOCK_RUNS && gamerule.startsWith("gamerule advance_time")) {
                        continue; // only the day/night clock is left running
                    }
                    try {
                        server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), gamerule);
                    } catch (RuntimeException e) {
                        GalneFenClient.LOG.warn("autopilot: gamerule '{}' failed: {}", gamerule, e.toString());
                    }
                }
                for (String command : shot.commands()) {
                    // EVERY: commands are not skipped here, so they also run once as whole command
                    // strings when the shot becomes current.
                    if (command.startsWith("TICK:") || command.startsWith("FROM:")) {
                        continue; // issued per tick from place()
                    }
                    try {
                        server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), command);
                    } catch (RuntimeException e) {
                        // A rejected posing command must not abort the shot's placement.
                        GalneFenClient.LOG.warn("autopilot: '{}' failed: {}", command, e.toString());
                    }
                }
            });
        }
        place(client, shot);
    }

    /**
     * Captures the pending shot, logging light, weather, entity draw, timing and camera
     * diagnostics before the screenshot, then advances the burst or clears the pending capture.
     */
    public static void captureIfPending(Minecraft client) {
        String planned = pendingCapture;
        if (planned == null) {
            return;
        }
        // The hitch counter advances before the burst skip check, so skipped ticks also count
        // toward HITCH_EVERY.
        if (HITCH_MS > 0 && ++hitchCounter % HITCH_EVERY == 0) {
            try {
                Thread.sleep(HITCH_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // Between burst frames: skip this tick without capturing.
        if (burstSkip > 0) {
            burstSkip--;
            return;
        }
        // Cleared on every capture attempt, including one that throws.
        captureWait = 0;
        try {
            LocalPlayer lp = client.player;
            if (lp != null && client.level != null) {
                // Column height at the player's block from the motion-blocking heightmap, logged
                // as surfaceY.
                int groundY = client.level.getHeight(
                        Heightmap.Types.MOTION_BLOCKING,
                        (int) Math.floor(lp.getX()), (int) Math.floor(lp.getZ()));
                // Sky and block light (0..15) at the eye block.
                BlockPos eyeBlock = BlockPos.containing(lp.getEyePosition());
                int eyeSky = client.level.getBrightness(LightLayer.SKY, eyeBlock);
                int eyeBlock_ = client.level.getBrightness(LightLayer.BLOCK, eyeBlock);
                GalneFenClient.LOG.info("autopilot: {} eyeSkyLight={}/15 eyeBlockLight={}/15",
                        planned, eyeSky, eyeBlock_);

                // Frame environment values the renderer used for this frame.
                NacreRenderer renderer = GalneFenClient.renderer();
                if (renderer != null) {
                    FrameUniforms.Frame frame = renderer.frame();
                    GalneFenClient.LOG.info(
                            "autopilot: {} wx rain={} thunder={} wetness={} biomeTemp={} eyeBrightness={} underwater={} cam={} yaw={}",
                            planned,
                            frame.rain,
                            frame.thunder,
                            frame.wetness,
                            frame.biomeTemperature,
                            frame.eyeBrightness,
                            frame.underwater,
                            client.player == null ? "-" : String.format("%.3f", client.player.getX()),
                            client.player == null ? "-" : String.format("%.2f", client.player.getYRot()));
                    GalneFenClient.LOG.info("autopilot: {} env heat={} stir={}",
                            planned, frame.heat, frame.stir);
                    GalneFenClient.LOG.info(
                            "autopilot: {} env heatY={} heatXZ=({}, {}) spread={} camY={}",
                            planned, frame.heatY, frame.heatX, frame.heatZ,
                            frame.heatSpread, frame.cameraPosition.y);
                }
                // Entity shadow and gbuffer draw counts for this frame (-1 without a renderer).
                NacreRenderer entityRenderer = GalneFenClient.renderer();
                GalneFenClient.LOG.info("autopilot: {} entityShadowDraws={} entityGbufferDraws={}",
                    planned, EntityDraws.lastShadowDraws(),
                    entityRenderer == null ? -1 : entityRenderer.lastEntityGbufferDraws());
                // Entity draws grouped by pipeline location and vertex format: draw and index counts.
                List<EntityDraws.Draw> entityFrame = EntityDraws.frame();
                if (!entityFrame.isEmpty()) {
                    LinkedHashMap<String, int[]> counts = new LinkedHashMap<>();
                    for (EntityDraws.Draw draw : entityFrame) {
                        // Keys combine the pipeline location with its first vertex format binding;
                        // the LinkedHashMap logs pipelines in first-seen order.
                        int[] cell = counts.computeIfAbsent(
                            draw.pipeline().getLocation() + " [" + draw.pipeline().getVertexFormatBinding(0) + "]",
                            k -> new int[2]);
                        // The first cell counts draws and the second sums index counts.
                        cell[0]++;
                        cell[1] += draw.indexCount();
                    }
                    GalneFenClient.LOG.info("autopilot: {} entityDraws={} pipelines={}",
                            planned, entityFrame.size(), counts.size());
                    counts.forEach((loc, c) -> GalneFenClient.LOG.info(
                            "autopilot:   {} draws={} indices={}", loc, c[0], c[1]));
                } else {
                    GalneFenClient.LOG.info("autopilot: {} entityDraws=0", planned);
                }
                if (RtShadow.requested()) {
                    GalneFenClient.LOG.info("autopilot: {} {}", planned, RtShadow.statsLine());
                }
                // Timing summaries, LOD stats and the renderer's capture probes.
                NacreRenderer timedRenderer = GalneFenClient.renderer();
                if (timedRenderer != null) {
                    GalneFenClient.LOG.info("autopilot: {} {}", planned,
                        timedRenderer.timer().summary());
                    GalneFenClient.LOG.info("autopilot: {} {}", planned,
                        timedRenderer.timer().summaryAverage());
                    GalneFenClient.LOG.info("autopilot: {} {}", planned,
                        LodRenderer.get().statsLine());
                    timedRenderer.probeExposure(planned);
                    timedRenderer.probeWaterRecord(planned);
                    timedRenderer.probeReflectRequest(planned);
                    timedRenderer.probeSceneHdr(planned);
                }
                GalneFenClient.LOG.info("autopilot: {} dynamic lights: {}",
                    planned, DynamicLights.describe());
                // Final camera pose, surface height and whether all sections have been rendered.
                GalneFenClient.LOG.info(
                        "autopilot: {} camera=({}, {}, {}) yaw={} pitch={} surfaceY={} chunksDone={}",
                        planned,
                        String.format("%.1f", lp.getX()),
                        String.format("%.1f", lp.getY()),
                        String.format("%.1f", lp.getZ()),
                        String.format("%.0f", lp.getYRot()),
                        String.format("%.0f", lp.getXRot()),
                        groundY,
                        client.levelRenderer != null && client.levelRenderer.hasRenderedAllSections());
            }
            // Grab the main render target once the upscale has run.
            RenderScale.afterUpscale(() -> Screenshot.grab(outDir.toFile(), planned, client.gameRenderer.mainRenderTarget(), 1,
                message -> GalneFenClient.LOG.info("autopilot: wrote {}", planned)));
        } catch (RuntimeException e) {
            // A failed capture is logged and the finally block still advances or releases the
            // burst, so one bad frame cannot stall the autopilot.
            GalneFenClient.LOG.error("autopilot: capture of {} failed", planned, e);
        } finally {
            // Advance the burst: more frames owed for this shot -> next name, re-arm skip. Else release.
            if (burstIndex + 1 < BURST) {
                burstIndex++;
                // With BURST_STRIDE 3 this skips two ticks, so burst frames land on every third
                // pending tick; a stride of 1 gives 0 and captures on consecutive ticks.
                burstSkip = BURST_STRIDE - 1;
                pendingCapture = String.format("%s.b%02d.png", burstShot, burstIndex);
            } else {
                pendingCapture = null;
            }
        }
    }

    private Autopilot() {}
}
