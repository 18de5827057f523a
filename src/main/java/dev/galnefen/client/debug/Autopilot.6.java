package dev.galnefen.client.debug;

import com.mojang.datafixers.util.Pair;
import dev.galnefen.client.GalneFenClient;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.FluidState;

import org.jspecify.annotations.Nullable;

public final class Autopilot {

    private enum Phase {
        CREATE_WORLD,
        WAIT_WORLD,
        ANCHOR,
        SHOOTING,
        SETTINGS_TOUR,
        DONE,
        PREGEN_PAGE
    }

    private static final List<Shot> SHOTS = new ArrayList<>();
    private static boolean enabled;
    private static Phase phase = Phase.CREATE_WORLD;
    private static int shotIndex;
    private static int timer;
    private static double anchorX;
    private static double anchorY;
    private static double anchorZ;
    private static boolean testbedBuilt;
    private static boolean waterSearched;
    private static @Nullable WaterSite lakeSite;

    // A camera over deep water, a camera at the shore, and the yaw the shots face
    private record WaterSite(double[] deepCam, double[] shoreCam, float yaw) {}

    private static final @Nullable String BIOME_NAME = System.getProperty("galnefen.autopilot.biome");
    private static boolean biomeSearchStarted;
    private static boolean biomeSearchDone;
    private static boolean biomeReady;
    private static @Nullable BlockPos biomePos;
    private static double @Nullable [] biomeCentreCam;
    private static @Nullable WaterSite biomeSite;
    private static int biomeWait;
    private static int biomeTerrainTick = -1;
    private static boolean fallSearched;
    private static @Nullable WaterSite fallSite;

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
    private static int timeWait;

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

    private static final Map<String, double[]> WALK = new HashMap<>();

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

}
