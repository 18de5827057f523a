package dev.galnefen.client.debug;

import dev.galnefen.client.DynamicLights;
import dev.galnefen.client.GalneFenClient;
import dev.galnefen.client.gpu.EntityDraws;
import dev.galnefen.client.gpu.NacreRenderer;
import dev.galnefen.client.gpu.RenderScale;
import dev.galnefen.client.lod.LodRenderer;
import dev.galnefen.client.rt.RtShadow;
import dev.galnefen.client.uniform.FrameUniforms;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.levelgen.Heightmap;

import org.jspecify.annotations.Nullable;

public final class Autopilot {

    private static Path outDir;
    private static int timer;
    private static int captureWait;
    // Placement tick at which the LOD renderer is kept through a reload and recaptured (-1 = off).
    private static final int LOD_RELOAD_AT = Integer.getInteger("galnefen.autopilot.lodReloadAt", -1);
    // Resource reload schedule: ';'-separated steps "delayTicks[,change]". Each step waits delayTicks
    // calls after the previous one; change "+id" adds pack id, "-id" removes it, then resources reload.
    private static final String RESOURCE_RELOAD_AT =
        System.getProperty("galnefen.autopilot.resourceReloadAt", "");
    private static int resourceReloadStep; // index of the next schedule step to fire
    private static int resourceReloadClock; // calls since the last step fired
    // Optional artificial stall: sleep HITCH_MS on every HITCH_EVERY-th pending capture tick (0 = off).
    private static final int HITCH_MS = Integer.getInteger("galnefen.autopilot.hitchMs", 0);
    /**
     * Values below 1 are raised to 1, so the modulo in captureIfPending never divides by zero.
     */
    private static final int HITCH_EVERY = Math.max(1, Integer.getInteger("galnefen.autopilot.hitchEvery", 12));
    private static int hitchCounter;
    // Burst capture (default 1 = single frame): BURST frames per shot, named <shot>.bNN.png.
    private static final int BURST = Math.max(1, Integer.getInteger("galnefen.autopilot.burst", 1));
    // Burst frames are captured every BURST_STRIDE ticks (default 1 = every tick).
    private static final int BURST_STRIDE = Math.max(1, Integer.getInteger("galnefen.autopilot.burstStride", 1));
    private static int burstIndex; // 0-based index of the frame currently pending
    private static int burstSkip; // ticks to skip before the next burst frame
    private static volatile @Nullable String burstShot; // base name used for burst frame file names

    // Player anchor: offsets of non-world, non-water shots are relative to it.
    private static double anchorX;
    private static double anchorY;
    private static double anchorZ;
    private static volatile @Nullable String pendingCapture;

    // Per-shot walk velocity per placement tick: x, z and optionally y.
    private static final Map<String, double[]> WALK = new HashMap<>();
    // Shots listed in WALK whose walk offsets are not applied.
    private static final Set<String> WALK_BOB_ONLY = new HashSet<>();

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
    private static final List<String> FROZEN_GAMERULES = List.of(
        "gamerule advance_time false", "gamerule advance_weather false",
        "gamerule random_tick_speed 0", "gamerule spawn_mobs false",
        "gamerule send_command_feedback false");
    private static boolean serverPlaced;
    private static boolean rdSwitched;
    private static int rdSwitchTick;
    // Last server teleport target; NaN until the first teleport.
    private static double lastPlacedX = Double.NaN;
    private static double lastPlacedY = Double.NaN;
    private static double lastPlacedZ = Double.NaN;

    // Shots placed relative to water found in the world.
    private static final Set<String> WATER_SHOTS = Set.of(
        "27_lake_underwater", "28_lake_shore", "83_lake_bob");
    private static boolean waterSearched;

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
