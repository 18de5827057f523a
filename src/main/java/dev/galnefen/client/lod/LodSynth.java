package dev.galnefen.client.lod;

import dev.galnefen.client.GalneFenClient;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayDeque;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseRouter;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;

/**
 * Samples the world generator for heights and biomes on a single daemon worker and turns the results
 * into synthesised LOD columns for chunks that were never loaded.
 */
final class LodSynth {

    /** Whether columns are built on the worker rather than when {@link #pump} hands them back. */
    static final boolean BUILD_ON_WORKER = !"false".equals(System.getProperty("galnefen.lod.synthBuildOnWorker"));

    /** Sample a corner grid for bilinear columns instead of cell centres. */
    static final boolean BILINEAR = !"false".equals(System.getProperty("galnefen.lod.synthBilinear"));

    /** Most sampling jobs outstanding at once. */
    static final int IN_FLIGHT = Integer.getInteger("galnefen.lod.synthInFlight", 24);

    /** Past this many queued wants, new ones are refused. */
    static final int QUEUE_MAX = Integer.getInteger("galnefen.lod.synthQueue", 8192);

    record Result(long key, int cx, int cz, int shift, int outShift, boolean corners, int seaLevel, int[] floor, Holder<Biome>[] biomes, LodColumn column) {

        LodColumn build(LodColors colors) {
            if (column != null) return column;
            return corners
                ? LodColumn.synthBilinear(cx, cz, outShift, shift, seaLevel, floor, biomes, colors)
                : LodColumn.synth(cx, cz, shift, seaLevel, floor, biomes, colors);
        }
    }

    private record Job(long key, CompletableFuture<Result> future) {}

    private record Want(long key, int cx, int cz, int shift, int outShift) {}

    /** The single low-priority daemon worker that does the sampling. */
    private final ExecutorService exec = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "galnefen-lod-synth");
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        return t;
    });

    /** Wants waiting to be sampled. */
    private final ArrayDeque<Want> queue = new ArrayDeque<>();

    /** Wants sampled before anything in {@link #queue}. */
    private final ArrayDeque<Want> urgent = new ArrayDeque<>();
    private final LongOpenHashSet queued = new LongOpenHashSet();
    private final ArrayDeque<Job> inFlight = new ArrayDeque<>();

    private volatile BiomeResolver resolver;

    private volatile Object resolverFor;

    private boolean warned;

    boolean want(long key, int cx, int cz, int shift, boolean urgent) {
        return want(key, cx, cz, shift, shift, urgent);
    }

    boolean want(long key, int cx, int cz, int shift, int outShiftMax, boolean urgent) {
        // Duplicate keys are refused while queued or in flight, and the cap counts only queued
        // wants, not those in flight.
        if (queued.contains(key)) return false;
        if (queue.size() + this.urgent.size() >= QUEUE_MAX) return false;
        queued.add(key);
        (urgent ? this.urgent : queue).addLast(new Want(key, cx, cz, shift, Math.min(shift, outShiftMax)));
        return true;
    }

    /** Queued or still being sampled. */
    boolean queuedOrRunning(long key) {
        return queued.contains(key);
    }

    /** Everything not yet handed back: queued and in flight. */
    int pending() {
        return queue.size() + urgent.size() + inFlight.size();
    }

    /** Urgent wants plus the jobs in flight. */
    int pendingUrgent() {
        return urgent.size() + inFlight.size();
    }

    /** Columns handed back so far. */
    public int statDone;

    public int statFailed;

    /** Time spent sampling and positions sampled, for {@link #describe()}. */
    public volatile long statSampleNs;

    public volatile long statSamples;

    String describe() {
        return statDone + "/" + pending() + (statSamples > 0
            ? String.format(Locale.ROOT, " %.0fus", statSampleNs / 1000.0 / statSamples) : "");
    }

    /**
     * Hands back finished columns in order and starts queued samplings up to {@link #IN_FLIGHT}.
     *
     * @param level the server level whose generator is sampled
     */
    void pump(ServerLevel level, LodColors colors, Consumer<LodColumn> into) {
        // Jobs are handed back strictly in start order; a slow job at the head holds back finished
        // ones behind it.
        while (!inFlight.isEmpty() && inFlight.peekFirst().future().isDone()) {
            Job job = inFlight.pollFirst();
            // The key is released before the result is read, so a failed or cancelled job can be
            // wanted again.
            queued.remove(job.key());
            try {
                Result done = job.future().get();
                // The worker returns no null Result itself, but the check keeps a null from
                // reaching the consumer.
                if (done != null) {
                    into.accept(done.build(colors));
                    statDone++;
                }
            } catch (Exception e) {
                statFailed++;
                // Warn only once.
                if (!warned) {
                    warned = true;
                    GalneFenClient.LOG.warn("Extended render distance: sampling the generator failed ({}); holes keep their neighbour copies",
                        e.getCause() != null ? e.getCause().toString() : e.toString());
                }
            }
        }
        while (inFlight.size() < IN_FLIGHT && (!queue.isEmpty() || !urgent.isEmpty())) {
            // Urgent wants always go first; the null check guards against both deques draining
            // between test and poll.
            Want want = urgent.isEmpty() ? queue.pollFirst() : urgent.pollFirst();
            if (want == null) break;
            inFlight.addLast(new Job(want.key(), CompletableFuture.supplyAsync(
                () -> {
                    Result sampled = sample(level, want);
                    // Optionally build the column here too, so the main thread only hands it on.
                    return BUILD_ON_WORKER
                        ? new Result(sampled.key(), sampled.cx(), sampled.cz(), sampled.shift(), sampled.outShift(), sampled.corners(), sampled.seaLevel(), sampled.floor(), sampled.biomes(),
                            sampled.build(colors))
                        : sampled;
                },
                exec)));
        }
    }

    /** Estimate heights from the noise router's density functions on noise-based generators. */
    private static final boolean FAST = !"false".equals(System.getProperty("galnefen.lod.synthFast"));

    private int compared;

    private Result sample(ServerLevel level, Want want) {
        ChunkGenerator generator = level.getChunkSource().getGenerator();
        RandomState randomState = level.getChunkSource().randomState();
        // The biome resolver is rebuilt whenever the level's RandomState changes, since it is
        // built from that state; both fields are volatile because the worker reads and writes
        // them.
        if (resolver == null || resolverFor != randomState) {
            resolver = generator.getBiomeSource().createUncachedResolver(randomState);
            resolverFor = randomState;
        }
        int seaLevel = generator.getSeaLevel();
        int[] floor;
        Holder<Biome>[] biomes;
        boolean bilinear = BILINEAR;
        // Bilinear columns take a corner grid one post wider than the cell grid.
        int stride = bilinear ? (16 >> want.shift()) + 1 : 16 >> want.shift();
        floor = new int[stride * stride];
        biomes = new Holder[stride * stride];
        // Half a cell in blocks; with shift 2 a cell is 4 blocks and half is 2; with shift 0 it is
        // 0.
        int half = (1 << want.shift()) >> 1;
        // Corner posts sit on the grid lines, cell samples at the cell centres.
        int offset = bilinear ? 0 : half;
        DensityFunction surfaceLevel = null;
        DensityFunction depth = null;
        if (FAST && generator instanceof NoiseBasedChunkGenerator noise) {
            NoiseRouter router = noise.generatorSettings().value().noiseRouter();
            surfaceLevel = router.chunkSurfaceLevel();
            depth = router.depth();
        }
        long startedNs = System.nanoTime();
        for (int row = 0; row < stride; row++) {
            for (int col = 0; col < stride; col++) {
                int wx = (want.cx() << 4) + (col << want.shift()) + offset;
                int wz = (want.cz() << 4) + (row << want.shift()) + offset;
                int height;
                if (surfaceLevel != null) {
                    // Extrapolate where the depth function crosses zero from its values at y 0 and 128;
                    // if it does not fall with height, use the surface level function instead.
                    float depth0 = randomState.sampleBlockValueUncached(depth, wx, 0, wz);
                    float depth128 = randomState.sampleBlockValueUncached(depth, wx, 128, wz);
                    float slope = (depth128 - depth0) / 128.0F;
                    // Linear extrapolation: with depth0 = -0.5 and depth128 = -1.5 the slope is
                    // about -0.0078 and the zero lies near y -64, giving -63. A flat or rising
                    // depth gives no crossing, so MIN_VALUE marks it.
                    int depthZero = slope < -1e-6F ? Math.round(-depth0 / slope) + 1 : Integer.MIN_VALUE;
                    height = depthZero != Integer.MIN_VALUE ? depthZero
                        : Math.round(randomState.sampleBlockValueUncached(surfaceLevel, wx, 0, wz)) + 1;
                    // Log the first few estimates against the generator's own height.
                    if (compared < 8) {
                        compared++;
                        int baseline = generator.getBaseHeight(wx, wz, Heightmap.Types.OCEAN_FLOOR_WG, level, randomState);
                        GalneFenClient.LOG.info("lod synth: depth-zero {} (d0 {} d128 {}) vs base height {} at {},{}",
                            depthZero, depth0, depth128, baseline, wx, wz);
                    }
                } else {
                    height = generator.getBaseHeight(wx, wz, Heightmap.Types.OCEAN_FLOOR_WG, level, randomState);
                }
                floor[row * stride + col] = height;
                // Biome at the surface, or at sea level where the floor is under water.
                biomes[row * stride + col] = resolver.getNoiseBiome(wx >> 2, Math.max(height, seaLevel) >> 2, wz >> 2);
            }
        }
        statSampleNs += System.nanoTime() - startedNs;
        statSamples += (long) stride * stride;
        // Centre sampling has no separate output resolution, so outShift falls back to shift.
        return new Result(want.key(), want.cx(), want.cz(), want.shift(), bilinear ? want.outShift() : want.shift(),
            bilinear, seaLevel, floor, biomes, null);
    }

    void clear() {
        queue.clear();
        urgent.clear();
        queued.clear();
        // cancel(false) lets a running sample finish; its result is dropped since the job list is
        // cleared.
        for (Job job : inFlight) job.future().cancel(false);
        inFlight.clear();
        // Dropping the resolver makes the next sample rebuild it from the current RandomState.
        resolver = null;
        resolverFor = null;
    }
}
