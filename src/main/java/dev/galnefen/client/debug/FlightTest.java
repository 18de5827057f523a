package dev.galnefen.client.debug;

import static dev.galnefen.client.GalneFenClient.LOG;

import java.util.Locale;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;

/**
 * Teleports the player in a straight line at a fixed speed:
 *
 * <pre>-Dgalnefen.flight=12
 * -Dgalnefen.flight.seconds=60</pre>
 *
 * distance flown is {@code speed * seconds}.
 */
public final class FlightTest {

    /** Blocks per second. Zero leaves the flight off. */
    private static final double SPEED = Double.parseDouble(System.getProperty("galnefen.flight", "0"));
    /** How long to fly, in seconds. */
    private static final double SECONDS = Double.parseDouble(System.getProperty("galnefen.flight.seconds", "60"));

    private static boolean armed;
    private static boolean started;
    private static boolean done;
    private static int ticks;
    /** Ticks waited in the world before the start position is recorded. */
    private static int settle;

    private static double x0, y0, z0, yaw, pitch;

    public static void init() {
        // Zero or negative speeds leave the flight disarmed.
        armed = SPEED > 0.0;
        if (!armed) return;
        ClientTickEvents.END_CLIENT_TICK.register(FlightTest::tick);
        LOG.info("flight: armed at {} blocks/s for {} s", SPEED, SECONDS);
    }

    /** True once it has started and before it finishes. */
    public static boolean flying() {
        return armed && started && !done;
    }

    /** Distance requested so far, in blocks. Zero until the flight starts. */
    public static double travelled() {
        // Based on ticks, not measured movement; 12 blocks/s after 40 ticks gives 24 blocks.
        return started ? SPEED * ticks / 20.0 : 0.0;
    }

    private static void tick(Minecraft mc) {
        if (!armed || done) return;
        IntegratedServer server = mc.getSingleplayerServer();
        if (mc.level == null || mc.player == null || server == null) return;

        // settle keeps counting after the start, but only its first 80 ticks matter.
        if (++settle < 80) return; // ~4 s at 20 TPS
        if (!started) {
            started = true;
            x0 = mc.player.getX();
            y0 = mc.player.getY();
            z0 = mc.player.getZ();
            // The direction can be overridden; otherwise the player's current yaw is used.
            yaw = Double.parseDouble(System.getProperty("galnefen.flight.yaw", String.valueOf(mc.player.getYRot())));
            pitch = mc.player.getXRot();
            // Spectator mode lets the player pass through terrain along the way.
            run(server, "gamemode spectator @a");
            LOG.info("flight: start ({}, {}, {}) yaw {}", x0, y0, z0, yaw);
        }

        ticks++;
        double dist = SPEED * ticks / 20.0;
        // The flight ends on the first tick past SPEED * SECONDS; with 12 and 60 that is 720
        // blocks, reached after 1200 ticks, so the final tick is 1201.
        if (dist > SPEED * SECONDS) {
            done = true;
            LOG.info("flight: finished after {} blocks", String.format(Locale.ROOT, "%.1f", dist));
            return;
        }
        double rad = Math.toRadians(yaw);
        // Follows the game's yaw convention: yaw 0 points toward +Z and yaw 90 toward -X.
        double x = x0 - Math.sin(rad) * dist;
        double z = z0 + Math.cos(rad) * dist;
        // Height stays at y0 for the whole flight, and the pitch is the one captured at start.
        run(server, String.format(Locale.ROOT, "tp @a %.3f %.3f %.3f %.1f %.1f", x, y0, z, yaw, pitch));
    }

    private static void run(IntegratedServer server, String command) {
        server.execute(() -> {
            try {
                server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), command);
            } catch (RuntimeException e) {
                LOG.warn("flight: '{}' failed: {}", command, e.toString());
            }
        });
    }
}
