package dev.galnefen.client.lod;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.galnefen.client.GalneFenClient;
import dev.galnefen.client.settings.GalneFenConfig;
import dev.galnefen.client.settings.GalneFenPregenScreen;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.LongConsumer;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.visitors.CollectFields;
import net.minecraft.nbt.visitors.FieldSelector;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ChunkResult;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Pre-generates chunks to full status around a centre on the integrated server, nearest first, with a
 * limited number of requests in flight. An unfinished run is remembered per world, so the next Start can
 * continue it. A run can also be started from
 * {@code -Dgalnefen.pregen=<cx>,<cz>,<radius>[,square|circle[,parallelism[,delaySeconds]]]}.
 */
public final class LodPregen {

    public enum Shape {
        SQUARE("Square"),
        CIRCLE("Circle");

        public final String label;

        Shape(String label) {
            this.label = label;
        }
    }

    public enum State { IDLE, RUNNING, PAUSED, DONE, FAILED }

    public static LodPregen get() {
        return INSTANCE;
    }

    /**
     * Drive {@link #tick} from the Fabric client tick event. When this is off, or the registration fails,
     * {@link #framePump} drives it instead.
     *
     * <p>Off switch: {@code -Dgalnefen.lod.pregenClientTick=false}.</p>
     */
    static final boolean CLIENT_TICK = !"false".equals(System.getProperty("galnefen.lod.pregenClientTick"));

    private static final LodPregen INSTANCE = new LodPregen();

    private boolean clientTickRegistered;
    private int centreCx;
    private int centreCz;
    private boolean centreChosen;

    /** Runs {@link #tick} from the caller's frame when the client tick event is not driving it. */
    public void framePump() {
        // Only one driver may run tick per frame. When the client tick event is registered and
        // enabled, this does nothing, so tick never runs twice.
        if (!CLIENT_TICK || !clientTickRegistered) tick();
    }

    private LodPregen() {
        if (CLIENT_TICK) {
            try {
                // Registration happens once, in the singleton's constructor. If it throws,
                // clientTickRegistered stays false and framePump takes over.
                ClientTickEvents.END_CLIENT_TICK.register(client -> tick());
                clientTickRegistered = true;
            } catch (Throwable ignored) {
                clientTickRegistered = false;
            }
        }
    }

    // region: plan state

    /** Radius in chunks from the centre. Negative means follow the extended distance setting. */
    private int radiusChunks = -1;
    private Shape shape = Shape.SQUARE;
    private int parallelism = 2;

    /** The largest radius accepted, raisable with {@code -Dgalnefen.lod.pregenMaxRadius}. */
    public static final int MAX_RADIUS = Math.max(1,
            Integer.getInteger("galnefen.lod.pregenMaxRadius", 256));

    public ResourceKey<Level> dimension() { return dimension; }

    private volatile State state = State.IDLE;
    private volatile String error = "";

    // endregion

    // region: progress

    private final AtomicInteger done = new AtomicInteger();
    private final AtomicInteger failed = new AtomicInteger();
    /** Chunks whose stored status was already full when the run reached them, so no generation was needed. */
    private final AtomicInteger existing = new AtomicInteger();
    private volatile int total;
    private volatile long startedAtMs;
    private volatile long elapsedMsAtPause;
    /** Throughput is measured over windows of at least a second and smoothed, not averaged since the start. */
    private volatile long rateWindowMs;
    private volatile int rateWindowDone;
    private volatile double chunksPerSecond;

    // endregion

    // region: scheduling

    private final ArrayDeque<Long> queue = new ArrayDeque<>();
    private final AtomicInteger inFlight = new AtomicInteger();
    private int sinceSave;
    private long lastLogMs;
    /** Bumped on start, cancel and world change so late callbacks from an older run are ignored. */
    private volatile int epoch;
    private IntegratedServer boundServer;

    /**
     * Resolve the run to the dimension chosen when it starts, instead of re-resolving the level on every
     * tick. Set {@code -Dgalnefen.lod.pregenFixedLevel=false} to follow the player's level.
     */
    private static final boolean FIXED_LEVEL = !"false".equals(System.getProperty("galnefen.lod.pregenFixedLevel"));
    private volatile ResourceKey<Level> dimension = Level.OVERWORLD;

    public boolean busy() { return state == State.RUNNING || state == State.PAUSED; }
    public State state() { return state; }
    public String error() { return error; }

    public int radiusChunks() {
        // A radius of zero or below follows the extended distance setting. The result is clamped
        // to 1..MAX_RADIUS, so it is never below one.
        if (radiusChunks > 0) return radiusChunks;
        return Math.max(1, Math.min(MAX_RADIUS, GalneFenConfig.get().extendedDistanceChunks));
    }

    public Shape shape() { return shape; }
    public int parallelism() { return parallelism; }
    public int centreCx() { return centreCx; }
    public int centreCz() { return centreCz; }

    public boolean centreChosen() { return centreChosen; }
    public int doneChunks() { return done.get(); }
    public int failedChunks() { return failed.get(); }
    public int existingChunks() { return existing.get(); }
    public int totalChunks() { return total; }

    /** Whether the running pass is currently held to one chunk in flight. */
    public boolean throttled() {
        return throttled && state == State.RUNNING;
    }

    // endregion

    // region: setup

    /** A finished or failed pass turns back into a setup as soon as a value is changed. */
    private void touched() {
        if (state == State.DONE || state == State.FAILED) {
            state = State.IDLE;
            error = "";
        }
    }

    public void setRadiusChunks(int chunks) {
        if (!busy()) { radiusChunks = Math.max(1, Math.min(MAX_RADIUS, chunks)); touched(); }
    }

    public void setShape(Shape shape) {
        if (!busy()) { this.shape = shape; touched(); }
    }

    public void setParallelism(int parallelism) {
        // Unlike the other setters, this one is accepted while a run is busy. The next tick reads
        // it as the in-flight limit. It is clamped to 1..8.
        this.parallelism = Math.max(1, Math.min(8, parallelism));
    }

    public void setCentre(int cx, int cz) {
        if (!busy()) { centreCx = cx; centreCz = cz; centreChosen = true; touched(); }
    }

    /** Centre on the player's current chunk, and mark it chosen. */
    public void centreOnPlayer() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        // An arithmetic shift by 4 floors block to chunk, negatives included. For example, block
        // -1 gives chunk -1 and block 17 gives chunk 1.
        setCentre(mc.player.blockPosition().getX() >> 4, mc.player.blockPosition().getZ() >> 4);
    }

    /** Chunk count for the current settings, for the screen to show before starting. */
    public int plannedChunks() {
        int r = radiusChunks();
        // The square has a closed form. With r = 2 it is 5 * 5 = 25 chunks.
        if (shape == Shape.SQUARE) return (2 * r + 1) * (2 * r + 1);
        int count = 0;
        for (int dz = -r; dz <= r; dz++)
            for (int dx = -r; dx <= r; dx++)
                if (inShape(dx, dz, r)) count++;
        return count;
    }

    private boolean inShape(int dx, int dz, int r) {
        // The circle includes its boundary. With r = 1 it keeps the centre and its four edge
        // neighbours, which is 5 chunks, and leaves out the corners where 1 + 1 > 1.
        return shape == Shape.SQUARE || (dx * dx + dz * dz) <= (r * r);
    }

    // endregion

    // region: control

    /**
     * Whether a chunk is in the set the current run was built to generate, answered from the centre, radius
     * and shape captured when the run started rather than the live settings.
     */
    public boolean covers(ResourceKey<Level> dimension, int cx, int cz) {
        // A run in another dimension covers nothing in this one.
        if (!busy() || dimension != this.dimension) return false;
        // With no planned chunks the radius collapses to 0, so only the run centre itself can
        // match.
        int radius = total > 0 ? runRadius : 0;
        int dx = cx - runCx;
        int dz = cz - runCz;
        // The square bound is checked first, which cheaply rejects anything outside before the
        // circle test.
        if (Math.max(Math.abs(dx), Math.abs(dz)) > radius) return false;
        return runShape == Shape.SQUARE || (dx * dx + dz * dz) <= radius * radius;
    }

    private volatile Shape runShape = Shape.SQUARE;

    /**
     * Bytes used by the world save, for the status line. The walk runs on a background thread at most every
     * two seconds and never blocks the caller, which gets the last finished figure. -1 means none yet.
     */
    public static long saveBytes() {
        long now = System.currentTimeMillis();
        IntegratedServer server = Minecraft.getInstance().getSingleplayerServer();
        if (server == null) {
            savedFor = null;
            saveBytesCached = -1;
            return -1;
        }
        if (savedFor != server) {
            savedFor = server;
            saveBytesCached = -1;
            saveBytesAtMs = 0;
        }
        // At most one walker runs at a time, and a new one starts no sooner than two seconds after
        // the last launch. saveBytesAtMs is stamped at launch, not at completion.
        if (now - saveBytesAtMs >= 2000 && !saveWalking) {
            saveWalking = true;
            saveBytesAtMs = now;
            Path dir = server.getWorldPath(LevelResource.ROOT);
            Thread walker = new Thread(() -> {
                try {
                    long bytes = walk(dir);
                    // A walk that finishes after the world changed is discarded, so a size is
                    // never shown for the wrong save.
                    if (savedFor == server) saveBytesCached = bytes;
                } finally {
                    saveWalking = false;
                }
            }, "galnefen-pregen-size");
            walker.setDaemon(true);
            walker.setPriority(Thread.MIN_PRIORITY);
            walker.start();
        }
        return saveBytesCached;
    }

    private static volatile long saveBytesCached = -1;
    private static volatile long saveBytesAtMs;
    private static volatile boolean saveWalking;
    private static volatile IntegratedServer savedFor;

    /** Whether the auto-start property has been handled; autoStartAtMs is when its optional delay ends. */
    private boolean autoStartChecked;
    private long autoStartAtMs;

    /** Server tick count and time at the previous log line, for the TPS between log lines. */
    private long logTpsAtNs;
    private int logTpsTicks;
    private static long walk(Path dir) {
        long[] sum = {0};
        try {
            Files.walkFileTree(dir, new SimpleFileVisitor<>() {
                @Override public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                    // File sizes are summed on the walker thread. Unreadable files are skipped
                    // rather than ending the walk. Any other failure makes walk return -1.
                    sum[0] += attrs.size();
                    return FileVisitResult.CONTINUE;
                }
                @Override public FileVisitResult visitFileFailed(Path file, IOException exc) {
                    return FileVisitResult.CONTINUE;
                }
            });
            return sum[0];
        } catch (Exception e) {
            return -1;
        }
    }

    public void start() {
        if (busy()) return;
        IntegratedServer server = Minecraft.getInstance().getSingleplayerServer();
        if (server == null) {
            state = State.FAILED;
            error = "Pregeneration needs a singleplayer world.";
            return;
        }
        worldCheck(server);
        // The epoch is bumped before the queue is rebuilt, so callbacks still pending from an
        // earlier run see a stale epoch and leave the new counters alone.
        epoch++;
        queue.clear();
        done.set(0);
        failed.set(0);
        existing.set(0);
        inFlight.set(0);
        sinceSave = 0;
        error = "";

        Minecraft mc = Minecraft.getInstance();
        dimension = mc.level != null ? mc.level.dimension() : Level.OVERWORLD;
        int r = radiusChunks();
        // Fix the centre before the plan is laid, so a caller that set it keeps it.
        if (!centreChosen) centreOnPlayer();
        runCx = centreCx;
        runCz = centreCz;
        runRadius = r;
        runShape = shape;
        List<long[]> order = new ArrayList<>();
        for (int dz = -r; dz <= r; dz++) {
            for (int dx = -r; dx <= r; dx++) {
                // The squared distance is computed in long. The array holds {distance², dx, dz},
                // and the sort key is the first element.
                if (inShape(dx, dz, r)) order.add(new long[]{(long) dx * dx + (long) dz * dz, dx, dz});
            }
        }
        // Nearest first, so even a run cut short has filled in around the centre.
        order.sort((a, b) -> Long.compare(a[0], b[0]));
        for (long[] p : order) {
            // Positions are queued as absolute packed chunk coordinates, offset from the centre
            // captured above.
            queue.addLast(ChunkPos.pack(centreCx + (int) p[1], centreCz + (int) p[2]));
        }
        total = queue.size();
        startedAtMs = System.currentTimeMillis();
        elapsedMsAtPause = 0;
        rateWindowMs = startedAtMs;
        rateWindowDone = 0;
        chunksPerSecond = 0;
        state = State.RUNNING;
        // The record is written only after the run fields are captured, because remember reads
        // runCx, runCz, runRadius and runShape.
        remember(server);
        GalneFenClient.LOG.info(
                "pregen: start centre={},{} radius={} shape={} total={} dim={} nonBlocking={} skipExisting={}",
                centreCx, centreCz, r, shape, total, dimension.identifier(), NON_BLOCKING, SKIP_EXISTING);
    }

    public void pause() {
        if (state != State.RUNNING) return;
        elapsedMsAtPause = elapsedMs();
        state = State.PAUSED;
    }

    public void resume() {
        if (state != State.PAUSED) return;
        // Elapsed time is accumulated in elapsedMsAtPause. Restarting startedAtMs here keeps the
        // paused span out of elapsedMs.
        startedAtMs = System.currentTimeMillis();
        // The window spanned the whole pause, so its rate would read near zero. Measure from here.
        rateWindowMs = startedAtMs;
        rateWindowDone = done.get();
        chunksPerSecond = 0;
        state = State.RUNNING;
    }

    /** Stop the run and flush the level. The record that lets the next Start continue it is kept. */
    public void cancel() {
        queue.clear();
        if (busy()) {
            elapsedMsAtPause = elapsedMs();
            state = State.IDLE;
        }
        epoch++;
        // Requests already handed to the server are not cancelled. Their callbacks fail the epoch
        // check and return before decrementing, so the counter is simply reset here.
        inFlight.set(0);
        saveNow();
    }

    /** Reconcile with the current integrated server, dropping the run if its world is gone. */
    public void sync() {
        worldCheck(Minecraft.getInstance().getSingleplayerServer());
    }

    public long elapsedMs() {
        return state == State.RUNNING ? elapsedMsAtPause + (System.currentTimeMillis() - startedAtMs) : elapsedMsAtPause;
    }

    public double chunksPerSecond() { return state == State.RUNNING ? chunksPerSecond : 0; }

    public long etaSeconds() {
        double cps = chunksPerSecond;
        // A rate at or below 0.01 chunks/s gives no estimate (-1), which duration shows as "--".
        if (cps <= 0.01) return -1;
        int left = total - done.get() - failed.get();
        return left <= 0 ? 0 : (long) (left / cps);
    }

    /** One line for the HUD while a run is in progress, or null when there is nothing to show. */
    public String overlayLine() {
        if (!busy()) return null;
        int total = this.total;
        int finished = done.get() + failed.get();
        // The percentage is floored. For example, 999 of 1000 chunks shows 99%.
        int fraction = total > 0 ? (int) (100.0 * finished / total) : 0;
        if (state == State.PAUSED) return "Pregeneration paused at " + fraction + "%";
        long eta = etaSeconds();
        String hold = HOLD_PAUSED && Minecraft.getInstance().isPaused() ? ", waiting while the game is paused"
                : (throttled() ? ", 1 at a time while the world near you loads" : "");
        return "Pregenerating " + fraction + "%" + (eta >= 0 ? ", " + duration(eta) + " left" : "") + hold;
    }

    /**
     * Begin the pass when system property {@code galnefen.pregen} is set, so it can run without
     * anyone driving the screen. The value is
     * {@code <cx>,<cz>,<radiusChunks>[,<shape>[,<parallelism>[,<delaySeconds>]]]}, for example
     * {@code 0,0,50,square,4}. With a delay it waits that long after the first check; it runs once.
     */
    private void checkAutoStart() {
        if (autoStartChecked) return;
        String bot = System.getProperty("galnefen.pregen");
        if (bot == null || bot.isBlank()) { autoStartChecked = true; return; }
        String[] a = bot.split(",");
        if (a.length < 3) {
            autoStartChecked = true;
            return;
        }
        // Wait out the optional delay before applying anything.
        if (a.length > 5) {
            // The delay may be fractional seconds. For example, "2.5" gives 2500 ms.
            long delayMs;
            try {
                delayMs = (long) (Double.parseDouble(a[5].trim()) * 1000);
            } catch (NumberFormatException malformed) {
                // As below: a malformed delay does not abort the client tick; the pass does not run.
                autoStartChecked = true;
                return;
            }
            // Zero marks that the deadline is not yet set. It is fixed on the first check and then
            // stays put while later ticks wait it out.
            if (autoStartAtMs == 0) autoStartAtMs = System.currentTimeMillis() + delayMs;
            if (System.currentTimeMillis() < autoStartAtMs) return;
        }
        autoStartChecked = true;
        try {
            setCentre(Integer.parseInt(a[0].trim()), Integer.parseInt(a[1].trim()));
            setRadiusChunks(Integer.parseInt(a[2].trim()));
            if (a.length > 3 && a[3].trim().equalsIgnoreCase("circle")) setShape(Shape.CIRCLE);
            if (a.length > 4) setParallelism(Integer.parseInt(a[4].trim()));
            start();
            GalneFenClient.LOG.info("pregen: auto-start centre={},{} radius={} shape={} total={} parallelism={}",
                    centreCx, centreCz, radiusChunks(), shape, total, parallelism);
        } catch (NumberFormatException ignored) {
            // A malformed property should not abort the client tick; the pass simply does not run.
        }
    }

    /**
     * The plan belongs to one world. When the integrated server changes, the run and its progress are
     * dropped, and any unfinished plan remembered for the new world is offered again.
     */
    private void worldCheck(IntegratedServer server) {
        // A null server is compared like any other, so leaving a world resets once and then stays
        // quiet.
        if (server == boundServer) return;
        if (busy()) {
            GalneFenClient.LOG.info("pregen: the world closed at {}/{} chunks; the task stopped",
                    done.get(), total);
        }
        boundServer = server;
        epoch++;
        queue.clear();
        // Positions still waiting to be drained belong to the old world and are dropped with it.
        finished.clear();
        finishedCount.set(0);
        inFlight.set(0);
        done.set(0);
        failed.set(0);
        existing.set(0);
        total = 0;
        state = State.IDLE;
        error = "";
        elapsedMsAtPause = 0;
        chunksPerSecond = 0;
        centreChosen = false;
        centreCx = 0;
        centreCz = 0;
        // A plan left unfinished on this world comes back offered again.
        if (server != null) restore(server);
    }

    public void tick() {
        IntegratedServer server = Minecraft.getInstance().getSingleplayerServer();
        worldCheck(server);
        if (server == null) return;
        checkAutoStart();
        if (state != State.RUNNING) return;
        // Hold the run while the game is paused.
        if (HOLD_PAUSED && Minecraft.getInstance().isPaused()) return;
        ServerLevel level;
        if (FIXED_LEVEL) {
            level = server.getLevel(dimension);
        } else {
            level = server.overworld();
            Minecraft mc = Minecraft.getInstance();
            if (mc.level != null) {
                ServerLevel current = server.getLevel(mc.level.dimension());
                if (current != null) level = current;
            }
        }
        if (level == null) {
            fail("No server level.");
            return;
        }

        long now = System.currentTimeMillis();
        // Roll the throughput window forward at least a second at a time and smooth the result.
        if (now - rateWindowMs >= 1000) {
            int doneNow = done.get();
            double windowSeconds = (now - rateWindowMs) / 1000.0;
            // The window is guarded against a zero length. It is at least a second here anyway,
            // given the check above.
            double instant = (doneNow - rateWindowDone) / Math.max(windowSeconds, 0.001);
            // This is an exponential smoothing. The first window is taken as is. After that, for
            // example, a previous 10 chunks/s and a window of 20 give 10 * 0.7 + 20 * 0.3 = 13.
            chunksPerSecond = chunksPerSecond <= 0 ? instant : chunksPerSecond * 0.7 + instant * 0.3;
            rateWindowMs = now;
            rateWindowDone = doneNow;
        }

        int effectiveParallelism = parallelism;
        boolean holdOpen = Minecraft.getInstance().gui != null
                && Minecraft.getInstance().gui.screen() instanceof GalneFenPregenScreen;

        // GATE holds the run to one request in flight, unless the pregeneration screen is open, when either
        // the level renderer still has sections to build or the server's average tick is at or above
        // GATE_TICK_MS.
        LevelRenderer levelRenderer = Minecraft.getInstance().levelRenderer;
        boolean mcParked = levelRenderer == null || Minecraft.getInstance().level == null
                || levelRenderer.hasRenderedAllSections();
        // The throttle is recomputed every tick, so it lifts as soon as the nearby sections are
        // built and the tick time drops.
        throttled = GATE && !holdOpen && (!mcParked || server.getAverageTickTimeNanos() / 1_000_000.0 >= GATE_TICK_MS);
        if (throttled) effectiveParallelism = 1;

        final int epochNow = epoch;
        final ServerLevel target = level;
        // Only enough positions are dispatched to top the in-flight count up to the limit. The
        // rest wait in the queue for later ticks.
        while (inFlight.get() < effectiveParallelism && !queue.isEmpty()) {
            Long packed = queue.pollFirst();
            if (packed == null) break;
            final long cp = packed;
            inFlight.incrementAndGet();
            try {
                // One request per executor call, so the server loop regains control between requests.
                server.execute(() -> request(server, target, cp, epochNow));
            } catch (RuntimeException e) {
                failed.incrementAndGet();
                inFlight.decrementAndGet();
                fail(String.valueOf(e.getMessage()));
                return;
            }
        }

        if (now - lastLogMs >= 5_000) {
            lastLogMs = now;
            long worst = 0;
            for (long tickNs : server.getTickTimesNanos()) worst = Math.max(worst, tickNs);
            Runtime r = Runtime.getRuntime();
            GalneFenClient.LOG.info(
                    "pregen: {}/{} chunks ({} already there, {} failed) {} chunks/s eta {} inFlight={} throttled={}"
                            + " server worst={}ms mspt={} {} loaded={} heap={}MB",
                    done.get(), total, existing.get(), failed.get(),
                    String.format(Locale.ROOT, "%.1f", chunksPerSecond), duration(etaSeconds()),
                    inFlight.get(), throttled,
                    String.format(Locale.ROOT, "%.1f", worst / 1_000_000.0),
                    String.format(Locale.ROOT, "%.1f", server.getCurrentSmoothedTickTime()),
                    pregenTps(server),
                    level.getChunkSource().getLoadedChunksCount(),
                    (r.totalMemory() - r.freeMemory()) >> 20);
        }

        // The run is finished only when every dispatched callback has returned, not merely when
        // the queue is empty.
        if (queue.isEmpty() && inFlight.get() == 0) {
            elapsedMsAtPause = elapsedMs();
            state = State.DONE;
            saveNow();
            // The run reached its end, so there is nothing left to continue.
            forget();
            GalneFenClient.LOG.info("pregen: DONE {} chunks ({} already there), {} failed, in {}",
                    done.get(), existing.get(), failed.get(), duration(elapsedMs() / 1000));
            toast("Pregeneration finished", done.get() + " chunks in " + duration(elapsedMs() / 1000)
                    + (failed.get() > 0 ? ", " + failed.get() + " failed" : ""));
        }
    }

    private void fail(String message) {
        state = State.FAILED;
        error = message;
        toast("Pregeneration stopped", message);
    }

    private static final SystemToast.SystemToastId TOAST = new SystemToast.SystemToastId(8000L);

    private static void toast(String title, String message) {
        try {
            Minecraft mc = Minecraft.getInstance();
            if (mc.gui == null) return;
            SystemToast.addOrUpdate(mc.gui.toastManager(), TOAST, Component.literal(title), Component.literal(message));
        } catch (Throwable ignored) {
            // A toast is only a notice; failing to show one must not stop the run.
        }
    }

    // endregion

    // region: work

    /**
     * Server ticks per wall second since the previous log line. The tick count accumulates over the whole
     * session, so only the difference between lines is meaningful; the first line prints "tps=-".
     */
    private String pregenTps(IntegratedServer server) {
        long nowNs = System.nanoTime();
        int nowTicks = server.getTickCount();
        String line;
        if (logTpsAtNs == 0) {
            line = "tps=-";
        } else {
            // The tick count difference is divided by the wall time in seconds. For example, 100
            // ticks over 5 s gives tps=20.0.
            double tps = (nowTicks - logTpsTicks) / ((nowNs - logTpsAtNs) / 1e9);
            line = String.format(Locale.ROOT, "tps=%.1f", tps);
        }
        logTpsAtNs = nowNs;
        logTpsTicks = nowTicks;
        return line;
    }

    private void request(IntegratedServer server, ServerLevel level, long packed, int epochAtRequest) {
        // This runs on the server thread. A request queued before a cancel or restart is dropped
        // here, before any work starts.
        if (epochAtRequest != epoch) return;
        ChunkPos cp = new ChunkPos(ChunkPos.getX(packed), ChunkPos.getZ(packed));

        // Read only the stored Status field of the chunk; one already at full status needs no generation.
        if (SKIP_EXISTING) {
            CollectFields probe = new CollectFields(new FieldSelector(StringTag.TYPE, "Status"));
            CompletableFuture<Void> scan;
            try {
                scan = level.getChunkSource().chunkMap.chunkScanner().scanChunk(cp, probe);
            } catch (Throwable ignored) {
                // A scanner that throws is treated like a chunk with no stored status, so the
                // chunk goes on to a normal load.
                scan = CompletableFuture.completedFuture(null);
            }
            // Continuations run on the server executor, so counters such as sinceSave are only
            // touched from the server thread.
            scan.whenCompleteAsync((chunk, scanError) -> {
                if (epochAtRequest != epoch) return;
                boolean alreadyDone = scanError == null && probe.getResult() instanceof CompoundTag fields
                        && ("minecraft:full".equals(fields.getStringOr("Status", "")) || "full".equals(fields.getStringOr("Status", "")));
                if (alreadyDone) {
                    existing.incrementAndGet();
                    // Counted as done, but not reported as finished and not counted towards a save.
                    complete(level, packed, epochAtRequest, true, false);
                } else {
                    load(server, level, cp, packed, epochAtRequest);
                }
            }, server);
            return;
        }

        load(server, level, cp, packed, epochAtRequest);
    }

    private void load(IntegratedServer server, ServerLevel level, ChunkPos cp, long packed, int epochAtRequest) {
        try {
            CompletableFuture<?> future;
            if (NON_BLOCKING) {
                future = level.getChunkSource().addTicketAndLoadWithRadius(TICKET, cp, 0);
            } else {
                // Add the ticket, then ask for the chunk at full status, generating it if needed.
                level.getChunkSource().addTicketWithRadius(TICKET, cp, 0);
                future = level.getChunkSource().getChunkFuture(cp.x(), cp.z(), STATUS, true);
            }
            future.whenCompleteAsync((result, throwable) -> {
                boolean ok = throwable == null && result instanceof ChunkResult<?> chunkResult
                        && chunkResult.isSuccess()
                        && (NON_BLOCKING || ChunkResult.orElse(chunkResult, null) != null);
                // A generated chunk is reported as finished and counted towards the next save.
                complete(level, packed, epochAtRequest, ok, ok);
            }, server);
        } catch (Throwable t) {
            complete(level, packed, epochAtRequest, false, false);
        }
    }

    private void complete(ServerLevel level, long packed, int epochAtRequest, boolean ok, boolean counted) {
        // A stale callback returns before touching inFlight, which was already reset when the
        // epoch moved.
        if (epochAtRequest != epoch) return;
        if (ok) {
            done.incrementAndGet();
            // Only chunks generated by this run are reported, up to the queue bound.
            if (counted && finishedCount.get() < FINISHED_MAX) {
                finished.add(packed);
                finishedCount.incrementAndGet();
            }
        } else {
            failed.incrementAndGet();
        }
        inFlight.decrementAndGet();
        // Only generated chunks advance the save counter. Skipped chunks and failures never
        // trigger a save.
        if (counted && ++sinceSave >= SAVE_EVERY) {
            sinceSave = 0;
            // Every SAVE_EVERY generated chunks, save the level. The save is a full flush only when the
            // store's flush interval is off, or when it has elapsed while the store's ring is complete and
            // the server tick is under its flush limit.
            long nowMs = System.currentTimeMillis();
            boolean durable = LodStore.FLUSH_MS <= 0
                    || ((nowMs - lastFlushMs >= LodStore.FLUSH_MS
                            && LodStore.ringComplete
                            && LodStore.serverTickMs < LodStore.FLUSH_TICK_MS));
            // The flush time is stamped only for a full flush, so partial saves do not delay the
            // next one.
            if (durable) lastFlushMs = nowMs;
            // A periodic save bounds what a crash can lose.
            try {
                level.getChunkSource().save(durable);
            } catch (RuntimeException ignored) {
                // The next periodic save retries.
            }
        }
    }

    private void saveNow() {
        IntegratedServer s = Minecraft.getInstance().getSingleplayerServer();
        if (s == null) return;
        ServerLevel l = FIXED_LEVEL ? s.getLevel(dimension) : s.overworld();
        if (l == null) return;
        final ServerLevel level = l;
        try {
            s.execute(() -> level.getChunkSource().save(true));
        } catch (RuntimeException ignored) {
            // The world is gone; there is nothing to flush.
        }
    }

    // endregion

    // region: finished-chunk stream

    private final ConcurrentLinkedQueue<Long> finished = new ConcurrentLinkedQueue<>();
    private final AtomicInteger finishedCount = new AtomicInteger();
    /** Bounds the queue between drains, so a slow consumer costs freshness rather than memory. */
    private static final int FINISHED_MAX = 65_536;

    /**
     * Drain the packed positions of chunks generated since the last call. Chunks that were already at full
     * status when the run reached them are not listed.
     */
    public void drainFinished(LongConsumer chunk) {
        Long packed;
        while ((packed = finished.poll()) != null) {
            // The count is decremented per position polled, keeping it in step with the queue size
            // for the FINISHED_MAX check.
            finishedCount.decrementAndGet();
            chunk.accept(packed);
        }
    }

    /** When the periodic save in {@link #complete} last ran as a full flush. */
    private long lastFlushMs = System.currentTimeMillis();

    // endregion

    // region: pacing: the thing that protects play

    /** Generated chunks between periodic saves. */
    private static final int SAVE_EVERY = 64;

    /** The status a chunk is generated to, and the ticket that holds it while it loads. */
    private static final ChunkStatus STATUS = ChunkStatus.FULL;
    private static final TicketType TICKET =
            new TicketType(100L, 2);

    /**
     * Which path a requested chunk takes. The non-blocking path loads through
     * {@code addTicketAndLoadWithRadius}; the other adds the ticket and asks
     * {@code getChunkFuture(.., STATUS, true)} for the chunk.
     *
     * <p>Off switch: {@code -Dgalnefen.lod.pregenNonBlocking=false}.</p>
     */
    private static final boolean NON_BLOCKING =
            !"false".equals(System.getProperty("galnefen.lod.pregenNonBlocking"));

    /**
     * Skip chunks whose stored status is already full, found by scanning the Status field on disk before
     * requesting the chunk.
     *
     * <p>Off switch: {@code -Dgalnefen.lod.pregenSkipExisting=false}.</p>
     */
    private static final boolean SKIP_EXISTING =
            !"false".equals(System.getProperty("galnefen.lod.pregenSkipExisting"));

    /**
     * Hold the run to one request in flight while the world near the player is still being built or the
     * server tick is slow.
     *
     * <p>On by default; {@code -Dgalnefen.lod.pregenGate=false} turns it off.</p>
     */
    private static final boolean GATE =
            !"false".equals(System.getProperty("galnefen.lod.pregenGate"));

    /**
     * Suspend the run while the game is paused.
     *
     * <p>Off switch: {@code -Dgalnefen.lod.pregenHoldPaused=false}.</p>
     */
    static final boolean HOLD_PAUSED =
            !"false".equals(System.getProperty("galnefen.lod.pregenHoldPaused"));

    /** The average server tick, in milliseconds, at or above which the run is throttled. */
    private static final double GATE_TICK_MS =
            Double.parseDouble(System.getProperty("galnefen.lod.pregenGateTickMs", "35"));

    private volatile boolean throttled;

    /** Centre and radius captured when the run started. */
    private volatile int runCx;
    private volatile int runCz;
    private volatile int runRadius;

    // endregion

    // region: persistence

    public boolean restored() {
        return restored && state == State.IDLE;
    }

    private static final boolean REMEMBER = !"false".equals(System.getProperty("galnefen.lod.pregenRemember"));

    private boolean restored;

    /** Where unfinished runs are kept, one entry per world, keyed by the world's save directory. */
    private static Path rememberFile() {
        return FabricLoader.getInstance().getConfigDir().resolve("galnefen-pregen.json");
    }

    /**
     * A null key means the world has no record. Remembering, forgetting and restoring then do
     * nothing.
     */
    private static String worldKey(IntegratedServer server) {
        try {
            return server.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize().toString();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The whole file, every world's entry kept; an empty object when it is missing or unreadable. */
    private JsonObject readRemembered() {
        try {
            Path file = rememberFile();
            if (!Files.exists(file)) return new JsonObject();
            return JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        } catch (Exception e) {
            return new JsonObject();
        }
    }

    /** Write back, dropping entries whose world directory no longer exists. */
    private void writeRemembered(JsonObject all) {
        // The keys are copied first, so entries can be removed while the list is being walked.
        for (String key : new ArrayList<>(all.keySet())) {
            try {
                if (!Files.isDirectory(Path.of(key))) all.remove(key);
            } catch (RuntimeException e) {
                all.remove(key);
            }
        }
        try {
            Files.writeString(rememberFile(), new GsonBuilder().setPrettyPrinting().create().toJson(all));
        } catch (Exception ignored) {}
    }

    /** Keep the plan this world is running, so leaving it early does not lose it. */
    private void remember(IntegratedServer server) {
        restored = false;
        String world = REMEMBER ? worldKey(server) : null;
        if (world == null) return;
        JsonObject all = readRemembered();
        JsonObject entry = new JsonObject();
        entry.addProperty("cx", runCx);
        entry.addProperty("cz", runCz);
        entry.addProperty("radius", runRadius);
        entry.addProperty("shape", runShape.name());
        entry.addProperty("dimension", dimension.identifier().toString());
        all.add(world, entry);
        writeRemembered(all);
    }

    /** This world's plan reached its end, so there is nothing to continue. */
    private void forget() {
        restored = false;
        IntegratedServer server = boundServer;
        String world = REMEMBER && server != null ? worldKey(server) : null;
        if (world == null) return;
        JsonObject all = readRemembered();
        if (all.remove(world) != null) writeRemembered(all);
    }

    /**
     * Offer the plan this world left unfinished, if it left one. It is restored as settings only and the
     * state stays IDLE; the centre is marked chosen, so the next Start uses it instead of the player.
     */
    private void restore(IntegratedServer server) {
        restored = false;
        String world = REMEMBER ? worldKey(server) : null;
        if (world == null) return;
        JsonObject all = readRemembered();
        if (!all.has(world)) return;
        try {
            JsonObject r = all.getAsJsonObject(world);
            // Every field is read before any is applied, so a corrupt entry changes nothing.
            int cx = r.get("cx").getAsInt(), cz = r.get("cz").getAsInt(), radius = r.get("radius").getAsInt();
            shape = Shape.valueOf(r.get("shape").getAsString());
            centreCx = cx;
            centreCz = cz;
            centreChosen = true;
            // A stored radius is clamped like a typed one, so a record written under a larger
            // MAX_RADIUS still fits.
            radiusChunks = Math.max(1, Math.min(MAX_RADIUS, radius));
            restored = true;
            GalneFenClient.LOG.info("pregen: this world has an unfinished run (centre {},{} radius {}); Start continues it",
                    centreCx, centreCz, radiusChunks);
        } catch (RuntimeException ignored) {
            // A corrupt entry offers nothing.
        }
    }

    // endregion

    // region: formatting

    public static String duration(long seconds) {
        if (seconds < 0) return "--";
        if (seconds < 60) return seconds + "s";
        long m = seconds / 60;
        long s = seconds % 60;
        // For example, 125 s shows as "2m 05s", and 3725 s shows as "1h 02m", with the seconds
        // dropped past an hour.
        if (m < 60) return m + "m " + String.format("%02ds", s);
        return (m / 60) + "h " + String.format("%02dm", m % 60);
    }

    public static String bytes(long n) {
        if (n < 0) return "?";
        // Below one MiB the value is shown as whole KiB, floored. For example, 1536 bytes shows as
        // "1 KB".
        if (n < 1024 * 1024) return (n / 1024) + " KB";
        if (n < 1024L * 1024 * 1024) return String.format("%.1f MB", n / (1024.0 * 1024));
        return String.format("%.2f GB", n / (1024.0 * 1024 * 1024));
    }

    // endregion
}
