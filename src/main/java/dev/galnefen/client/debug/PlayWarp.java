package dev.galnefen.client.debug;

import static dev.galnefen.client.GalneFenClient.LOG;

import java.util.List;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.CommandSourceStack;

/**
 * Moves the player to a fixed position once they are in a single-player world, and puts them
 * in creative mode.
 *
 * {@code -Dgalnefen.warp=x,y,z[,yaw,pitch]}
 *
 * The warp waits {@link #SETTLE_TICKS} ticks in the world before it runs.
 */
public final class PlayWarp {

    private static String spec;
    private static boolean done;
    private static int waited;

    /** Ticks to wait in the world before moving the player. */
    private static final int SETTLE_TICKS = 40;

    private PlayWarp() {}

    public static void init() {
        String s = System.getProperty("galnefen.warp");
        if (s == null || s.isBlank()) return;
        // The autopilot owns the camera for the whole run.
        if ("1".equals(System.getProperty("galnefen.autopilot"))) {
            LOG.warn("warp: ignored, the autopilot owns the camera");
            return;
        }
        spec = s.trim();
        ClientTickEvents.END_CLIENT_TICK.register(PlayWarp::tick);
        LOG.info("warp armed: {}", spec);
    }

    private static void tick(Minecraft mc) {
        if (done || spec == null) return;
        IntegratedServer server = mc.getSingleplayerServer();
        if (mc.level == null || mc.player == null || server == null) return;

        if (++waited < SETTLE_TICKS) return;
        // done is set before parsing, so a malformed spec is reported once and never retried.
        done = true;

        String[] parts = spec.split(",");
        if (parts.length < 3) {
            LOG.warn("warp: '{}' is not x,y,z[,yaw,pitch]", spec);
            return;
        }
        String tp = parts[0].trim() + " " + parts[1].trim() + " " + parts[2].trim();
        // With exactly four parts, the rotation is dropped and the fourth value is ignored.
        String rot = parts.length >= 5 ? " " + parts[3].trim() + " " + parts[4].trim() : "";

        // The server commands run on the server thread; the client-side move below happens now,
        // before they complete.
        server.execute(() -> {
            // Unless warp.freeze is set, the world's rules are set back to their defaults first.
            if (!"1".equals(System.getProperty("galnefen.warp.freeze"))) {
                // THAW must run before the optional time setting, because it re-enables
                // advance_time, which warp.timeFreeze may then turn off again.
                for (String c : THAW) run(server, c);
            }
            run(server, "gamemode creative @a");
            String time = System.getProperty("galnefen.warp.time");
            if (time != null && !time.isBlank()) {
                run(server, "time set " + time.trim());
                if ("1".equals(System.getProperty("galnefen.warp.timeFreeze"))) {
                    run(server, "gamerule advance_time false");
                }
            }
            run(server, "tp @a " + tp + rot);
            LOG.info("warp: placed at {}{}", tp, rot);
        });

        // Move the client player at once as well; without a rotation the current one is kept.
        if (mc.player != null) {
            try {
                String[] p = spec.split(",");
                // Parsing can fail here even after the server teleport was queued; only the
                // client-side move is skipped.
                float yaw = p.length >= 5 ? Float.parseFloat(p[3].trim()) : mc.player.getYRot();
                float pitch = p.length >= 5 ? Float.parseFloat(p[4].trim()) : mc.player.getXRot();
                mc.player.snapTo(Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim()),
                    Double.parseDouble(p[2].trim()), yaw, pitch);
                mc.player.setYHeadRot(yaw);
                mc.player.setDeltaMovement(0.0, 0.0, 0.0);
            } catch (NumberFormatException e) {
                LOG.warn("warp: '{}' is not numeric", spec);
            }
        }
    }

    // Game rules a frozen world may have turned off, set back to their defaults.
    private static final List<String> THAW = List.of(
        "gamerule advance_time true",
        "gamerule advance_weather true",
        "gamerule random_tick_speed 3",
        "gamerule spawn_mobs true",
        "gamerule send_command_feedback true"
    );

    private static void run(IntegratedServer server, String command) {
        try {
            // Log commands that did not succeed.
            CommandSourceStack src = server.createCommandSourceStack().withCallback((ok, result) -> {
                if (!ok) LOG.warn("warp: command did not succeed: '{}'", command);
            });
            server.getCommands().performPrefixedCommand(src, command);
        } catch (RuntimeException e) {
            LOG.warn("warp: '{}' failed: {}", command, e.toString());
        }
    }
}
