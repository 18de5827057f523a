package dev.galnefen.client.debug;

import com.mojang.blaze3d.platform.InputConstants;

import dev.galnefen.client.GalneFenClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;

/**
 * A debug bench for water rendering: builds a test pond at a fixed spot in a
 * singleplayer world and steps the camera through a set of views.
 *
 * Enabled with {@code -Dgalnefen.bench=1}; stands down when the
 * autopilot is running.
 */
public final class WaterBench {

    /** Centre of the pond. */
    public static final int CX = 400, CZ = 400;
    public static final int Y = 80;                 // the surface
    public static final int POND = 20;              // half-width -- 40 m across

    /** Where to stand, relative to the pond centre and surface, and where to look. */
    public record View(String name, double dx, double dy, double dz,
                       float yaw, float pitch) {}

    /** The views, stepped through with the next/previous keys. */
    public static final List<View> VIEWS = List.of(
        new View("E shore, across the pond",     POND + 4,   1.8,   0,   90,  6),
        new View("W shore, across the pond",    -POND - 4,   1.8,   0,  -90,  6),
        new View("N shore, over the shelf",      0,         1.8, -POND - 4, 0,   6),
        new View("S shore, toward the fall",     0,         1.8,  POND + 4, 180, 6),
        // Grazing, low over the water.
        new View("grazing, eye 0.9 m",          34,         0.9,  34,  135,  1.5f),
        // High, looking down across the pond.
        new View("high 20 m, 40 deg down",      28,        20,   28,  135, 40),
        new View("top down, 34 m",        0,       34,   0,    0,  89),
        // Up through the surface from below.
        new View("underwater, up at the window", 0,       -2,   0,    0, -38),
        // Level and underwater, along the floor.
        new View("underwater, along the floor",  0,      -2.6,  8,    0,   0),
        // The waterfall.
        new View("the fall, 11 m off",          20,        1.6, -1,  145,   8),
        // Open water.
        new View("rings, 15 m of open water",   12,        1.5,  6,  180, 12),
        // The shore seam, low and close.
        new View("the waterline",                0,        1.2, -19,   0,  14),
        // The stream into the pond.
        new View("the stream mouth",           -28,        5,  -14,  -41, 25),
        // Sun views: the pose is recomputed from the clock every time a SUN
        // entry is visited, so these values are not used.
        new View("SUN",                          0,        0,    0,    0,   0),
        new View("SUN BEHIND",                   0,        0,    0,    0,   0)
    );

    private static boolean enabled;
    private static boolean built;
    private static int settle;

    /** The view currently on screen, for relative commands and for the chat. */
    private static int index;
    /** Key states from the previous tick, one slot per bound key. */
    private static final boolean[] wasDown = new boolean[8];

    /** Picks between the two key layouts below. */
    private static final boolean GLFW_KEYS = Boolean.parseBoolean(System.getProperty("galnefen.bench.glfwKeys", "true"));
    private static final int K_NEXT = GLFW_KEYS ? 93 : 48, K_PREV = GLFW_KEYS ? 91 : 47,
                             K_BUILD = GLFW_KEYS ? 92 : 49, K_TIME = GLFW_KEYS ? 59 : 51,
                             K_NOON = GLFW_KEYS ? 39 : 52, K_WHERE = GLFW_KEYS ? 46 : 55;

    private WaterBench() {}

    public static void init() {
        // Only the exact value "1" enables the bench. Any other value leaves it off and registers
        // no tick handler.
        enabled = "1".equals(System.getProperty("galnefen.bench"));
        if (!enabled) return;

        // Two directors will not drive one camera.
        if ("1".equals(System.getProperty("galnefen.autopilot"))) {
            GalneFenClient.LOG.warn("bench: ignored, the autopilot owns the camera");
            enabled = false;
            return;
        }

        // The handler is registered once, only when enabled, and runs at the end of every client
        // tick.
        ClientTickEvents.END_CLIENT_TICK.register(WaterBench::tick);
        GalneFenClient.LOG.info("water bench armed at ({}, {}, {}): ] next view, [ previous, \\ rebuild, ; +1000 ticks, ' noon/sunset, . where",
            CX, Y, CZ);
    }

    private static void tick(Minecraft mc) {
        if (!enabled) return;
        IntegratedServer server = mc.getSingleplayerServer();
        // Nothing happens until a singleplayer world and player exist, so the bench does nothing
        // on multiplayer servers.
        if (mc.level == null || mc.player == null || server == null) return;

        if (!built) {
            // Give the world time to load: set up the player first, build later.
            if (++settle == 20) {
                // Commands must run on the server thread, so they are queued there rather than run
                // from the client tick.
                server.execute(() -> {
                    run(server, "gamemode creative @a");
                    run(server, String.format(Locale.ROOT, "forceload add %d %d %d %d",
                        CX - 96, CZ - 96, CX + 96, CZ + 96));
                    run(server, String.format(Locale.ROOT, "tp @a %d %d %d 0 20", CX, Y + 30, CZ));
                });
                return;
            }
            // settle counts client ticks. At tick 20 the player is set up, and at tick 100 the
            // pond is built. settle is then reused from 0 as the delay before the first view.
            if (settle < 100) return;
            built = true;
            build(server);
            // After the fill, so the pond can not rain, spawn, or age crops.
            server.execute(() -> {
                run(server, "gamerule advance_weather false");
                run(server, "gamerule spawn_mobs false");
                run(server, "gamerule random_tick_speed 0");
                run(server, "time set noon");
            });
            settle = 0;
            return;
        }
        if (settle < 40) {
            // About 40 ticks after the build, the first view is shown once the fills have had time
            // to land.
            if (++settle == 40) go(mc, 0);
            return;
        }

        // Keys are ignored while the mouse is free, so typing in chat or a menu does not move the
        // camera.
        if (!mc.mouseHandler.isMouseGrabbed()) return;

        if (edge(mc, 0, K_NEXT)) go(mc, index + 1);
        if (edge(mc, 1, K_PREV)) go(mc, index - 1);
        // Rebuild in place, without relaunching.
        if (edge(mc, 2, K_BUILD)) { build(mc.getSingleplayerServer()); say(mc, "bench rebuilt"); }
        // Step the clock 1000 ticks forward.
        if (edge(mc, 3, K_TIME)) {
            // floorMod wraps past the end of the day, so 23500 steps to 500.
            long t = Math.floorMod(mc.level.getOverworldClockTime() + 1000, 24000);
            server.execute(() -> run(server, "time set " + t));
            say(mc, String.format(Locale.ROOT, "time %d (%s)", t, clockName(t)));
        }
        // Jump between noon and sunset, from wherever you stand.
        if (edge(mc, 4, K_NOON)) {
            long now = Math.floorMod(mc.level.getOverworldClockTime(), 24000);
            // Times before 9000 jump to 12000, and anything later returns to 6000.
            long t = now < 9000 ? 12000 : 6000;   // before 9000 -> sunset, else noon
            server.execute(() -> run(server, "time set " + t));
            say(mc, "time " + t + " (" + clockName(t) + ")");
        }
        if (edge(mc, 5, K_WHERE)) {
            say(mc, String.format(Locale.ROOT, "%.2f %.2f %.2f  yaw %.1f pitch %.1f  |  view %d/%d %s",
                mc.player.getX(), mc.player.getY(), mc.player.getZ(),
                mc.player.getYRot(), mc.player.getXRot(), index + 1, VIEWS.size(), VIEWS.get(index).name()));
        }
    }

    /** MC's day: 0 dawn, 6000 noon, 12000 sunset, 18000 midnight. For the chat and log lines. */
    private static String clockName(long t) {
        if (t < 1000) return "dawn";
        if (t < 5000) return "morning";
        if (t < 7000) return "noon";
        if (t < 11000) return "afternoon";
        if (t < 13000) return "sunset";
        if (t < 23000) return "night";
        return "pre-dawn";
    }

    /**
     * Each key needs its own slot, so that holding it fires only once, on the press. The array has
     * 8 slots and six are in use.
     */
    private static boolean edge(Minecraft mc, int slot, int key) {
        boolean now = InputConstants.isKeyDown(key);
        boolean fired = now && !wasDown[slot];
        wasDown[slot] = now;
        return fired;
    }

    private static void say(Minecraft mc, String s) {
        if (mc.player != null) mc.player.sendSystemMessage(Component.literal("§b[bench] §r" + s));
        GalneFenClient.LOG.info("bench: {}", s);
    }

    /**
     * Where to stand for the SUN views: on the sun's side of the pond, or on the
     * opposite side when behind. The sun direction is modelled as
     * (skew, sin, cos) of the day angle. Returns x, y, z, yaw, pitch.
     */
    public static double[] sunView(long clockTime, boolean sunBehind) {
        // theta is the day fraction as an angle: 0 ticks gives 0, 6000 gives pi/2 (sin 1, the sun
        // overhead), 12000 gives pi. The clock is wrapped first, so any day count works.
        double theta = 2.0 * Math.PI * (Math.floorMod(clockTime, 24000) / 24000.0);
        // The sun's direction is tilted in x by a fixed skew.
        double skew = 0.42;
        double ux = skew, uy = Math.sin(theta), uz = Math.cos(theta);
        double n = Math.sqrt(ux * ux + uy * uy + uz * uz);
        ux /= n; uy /= n; uz /= n;
        // Project to horizontal to place the shooter on the ground.
        double hx = ux, hz = uz;
        // The floor keeps the divide finite if the horizontal part ever vanishes. With the fixed
        // 0.42 skew in x it always stays well above 1e-6.
        double hlen = Math.max(Math.hypot(hx, hz), 1e-6);
        hx /= hlen; hz /= hlen;          // sun horizontal unit
        double dir = sunBehind ? -1 : 1; // SUN stands on the sun side, BEHIND opposite
        double standR = POND + 6;
        double eyeY = Y + 1.8;
        double sx = CX + dir * hx * standR, sz = CZ + dir * hz * standR;
        // Face the pond centre; behind, pitch up toward the sun, at most 25 degrees.
        double yaw = Math.toDegrees(Math.atan2(-(sunBehind ? hx : -hx), sunBehind ? hz : -hz));
        // The clamp holds the sun angle at or above asin(-0.2), about -11.5 degrees, once the sun
        // has set. Negative pitch looks up, so BEHIND tilts the camera toward the sun, by at most
        // 25 degrees.
        double sunUp = Math.toDegrees(Math.asin(Math.max(uy, -0.2)));
        double pitch = sunBehind ? -Math.min(sunUp, 25.0) : 6.0;
        return new double[]{sx, eyeY, sz, yaw, pitch};
    }

    private static void go(Minecraft mc, int i) {
        // floorMod wraps both ways over the 15 views, so going back from view 0 lands on the last
        // one.
        index = Math.floorMod(i, VIEWS.size());
        View v = VIEWS.get(index);
        double x, y, z; float yaw, pitch;
        if (v.name().startsWith("SUN")) {
            // Only the exact name "SUN" stands on the sun side. Any other name starting with SUN
            // is treated as BEHIND.
            double[] s = sunView(mc.level.getOverworldClockTime(), v.name().equals("SUN"));
            x = s[0]; y = s[1]; z = s[2]; yaw = (float) s[3]; pitch = (float) s[4];
        } else {
            x = CX + v.dx(); y = Y + v.dy(); z = CZ + v.dz(); yaw = v.yaw(); pitch = v.pitch();
        }
        String cmd = String.format(Locale.ROOT, "tp @a %.2f %.2f %.2f %.1f %.1f", x, y, z, yaw, pitch);
        IntegratedServer server = mc.getSingleplayerServer();
        if (server != null) server.execute(() -> run(server, cmd));
        // Locally too, so the first frame is right.
        mc.player.snapTo(x, y, z, yaw, pitch);
        mc.player.setYHeadRot(yaw);
        // Leftover motion is cleared so the player does not drift off the pose.
        mc.player.setDeltaMovement(0, 0, 0);
        say(mc, String.format(Locale.ROOT, "[%d/%d] %s", index + 1, VIEWS.size(), v.name()));
    }

    // --- the build ---

    /**
     * Builds the pond and its fixtures as a list of commands, runs them on the
     * server thread once the surrounding chunks are generated, then probes the
     * water depths.
     */
    public static void build(IntegratedServer server) {
        // A null server, as on a multiplayer connection, makes the rebuild key do nothing.
        if (server == null) return;
        List<String> cmds = new ArrayList<>();

        // --- 1. Clear the site and lay the ground, in 40-block bands so that no
        //        single fill is huge.
        int r = 64;
        int x0 = CX - r, x1 = CX + r, z0 = CZ - r, z1 = CZ + r;
        // The site spans z 336..464 in bands starting at 336, 376, 416 and 456. The last band is
        // clipped to z1. Air is cleared in 4-high slices, Y+1..Y+12, as 81-84, 85-88 and 89-92.
        for (int zs = z0; zs <= z1; zs += 40) {
            for (int ys = Y + 1; ys <= Y + 12; ys += 4)
                cmds.add(fill(x0, ys, zs, x1, Math.min(ys + 3, Y + 12),
                    Math.min(zs + 39, z1), "air"));
            cmds.add(fill(x0, Y - 4, zs, x1, Y, Math.min(zs + 39, z1), "smooth_stone"));
        }

        // Open sky over the middle.
        for (int ys = Y + 13; ys <= Y + 40; ys += 4)
            cmds.add(fill(CX - 24, ys, CZ - 24, CX + 24, Math.min(ys + 3, Y + 40), CZ + 24, "air"));

        // --- 2. The basin: a stone floor under gravel, one block wider than the water.
        cmds.add(fill(CX - POND - 1, Y - 8, CZ - POND - 1, CX + POND + 1, Y - 8, CZ + POND + 1, "smooth_stone"));
        cmds.add(fill(CX - POND - 1, Y - 7, CZ - POND - 1, CX + POND + 1, Y, CZ + POND + 1, "gravel"));
        // Water in bands, each one deeper than the last toward +Z.
        int[] depths = {1, 2, 3, 4};
        for (int b = 0; b < depths.length; b++) {
            // Band b starts at z = 380 + 10*b (380, 390, 400, 410), and every fill runs to CZ +
            // POND. Each later, deeper band therefore overwrites the tail of the one before. The
            // final depth grows toward +Z in 10-block strips.
            int bz = CZ - POND + b * (2 * POND / depths.length);
            // The fill runs from Y - d up to Y inclusive, so a band of depth d holds d + 1 water
            // blocks. That is the count the probe expects.
            cmds.add(fill(CX - POND, Y - depths[b], bz, CX + POND, Y, CZ + POND, "water"));
        }

        // A sand bank stepping up out of the west side.
        for (int s = 0; s < 5; s++)
            cmds.add(fill(CX - POND - 1 - s * 3, Y - 4 + s, CZ - POND,
                CX - POND + 1 - s * 3, Y - 4 + s, CZ + POND, "sand"));

        // Two brick pillars topped with water: the falls.
        cmds.add(fill(412, 76, 391, 412, 89, 391, "stone_bricks"));
        cmds.add(set(412, 90, 391, "water"));
        cmds.add(fill(416, 76, 391, 416, 89, 391, "stone_bricks"));
        cmds.add(set(416, 90, 391, "water"));
        // A blue glass wall on the east edge.
        cmds.add(fill(420, 81, 387, 420, 87, 395, "blue_stained_glass"));

        // The stream: stone steps down toward the pond, a channel cut into each top.
        for (int s = 0; s < 5; s++) {
            // Steps run from x 364 to 378, three wide. Their tops fall from Y+6 to Y+2 toward the
            // pond, and a 3-wide channel is cut into each top.
            int sx = 364 + s * 3, sy = Y + 1, sz = CZ - 6;
            cmds.add(fill(sx, sy, sz - 2, sx + 2, sy + (5 - s), sz + 2, "smooth_stone"));
            cmds.add(fill(sx, sy + (5 - s), sz - 1, sx + 2, sy + (5 - s), sz + 1, "air"));
        }
        // Open the channel's mouth.
        cmds.add(fill(379, 81, CZ - 7, 379, 81, CZ - 5, "air"));
        cmds.add(String.format(Locale.ROOT, "summon minecraft:oak_boat %d.5 %d %d.5", 365, 88, CZ - 6));
        // The source, on the top step.
        cmds.add(set(364, 87, CZ - 6, "water"));

        // Coloured posts at the four corners.
        String[] colours = {"white_concrete", "red_concrete", "yellow_concrete", "black_concrete"};
        int[][] corners = {{-1, -1}, {1, -1}, {1, 1}, {-1, 1}};
        for (int c = 0; c < 4; c++) {
            // Posts stand 23 blocks out from the centre, just beyond the basin rim at 21, so they
            // are at x and z of 377 and 423.
            int px = CX + corners[c][0] * (POND + 3), pz = CZ + corners[c][1] * (POND + 3);
            cmds.add(fill(px, Y + 1, pz, px, Y + 9, pz, colours[c]));
        }

        // The count is reset before the commands are queued. The callbacks increment it on the
        // server thread, and it is volatile so other threads read the latest value.
        commandFailures = 0;
        server.execute(() -> {
            ServerLevel level = server.overworld();
            // Generate the chunks around the pond before filling them.
            int cx0 = (CX >> 4) - 6, cx1 = (CX >> 4) + 6, cz0 = (CZ >> 4) - 6, cz1 = (CZ >> 4) + 6;
            for (int cx = cx0; cx <= cx1; cx++)
                for (int cz = cz0; cz <= cz1; cz++)
                    level.getChunk(cx, cz);
            GalneFenClient.LOG.info("bench: generated {} chunks around ({}, {})",
                (cx1 - cx0 + 1) * (cz1 - cz0 + 1), CX, CZ);
            for (String c : cmds) run(server, c);
            GalneFenClient.LOG.info("bench: built {} commands at ({}, {}, {}), {} rejected",
                cmds.size(), CX, Y, CZ, commandFailures);
            probeBathymetry(level);
        });
    }

    /**
     * Counts the water blocks down from the surface in the middle of each depth
     * band; a band of depth d should hold d + 1.
     */
    private static void probeBathymetry(ServerLevel level) {
        int[] depths = {1, 2, 3, 4};
        StringBuilder sb = new StringBuilder();
        int bad = 0;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int b = 0; b < depths.length; b++) {
            // The offset adds half a band width (5) to reach the band's middle: z = 385, 395, 405,
            // 415. This keeps the probe away from the overlap edges.
            int bz = CZ - POND + b * (2 * POND / depths.length) + 2 * POND / depths.length / 2;
            int measured = 0;
            // The 24-block cap stops the count in a column with no floor, where water could run
            // far down. Such a column reads as deeper than designed rather than looping on.
            for (int y = Y; y > Y - 24 && level.getFluidState(pos.set(CX, y, bz)).is(FluidTags.WATER); y--)
                measured++;
            sb.append(String.format(Locale.ROOT, "z=%d %d/%d  ", bz, measured, depths[b] + 1));
            if (measured != depths[b] + 1) bad++;
        }
        // This is written only after a probe, so -1 keeps meaning that no probe has run yet.
        bathymetryFailures = bad;
        if (bad == 0) {
            GalneFenClient.LOG.info("bench: bathymetry OK -- {}", sb.toString().trim());
        } else {
            GalneFenClient.LOG.error("bench: BATHYMETRY WRONG in {} of {} bands -- {} (measured/designed; a pond with no floor looks like a deep pond)",
                bad, depths.length, sb.toString().trim());
        }
    }

    private static String fill(int x1, int y1, int z1, int x2, int y2, int z2, String block) {
        return String.format(Locale.ROOT, "fill %d %d %d %d %d %d %s", x1, y1, z1, x2, y2, z2, block);
    }

    private static String set(int x, int y, int z, String block) {
        return String.format(Locale.ROOT, "setblock %d %d %d %s", x, y, z, block);
    }

    /** Depth bands that came out wrong in the last probe; 0 means working. */
    private static volatile int bathymetryFailures = -1; // -1 until the probe reports

    public static int lastBathymetryFailures() { return bathymetryFailures; }

    // Commands that did not succeed in the last build, air fills excluded.
    private static volatile int commandFailures;

    public static int lastFailures() {
        return commandFailures;
    }

    private static void run(IntegratedServer server, String command) {
        try {
            // A callback counts every command that does not succeed. An air fill
            // that matches nothing is expected, not a fault, so it is not flagged.
            boolean isAirFill = command.startsWith("fill") && command.endsWith(" air");
            // The callback fires per command with its success flag. This is how rejected commands
            // are counted without parsing any output.
            CommandSourceStack src = server.createCommandSourceStack().withCallback((success, result) -> {
                if (!success && !isAirFill) {
                    commandFailures++;
                    GalneFenClient.LOG.warn("bench: command did not succeed: '{}'", command);
                }
            });
            server.getCommands().performPrefixedCommand(src, command);
        } catch (RuntimeException e) {
            GalneFenClient.LOG.warn("bench: '{}' failed: {}", command, e.toString());
        }
    }
}
