package dev.galnefen.client.debug;
import dev.galnefen.client.GalneFenClient;
import dev.galnefen.client.settings.GalneFenAdvancedScreen;
import dev.galnefen.client.settings.GalneFenCategoryScreen;
import dev.galnefen.client.settings.GalneFenConfig;
import dev.galnefen.client.settings.GalneFenOptionsScreen;
import dev.galnefen.client.settings.GalneFenSettings;
import dev.galnefen.client.settings.Setting;
import dev.galnefen.client.settings.SettingsAccess;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * Drives an automated screenshot run of the test world.
 */
public final class Autopilot {
    /** Settings tour progress: the current step and the ticks waited on it. */
    private static int tourStep;
    private static int tourWait;
    /** Pipeline generation and renderer when the tour started, to check later reloads against. */
    private static int tourGeneration;
    private static Object tourRenderer;

    private static final long SEED = Long.getLong("galnefen.autopilot.seed", 20260906L);
    private static final boolean BENCH = "1".equals(System.getProperty("galnefen.autopilot.bench"));
    private static boolean enabled;
    private static Path outDir;

    /** World position the run is anchored to. */
    private static double anchorX;
    private static double anchorY;
    private static double anchorZ;
    private static boolean anchored;

    /** How many of our commands named an id the registry does not have. */
    private static int unknownIdFailures = 0;
    /** How many of our commands did not run to a clean success. Incremented on the server thread. */
    private static volatile int commandFailures;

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

    // Whether the tour presses the real Quality widget and resets everything, or only drives SettingsAccess.
    private static final boolean TOUR_REAL_WIDGETS = !"false".equals(System.getProperty("galnefen.autopilot.tourRealWidgets"));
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
    private static final Set<String> WATER_SHOTS = Set.of("27_lake_underwater", "28_lake_shore", "83_lake_bob");
    /** Minimum water depth for a lake site. */
    private static final int WATER_MIN_DEPTH = 6;
    private static boolean waterSearched;
    private static @Nullable WaterSite lakeSite;

    /** A water site: a deep-water camera, a shore camera and the yaw they look along. */
    private record WaterSite(double[] deepCam, double[] shoreCam, float yaw) {}

    // ---- biome shots, placed relative to a searched biome ------------------------------------------
    private static final Set<String> BIOME_SHOTS = Set.of("37_biome_shore", "38_biome_down", "39_biome_eye",
        "41_biome_under");
    private static final @Nullable String BIOME_NAME = System.getProperty("galnefen.autopilot.biome");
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
    private static boolean fallSearched;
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
}
