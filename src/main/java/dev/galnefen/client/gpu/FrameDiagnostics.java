package dev.galnefen.client.gpu;

import com.sun.management.GarbageCollectionNotificationInfo;

import dev.galnefen.client.GalneFenClient;

import java.lang.management.ManagementFactory;
import java.util.Locale;

import javax.management.NotificationEmitter;
import javax.management.openmbean.CompositeData;

import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;

/**
 * Host-side attribution for frame hitches. Collects GC pauses (via JMX notifications kept in a
 * small ring), counters bumped elsewhere (chunk packets, UBO resizes, render-scale steps) and
 * the integrated server's tick timeline, and summarizes what overlapped a given time window.
 */
public final class FrameDiagnostics {
    private FrameDiagnostics() {}

    // ----- GC notification ring. Written by JMX listener threads, read by window(); the head
    // is volatile and slots are indexed by head modulo the ring size.

    private static final boolean GC_LISTEN = !"false".equals(System.getProperty("galnefen.hitchGc"));
    /**
     * Ring size bounds how many recent pauses a window can attribute; window() relies on this same
     * constant for its modulo.
     */
    private static final int GC_RING = 32;
    private static final long[] gcStartNs = new long[GC_RING];
    private static final long[] gcEndNs = new long[GC_RING];
    private static final String[] gcName = new String[GC_RING];
    private static volatile int gcHead;
    private static boolean gcInstalled;
    private static long jvmStartNs; // JMX GC times are uptime-relative; convert via process start

    /**
     * Registers a GC notification listener on every collector bean that emits notifications;
     * idempotent. Disabled when the system property {@code galnefen.hitchGc} is "false".
     */
    public static void install() {
        // Set before any registration so a failing install is not retried and listeners are never
        // added twice.
        if (gcInstalled) {
            return;
        }
        gcInstalled = true;
        if (!GC_LISTEN) {
            return;
        }
        try {
            // JMX uptime is in milliseconds and nanoTime has an arbitrary origin, so the process
            // start is rebased onto the nanoTime clock once; GC start and end times added to it
            // then compare directly with frame timestamps.
            jvmStartNs = System.nanoTime() - ManagementFactory.getRuntimeMXBean().getUptime() * 1_000_000L;
            for (var bean : ManagementFactory.getGarbageCollectorMXBeans()) {
                if (bean instanceof NotificationEmitter emitter) {
                    emitter.addNotificationListener((notification, handback) -> {
                        try {
                            if (!GarbageCollectionNotificationInfo.GARBAGE_COLLECTION_NOTIFICATION
                                    .equals(notification.getType())) {
                                return;
                            }
                            var info = GarbageCollectionNotificationInfo
                                    .from((CompositeData) notification.getUserData());
                            var gc = info.getGcInfo();
                            // Slot is taken before the head moves, so the reader only walks
                            // sequences below the head it read; a slot may be overwritten while
                            // read if more than 32 collections land meanwhile.
                            int i = gcHead % GC_RING;
                            gcStartNs[i] = jvmStartNs + gc.getStartTime() * 1_000_000L;
                            gcEndNs[i] = jvmStartNs + gc.getEndTime() * 1_000_000L;
                            gcName[i] = info.getGcName()
                                    + "(" + info.getGcCause() + ") " + gc.getDuration() + "ms";
                            gcHead++;
                        } catch (RuntimeException ignored) {
                            // Observer only: a malformed notification is skipped
                        }
                    }, null, null);
                }
            }
        } catch (RuntimeException | LinkageError failure) {
            GalneFenClient.LOG.info("hitch log: no GC notifications ({})", failure.toString());
        }
    }

    // ----- host counters bumped from elsewhere; window() reports them as deltas against the
    // values seen at the previous window.

    public static volatile long chunkPackets, uboResizes, uboLastCapacity, uboLastNs;
    public static volatile long scaleStepNs; // nanoTime of the last render-scale step
    public static volatile String scaleStep = "";
    private static long windowChunkPackets = -1, windowUboResizes = -1;
    /** Integrated server tick count at the previous window, or -1 when unknown. */
    private static int serverTickAt = -1;

    /**
     * With {@code closing == false} this only re-baselines the counter and server-tick snapshots
     * and returns an empty string. With {@code closing == true} it returns a " | "-separated
     * summary of GC pauses and render-scale steps overlapping [latestNs, completedNs], counter
     * increases since the last snapshot and the integrated server's tick timeline, then
     * re-baselines the counters.
     */
    public static String window(long latestNs, long completedNs, boolean closing) {
        if (!closing) {
            windowChunkPackets = chunkPackets;
            windowUboResizes = uboResizes;
            try {
                // Can be called before the client is ready or in environments without one, so
                // failures just leave the tick baseline unknown.
                var server = Minecraft.getInstance().getSingleplayerServer();
                serverTickAt = server == null ? -1 : server.getTickCount();
            } catch (RuntimeException | LinkageError ignored) {
                serverTickAt = -1;
            }
            return "";
        }
        var causes = new StringBuilder();
        try {
            // Only the last 32 notifications survive; with n = 40 the scan covers sequences 8..39,
            // the older ones having been overwritten.
            int n = gcHead, from = Math.max(0, n - GC_RING);
            for (int seq = from; seq < n; seq++) {
                int i = seq % GC_RING;
                // Interval overlap test: the pause ended no earlier than the window start and
                // began no later than its end. A null name marks a slot never written.
                if (gcEndNs[i] >= latestNs && gcStartNs[i] <= completedNs && gcName[i] != null) {
                    causes.append(causes.isEmpty() ? "" : " | ").append("gc ").append(gcName[i]);
                }
            }
            long packets = chunkPackets;
            // A negative baseline means no opening snapshot was taken, so no delta is reported;
            // the baseline is still refreshed below so the next window has one.
            if (windowChunkPackets >= 0 && packets > windowChunkPackets) {
                causes.append(causes.isEmpty() ? "" : " | ")
                        .append("chunkPackets=").append(packets - windowChunkPackets);
            }
            windowChunkPackets = packets;
            long resizes = uboResizes;
            if (windowUboResizes >= 0 && resizes > windowUboResizes) {
                causes.append(causes.isEmpty() ? "" : " | ")
                        .append("uboResize=").append(resizes - windowUboResizes)
                        .append(" (capacity ").append(uboLastCapacity).append(')');
            }
            windowUboResizes = resizes;
            long scaleAt = scaleStepNs;
            // Zero means no render-scale step has happened yet.
            if (scaleAt != 0 && scaleAt >= latestNs && scaleAt <= completedNs) {
                causes.append(causes.isEmpty() ? "" : " | ").append("renderScale ").append(scaleStep);
            }
            var server = serverWindow();
            if (!server.isEmpty()) {
                causes.append(causes.isEmpty() ? "" : " | ").append(server);
            }
        } catch (RuntimeException | LinkageError observerFailed) {
            // Observer only
        }
        return causes.toString();
    }

    /**
     * Integrated server tick summary since the previous snapshot: number of ticks run, the worst
     * tick duration among them and the smoothed mspt. Empty without a singleplayer server or
     * without a previous snapshot.
     */
    private static String serverWindow() {
        MinecraftServer server = Minecraft.getInstance().getSingleplayerServer();
        if (server == null) {
            serverTickAt = -1;
            return "";
        }
        int tick = server.getTickCount();
        long[] durations = server.getTickTimesNanos();
        String summary = "";
        if (serverTickAt >= 0 && durations != null && durations.length > 0) {
            // Clamped to zero if the tick counter went backwards (e.g. a new world), and to the
            // ring length because older durations have been overwritten.
            int ran = Math.min(Math.max(tick - serverTickAt, 0), durations.length);
            long worst = 0;
            // Tick durations are stored in a ring indexed by tick count
            for (int i = 0; i < ran; i++) {
                // The tick just finished sits at tick - 1; floorMod keeps the index non-negative.
                // With tick = 105 and length 100, i = 0 reads slot 4.
                worst = Math.max(worst, durations[Math.floorMod(tick - 1 - i, durations.length)]);
            }
            float mspt = server.getCurrentSmoothedTickTime();
            // ROOT locale keeps a dot as the decimal separator whatever the user's locale.
            summary = String.format(Locale.ROOT, "server ticks=%d worst=%.1fms mspt=%.1f", ran, worst / 1e6, mspt);
        }
        // The snapshot advances even when no summary was produced, so the next window counts only
        // ticks run after this one.
        serverTickAt = tick;
        return summary;
    }
}
