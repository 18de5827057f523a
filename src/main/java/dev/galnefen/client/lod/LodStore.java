/*
 * Maintains one far-terrain column per chunk key and keeps it fresh from four sources: captures of
 * chunks the client holds, reads of saved chunks from the integrated server's storage, background
 * generation on that server, and noise synthesis. tick() drives everything once per frame, in a
 * fixed order. It records the camera, drains captures, commits finished reads and generation
 * results, covers holes, pumps synthesis, then walks a spiral to issue new reads, starts
 * generation jobs and occasionally evicts far columns. Work off the tick thread comes back only
 * through CompletableFutures that tick polls. put() is the single store path: it bumps generation,
 * clears neighbour horizons and marks dirty regions.
 */
package dev.galnefen.client.lod;

import dev.galnefen.client.GalneFenClient;
import dev.galnefen.client.mixin.ChunkMapReadAccessor;
import dev.galnefen.client.settings.GalneFenConfig;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2LongMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingDeque;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.SectionPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.server.level.ChunkResult;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Util;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.lighting.LayerLightEventListener;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3fc;

/**
 * The far-terrain column store. One {@link LodColumn} per chunk, filled from
 * live captures of loaded chunks, saved chunks read from disk, background
 * generation on the integrated server and off-thread noise synthesis.
 */
public final class LodStore {
    /**
     * Keyed by ChunkPos.pack. Written by put, by eviction and by reset (which may restore a
     * stash); readers on the tick thread see every change through generation.
     */
    private final Long2ObjectOpenHashMap<LodColumn> columns = new Long2ObjectOpenHashMap<>();
    /**
     * Keys the ring walk must not request again: a read or generation is outstanding, the chunk
     * waits on pregen, or it is void. put and retryLater take keys out so they become eligible
     * again.
     */
    private final LongOpenHashSet requested = new LongOpenHashSet();
    /**
     * Keys with no real data yet that coverHoles may fill with a copy of a nearby real column.
     * Added when a read is issued or a read comes back empty.
     */
    private final LongOpenHashSet uncovered = new LongOpenHashSet();
    /**
     * Keys whose saved data was absent or empty; the ring walk sends these to generation instead
     * of reading them again.
     */
    private final LongOpenHashSet knownEmpty = new LongOpenHashSet();
    /** An empty read of a chunk with a finished status is final: it is not re-read or generated. */
    private static final boolean VOID_FINAL =
            !"false".equals(System.getProperty("galnefen.lod.voidFinal"));
    /**
     * Keys settled as empty for good; the ring walk skips them, and eviction drops the far ones.
     */
    private final LongOpenHashSet knownVoid = new LongOpenHashSet();
    /** In-flight disk reads. */
    private final ArrayDeque<Pending> inFlight = new ArrayDeque<>();

    /**
     * Loaded chunks awaiting capture when CAPTURE_KEYS is off; capped at 512 by dropping the
     * oldest.
     */
    private final java.util.ArrayDeque<LevelChunk> captured = new java.util.ArrayDeque<>();

    /** Queue loaded chunks by key and look them up when captured, instead of holding the chunks. */
    private static final boolean CAPTURE_KEYS =
            !"false".equals(System.getProperty("galnefen.lod.captureKeys"));
    /**
     * Insertion-ordered keys awaiting capture; a re-loaded chunk moves to the back, and past 16384
     * entries the oldest key is dropped.
     */
    private final it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet capturedKeys =
            new it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet();
    /**
     * Off-thread captures, polled by pollCaptures in the order they were started.
     */
    private final ArrayDeque<Pending> captureInFlight = new ArrayDeque<>();

    /** The color table. */
    private final LodColors colors = new LodColors();

    /**
     * The level this store holds columns for; tick resets everything when handed a different one,
     * null included.
     */
    private ClientLevel level;
    /** Bumped on every column change; the mesh rebuilds when it moves. */
    public long generation;
    /** REGION keys (packed like ChunkPos) whose mesh must be rebuilt. */
    public final it.unimi.dsi.fastutil.longs.LongOpenHashSet dirtyRegions = new it.unimi.dsi.fastutil.longs.LongOpenHashSet();
    /** Store diagnostics for the debug overlay. */
    public int statColumns, statDiskHits, statDiskMisses, statCaptured;
    /** Miss reasons: disk absent (never saved) vs disk returned an empty column. */
    public int statDiskAbsent, statDiskEmpty;
    /** Generation fallback: chunks generated in place. */
    public int statGenDropped, statGenHits, statGenMisses;
    /** Chunks waiting for background generation. */
    private final java.util.ArrayDeque<Long> genQueue = new java.util.ArrayDeque<>();
    /**
     * Keys sitting in genQueue, genOverflow or genInFlight, so a key is queued at most once.
     */
    private final it.unimi.dsi.fastutil.longs.LongOpenHashSet genRequested = new it.unimi.dsi.fastutil.longs.LongOpenHashSet();
    /**
     * Generation jobs started on the server; each future yields a LodColumn or raw section copies,
     * depending on CAPTURE_OFF_THREAD.
     */
    private final ArrayDeque<Pending> genInFlight = new ArrayDeque<>();

    /** Synthesize overworld columns from noise off-thread while real data is missing. */
    private static final boolean SYNTH = !"false".equals(System.getProperty("galnefen.lod.synth"));

    /** Synthetic far field: background-computed heightfield columns. */
    private final LodSynth synth = new LodSynth();

    /** Synth sample shift for a chunk: one level coarser than the fill shift, between 2 and 4. */
    private int synthShift(int cx, int cz) {
        // Example: a fill shift of 0 or 1 gives 2, 2 gives 3, and 3 or more gives 4.
        int s = shiftFor(cx, cz);
        // The result is always between 2 and 4, whatever shiftFor returns.
        return s <= 1 ? 2 : Math.min(4, s + 1);
    }

    /**
     * A far request also gets the raised, coarser sampling.
     */
    private void wantSynth(long key, boolean far) {
        wantSynth(key, far, far);
    }

    /**
     * @param far    passed on to the synthesizer as the request's urgency flag.
     * @param raised sample at shift 3 or coarser.
     */
    private void wantSynth(long key, boolean far, boolean raised) {
        // Synthesis covers only the overworld, and only while a level is set.
        if (!SYNTH || level == null || level.dimension() != net.minecraft.world.level.Level.OVERWORLD) return;
        int cx = net.minecraft.world.level.ChunkPos.getX(key);
        int cz = net.minecraft.world.level.ChunkPos.getZ(key);
        // A noise column already sampled at least this finely: nothing to do.
        LodColumn existing = columns.get(key);
        // A real column does not stop the request here; putSynth refuses the result later if a
        // real column is still held.
        if (existing != null && existing.fromNoise && existing.sampleShift() <= synthShift(cx, cz)) return;
        // Example: with a synthShift of 2, a raised request samples at 3; at 4 it stays 4.
        int sampleShift = raised ? Math.max(3, synthShift(cx, cz)) : synthShift(cx, cz);
        // The last shift argument is the chunk's fill shift, floored at SYNTH_MIN_SHIFT.
        synth.want(key, cx, cz, sampleShift, Math.max(SYNTH_MIN_SHIFT, shiftFor(cx, cz)), far);
    }

    /**
     * Floor for the shift passed to the synthesizer; negative property values are clamped to 0.
     */
    private static final int SYNTH_MIN_SHIFT =
            Math.max(0, Integer.getInteger("galnefen.lod.synthMinShift", 1));

    /** Store a finished synth column unless a real column or an equal-or-finer noise column is already held. */
    private void putSynth(LodColumn column) {
        // Runs on the tick thread as synth.pump's consumer, so it may touch the store's sets
        // directly.
        long key = ChunkPos.pack(column.cx, column.cz);
        LodColumn existing = columns.get(key);
        // Real data always wins; the key counts as covered either way.
        if (existing != null && !existing.synthetic) {
            uncovered.remove(key);
            return;
        }
        if (existing != null && existing.fromNoise && existing.sampleShift() <= column.sampleShift()) {
            uncovered.remove(key);
            return;
        }
        // Read before put, because put clears both flags.
        boolean wasRequested = requested.contains(key);
        boolean wasEmpty = knownEmpty.contains(key);
        // The column is synthetic, so the KEEP_LIVE check in put never rejects it.
        put(column);
        // put() clears these; a synth column must not cancel the real read or generation.
        if (wasRequested) {
            requested.add(key);
        }
        if (wasEmpty) {
            knownEmpty.add(key);
        }
        uncovered.remove(key);
        // statSynth counts only synth columns that were actually stored.
        statSynth++;
    }

    /**
     * coverHoles waits on a queued synth column only while the synthesizer's urgent backlog is
     * below this cap.
     */
    private static final int SYNTH_WAIT_MAX = Integer.getInteger("galnefen.lod.synthWaitMax", 0);
    public int statSynth;

    /**
     * True when the chunk has a synth job queued or running and the urgent backlog is still under
     * SYNTH_WAIT_MAX; coverHoles then skips the neighbour copy for now.
     */
    private boolean waitForSynth(long key) {
        return SYNTH && synth.queuedOrRunning(key) && synth.pendingUrgent() < SYNTH_WAIT_MAX;
    }

    /**
     * One-line debug readout; the young count sums the per-region figures from the last
     * countYoungReads.
     */
    public String synthDescribe() {
        int releaseYoung = 0;
        for (int c : youngByRegion.values()) releaseYoung += c;
        return synth.describe() + " hzRefused=" + statHzRefused.sum()
                + " hzMiss=" + LodMesher.statHzFallback.sum()
                + " wMerged=" + LodMesher.statWaterMerged.sum()
                + " pending=" + LodColumn.statPendingChunks.sum()
                + "/" + LodColumn.statPendingFrozen.sum()
                + "/" + LodColumn.statPendingSnowed.sum()
                + " evicted=" + statEvicted
                + " young=" + releaseYoung
                + " genOverflow=" + genOverflow.size()
                + " void=" + knownVoid.size()
                + " capStale=" + statCaptureStale
                + " toPregen=" + deferredToPregen.size();
    }

    /**
     * A future awaited by the tick, with its chunk key; seq matters only for captures.
     */
    private record Pending(long key, CompletableFuture<?> future, long seq) {
        /**
         * Disk reads and generation jobs use seq 0, because they are never checked for staleness.
         */
        Pending(long key, CompletableFuture<?> future) { this(key, future, 0L); }
    }

    /** Sequence per in-flight capture: only the newest capture of a chunk is stored. */
    private static final boolean CAPTURE_SEQ =
            !"false".equals(System.getProperty("galnefen.lod.captureSeq"));
    /**
     * Newest capture sequence per key; a finished capture whose seq no longer matches is dropped
     * by pollCaptures.
     */
    private final it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap captureSeq =
            new it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap();
    /**
     * Starts at 0 and is pre-incremented, so every real sequence is at least 1.
     */
    private long captureSeqNext;
    public int statCaptureStale;

    /**
     * Set at the start of each tick; shiftFor, eviction and the generation radius read them.
     */
    private int camCx, camCz, vanillaRadiusChunks;

    /**
     * The shift is chosen per 8x8 cell, not per chunk, so neighbouring chunks in a cell never
     * disagree on detail.
     */
    private int shiftFor(int cx, int cz) {
        int cell = 8; // chunks per shift cell
        // floorDiv keeps negative coordinates in the right cell: cx -3 falls in the cell starting
        // at -8.
        int ccx = Math.floorDiv(cx, cell) * cell;
        int ccz = Math.floorDiv(cz, cell) * cell;
        // Distance to the cell's nearest point to the camera, so every chunk in a cell shares one shift.
        int ddx = Math.abs(Math.max(ccx, Math.min(ccx + cell - 1, camCx)) - camCx);
        int ddz = Math.abs(Math.max(ccz, Math.min(ccz + cell - 1, camCz)) - camCz);
        // The Chebyshev distance and the vanilla radius go through LodLevels to a step, then to a
        // shift.
        return LodLevels.shiftForStep(LodLevels.stepFor(Math.max(ddx, ddz),
                vanillaRadiusChunks));
    }

    /** A disk read younger than this is not yet covered with a stand-in column. */
    private static final long COVER_GRACE_MS =
            Long.getLong("galnefen.lod.coverGraceMs", 350L);
    /** Request time per key. */
    private final it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap requestedAt =
            new it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap();

    /** Disk reads still inside cover grace, counted per packed region (8x8 chunks). */
    private final Long2IntOpenHashMap youngByRegion = new Long2IntOpenHashMap();

    /**
     * Count for region (rcx, rcz), as rebuilt by the last countYoungReads; a region with no young
     * reads returns the map's default of 0.
     */
    public int youngReads(int rcx, int rcz) {
        return youngByRegion.get(net.minecraft.world.level.ChunkPos.pack(rcx, rcz));
    }

    // --- Knobs (JVM-property overridable, read once) ---

    /** Request from the camera's own chunk outwards, ignoring the caller's inner ring. */
    private static final boolean INNER_RING_ZERO =
            !"false".equals(System.getProperty("galnefen.lod.innerRingZero"));

    /** Never replace a live capture with an equal-or-coarser stored column. */
    private static final boolean KEEP_LIVE =
            !"false".equals(System.getProperty("galnefen.lod.keepLive"));

    /** Clear the horizons of every column within the horizon span when a column changes. */
    private static final boolean HZ_INVALIDATE =
            !"false".equals(System.getProperty("galnefen.lod.hzInvalidate"));
    /** Tag cached horizons with the generation read before the scan. */
    static final boolean HZ_SNAP_GEN =
            !"false".equals(System.getProperty("galnefen.lod.hzSnapGen"));
    /** Also clear neighbors that have no cached horizon yet. */
    private static final boolean HZ_BUMP_ALL =
            !"false".equals(System.getProperty("galnefen.lod.hzBumpAll"));
    /** Which synthetic writes clear their neighbors' horizons (0 none, 1 noise columns only, 2 all). */
    private static final int HZ_INVALIDATE_SYNTH =
            Integer.getInteger("galnefen.lod.hzInvalidateSynth", 1);
    /** Restart the ring walk at the centre after a camera jump. */
    private static final boolean SPIRAL_RESET = !"false".equals(System.getProperty("galnefen.lod.spiralReset"));
    /** Sorted generation queue with an overflow list and a reach check before each job. */
    private static final boolean GEN_QUEUE_V2 = !"false".equals(System.getProperty("galnefen.lod.genQueueV2"));
    /**
     * sortGenQueue runs once every this many ticks.
     */
    private static final int GEN_SORT_FRAMES = Integer.getInteger("galnefen.lod.genSortFrames", 30);
    /**
     * Holds up to 1024 keys that arrived while genQueue was full; sortGenQueue merges them back
     * in.
     */
    private final LongArrayList genOverflow = new LongArrayList();
    /**
     * Tick counter toward the next sortGenQueue.
     */
    private int genSortFrames;
    /** Keys whose synthetic column should be replaced by a fresh disk read. */
    private final LongOpenHashSet reread = new LongOpenHashSet();
    /** Only generate while the view is complete, the server keeps up and the camera is slow. */
    private static final boolean GEN_GATE = !"false".equals(System.getProperty("galnefen.lod.genGate"));
    /**
     * When on, a chunk beyond the generation radius is reported as dropped, so its requested flag
     * is cleared and the ring asks again once the camera comes closer.
     */
    private static final boolean GEN_RADIUS_RETRY = !"false"
            .equals(System.getProperty("galnefen.lod.genRadiusRetry"));
    /**
     * Generation stops while the server's average tick is at or above this many milliseconds.
     */
    private static final double GEN_GATE_TICK_MS = Double.parseDouble(System.getProperty("galnefen.lod.genGateTickMs",
            "35"));
    /** Blocks per second at or above which the camera counts as fast. */
    private static final double GEN_GATE_SPEED = Double.parseDouble(System.getProperty("galnefen.lod.genGateSpeed",
            "8"));
    /**
     * The camera must have stayed slow this long before generation may run.
     */
    private static final long GEN_GATE_SLOW_MS = Long.getLong("galnefen.lod.genGateSlowMs", 2000L);
    /**
     * Interval between forced storage flushes; at 0 or below, the periodic saves in tick flush
     * instead.
     */
    static final long FLUSH_MS = Long.getLong("galnefen.lod.genFlushMs", 90000L);
    /**
     * A flush waits while the server's average tick is at or above this many milliseconds.
     */
    static final double FLUSH_TICK_MS = Double.parseDouble(System.getProperty("galnefen.lod.genFlushTickMs",
            "30"));
    /**
     * Starts at construction, so the first flush comes no sooner than FLUSH_MS after it.
     */
    private long lastFlushMs = System.currentTimeMillis();
    /**
     * Generation results since the last flush; at 0, maybeFlush does nothing.
     */
    private int genSinceFlush;
    /** Decode on the store's own threads instead of the shared background executor. */
    private static final boolean DECODE_EXEC = !"false".equals(System.getProperty("galnefen.lod.decodeExec"));
    /**
     * Lower in-flight read cap used while the view is incomplete or the server is behind; 0 or
     * below turns the lower cap off.
     */
    private static final int IN_FLIGHT_BUSY = Integer.getInteger("galnefen.lod.inFlightBusy", 64);
    /**
     * Average server tick, in milliseconds, at or above which the lower in-flight cap applies.
     */
    private static final double BEHIND_TICK_MS = Double.parseDouble(System.getProperty("galnefen.lod.busyTickMs",
            "40"));
    /**
     * Static and unbounded, shared by every store; served by the two workers started below.
     */
    private static final LinkedBlockingDeque<Runnable> DECODE_QUEUE = new LinkedBlockingDeque<>();

    static {
        // Two workers, so at most two decodes or off-thread fills run at once on this queue.
        for (int i = 0; i < 2; i++) {
            Thread thread = new Thread(() -> {
                while (true) {
                    try {
                        while (true) {
                            // Blocks until work arrives; front-queued urgent tasks are taken
                            // before back-queued ones.
                            DECODE_QUEUE.takeFirst().run();
                        }
                    } catch (InterruptedException e) {
                        // An interrupt is the only way out of the loop.
                        return;
                    } catch (Throwable e) {
                        // a failing task must not end the worker
                    }
                }
            }, "galnefen-lod-decode");
            // Daemon threads do not keep the JVM alive at exit.
            thread.setDaemon(true);
            // One below Thread.NORM_PRIORITY, so decoding yields to normal threads.
            thread.setPriority(4);
            thread.start();
        }
    }

    /** Background work goes to the back of the decode queue, urgent work to the front. */
    private static final Executor DECODE_BACK = DECODE_QUEUE::offerLast;
    /**
     * Captures and generation fills use the front, so they overtake the disk-decode backlog.
     */
    private static final Executor DECODE_FRONT = DECODE_QUEUE::offerFirst;
    /**
     * When on, captures and generation fills build their columns on the decode workers from
     * section copies.
     */
    private static final boolean CAPTURE_OFF_THREAD =
            !"false".equals(System.getProperty("galnefen.lod.captureOffThread"));
    /**
     * Column cap in singleplayer; 0 or below turns eviction off entirely.
     */
    private static final int STORE_CAP = Integer.getInteger("galnefen.lod.storeCap", 40000);
    /**
     * Column cap in multiplayer, where captures are the only source.
     */
    private static final int STORE_CAP_MP = Integer.getInteger("galnefen.lod.storeCapMp", 150000);
    /**
     * evictFar runs once every 120 ticks.
     */
    private int evictFrames;
    public int statEvicted;
    /**
     * Static and volatile so readers on other threads see the latest value; written once per tick.
     */
    static volatile boolean ringComplete = true;
    /**
     * Average tick of the integrated server in milliseconds, 0 when there is none.
     */
    static volatile double serverTickMs;

    /**
     * Back of the decode queue when DECODE_EXEC is on, otherwise the game's background executor.
     */
    private static Executor decodeExecutor() {
        return DECODE_EXEC ? DECODE_BACK : Util.backgroundExecutor();
    }

    /**
     * Front of the decode queue when DECODE_EXEC is on; otherwise the same background executor,
     * with no priority.
     */
    private static Executor urgentExecutor() {
        return DECODE_EXEC ? DECODE_FRONT : Util.backgroundExecutor();
    }

    /**
     * MIN_VALUE means no previous position, which suppresses the camera-jump check on the first
     * tick after a reset.
     */
    private int lastCamCx = Integer.MIN_VALUE, lastCamCz;
    /**
     * Position at the last speed sample, taken at least 250 ms apart.
     */
    private double lastPx;
    private double lastPy;
    private double lastPz;
    /**
     * 0 until trackSpeed takes its first sample.
     */
    private long lastPosMs;
    /**
     * 0 while the camera is fast.
     */
    private long slowSinceMs;
    /**
     * The caller's ring radius, kept for the generation reach check in pumpGeneration.
     */
    private int radiusChunks;

    /**
     * Counts horizon bakes that setHorizon refused; LongAdder because bakes may run on any thread.
     */
    public static final java.util.concurrent.atomic.LongAdder statHzRefused = new java.util.concurrent.atomic.LongAdder();

    /** Per-frame disk read cap. */
    private static final int DISK_PER_FRAME = Integer.getInteger("galnefen.lod.diskPerFrame", 48);
    /** Finished reads always committed per frame, whatever the time budget. */
    private static final int DISK_MIN_PER_FRAME = Integer.getInteger("galnefen.lod.diskMinPerFrame", 4);
    /** Wall budget for commits per frame, beyond the floor. */
    private static final double DISK_BUDGET_MS = Double.parseDouble(System.getProperty("galnefen.lod.diskBudgetMs", "2.0"));
    /** Per-frame cap on live captures started. */
    private static final int CAPTURE_PER_FRAME = Integer.getInteger("galnefen.lod.capturePerFrame", 4);
    /**
     * Unit horizontal view direction, +Z until the first tick; kept from the last frame while the
     * camera looks nearly straight up or down.
     */
    private double lookX = 0.0;
    private double lookZ = 1.0;
    /** Whether the current ring lap only takes chunks in front of the camera. */
    private boolean frontLap = true;
    /** Minimum dot of a chunk's direction with the view direction to count as in front. */
    private static final double FRONT_DOT = Double.parseDouble(System.getProperty("galnefen.lod.frontDot", "0.25"));
    /**
     * Ceiling on outstanding disk reads; requestRing stops issuing once inFlight reaches the
     * active cap.
     */
    private static final int MAX_IN_FLIGHT = Integer.getInteger("galnefen.lod.inFlight", 512);
    /**
     * Generation jobs running at once: 4 by default, or 3 when non-blocking loading is switched
     * off.
     */
    private static final int GEN_IN_FLIGHT = Integer.getInteger("galnefen.lod.genInFlight",
            "false".equals(System.getProperty("galnefen.lod.genNonBlocking")) ? 3 : 4);
    /**
     * genQueue length at which further keys go to overflow or are dropped.
     */
    private static final int GEN_QUEUE_MAX = Integer.getInteger("galnefen.lod.genQueue", 4096);

    /** Every Nth generated column queues a chunk save on the server. */
    private static final int GEN_SAVE_EVERY =
            Integer.getInteger("galnefen.lod.genSaveEvery", 32);
    /**
     * Counts generation results, empty ones included, toward the next periodic save.
     */
    private int genSinceSave;

    /** Status generated chunks are brought to: FULL by default, FEATURES on request. */
    private static final net.minecraft.world.level.chunk.status.ChunkStatus GEN_STATUS =
            "features".equalsIgnoreCase(System.getProperty("galnefen.lod.genStatus", "full"))
                    ? net.minecraft.world.level.chunk.status.ChunkStatus.FEATURES
                    : net.minecraft.world.level.chunk.status.ChunkStatus.FULL;
    /** Ticket used to load chunks for generation. */
    private static final net.minecraft.server.level.TicketType GEN_TICKET =
            new net.minecraft.server.level.TicketType(100L, 2);

    /** Queue columns read from chunks saved before FEATURES for generation. */
    private static final boolean GEN_PRE_FEATURES =
            !"false".equals(System.getProperty("galnefen.lod.genPreFeatures"));
    /**
     * Columns read before FEATURES that were actually queued for generation.
     */
    private int statPreFeatures;

    /** Horizon-scan reach in blocks along X. */
    private static final int HZ_RANGE = Math.max(1, Integer.getInteger("galnefen.lod.hzRange", 128));
    /** Scan every block up to this distance, then every HZ_COARSE blocks. */
    private static final int HZ_FINE = 32;
    /**
     * Blocks skipped per sample past HZ_FINE. With a reach of 128, each side takes 32 single steps
     * and then 24 samples at 36..128, 56 in all.
     */
    private static final int HZ_COARSE = 4;

    /** The last horizons baked on this thread, with their column. */
    private static final ThreadLocal<Object[]> HZ_HANDOFF = new ThreadLocal<>();

    /** Time an edited chunk must stay unedited before it is re-captured. */
    private static final long EDIT_QUIET_MS = Long.getLong("galnefen.lod.editQuietMs", 2000L);
    /**
     * Re-captures started per edit scan.
     */
    private static final int EDIT_PER_FRAME = Integer.getInteger("galnefen.lod.editPerFrame", 2);

    /**
     * Null when no column is held for the chunk.
     */
    public LodColumn get(int cx, int cz) {
        return columns.get(ChunkPos.pack(cx, cz));
    }

    /** Shared color lookup. */
    public LodColors colors() {
        // Held for the store's life; reset clears it unless a stash is kept or restored.
        return colors;
    }

    /** The column's horizons against its current neighbors, baked and cached on first use. */
    public byte[][] ensureHorizon(LodColumn col) {
        // Uses this store's own map for the neighbours.
        return ensureHorizon(col, this::get);
    }

    /** Minimal XZ lookup the horizon bake needs. */
    public interface ColumnLookup {
        /**
         * Null means no neighbour column; the scan then skips those samples.
         */
        LodColumn get(int cx, int cz);
        /** The generation the baked horizons are tagged with. */
        default int hzGen(LodColumn col) { return col.hzGen; }
    }

    /** Bake and cache a column's horizons against the given lookup, and hand them to this thread's handoff slot. */
    public static byte[][] ensureHorizon(LodColumn col, ColumnLookup neighbors) {
        // Tagging the horizons with the generation seen before the scan lets setHorizon refuse
        // them when the column changed during the bake; a refusal is only counted, and the fresh
        // result is still returned.
        int gen = HZ_SNAP_GEN ? neighbors.hzGen(col) : col.hzGen; // snapshot before the scan
        // Cached horizons are reused as they are; nothing here checks whether the neighbours
        // changed since the bake.
        byte[][] hz = col.horizonPair();
        if (hz == null) {
            hz = computeHorizon(col, neighbors);
            if (!col.setHorizon(hz[0], hz[1], gen)) statHzRefused.increment();
        }
        // One slot per thread, overwritten by each call, so it holds only the last column handled.
        HZ_HANDOFF.set(new Object[]{col, hz});
        return hz;
    }

    /** The horizons this thread last baked for the column, or null. */
    static byte[][] horizonHandoff(LodColumn col) {
        // Identity comparison, so a different column with the same coordinates does not match.
        Object[] h = HZ_HANDOFF.get();
        return h != null && h[0] == col ? (byte[][]) h[1] : null;
    }

    /** Horizon elevation towards +X and -X per entry, as atan(slope) scaled to 0..255. */
    public static byte[][] computeHorizon(LodColumn col, ColumnLookup neighbors) {
        // Only entries on the column's step grid are computed; the other cells of a cell block
        // share that entry.
        int s = col.step();
        byte[] pos = new byte[col.entries()];
        byte[] neg = new byte[col.entries()];
        // Example: a reach of 128 consults 8 columns on each side, so row holds 17 columns with
        // this one in the middle.
        int span = (HZ_RANGE + 15) / 16; // neighbor columns consulted per side
        LodColumn[] row = new LodColumn[2 * span + 1]; // neighbors on X
        for (int dx = -span; dx <= span; dx++) {
            // Only the neighbours on the same Z row are fetched, because the scan runs along X
            // only.
            row[dx + span] = dx == 0 ? col : neighbors.get(col.cx + dx, col.cz);
        }
        for (int z = 0; z < 16; z += s) {
            for (int x = 0; x < 16; x += s) {
                int idx = x + z * 16;
                int t0 = col.topOf(idx);
                // -32768 is the sentinel for a cell with no top; its entries stay 0.
                if (t0 == -32768) continue; // no top
                float pe = 0f, ne = 0f;
                // The step grows from 1 to HZ_COARSE once d reaches HZ_FINE.
                for (int d = 1; d <= HZ_RANGE; d += d < HZ_FINE ? 1 : HZ_COARSE) {
                    int px = x + d, nx = x - d;
                    // floorDiv picks the column a sample falls in. Example: x 14, d 5 → px 19 →
                    // one column east, local x 3; nx 9 stays in this column.
                    int pcol = span + Math.floorDiv(px, 16);
                    int ncol = span + Math.floorDiv(nx, 16);
                    // Samples beyond the loaded row, or in missing neighbours, are skipped and do
                    // not lower the result.
                    if (pcol >= 0 && pcol < row.length && row[pcol] != null) {
                        int t1 = row[pcol].topOf(Math.floorMod(px, 16) + z * 16);
                        if (t1 != -32768) {
                            // Rise over run in blocks; a lower neighbour gives a negative slope,
                            // which never beats the starting 0, so the horizon never drops below
                            // level.
                            float e = (float) (t1 - t0) / d;
                            if (e > pe) pe = e;
                        }
                    }
                    if (ncol >= 0 && ncol < row.length && row[ncol] != null) {
                        int t1 = row[ncol].topOf(Math.floorMod(nx, 16) + z * 16);
                        if (t1 != -32768) {
                            float e = (float) (t1 - t0) / d;
                            if (e > ne) ne = e;
                        }
                    }
                }
                // atan of a slope of 0 or more lies in [0, π/2), scaled to 0..255 and stored as an
                // unsigned byte. Example: slope 1 → π/4 → 127.5 → 128, which reads as -128 unless
                // masked with 0xFF.
                pos[col.entryOf(idx)] = (byte) Math.round(Math.atan(pe) / (Math.PI / 2) * 255);
                neg[col.entryOf(idx)] = (byte) Math.round(Math.atan(ne) / (Math.PI / 2) * 255);
            }
        }
        // Index 0 holds the +X horizons and index 1 the -X horizons, one per entry.
        return new byte[][]{pos, neg};
    }

    /** The scan's reach in whole columns on each side. */
    public static int horizonSpanChunks() { return (HZ_RANGE + 15) / 16; }

    /**
     * Counts stored columns of every kind, synthetic ones included.
     */
    public int size() {
        return columns.size();
    }

    /** Iterate the stored columns. */
    public void forEachColumn(java.util.function.Consumer<LodColumn> sink) {
        // Runs over the live map; the sink must not add or remove columns.
        columns.values().forEach(sink);
    }

    /** Summary of the stored columns' height spread for the debug readouts. */
    public String relief() {
        // Empty columns are left out; peakX and peakZ point at the first column holding the
        // highest top.
        int lo = Integer.MAX_VALUE, hi = Integer.MIN_VALUE, peakX = 0, peakZ = 0;
        java.util.List<Integer> ups = new java.util.ArrayList<>();
        for (LodColumn col : columns.values()) {
            if (col.isEmpty()) continue;
            if (col.minHeight < lo) lo = col.minHeight;
            if (col.maxHeight > hi) {
                hi = col.maxHeight;
                peakX = col.cx;
                peakZ = col.cz;
            }
            ups.add(col.maxHeight);
        }
        if (ups.isEmpty()) return "relief=none";
        java.util.Collections.sort(ups);
        // Nearest-rank percentiles on the sorted tops. Example: 100 columns → indices 5 and 95.
        int p05 = ups.get(ups.size() / 20), p95 = ups.get(ups.size() * 19 / 20);
        return "relief=" + lo + ".." + hi + " p05..p95=" + p05 + ".." + p95
                + " spread=" + (p95 - p05) + " peakChunk=" + peakX + "," + peakZ;
    }

    /** Estimated bytes across the store: sums every 16th column and scales to the full count. */
    public long byteSize() {
        // Visits columns in map order and sizes every 16th one.
        long sum = 0;
        int n = 0, i = 0;
        for (LodColumn col : columns.values()) {
            if ((i++ & 0xF) != 0) continue; // sample every 16th
            sum += col.byteSize();
            n++;
        }
        if (n == 0) return 0L;
        // Divides before multiplying. Example: 1000 columns → 63 sampled, and the mean per column
        // times 1000 is the estimate.
        return sum / n * columns.size();
    }

    /**
     * Edited chunks keyed with their last-edit time (pack -> System.currentTimeMillis).
     * Once a chunk has gone unedited for EDIT_QUIET_MS it is re-summarised
     * into the far store.
     */
    private final Long2LongOpenHashMap edited = new Long2LongOpenHashMap();
    /**
     * Tick counter; the edit map is scanned every 10th tick.
     */
    private int editScanFrames;

    /**
     * Columns kept across a dimension change in multiplayer and restored when
     * the same connection returns to that dimension; capped to the keys
     * nearest the camera.
     */
    private static final boolean MP_STASH =
            !"false".equals(System.getProperty("galnefen.lod.mpStash"));
    /**
     * Stash size cap; values below 1 become 1.
     */
    private static final int MP_STASH_MAX =
            Math.max(1, Integer.getInteger("galnefen.lod.mpStashMax", 60_000));
    /**
     * Non-null only while columns from a multiplayer dimension are held for a return visit.
     */
    private Long2ObjectOpenHashMap<LodColumn> stash;
    /**
     * The dimension the stash came from; reset restores the stash only on entering this dimension.
     */
    private net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> stashDim;
    /** The connection the stash belongs to; a stash from another connection is dropped. */
    private Object stashConn;

    /** After a reset, queue the chunks the client already holds for capture. */
    private static final boolean RESET_RECAPTURE =
            !"false".equals(System.getProperty("galnefen.lod.resetRecapture"));

    /** Set by a reset; the held chunks are queued on the next tick. */
    private boolean heldScanDue;
    /** Chunks queued by the last held-chunk scan (diagnostic). */
    public int statHeldQueued;

    /** When a pregen job finishes a chunk, re-read it only if a synthetic
     *  column holds it; off, also when no column is held. */
    private static final boolean PREGEN_REREAD_HELD =
            !"false".equals(System.getProperty("galnefen.lod.pregenRereadHeld"));

    /** Leave chunks a running pregen job covers to that job instead of
     *  generating them here. */
    private static final boolean PREGEN_DEFER =
            !"false".equals(System.getProperty("galnefen.lod.pregenDefer"));

    /**
     * Records or refreshes the chunk's last edit time. Once 8192 keys are tracked, the call
     * returns early, so no key, new or already tracked, gets a new time.
     */
    public void noteEdited(int cx, int cz) {
        if (EDIT_QUIET_MS <= 0 || level == null) return;
        if (edited.size() >= 8192) return; // bound the map
        edited.put(ChunkPos.pack(cx, cz), System.currentTimeMillis());
    }

    /** A chunk with a pending edit is unloading: summarise it now, while its data is still there. */
    public void onChunkUnloading(LevelChunk chunk) {
        // Chunks with no pending edit are left alone, because their column already matches the
        // loaded data.
        if (EDIT_QUIET_MS <= 0 || chunk == null || edited.isEmpty()) return;
        long key = ChunkPos.pack(chunk.getPos().x(), chunk.getPos().z());
        if (edited.containsKey(key)) {
            edited.remove(key);
            summariseLive(chunk);
        }
    }

    /** Re-summarise edited chunks that have settled since their last write. */
    private void recaptureEdited(ClientLevel level, long now) {
        // Runs every 10th tick, and only while edits are pending.
        if (EDIT_QUIET_MS <= 0 || edited.isEmpty() || ++editScanFrames < 10) return;
        editScanFrames = 0;
        int started = 0;
        var it = edited.long2LongEntrySet().fastIterator();
        // At most EDIT_PER_FRAME captures per scan; keys still inside their quiet time are passed
        // over.
        while (it.hasNext() && started < EDIT_PER_FRAME) {
            var e = it.next();
            if (now - e.getLongValue() < EDIT_QUIET_MS) continue; // still being written
            long key = e.getLongKey();
            int cx = ChunkPos.getX(key), cz = ChunkPos.getZ(key);
            // Chunks well inside the vanilla radius stay tracked; they are
            // summarised when they unload.
            if (Math.max(Math.abs(cx - camCx), Math.abs(cz - camCz)) < vanillaRadiusChunks - 4) continue;
            // Removed before the lookup, so a chunk the client no longer holds stops being
            // tracked.
            it.remove();
            LevelChunk chunk = level.getChunkSource().getChunk(cx, cz, ChunkStatus.FULL, false);
            // Only a successful summary counts toward the per-scan limit.
            if (chunk != null && summariseLive(chunk)) started++;
        }
    }

    /**
     * Only queues the chunk; captureKeys or captureChunks summarises it on a later tick.
     */
    public void onChunkLoaded(LevelChunk chunk) {
        if (chunk == null) {
            return;
        }
        if (CAPTURE_KEYS) {
            // A chunk that loads again moves to the back, behind chunks that have waited longer.
            capturedKeys.addAndMoveToLast(ChunkPos.pack(chunk.getPos().x(), chunk.getPos().z()));
            if (capturedKeys.size() > 16384) {
                // Dropping the oldest key keeps the queue at 16384 entries.
                capturedKeys.removeFirstLong();
            }
            // In key mode the chunk object itself is never held; it is looked up again at capture
            // time.
            return;
        }
        captured.addLast(chunk);
        if (captured.size() > 512) {
            captured.pollFirst();
        }
    }

    /**
     * Rebuilds all state for a new level, or for none. Multiplayer columns survive a dimension
     * change through the stash, and the order of the first steps matters: a stash from another
     * connection goes first, then the leaving dimension is stashed, then a stash for the entered
     * dimension is taken back.
     */
    public void reset(ClientLevel level) {
        lapIssued = 0;
        quietLaps = 0;
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        // Multiplayer here means there is no integrated server.
        boolean multiplayer = Minecraft.getInstance().getSingleplayerServer() == null;
        // A null connection also drops the stash, so a stash never outlives the connection it came
        // from.
        if (stash != null && (connection == null || connection != stashConn)) {
            stash = null;
        }
        // Stashes only when the dimension actually changes; re-entering the same dimension, or
        // having no columns, keeps nothing.
        if (MP_STASH && multiplayer && connection != null && this.level != null && !columns.isEmpty()
                && (level == null || level.dimension() != this.level.dimension())) {
            stashColumns(connection);
        }
        Long2ObjectOpenHashMap<LodColumn> restored = null;
        // The stash is taken out of its field, so it is restored at most once.
        if (stash != null && level != null && level.dimension() == stashDim) {
            restored = stash;
            stash = null;
        }
        // The color table is cleared only when no stash survives and none is restored.
        boolean keepColors = stash != null || restored != null;
        columns.clear();
        requested.clear();
        uncovered.clear();
        knownEmpty.clear();
        knownVoid.clear();
        deferredToPregen.clear();
        inFlight.clear();
        captured.clear();
        dirtyRegions.clear();
        if (!keepColors) {
            colors.clear();
        }
        capturedKeys.clear();
        captureInFlight.clear();
        captureSeq.clear();
        requestedAt.clear();
        youngByRegion.clear();
        reread.clear();
        genOverflow.clear();
        edited.clear();
        synth.clear();
        genQueue.clear();
        genRequested.clear();
        genInFlight.clear();
        // GEN_LIGHT is static, so this also drops light left by the previous level's generation
        // jobs.
        GEN_LIGHT.clear();
        this.level = level;
        // Moving generation makes the mesh rebuild, even with no columns.
        generation++;
        // The held-chunk scan runs on the next tick, once the camera position is known.
        heldScanDue = RESET_RECAPTURE && level != null;
        statCaptured = 0;
        statDiskMisses = 0;
        statDiskHits = 0;
        statColumns = 0;
        statGenDropped = 0;
        statDiskEmpty = 0;
        statDiskAbsent = 0;
        statGenMisses = 0;
        statGenHits = 0;
        statEvicted = 0;
        // With a floor of 0, the next eviction check uses the cap alone.
        evictFloor = 0;
        // With SPIRAL_RESET on, the ring walk starts again at the centre with a front-only lap.
        if (SPIRAL_RESET) {
            ringCursor = 0;
            frontLap = true;
        }
        lastCamCx = Integer.MIN_VALUE;
        slowSinceMs = 0L;
        // Restarts speed tracking, so the first sample after a reset counts as slow from that
        // moment.
        lastPosMs = 0L;
        if (restored != null) {
            // Added straight into the map, so no horizons are cleared and no regions marked;
            // generation was already bumped above.
            columns.putAll(restored);
            statColumns = columns.size();
            GalneFenClient.LOG.info("far terrain: {} columns of {} kept from the last visit",
                    columns.size(), level.dimension().identifier());
        }
    }

    /**
     * Builds the stash from the non-synthetic columns, taking at most MP_STASH_MAX keys nearest
     * the camera.
     */
    private void stashColumns(Object stashConn) {
        // Sized for the number of columns it can end up holding.
        Long2ObjectOpenHashMap<LodColumn> kept = new Long2ObjectOpenHashMap<>(Math.min(columns.size(), MP_STASH_MAX));
        long[] keys = columns.keySet().toLongArray();
        if (keys.length > MP_STASH_MAX) {
            // Sort by distance (high word) with the original index in the low word; keep the nearest.
            long[] order = new long[keys.length];
            for (int i = 0; i < keys.length; i++) {
                // Chebyshev distance in the high word and the key's index in the low word, so a
                // plain sort gives nearest first, ties in index order. Example: distance 3 at
                // index 7 → (3 << 32) | 7.
                order[i] = Math.min(Math.max(Math.abs(ChunkPos.getX(keys[i]) - camCx),
                        Math.abs(ChunkPos.getZ(keys[i]) - camCz)), 2147483647L) << 32 | i;
            }
            Arrays.sort(order);
            long[] nearest = new long[MP_STASH_MAX];
            for (int i = 0; i < MP_STASH_MAX; i++) {
                // The low word recovers the index of each of the nearest keys.
                nearest[i] = keys[(int) (order[i] & 0xffffffffL)];
            }
            keys = nearest;
        }
        for (long key : keys) {
            LodColumn column = columns.get(key);
            // Synthetic columns are not kept; only real data is stashed.
            if (column != null && !column.synthetic) {
                // Cleared horizons are baked again on first use, against whatever neighbours exist
                // on return.
                column.clearHorizon();
                kept.put(key, column);
            }
        }
        // Replaces any earlier stash.
        stash = kept;
        stashDim = level.dimension();
        this.stashConn = stashConn;
    }

    /** Queue every chunk the client holds within the radius for capture, nearest rings first. */
    private void queueHeld(ClientLevel level, int centerX, int centerZ, int radius) {
        // Cost grows with the cube of the radius, because each ring pass walks the whole square
        // and keeps only the border cells.
        int queued = 0;
        for (int ring = 0; ring <= radius; ring++) {
            for (int dz = -ring; dz <= ring; dz++) {
                for (int dx = -ring; dx <= ring; dx++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) {
                        continue;
                    }
                    int cx = centerX + dx;
                    int cz = centerZ + dz;
                    // The last argument, false, means only chunks the client already holds are
                    // returned; nothing is loaded.
                    LevelChunk chunk = level.getChunkSource().getChunk(cx, cz, ChunkStatus.FULL, false);
                    if (chunk == null) {
                        continue;
                    }
                    long key = ChunkPos.pack(cx, cz);
                    if (CAPTURE_KEYS) {
                        // A key already queued keeps its place instead of moving to the back.
                        if (!capturedKeys.contains(key)) {
                            capturedKeys.add(key);
                        }
                    } else {
                        captured.addLast(chunk);
                        if (captured.size() > 512) {
                            captured.pollFirst();
                        }
                    }
                    queued++;
                }
            }
        }
        // Counts every held chunk found, including keys that were already queued.
        statHeldQueued = queued;
        if (queued > 0) {
            GalneFenClient.LOG.info("far terrain: {} held chunks queued for capture after a reset",
                    queued);
        }
    }

    public void queueHeldNow() {
        // The scan runs on the next tick, and only while a level is set.
        heldScanDue = level != null;
    }

    public void dropStash() {
        // Also clears the colors, so stashed columns are not kept against a fresh table later.
        stash = null;
        colors.clear();
    }

    /**
     * Called once per frame from the thread that owns the store. Every later step reads the camera
     * fields set here, and finished work is committed before new work is issued.
     */
    public void tick(ClientLevel level, int camCx, int camCz, int radiusChunks, int vanillaRadiusChunks, int innerRing) {
        // Reset first, so the steps below never mix two levels' state.
        if (level != this.level) {
            reset(level);
        }
        if (level == null) {
            return;
        }
        this.camCx = camCx;
        this.camCz = camCz;
        this.vanillaRadiusChunks = vanillaRadiusChunks;
        this.radiusChunks = radiusChunks;
        if (heldScanDue) {
            heldScanDue = false;
            // The scan reaches three chunks past the vanilla radius.
            queueHeld(level, camCx, camCz, vanillaRadiusChunks + 3);
        }
        if (INNER_RING_ZERO) {
            // With INNER_RING_ZERO on, the caller's inner ring is ignored and reads start at the
            // camera's chunk.
            innerRing = 0;
        }
        long now = System.currentTimeMillis();
        // A jump of more than 2 chunks restarts the spiral at the centre with a front-only lap.
        if (SPIRAL_RESET && lastCamCx != Integer.MIN_VALUE
                && Math.max(Math.abs(camCx - lastCamCx), Math.abs(camCz - lastCamCz)) > 2) {
            ringCursor = 0;
            frontLap = true;
            lapIssued = 0;
        }
        lastCamCx = camCx;
        lastCamCz = camCz;
        Camera camera = Minecraft.getInstance().gameRenderer.mainCamera();
        Vector3fc forward = camera.forwardVector();
        // Only the horizontal part of the view is used; looking almost straight up or down leaves
        // the previous direction in place.
        double horizontal = Math.sqrt((double) forward.x() * forward.x() + (double) forward.z() * forward.z());
        if (horizontal > 0.001) {
            lookX = forward.x() / horizontal;
            lookZ = forward.z() / horizontal;
        }
        trackSpeed(camera, now);
        IntegratedServer server = Minecraft.getInstance().getSingleplayerServer();
        LevelRenderer levelRenderer = Minecraft.getInstance().levelRenderer;
        // Counts as complete when there is no level renderer.
        ringComplete = levelRenderer == null || levelRenderer.hasRenderedAllSections();
        // Nanoseconds to milliseconds; 0 when there is no integrated server.
        serverTickMs = server != null ? server.getAverageTickTimeNanos() / 1E06 : 0.0;
        if (CAPTURE_KEYS) {
            captureKeys(level);
        } else {
            captureChunks();
        }
        recaptureEdited(level, now);
        // Captures finished since the last tick are stored before disk reads, so put's KEEP_LIVE
        // check sees the live columns first.
        pollCaptures();

        // Commit finished disk reads: at least DISK_MIN_PER_FRAME, then until the time budget runs out.
        int committed = 0;
        long deadline = System.nanoTime() + (long) (DISK_BUDGET_MS * 1E06);
        // n bounds the loop to one pass, so reads that are not done are rotated to the back and
        // not checked twice. Example with the defaults: at least 4 commits, up to 48, and past 4
        // only until 2 ms have passed.
        for (int n = inFlight.size(); n > 0 && committed < DISK_PER_FRAME
                && (committed < DISK_MIN_PER_FRAME || System.nanoTime() < deadline); n--) {
            Pending pending = inFlight.pollFirst();
            if (pending == null) {
                break;
            }
            if (!pending.future.isDone()) {
                inFlight.addLast(pending);
                continue;
            }
            // Done reads leave the grace table whatever their outcome.
            requestedAt.remove(pending.key);
            try {
                LodColumn column = (LodColumn) pending.future.get();
                // Null means no saved chunk was found, or parseSections could not use it; both
                // count as absent.
                if (column == null) {
                    statDiskMisses++;
                    statDiskAbsent++;
                    knownEmpty.add(pending.key);
                    uncovered.add(pending.key);
                    // Urgency depends on cover grace: with grace on, the synth request is marked
                    // far.
                    wantSynth(pending.key, COVER_GRACE_MS > 0L, false);
                    // When generation dropped the key, its requested flag is cleared so the ring
                    // asks again later; otherwise it stays and the chunk is not read again.
                    if (!queueForGeneration(pending.key)) {
                        requested.remove(pending.key);
                    }
                } else {
                    // Only non-null results count toward the per-frame commit limit.
                    committed++;
                    if (!column.isEmpty()) {
                        put(column);
                        statDiskHits++;
                        statusByKey.remove(pending.key);
                        // queueForGeneration also returns true when it queued nothing (out of
                        // range, ceiling, deferred to pregen), so genRequested is checked again to
                        // count only real queueing.
                        if (GEN_PRE_FEATURES && column.preFeatures && !column.live
                                && !genRequested.contains(pending.key) && queueForGeneration(pending.key)
                                && genRequested.contains(pending.key)) {
                            statPreFeatures++;
                        }
                    } else {
                        statDiskMisses++;
                        statDiskEmpty++;
                        // The status recorded by parseSections is taken here; it is missing when
                        // parsing stopped early.
                        String status = statusByKey.remove(pending.key);
                        emptyByStatus.merge(status == null ? "?" : status, 1, Integer::sum);
                        // An empty read of a chunk saved at or past FEATURES is final; others are
                        // retried through generation.
                        if (VOID_FINAL && finishedStatus(status)) {
                            markVoid(pending.key);
                        } else {
                            knownEmpty.add(pending.key);
                            uncovered.add(pending.key);
                            wantSynth(pending.key, COVER_GRACE_MS > 0L, false);
                            if (!queueForGeneration(pending.key)) {
                                requested.remove(pending.key);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                statDiskMisses++;
                warnOnce("disk", e);
            }
        }

        // One pass over the generation jobs, rotating unfinished ones to the back, with no
        // per-frame limit.
        for (int n = genInFlight.size(); n > 0; n--) {
            Pending pending = genInFlight.pollFirst();
            if (pending == null) {
                break;
            }
            if (!pending.future.isDone()) {
                genInFlight.addLast(pending);
                continue;
            }
            try {
                Object result = pending.future.get();
                // A null result means the chunk could not be loaded or copied; the key becomes
                // eligible for the ring again.
                if (result == null) {
                    statGenMisses++;
                    retryLater(pending.key);
                    continue;
                }
                LodColumn column;
                // With off-thread fill the worker already built the column; otherwise raw section
                // copies arrive and are filled here.
                if (result instanceof LodColumn generated) {
                    column = generated;
                } else {
                    int cx = ChunkPos.getX(pending.key);
                    int cz = ChunkPos.getZ(pending.key);
                    column = new LodColumn(cx, cz, shiftFor(cx, cz));
                    column.floating = floatingDim();
                    // Block light left by submitNonBlocking is taken out of GEN_LIGHT here; it is
                    // null when none was stored.
                    column.fill((LevelChunkSection[]) result, this.level.getMinSectionY(), colors, false, 63,
                            GEN_LIGHT.remove(pending.key));
                }
                if (!column.isEmpty()) {
                    put(column);
                    statGenHits++;
                    countSessionGen();
                } else if (VOID_FINAL) {
                    statGenMisses++;
                    genRequested.remove(pending.key);
                    markVoid(pending.key);
                } else {
                    statGenMisses++;
                    retryLater(pending.key);
                }
                // Counted for every non-null result, empty ones included.
                genSinceFlush++;
                if (++genSinceSave >= GEN_SAVE_EVERY) {
                    genSinceSave = 0;
                    IntegratedServer saveServer = Minecraft.getInstance().getSingleplayerServer();
                    if (saveServer != null) {
                        ServerLevel serverLevel = saveServer.getLevel(this.level.dimension());
                        // The periodic save flushes only when the timed flush is off.
                        boolean flush = FLUSH_MS <= 0L;
                        if (serverLevel != null) {
                            // Runs on the server thread; the save call is handed to it instead of
                            // being made here.
                            saveServer.execute(() -> serverLevel.getChunkSource().save(flush));
                        }
                        if (flush) {
                            // A flushing save resets the flush counter, so maybeFlush waits for
                            // new generation.
                            genSinceFlush = 0;
                        }
                    }
                }
            } catch (Exception e) {
                statGenMisses++;
                warnOnce("generate", e);
            }
        }
        // Generation results have just been counted, so a flush due this tick sees them.
        maybeFlush(now);
        drainPregen();
        // Runs after commits, so holes filled by real data this tick are not covered.
        coverHoles(now);
        if (SYNTH && server != null) {
            ServerLevel serverLevel = server.getLevel(level.dimension());
            if (serverLevel != null) {
                synth.pump(serverLevel, colors, this::putSynth);
            }
        }
        // Example: while the view is incomplete or the server ticks at 40 ms or more, the read cap
        // drops from 512 to 64.
        int maxInFlight = IN_FLIGHT_BUSY > 0 && (!ringComplete || serverTickMs >= BEHIND_TICK_MS)
                ? Math.min(MAX_IN_FLIGHT, IN_FLIGHT_BUSY) : MAX_IN_FLIGHT;
        // Disk reads need the integrated server's storage, so in multiplayer columns come only
        // from captures.
        if (server != null && inFlight.size() < maxInFlight) {
            ServerLevel serverLevel = server.getLevel(level.dimension());
            if (serverLevel != null) {
                requestRing(serverLevel, camCx, camCz, radiusChunks, innerRing, maxInFlight);
            }
        }
        // Runs after requestRing, so reads issued this tick already count as young.
        countYoungReads(now);
        if (server != null) {
            ServerLevel serverLevel = server.getLevel(level.dimension());
            if (GEN_QUEUE_V2 && ++genSortFrames >= GEN_SORT_FRAMES) {
                genSortFrames = 0;
                sortGenQueue();
            }
            // The queue may still be sorted while the gate is closed; jobs start only when
            // genAllowed passes.
            if (serverLevel != null && genAllowed(now)) {
                pumpGeneration(server, serverLevel);
            }
        }
        // Every 120 ticks; passes whether this is singleplayer, to pick the cap.
        if (++evictFrames >= 120) {
            evictFrames = 0;
            evictFar(radiusChunks, server != null);
        }
    }

    /** Track camera speed over windows of at least 250ms; slowSinceMs is when it last became slow, 0 while fast. */
    private void trackSpeed(Camera camera, long now) {
        // Speed counts vertical movement too; the gate compares it with GEN_GATE_SPEED.
        Vec3 pos = camera.position();
        // The first call only records the position and counts as slow from now.
        if (lastPosMs == 0L) {
            lastPosMs = now;
            lastPx = pos.x;
            lastPy = pos.y;
            lastPz = pos.z;
            slowSinceMs = now;
            return;
        }
        long elapsed = now - lastPosMs;
        // Windows shorter than 250 ms are left to grow, which damps frame jitter.
        if (elapsed < 250L) {
            return;
        }
        double dx = pos.x - lastPx;
        double dy = pos.y - lastPy;
        double dz = pos.z - lastPz;
        // Example: 3 blocks in 300 ms is 10 blocks per second, at or above the default 8, so the
        // camera counts as fast.
        double speed = Math.sqrt(dx * dx + dy * dy + dz * dz) / (elapsed / 1000.0);
        lastPosMs = now;
        lastPx = pos.x;
        lastPy = pos.y;
        lastPz = pos.z;
        if (speed >= GEN_GATE_SPEED) {
            slowSinceMs = 0L;
        } else if (slowSinceMs == 0L) {
            slowSinceMs = now;
        }
    }

    private boolean genAllowed(long now) {
        // With LodPregen.HOLD_PAUSED, generation waits while the game is paused, even when the
        // gate is off.
        if (LodPregen.HOLD_PAUSED && Minecraft.getInstance().isPaused()) {
            return false;
        }
        if (!GEN_GATE) {
            return true;
        }
        // All must hold: view complete, server under the tick limit, camera slow and slow for at
        // least GEN_GATE_SLOW_MS (2000 ms by default).
        return ringComplete && serverTickMs < GEN_GATE_TICK_MS && slowSinceMs != 0L
                && now - slowSinceMs >= GEN_GATE_SLOW_MS;
    }

    /** Periodically flush the server's chunk storage while generation is running and the server keeps up. */
    private void maybeFlush(long now) {
        // Needs the timed flush on, generation since the last flush, and FLUSH_MS passed.
        if (FLUSH_MS <= 0L || genSinceFlush == 0 || now - lastFlushMs < FLUSH_MS) {
            return;
        }
        // The flush is put off while the view is incomplete or the server is busy.
        if (!ringComplete || serverTickMs >= FLUSH_TICK_MS) {
            return;
        }
        IntegratedServer server = Minecraft.getInstance().getSingleplayerServer();
        if (server == null || this.level == null) {
            return;
        }
        ServerLevel serverLevel = server.getLevel(this.level.dimension());
        if (serverLevel == null) {
            return;
        }
        // The clock and counter are reset before submitting, so a failed submit does not retry
        // every tick.
        lastFlushMs = now;
        genSinceFlush = 0;
        try {
            server.execute(() -> serverLevel.getChunkSource().save(true));
        } catch (RuntimeException e) {
            warnOnce("flush", e);
        }
    }

    /**
     * Starts at most CAPTURE_PER_FRAME summaries, oldest chunk first.
     */
    private void captureChunks() {
        int started = 0;
        while (started < CAPTURE_PER_FRAME && !captured.isEmpty()) {
            LevelChunk chunk = captured.pollFirst();
            if (chunk == null) {
                break;
            }
            // A failed summary does not use up the per-frame allowance.
            if (summariseLive(chunk)) {
                started++;
            }
        }
    }

    /**
     * Looks each key up as it is taken; a chunk unloaded in the meantime is dropped without
     * counting.
     */
    private void captureKeys(ClientLevel level) {
        int started = 0;
        while (started < CAPTURE_PER_FRAME && !capturedKeys.isEmpty()) {
            long key = capturedKeys.removeFirstLong();
            LevelChunk chunk = level.getChunkSource()
                    .getChunk(ChunkPos.getX(key), ChunkPos.getZ(key), ChunkStatus.FULL, false);
            if (chunk != null && summariseLive(chunk)) {
                started++;
            }
        }
    }

    /** Summarise a loaded chunk into a live column, on this thread or from section copies off-thread. */
    private boolean summariseLive(LevelChunk chunk) {
        try {
            int cx = chunk.getPos().x();
            int cz = chunk.getPos().z();
            int shift = shiftFor(cx, cz);
            int minSectionY = chunk.getMinSectionY();
            // Block light is copied here, before any work leaves this thread.
            byte[][] blockLight = copyBlockLight(chunk.getLevel().getLightEngine(), cx, cz, minSectionY,
                    chunk.getSections().length);
            boolean floating = floatingDim();
            // Synchronous path: fills and stores the column immediately.
            if (!CAPTURE_OFF_THREAD) {
                LodColumn column = new LodColumn(cx, cz, shift);
                column.floating = floating;
                column.fill(chunk.getSections(), minSectionY, this.colors, false, 63, blockLight);
                column.live = true;
                put(column);
                statCaptured++;
                return true;
            }
            LevelChunkSection[] sections = chunk.getSections();
            LevelChunkSection[] copies = new LevelChunkSection[sections.length];
            for (int i = 0; i < sections.length; i++) {
                // Copies give the worker a snapshot while the client chunk may change; empty or
                // air-only sections become null.
                copies[i] = sections[i] != null && !sections[i].hasOnlyAir() ? sections[i].copy() : null;
            }
            LodColors colors = this.colors;
            CompletableFuture<LodColumn> future = CompletableFuture.supplyAsync(() -> {
                LodColumn column = new LodColumn(cx, cz, shift);
                column.floating = floating;
                column.fill(copies, minSectionY, colors, false, 63, blockLight);
                column.live = true;
                return column;
            }, urgentExecutor());
            // Every capture gets a new sequence; it is recorded per key only with CAPTURE_SEQ.
            long seq = ++captureSeqNext;
            if (CAPTURE_SEQ) {
                captureSeq.put(ChunkPos.pack(cx, cz), seq);
            }
            captureInFlight.addLast(new Pending(ChunkPos.pack(cx, cz), future, seq));
            return true;
        } catch (RuntimeException e) {
            warnOnce("capture", e);
            return false;
        }
    }

    /**
     * One pass over the captures, rotating unfinished ones to the back.
     */
    private void pollCaptures() {
        for (int n = captureInFlight.size(); n > 0; n--) {
            Pending pending = captureInFlight.pollFirst();
            if (pending == null) {
                break;
            }
            if (!pending.future.isDone()) {
                captureInFlight.addLast(pending);
                continue;
            }
            if (CAPTURE_SEQ) {
                // Sequences start at 1 and a missing key reads as 0, so a capture whose entry was
                // cleared also counts as stale.
                if (captureSeq.get(pending.key) != pending.seq) {
                    statCaptureStale++; // a newer capture of this chunk is pending
                    continue;
                }
                // The newest capture is being handled, so its entry goes.
                captureSeq.remove(pending.key);
            }
            try {
                LodColumn column = (LodColumn) pending.future.get();
                if (column != null) {
                    put(column);
                    statCaptured++;
                }
            } catch (Exception e) {
                warnOnce("capture", e);
            }
        }
    }

    /**
     * Passes each chunk a pregen job finished to the store, and releases chunks deferred to pregen
     * once it is idle.
     */
    private void drainPregen() {
        LodPregen pregen = LodPregen.get();
        boolean sameDimension = level != null && pregen.dimension() == level.dimension();
        pregen.drainFinished(key -> {
            // Keys from another dimension are still drained, but ignored.
            if (!sameDimension) {
                return;
            }
            // Clearing every flag makes the chunk eligible for the ring walk again.
            knownEmpty.remove(key);
            knownVoid.remove(key);
            requested.remove(key);
            genRequested.remove(key);
            deferredToPregen.remove(key);
            LodColumn column = columns.get(key);
            // With PREGEN_REREAD_HELD on, only a held synthetic column is marked for a fresh read;
            // off, a chunk with no column is marked too.
            if (PREGEN_REREAD_HELD ? column != null && column.synthetic : column == null || column.synthetic) {
                reread.add(key);
            }
        });
        // Once pregen is idle, deferred chunks lose their requested flag so the ring asks for them
        // again.
        if (!deferredToPregen.isEmpty() && !pregen.busy()) {
            LongIterator it = deferredToPregen.iterator();
            while (it.hasNext()) {
                requested.remove(it.nextLong());
            }
            deferredToPregen.clear();
        }
    }

    /**
     * Keys left to a running pregen job; they stay requested until drainPregen releases them.
     */
    private final LongOpenHashSet deferredToPregen = new LongOpenHashSet();
    /** Also generate in dimensions with a ceiling. */
    private static final boolean GEN_CEILING = Boolean.getBoolean("galnefen.lod.genCeiling");
    /** Evict only once the store has grown well past the size left by the last eviction. */
    private static final boolean EVICT_HYSTERESIS =
            !"false".equals(System.getProperty("galnefen.lod.evictHysteresis"));
    /**
     * Size the store must pass before the next eviction, set after each eviction run.
     */
    private int evictFloor;
    /**
     * Covers made per coverHoles call.
     */
    private static final int COVER_PER_FRAME = Integer.getInteger("galnefen.lod.coverPerFrame", 64);
    public int statCovered;
    /**
     * Columns generated under the integrated server in sessionServer; reset whenever that server
     * changes.
     */
    private static int sessionGenerated;
    private static Object sessionServer;
    /** Mark End columns as floating terrain. */
    private static final boolean END_UNDERSIDES =
            !"false".equals(System.getProperty("galnefen.lod.endUndersides"));
    /** Load FULL chunks for generation through a ticket instead of a blocking chunk future. */
    private static final boolean GEN_NON_BLOCKING =
            !"false".equals(System.getProperty("galnefen.lod.genNonBlocking"));
    /** Block light copied from generated chunks, keyed by chunk. */
    private static final ConcurrentHashMap<Long, byte[][]> GEN_LIGHT = new ConcurrentHashMap<>();
    /**
     * TPS sampling state for serverTickDescribe: the server, the tick count and the time of the
     * last sample.
     */
    private static Object tpsServer;
    private static int tpsTicks;
    private static long tpsAtNs;
    // Ring walk state: the cursor resumes where the last frame stopped.
    private int ringCursor;
    /**
     * Reads issued in the current lap.
     */
    private int lapIssued;
    /**
     * Consecutive all-directions laps that issued no read.
     */
    private int quietLaps;

    /**
     * Rebuilds the per-region count of reads still inside cover grace; cleared every tick even
     * when grace is off.
     */
    private void countYoungReads(long now) {
        youngByRegion.clear();
        if (COVER_GRACE_MS <= 0L || requestedAt.isEmpty()) {
            return;
        }
        ObjectIterator<Long2LongMap.Entry> it = requestedAt.long2LongEntrySet().fastIterator();
        while (it.hasNext()) {
            Long2LongMap.Entry entry = it.next();
            if (now - entry.getLongValue() >= COVER_GRACE_MS) {
                continue;
            }
            long key = entry.getLongKey();
            // Regions are 8x8 chunks and floorDiv keeps negatives right. Example: cx -3 → region
            // -1.
            youngByRegion.addTo(ChunkPos.pack(Math.floorDiv(ChunkPos.getX(key), 8),
                    Math.floorDiv(ChunkPos.getZ(key), 8)), 1);
        }
    }

    /** Drop columns far outside the radius once the store is over its cap. */
    private void evictFar(int radius, boolean singleplayer) {
        // A cap of 0 or less turns eviction off.
        if (STORE_CAP <= 0) {
            return;
        }
        int cap = singleplayer ? STORE_CAP : STORE_CAP_MP;
        if (EVICT_HYSTERESIS) {
            // The cap grows to 1.5 times the square ring area. Example: radius 64 → 129² = 16641 →
            // 24961, under 40000, so 40000 holds; radius 128 → 99073.
            long ringArea = (2L * radius + 1L) * (2L * radius + 1L);
            cap = (int) Math.min(2147483647L, Math.max(cap, ringArea + ringArea / 2L));
            // The store must also pass the floor left by the last eviction before anything is
            // dropped.
            if (columns.size() <= Math.max(cap, evictFloor)) {
                return;
            }
        }
        if (cap <= 0 || columns.size() <= cap) {
            return;
        }
        // Example: radius 20 keeps within 52 chunks, radius 64 within 128.
        int keep = Math.max(radius + 32, 2 * radius);
        int evicted = 0;
        ObjectIterator<Long2ObjectMap.Entry<LodColumn>> it = columns.long2ObjectEntrySet().fastIterator();
        while (it.hasNext()) {
            long key = it.next().getLongKey();
            if (Math.max(Math.abs(ChunkPos.getX(key) - camCx), Math.abs(ChunkPos.getZ(key) - camCz)) <= keep) {
                continue;
            }
            it.remove();
            // Clears the key's flags so the ring can request it again if the camera returns.
            forget(key);
            evicted++;
        }
        // Far empty and void keys are dropped too, even when no column was evicted.
        LongIterator emptyIt = knownEmpty.iterator();
        while (emptyIt.hasNext()) {
            long key = emptyIt.nextLong();
            if (Math.max(Math.abs(ChunkPos.getX(key) - camCx), Math.abs(ChunkPos.getZ(key) - camCz)) > keep) {
                emptyIt.remove();
            }
        }
        LongIterator voidIt = knownVoid.iterator();
        while (voidIt.hasNext()) {
            long key = voidIt.nextLong();
            if (Math.max(Math.abs(ChunkPos.getX(key) - camCx), Math.abs(ChunkPos.getZ(key) - camCz)) > keep) {
                voidIt.remove();
                // Void keys were marked requested by markVoid, so that flag goes too.
                requested.remove(key);
            }
        }
        if (evicted > 0) {
            statEvicted += evicted;
            statColumns = columns.size();
            generation++;
        }
        // Set on every run that got this far, evicting or not. Example: 40000 left → next eviction
        // above 45000; 10000 left → above 12048.
        evictFloor = columns.size() + Math.max(2048, columns.size() / 8);
    }

    /**
     * Clears every per-key flag; the column itself is removed by the caller.
     */
    private void forget(long key) {
        requested.remove(key);
        knownEmpty.remove(key);
        uncovered.remove(key);
        genRequested.remove(key);
        reread.remove(key);
        knownVoid.remove(key);
    }

    /** Queue a chunk for generation; false when it was dropped and should be requested again later. */
    private boolean queueForGeneration(long key) {
        int genRadius = GalneFenConfig.get().extendedGenerateChunks;
        // With generation off, the key stays requested, so an absent chunk is not read again.
        if (genRadius <= 0) {
            return true;
        }
        // Dimensions with a ceiling are skipped unless GEN_CEILING is set.
        if (!GEN_CEILING && level != null && level.dimensionType().hasCeiling()) {
            return true;
        }
        int cx = ChunkPos.getX(key);
        int cz = ChunkPos.getZ(key);
        // Reach is measured as Chebyshev distance from the camera's chunk.
        if (Math.max(Math.abs(cx - camCx), Math.abs(cz - camCz)) > genRadius) {
            return !GEN_RADIUS_RETRY;
        }
        // A chunk a running pregen job covers is left to it and held in deferredToPregen.
        if (PREGEN_DEFER && level != null && LodPregen.get().covers(level.dimension(), cx, cz)) {
            deferredToPregen.add(key);
            return true;
        }
        // add returning false means the key is already queued or running.
        if (!genRequested.add(key)) {
            return true;
        }
        if (genQueue.size() >= GEN_QUEUE_MAX) {
            // genRequested was already set, so overflow keys count as queued.
            if (GEN_QUEUE_V2 && genOverflow.size() < 1024) {
                genOverflow.add(key);
                return true;
            }
            genRequested.remove(key);
            statGenDropped++;
            return false;
        }
        genQueue.addLast(key);
        return true;
    }

    /** Squared distance from the camera, weighted lower for chunks in front. */
    private long genScore(long key) {
        long dx = ChunkPos.getX(key) - camCx;
        long dz = ChunkPos.getZ(key) - camCz;
        long distSq = dx * dx + dz * dz;
        if (distSq == 0L) {
            return 0L;
        }
        double inv = 1.0 / Math.sqrt(distSq);
        // Front chunks cost 4× the squared distance, others 9×. Example: a chunk 3 ahead scores
        // 36, the same as one 2 behind.
        return dx * inv * lookX + dz * inv * lookZ >= FRONT_DOT ? distSq * 4L : distSq * 9L;
    }

    /**
     * Orders genQueue and genOverflow together by genScore; anything past GEN_QUEUE_MAX is
     * dropped.
     */
    private void sortGenQueue() {
        int total = genQueue.size() + genOverflow.size();
        // Nothing to reorder with fewer than two keys and no overflow.
        if (total < 2 && genOverflow.isEmpty()) {
            return;
        }
        long[] keys = new long[total];
        long[] order = new long[total];
        int n = 0;
        for (Long key : genQueue) {
            keys[n++] = key;
        }
        for (int i = 0; i < genOverflow.size(); i++) {
            keys[n++] = genOverflow.getLong(i);
        }
        genOverflow.clear();
        // Score in the high word, original index in the low word.
        for (int i = 0; i < total; i++) {
            // Capped score in the high word and index in the low word; equal scores keep their
            // earlier order.
            order[i] = Math.min(genScore(keys[i]), 2147483647L) << 32 | i;
        }
        Arrays.sort(order);
        genQueue.clear();
        for (int i = 0; i < total; i++) {
            long key = keys[(int) (order[i] & 0xffffffffL)];
            if (i < GEN_QUEUE_MAX) {
                genQueue.addLast(key);
            } else {
                // Dropped keys lose both flags so the ring can request them again.
                genRequested.remove(key);
                requested.remove(key);
                statGenDropped++;
            }
        }
    }

    /** Fill chunks without data with a copy of the nearest real column once their grace is over. */
    private void coverHoles(long now) {
        if (uncovered.isEmpty()) {
            return;
        }
        // The End gets no covers; all uncovered keys are dropped at once.
        if (level != null && level.dimension() == Level.END) {
            uncovered.clear();
            return;
        }
        int covered = 0;
        LongIterator it = uncovered.iterator();
        while (it.hasNext() && covered < COVER_PER_FRAME) {
            long key = it.nextLong();
            LodColumn column = columns.get(key);
            // Real data or a noise column already holds the chunk, so no cover is needed.
            if (column != null && (!column.synthetic || column.fromNoise)) {
                it.remove();
                continue;
            }
            // Reads still inside their grace are left alone for now.
            if (COVER_GRACE_MS > 0L && requestedAt.containsKey(key)) {
                if (now - requestedAt.get(key) < COVER_GRACE_MS) {
                    continue;
                }
                // Past grace with no column, an urgent synth request is made before any copy.
                if (column == null) {
                    wantSynth(key, true);
                }
            }
            // While a synth column for the key is pending and the backlog is small, no copy is
            // made.
            if (waitForSynth(key)) {
                continue;
            }
            int cx = ChunkPos.getX(key);
            int cz = ChunkPos.getZ(key);
            // With no real column within three rings, the key stays for a later tick.
            LodColumn source = nearestReal(cx, cz);
            if (source == null) {
                continue;
            }
            // The cover is built from the source column and stored through put.
            put(LodColumn.cover(source, cx, cz));
            statCovered++;
            it.remove();
            covered++;
        }
    }

    /**
     * Returns the first non-empty real column within three rings; inside a ring, cells are visited
     * by dx then dz, so it is not always the closest by straight-line distance.
     */
    private LodColumn nearestReal(int cx, int cz) {
        for (int ring = 1; ring <= 3; ring++) {
            for (int dx = -ring; dx <= ring; dx++) {
                for (int dz = -ring; dz <= ring; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) {
                        continue;
                    }
                    LodColumn column = columns.get(ChunkPos.pack(cx + dx, cz + dz));
                    if (column != null && !column.isEmpty() && !column.synthetic) {
                        return column;
                    }
                }
            }
        }
        return null;
    }

    /**
     * 0 when the integrated server changed since the last counted generation.
     */
    public static int generatedThisSession() {
        return Minecraft.getInstance().getSingleplayerServer() == sessionServer ? sessionGenerated : 0;
    }

    /**
     * Starts the count again whenever the integrated server changes, including to or from none.
     */
    private static void countSessionGen() {
        IntegratedServer server = Minecraft.getInstance().getSingleplayerServer();
        if (server != sessionServer) {
            sessionServer = server;
            sessionGenerated = 0;
        }
        sessionGenerated++;
    }

    /** Whether a saved status name is a known status at or past FEATURES. */
    private static boolean finishedStatus(String s) {
        // A missing or blank status never counts as finished.
        if (s == null || s.isEmpty()) {
            return false;
        }
        ChunkStatus status = ChunkStatus.byName(s);
        // Unknown names come back as EMPTY.
        return status != null && (status != ChunkStatus.EMPTY || "minecraft:empty".equals(s) || "empty".equals(s))
                && !status.isBefore(ChunkStatus.FEATURES);
    }

    /**
     * Settles a key as void and marks it requested, so nothing reads or covers it again.
     */
    private void markVoid(long key) {
        knownVoid.add(key);
        knownEmpty.remove(key);
        uncovered.remove(key);
        requested.add(key);
    }

    /**
     * Only End columns are marked floating, and only with END_UNDERSIDES.
     */
    private boolean floatingDim() {
        return END_UNDERSIDES && level != null && level.dimension() == Level.END;
    }

    /**
     * Size of the void set, for diagnostics.
     */
    public int voidCount() {
        return knownVoid.size();
    }

    /**
     * Clears both flags so the ring walk reads the chunk again and may queue it anew.
     */
    private void retryLater(long key) {
        genRequested.remove(key);
        requested.remove(key);
    }

    /** Start queued generation jobs on the integrated server, up to GEN_IN_FLIGHT at a time. */
    private void pumpGeneration(IntegratedServer server, ServerLevel level) {
        while (genInFlight.size() < GEN_IN_FLIGHT && !genQueue.isEmpty()) {
            Long next = genQueue.pollFirst();
            if (next == null) {
                break;
            }
            long key = next;
            int cx = ChunkPos.getX(key);
            int cz = ChunkPos.getZ(key);
            if (GEN_QUEUE_V2) {
                // Keys beyond the smaller of the generation radius and the ring radius are dropped
                // with both flags cleared.
                int reach = Math.min(GalneFenConfig.get().extendedGenerateChunks, radiusChunks);
                if (Math.max(Math.abs(cx - camCx), Math.abs(cz - camCz)) > reach) {
                    genRequested.remove(key);
                    requested.remove(key);
                    continue;
                }
            }
            // Every path below completes this future, with copies or with null, so no job is left
            // waiting.
            CompletableFuture<LevelChunkSection[]> sectionsFuture = new CompletableFuture<>();
            int shift = shiftFor(cx, cz);
            int minSectionY = this.level.getMinSectionY();
            LodColors colors = this.colors;
            boolean floating = floatingDim();
            // Off-thread, the worker builds the column; otherwise the tick fills the raw sections
            // itself.
            CompletableFuture<?> columnFuture = CAPTURE_OFF_THREAD
                    ? sectionsFuture.<LodColumn>thenApplyAsync(sections -> {
                        if (sections == null) {
                            return null;
                        }
                        LodColumn column = new LodColumn(cx, cz, shift);
                        column.floating = floating;
                        column.fill(sections, minSectionY, colors, false, 63, GEN_LIGHT.remove(key));
                        return column;
                    }, urgentExecutor())
                    : sectionsFuture;
            // Registered before submission, so the tick sees the job however it ends.
            genInFlight.addLast(new Pending(key, columnFuture));
            // The ticket path is used only for FULL, since it loads chunks to FULL.
            if (GEN_NON_BLOCKING && GEN_STATUS == ChunkStatus.FULL) {
                submitNonBlocking(server, level, cx, cz, key, sectionsFuture);
                continue;
            }
            try {
                server.execute(() -> {
                    try {
                        // The ticket holds the chunk loaded while the future drives it to
                        // GEN_STATUS.
                        level.getChunkSource().addTicketWithRadius(GEN_TICKET, new ChunkPos(cx, cz), 0);
                        // The continuation runs on the server executor, so sections are copied on
                        // the server thread.
                        level.getChunkSource().getChunkFuture(cx, cz, GEN_STATUS, true).thenAcceptAsync(result -> {
                            try {
                                ChunkAccess access = (ChunkAccess) ChunkResult.orElse(result, null);
                                if (access == null) {
                                    sectionsFuture.complete(null);
                                    return;
                                }
                                LevelChunkSection[] sections = access.getSections();
                                LevelChunkSection[] copies = new LevelChunkSection[sections.length];
                                for (int i = 0; i < sections.length; i++) {
                                    // Copies, so the column is built from a snapshot while the
                                    // server keeps using the chunk.
                                    copies[i] = sections[i] == null ? null : sections[i].copy();
                                }
                                sectionsFuture.complete(copies);
                            } catch (Throwable t) {
                                // Any failure becomes a null result, which the tick counts as a
                                // miss and retries later.
                                sectionsFuture.complete(null);
                            }
                        }, server);
                    } catch (Throwable t) {
                        sectionsFuture.complete(null);
                    }
                });
            } catch (RuntimeException e) {
                // A rejected submit also completes the future, so genInFlight does not hold it
                // forever.
                sectionsFuture.complete(null);
                warnOnce("generate-submit", e);
            }
        }
    }

    /** Load a chunk to FULL through a ticket and complete the future with copies of its sections. */
    private static void submitNonBlocking(IntegratedServer server, ServerLevel level, int cx, int cz, long key,
            CompletableFuture<LevelChunkSection[]> future) {
        try {
            server.execute(() -> {
                try {
                    level.getChunkSource().addTicketAndLoadWithRadius(GEN_TICKET, new ChunkPos(cx, cz), 0)
                            .whenCompleteAsync((loaded, error) -> {
                        try {
                            // Only a successful result with no error leads to reading the chunk.
                            LevelChunk chunk = error == null && loaded instanceof ChunkResult result && result.isSuccess()
                                    ? level.getChunkSource().getChunkNow(cx, cz) : null;
                            if (chunk == null) {
                                future.complete(null);
                                return;
                            }
                            LevelChunkSection[] sections = chunk.getSections();
                            LevelChunkSection[] copies = new LevelChunkSection[sections.length];
                            for (int i = 0; i < sections.length; i++) {
                                copies[i] = sections[i] == null ? null : sections[i].copy();
                            }
                            byte[][] blockLight = copyBlockLight(level.getLightEngine(), cx, cz, chunk.getMinSectionY(),
                                    sections.length);
                            // GEN_LIGHT is bounded at 4096 entries; past that the light is dropped
                            // and the column is filled without it.
                            if (blockLight != null && GEN_LIGHT.size() < 4096) {
                                GEN_LIGHT.put(key, blockLight);
                            }
                            future.complete(copies);
                        } catch (Throwable t) {
                            future.complete(null);
                        }
                    }, server);
                } catch (Throwable t) {
                    future.complete(null);
                }
            });
        } catch (RuntimeException e) {
            future.complete(null);
        }
    }

    public static String serverTickDescribe() {
        IntegratedServer server = Minecraft.getInstance().getSingleplayerServer();
        if (server == null) {
            return "server=-";
        }
        // Worst tick in the server's recent tick-time window, in nanoseconds.
        long worst = 0L;
        long[] tickTimesNanos = server.getTickTimesNanos();
        for (long t : tickTimesNanos) {
            worst = Math.max(worst, t);
        }
        long nowNs = System.nanoTime();
        int tickCount = server.getTickCount();
        String tps = "-";
        // TPS is shown only when the same server was sampled over 0.5 s ago. Example: 12 ticks
        // over 0.6 s → 20.0.
        if (tpsServer == server && nowNs - tpsAtNs > 500000000L) {
            tps = String.format(Locale.ROOT, "%.1f",
                    (tickCount - tpsTicks) / ((nowNs - tpsAtNs) / 1E09));
        }
        // The sample is taken again on a server change or after each window, so the first call
        // shows "-".
        if (tpsServer != server || nowNs - tpsAtNs > 500000000L) {
            tpsServer = server;
            tpsTicks = tickCount;
            tpsAtNs = nowNs;
        }
        return String.format(Locale.ROOT, "serverWorst=%.1fms mspt=%.1f tps=%s", worst / 1E06,
                server.getCurrentSmoothedTickTime(), tps);
    }

    /**
     * Settled means at least one all-directions lap issued nothing and no reads or captures are
     * waiting.
     */
    public boolean fillSettled() {
        return quietLaps >= 1 && inFlight.isEmpty() && captured.isEmpty() && capturedKeys.isEmpty()
                && captureInFlight.isEmpty();
    }

    /**
     * One-line diagnostic of the fill state and its counters.
     */
    public String fillState() {
        return "quietLaps=" + quietLaps + " lapIssued=" + lapIssued + " inFlight=" + inFlight.size() + " captured="
                + (captured.size() + capturedKeys.size() + captureInFlight.size()) + " dirty=" + dirtyRegions.size()
                + " synth=" + synthDescribe() + " cursor=" + ringCursor + " genQueue=" + genQueue.size()
                + " genInFlight=" + genInFlight.size() + " genHits=" + statGenHits + " genMisses=" + statGenMisses
                + " preFeatures=" + statPreFeatures + " absent=" + statDiskAbsent + " empty=" + statDiskEmpty
                + " genDropped=" + statGenDropped;
    }

    /**
     * Walk a square spiral around the camera from the saved cursor and issue
     * disk reads for chunks whose column is missing or coarser than wanted.
     * Laps alternate between front-only and all directions.
     */
    private void requestRing(ServerLevel level, int camCx, int camCz, int radius, int innerRing, int maxInFlight) {
        // Example: radius 2 → 25 cells, indices 0..24.
        int ringCells = (2 * radius + 1) * (2 * radius + 1);
        long now = System.currentTimeMillis();
        int seaLevel = level.getSeaLevel();
        int scanCap = 2048;
        int issued = 0;
        for (int scanned = 0; scanned < scanCap && issued < DISK_PER_FRAME * 4; scanned++) {
            int index = ringCursor++;
            // A lap ends at the last index. Only an all-directions lap that issued nothing adds a
            // quiet lap; a lap that issued anything resets the count.
            if (ringCursor >= ringCells) {
                ringCursor = 0;
                if (!frontLap) {
                    quietLaps = lapIssued == 0 ? quietLaps + 1 : 0;
                } else if (lapIssued != 0) {
                    quietLaps = 0;
                }
                lapIssued = 0;
                frontLap = !frontLap;
            }
            // Spiral index -> offset: ring number, then side and position along it.
            int ring = (int) Math.ceil((Math.sqrt(index + 1) - 1.0) / 2.0);
            int dx;
            int dz;
            if (ring == 0) {
                dx = 0;
                dz = 0;
            } else {
                int side = 2 * ring;
                // Example: index 1 → offset 0 on edge 0 → (1, 0); index 3 → edge 1 → (0, 1); index
                // 8 → edge 3, along 1 → (1, -1).
                int offset = index - (2 * ring - 1) * (2 * ring - 1);
                int edge = offset / side;
                int along = offset % side;
                switch (edge) {
                    case 0:
                        dx = ring;
                        dz = -ring + along + 1;
                        break;
                    case 1:
                        dx = ring - along - 1;
                        dz = ring;
                        break;
                    case 2:
                        dx = -ring;
                        dz = ring - along - 1;
                        break;
                    default:
                        dx = -ring + along + 1;
                        dz = -ring;
                        break;
                }
            }
            if (Math.max(Math.abs(dx), Math.abs(dz)) < innerRing) {
                continue;
            }
            // On front laps, only chunks within about 75.5° of the view count, which is where the
            // default FRONT_DOT of 0.25 sets the cosine.
            if (frontLap && (dx != 0 || dz != 0)) {
                double inv = 1.0 / Math.sqrt((double) dx * dx + (double) dz * dz);
                if (dx * inv * lookX + dz * inv * lookZ < FRONT_DOT) {
                    continue;
                }
            }
            int cx = camCx + dx;
            int cz = camCz + dz;
            long key = ChunkPos.pack(cx, cz);
            // Void keys are settled and never requested.
            if (knownVoid.contains(key)) {
                continue;
            }
            LodColumn column = columns.get(key);
            // A synthetic column marked for a fresh read is read again despite its shift.
            boolean rereadSynth = column != null && column.synthetic && reread.contains(key);
            // Noise columns are judged by their sample shift; a missing column counts as
            // infinitely coarse.
            int haveShift = column == null ? Integer.MAX_VALUE
                    : column.fromNoise ? column.sampleShift() : column.shift;
            // A real, non-live column saved before FEATURES is sent to generation once, while it
            // is neither queued nor requested.
            if (GEN_PRE_FEATURES && column != null && column.preFeatures && !column.synthetic && !column.live
                    && !genRequested.contains(key) && !requested.contains(key) && queueForGeneration(key)
                    && genRequested.contains(key)) {
                statPreFeatures++;
            }
            // Skips chunks held at the wanted detail or finer, unless a reread is due, and chunks
            // already requested.
            if ((column != null && haveShift <= shiftFor(cx, cz) && !rereadSynth) || requested.contains(key)) {
                continue;
            }
            // Absent on disk: try generation instead; only a key generation accepted is marked
            // requested.
            if (knownEmpty.contains(key)) {
                if (queueForGeneration(key)) {
                    requested.add(key);
                }
                continue;
            }
            requested.add(key);
            reread.remove(key);
            try {
                ClientLevel clientLevel = this.level;
                int shift = shiftFor(cx, cz);
                int minSectionY = this.level.getMinSectionY();
                LodColors colors = this.colors;
                boolean floating = floatingDim();
                // Reads the saved, upgraded tag through the chunk map accessor; parsing and
                // filling run on the decode queue, and a missing tag gives null.
                CompletableFuture<LodColumn> future = ((ChunkMapReadAccessor) level.getChunkSource().chunkMap)
                        .galnefen$readUpgraded(new ChunkPos(cx, cz))
                        .thenApplyAsync(optional -> optional.map(tag -> parseSections(clientLevel, tag, key))
                                .map(parsed -> {
                                    LodColumn read = new LodColumn(cx, cz, shift);
                                    read.floating = floating;
                                    // Disk reads pass the level's sea level, while captures and
                                    // generation pass 63.
                                    read.fill(parsed.sections(), minSectionY, colors, parsed.snowPending(), seaLevel,
                                            parsed.blockLight());
                                    read.preFeatures = parsed.snowPending();
                                    if (parsed.snowPending()) {
                                        LodColumn.statPendingChunks.increment();
                                    }
                                    return read;
                                }).orElse(null), decodeExecutor());
                inFlight.addLast(new Pending(key, future));
                // The grace clock starts when the read is issued.
                requestedAt.put(key, now);
                // Added now, so coverHoles can fill the chunk if the read finds nothing.
                uncovered.add(key);
                // With grace off, synthesis for a chunk with no column starts right away.
                if (column == null && COVER_GRACE_MS <= 0L) {
                    wantSynth(key, true);
                }
                issued++;
                lapIssued++;
                // Stops the walk at the active cap; the cursor keeps its place for the next tick.
                if (inFlight.size() >= maxInFlight) {
                    return;
                }
            } catch (RuntimeException e) {
                warnOnce("request", e);
                // Any failure stops the walk for this tick.
                return;
            }
        }
    }

    /** Saved status per key, from parse until the read is committed. */
    private final ConcurrentHashMap<Long, String> statusByKey = new ConcurrentHashMap<>();
    /** Empty disk reads counted by saved status. */
    public final ConcurrentHashMap<String, Integer> emptyByStatus = new ConcurrentHashMap<>();
    /** Carry block light into far columns. */
    static final boolean FAR_BLOCK_LIGHT =
            !"false".equals(System.getProperty("galnefen.lod.farBlockLight"));
    /**
     * Cached between decodes and rebuilt when a different level is passed; workers racing on a
     * level change may each build one, and the last written stays.
     */
    private volatile PalettedContainerFactory factory;
    /**
     * The level the cached factory was built for.
     */
    private volatile ClientLevel factoryLevel;

    /**
     * What parseSections returns: sections by index, whether the chunk is before FEATURES, and
     * block light or null.
     */
    private record Parsed(LevelChunkSection[] sections, boolean snowPending, byte[][] blockLight) {}

    /** Copy the block-light layers of a chunk's sections; null when off, unavailable or all empty. */
    static byte[][] copyBlockLight(LevelLightEngine engine, int cx, int cz, int minSectionY, int sectionCount) {
        if (!FAR_BLOCK_LIGHT || engine == null) {
            return null;
        }
        byte[][] layers = null;
        try {
            LayerLightEventListener listener = engine.getLayerListener(LightLayer.BLOCK);
            for (int i = 0; i < sectionCount; i++) {
                DataLayer data = listener.getDataLayerData(SectionPos.of(cx, minSectionY + i, cz));
                if (data != null && !data.isEmpty()) {
                    if (layers == null) {
                        layers = new byte[sectionCount][];
                    }
                    layers[i] = data.getData().clone();
                }
            }
            return layers;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Decode the sections of a saved chunk; null when it has no status or cannot be parsed. */
    private Parsed parseSections(ClientLevel level, CompoundTag tag, long key) {
        try {
            // A tag with no status is treated as no saved chunk.
            String statusName = tag.getStringOr("Status", "");
            if (statusName.isEmpty()) {
                return null;
            }
            // Recorded for the tick's empty-read accounting; removed when the read is committed.
            statusByKey.put(key, statusName);
            ChunkStatus status = ChunkStatus.byName(statusName);
            // Same test as finishedStatus, inverted: a known status before FEATURES.
            boolean beforeFeatures = status != null
                    && (status != ChunkStatus.EMPTY || "minecraft:empty".equals(statusName) || "empty".equals(statusName))
                    && status.isBefore(ChunkStatus.FEATURES);
            PalettedContainerFactory factory = containerFactory(level);
            var blockCodec = factory.blockStatesContainerCodec();
            var biomeCodec = factory.biomeContainerCodec();
            int minSectionY = level.getMinSectionY();
            int sectionsCount = level.getSectionsCount();
            LevelChunkSection[] sections = new LevelChunkSection[sectionsCount];
            // Block light is read only when the tag records lighting as done.
            boolean readLight = FAR_BLOCK_LIGHT && tag.getBooleanOr("isLightOn", false);
            byte[][] blockLight = null;
            ListTag list = tag.getListOrEmpty("sections");
            for (int i = 0; i < list.size(); i++) {
                CompoundTag sectionTag = list.getCompound(i).orElse(null);
                if (sectionTag == null) {
                    continue;
                }
                // Example: with a minimum section Y of -4, a section at Y -4 goes to index 0;
                // indices outside the level are skipped.
                int index = sectionTag.getByteOr("Y", (byte) 0) - minSectionY;
                if (index < 0 || index >= sectionsCount) {
                    continue;
                }
                // Partial parse results are kept; a hard error throws and ends up in the catch
                // below.
                var states = sectionTag.getCompound("block_states")
                        .map(t -> blockCodec.parse(NbtOps.INSTANCE, t)
                                .promotePartial(s -> {}).getOrThrow(IllegalStateException::new))
                        .orElseGet(factory::createForBlockStates);
                var biomes = sectionTag.getCompound("biomes")
                        .map(t -> biomeCodec.parse(NbtOps.INSTANCE, t)
                                .promotePartial(s -> {}).getOrThrow(IllegalStateException::new))
                        .orElseGet(factory::createForBiomes);
                sections[index] = new LevelChunkSection(states, biomes);
                if (readLight) {
                    byte[] light = sectionTag.getByteArray("BlockLight").orElse(null);
                    // Only full 2048-byte nibble arrays are taken; any other length is skipped.
                    if (light != null && light.length == 2048) {
                        if (blockLight == null) {
                            blockLight = new byte[sectionsCount][];
                        }
                        blockLight[index] = light;
                    }
                }
            }
            return new Parsed(sections, beforeFeatures, blockLight);
        } catch (RuntimeException e) {
            warnOnce("parse", e);
            return null;
        }
    }

    /**
     * Builds a factory from the level's registries and caches it.
     */
    private PalettedContainerFactory containerFactory(ClientLevel factoryLevel) {
        PalettedContainerFactory factory = this.factory;
        if (factory == null || this.factoryLevel != factoryLevel) {
            factory = PalettedContainerFactory.create(factoryLevel.registryAccess());
            this.factory = factory;
            this.factoryLevel = factoryLevel;
        }
        return factory;
    }

    /** Store a column, clear neighbor horizons it may affect and mark the regions to rebuild. */
    private void put(LodColumn column) {
        long key = ChunkPos.pack(column.cx, column.cz);
        LodColumn previous = columns.get(key);
        // Example: a live column at shift 1 is kept against a stored read at shift 1 or 2, but a
        // read at shift 0 replaces it; the request is cleared either way.
        if (KEEP_LIVE && previous != null && previous.live && !column.live && !column.synthetic
                && column.shift >= previous.shift) {
            requested.remove(key);
            return;
        }
        columns.put(key, column);
        knownEmpty.remove(key);
        // An empty column leaves a void mark in place.
        if (!column.isEmpty()) {
            knownVoid.remove(key);
        }
        requested.remove(key);
        statColumns = columns.size();
        generation++;
        // Arithmetic shift floors negative coordinates too. Example: cx -1 → region -1, inX 7.
        int rx = column.cx >> 3;
        int rz = column.cz >> 3;
        int inX = column.cx & 7;
        int inZ = column.cz & 7;
        dirtyRegions.add(ChunkPos.pack(rx, rz));
        int span = HZ_INVALIDATE ? horizonSpanChunks() : 2;
        // Uses the taller of old and new, so a column that got lower still clears neighbours that
        // saw its old height.
        int top = Math.max(column.maxHeight, previous != null ? previous.maxHeight : Integer.MIN_VALUE);
        // With the default HZ_INVALIDATE_SYNTH of 1, synthetic columns other than noise columns
        // skip neighbour clearing; 0 skips every synthetic column, and 2 skips none.
        boolean skipNeighbors = HZ_INVALIDATE && column.synthetic
                && (HZ_INVALIDATE_SYNTH < 1 || !column.fromNoise) && HZ_INVALIDATE_SYNTH < 2;
        if (!skipNeighbors) {
            // Only X neighbours are cleared, because horizons are scanned along X only.
            for (int dx = -span; dx <= span; dx++) {
                if (dx == 0) {
                    continue;
                }
                LodColumn neighbor = get(column.cx + dx, column.cz);
                // A neighbour is cleared only when the new top rises above its lowest point;
                // otherwise no sample from it could have a higher horizon.
                if (neighbor != null && (neighbor.hasHorizon() || HZ_BUMP_ALL && HZ_INVALIDATE && !neighbor.isEmpty())
                        && (!HZ_INVALIDATE || top > neighbor.minHeight)) {
                    neighbor.clearHorizon();
                    // The neighbour's own region is marked so its mesh picks up the new horizons.
                    dirtyRegions.add(ChunkPos.pack(column.cx + dx >> 3, rz));
                }
            }
        }
        // Columns on a region edge also dirty the adjacent region.
        if (inX == 0) {
            dirtyRegions.add(ChunkPos.pack(rx - 1, rz));
        }
        if (inX == 7) {
            dirtyRegions.add(ChunkPos.pack(rx + 1, rz));
        }
        if (inZ == 0) {
            dirtyRegions.add(ChunkPos.pack(rx, rz - 1));
        }
        if (inZ == 7) {
            dirtyRegions.add(ChunkPos.pack(rx, rz + 1));
        }
    }

    /**
     * Failure categories already logged by this store.
     */
    private final Set<String> warned = new HashSet<>();

    /**
     * Logs the first failure of each category per store and drops the rest.
     */
    private void warnOnce(String what, Exception e) {
        if (warned.add(what)) {
            GalneFenClient.LOG.warn("Extended render distance: {} failed ({}); continuing without it", what,
                    e.toString());
        }
    }
}
