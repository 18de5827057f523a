package dev.galnefen.client.debug;

import static dev.galnefen.client.GalneFenClient.LOG;

import dev.galnefen.client.gpu.GpuTimer;

import java.util.concurrent.atomic.AtomicInteger;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.level.gamerules.GameRules;

/**
 * Stops the day cycle and the weather at a fixed time for a profiling run.
 *
 * <p>Both rules are turned off once the world is joined and set back when the player
 * disconnects.</p>
 */
public final class ProfileSetup {

    private static boolean armed;
    private static boolean done;
    private static boolean frozen;
    /** What the world had before the freeze, so thaw can put it back. */
    private static volatile boolean prevTime = true;
    private static volatile boolean prevWeather = true;
    /**
     * When {@code false}, the previous rules are not read and thaw sets both back to
     * {@code true}.
     */
    private static final boolean RESTORE_RULES = !"false".equals(
        System.getProperty("galnefen.profileRestoreRules"));

    public static void init() {
        // Armed only when a GPU profile run is requested.
        armed = GpuTimer.profileRequested();
        if (!armed) return;
        ClientTickEvents.END_CLIENT_TICK.register(ProfileSetup::tick);
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> thaw(client));
    }

    private static void tick(Minecraft mc) {
        if (!armed || done) return;
        IntegratedServer server = mc.getSingleplayerServer();
        if (mc.level == null || mc.player == null || server == null) return;
        // Set before the commands run, so the setup is tried only once per session, even if
        // commands fail.
        done = true;

        // The clock is stopped at a fixed time, so every run sees the same sky.
        long time = Long.getLong("galnefen.profileTime", 1899L);

        AtomicInteger applied = new AtomicInteger();
        if (RESTORE_RULES) {
            // Remember the current rules so thaw can put them back.
            server.execute(() -> {
                try {
                    GameRules rules = server.overworld().getGameRules();
                    prevTime = rules.get(GameRules.ADVANCE_TIME);
                    prevWeather = rules.get(GameRules.ADVANCE_WEATHER);
                } catch (RuntimeException e) {
                    // Fall back to the defaults if the rules cannot be read.
                    prevWeather = true;
                    prevTime = true;
                }
            });
        }
        run(server, "gamerule advance_time false", applied);
        run(server, "gamerule advance_weather false", applied);
        run(server, "time set " + time, applied);

        server.execute(() -> {
            // Counts only successes; with two of three, the rules are assumed changed and thaw
            // will restore them, although which two succeeded is not checked.
            frozen = applied.get() >= 2;
            // This check runs after the three commands because all of them were queued on the
            // server thread earlier.
            if (applied.get() == 3) {
                LOG.info("profile: clock stopped at {}; timings are comparable between builds", time);
            } else {
                LOG.warn("profile: only {} of 3 clock commands took; the sun may be moving and"
                    + " timings between builds are NOT comparable", applied.get());
            }
        });
    }

    private static void thaw(Minecraft mc) {
        // Only restore if this setup froze the rules.
        IntegratedServer server = mc.getSingleplayerServer();
        // frozen is set on the server thread; if the player disconnects before that task runs,
        // nothing is restored.
        if (!frozen || server == null) return;
        frozen = false;
        run(server, "gamerule advance_time " + prevTime, new AtomicInteger());
        run(server, "gamerule advance_weather " + prevWeather, new AtomicInteger());
        LOG.info("profile: advance_time and advance_weather set back to {} and {}", prevTime, prevWeather);
    }

    private static void run(IntegratedServer server, String command, AtomicInteger ok) {
        server.execute(() -> {
            try {
                CommandSourceStack src = server.createCommandSourceStack().withCallback((success, v) -> {
                    if (success) ok.incrementAndGet();
                    else LOG.warn("profile: '{}' did not succeed", command);
                });
                server.getCommands().performPrefixedCommand(src, command);
            } catch (RuntimeException e) {
                LOG.warn("profile: '{}' failed: {}", command, e.toString());
            }
        });
    }
}
