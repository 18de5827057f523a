package dev.galnefen.client.debug;

import dev.galnefen.client.GalneFenClient;
import dev.galnefen.client.gpu.NacreRenderer;
import dev.galnefen.client.lod.LodPregen;
import dev.galnefen.client.lod.LodRenderer;
import dev.galnefen.client.settings.GalneFenConfig;
import dev.galnefen.client.settings.GalneFenPregenScreen;
import dev.galnefen.client.settings.GalneFenSettings;
import dev.galnefen.client.settings.SettingsAccess;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.levelgen.Heightmap;

import org.jspecify.annotations.Nullable;

/**
 * Scripted capture driver: creates or loads a world, anchors the camera, settles and captures each
 * shot in SHOTS, then optionally shows the pregen page and the settings tour before stopping the
 * game. All state is static and advanced once per client tick by tick().
 */
public final class Autopilot {

    private enum Phase { CREATE_WORLD, WAIT_WORLD, ANCHOR, SHOOTING, SETTINGS_TOUR, DONE, PREGEN_PAGE }

    /** Runs the settings screen tour after the scripted shots. */
    private static final boolean SETTINGS_TOUR = Boolean.getBoolean("galnefen.autopilot.settingsTour");
    private static int tourStep;
    private static int tourWait;

    /** Benchmark mode: builds the water bench pool before shooting. */
    private static final boolean BENCH = "1".equals(System.getProperty("galnefen.autopilot.bench"));

    private static final List<Shot> SHOTS = new ArrayList<>();
    private static boolean enabled;
    private static Path outDir;
    private static Phase phase = Phase.CREATE_WORLD;
    private static boolean worldRequested;
    private static int createWait;
    private static int shotIndex;
    private static int timer;
    private static int worldWait;
    private static boolean captureRequested;
    private static int captureWait;
    /**
     * coverLast starts at -1 so the first covered count read always counts as a change and resets
     * coverStable.
     */
    private static int coverLast = -1, coverStable, coverWait;
    /** Cap, in ticks, on the wait for a settled cover; the shot is captured anyway afterwards. */
    private static final int COVER_MAX_WAIT =
            Integer.getInteger("galnefen.autopilot.coverMaxWait", 600);
    /** Frames captured per shot (default 1). */
    private static final int BURST =
            Math.max(1, Integer.getInteger("galnefen.autopilot.burst", 1));
    private static int burstIndex;
    /** Name of the shot whose burst is being captured. */
    private static volatile @Nullable String burstShot;

    private static double anchorX, anchorY, anchorZ;
    /** File name of the capture waiting to be taken; null when none is pending. */
    private static volatile @Nullable String pendingCapture;

    /** Pose used while anchoring. */
    private static final Shot ANCHOR_SHOT =
            new Shot("anchor", List.of(), 0, 0, 1);
    private static boolean testbedBuilt;
    private static int benchAttempts;
    private static volatile boolean testbedReady;
    /** Set once sky light has reached the pool floor (or the wait ran out). */
    private static boolean testbedLit;
    private static int litWait;

    /** Whether the fall search has run. */
    private static boolean fallSearched;

    /** Walk positions keyed by shot name; shots listed here skip the cover wait. */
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
                // With bench on, this log waits until the testbed is built so it is written once,
                // not on every retry tick.
                if (!BENCH || testbedBuilt) {
                    GalneFenClient.LOG.info("autopilot: anchored at ({}, {}, {}) after {} ticks",
                            (int) anchorX, (int) anchorY, (int) anchorZ, timer);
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

}
