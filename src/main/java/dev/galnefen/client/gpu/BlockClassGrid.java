package dev.galnefen.client.gpu;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import dev.galnefen.client.WorldChanges;
import dev.galnefen.client.packs.ctm.CtmRegistry;
import dev.galnefen.client.uniform.FarOrigin;

import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.IdentityHashMap;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.block.BlockStateModelSet;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * A GPU-resident grid of block class ids around the camera.
 *
 * <p>The table is keyed by {@link Block} identity, not {@code BlockState}: every state of a block
 * shares its class.
 *
 * <p>Cell encoding: {@code 0} = no class; the low bits hold the class id; bit {@link #EMITS} = the
 * block emits light. One R8 texture holds the volume as an ATLAS: the Y-slices of the grid tiled
 * {@link #tiles()} per axis across the texture.
 */
public final class BlockClassGrid implements AutoCloseable {

    /** Grid side length in blocks (at least 16). */
    public static final int N = Math.max(16, Integer.getInteger("galnefen.blockClassN", 64));
    /** Tiles per atlas axis: the smallest square that fits N slices. */
    private static final int TILES = (int) Math.ceil(Math.sqrt(N));
    /** Atlas side length in texels. */
    public static final int ATLAS = N * TILES;

    /** Slices re-scanned per update. */
    private static final int SLICES_PER_FRAME = 3;
    /** Re-anchor granularity in blocks. */
    private static final int SNAP = 8;

    /** Class ids. Stained glass uses {@code 3..18} and stained-glass panes {@code 42..57}, one per color. */
    public static final byte GLASS = 1;
    public static final byte TINTED_GLASS = 2;
    public static final byte GRASS_BLOCK = 20;
    /** Natural-block ids; mapped only when {@code -Dgalnefen.blockClassNatural} is set. */
    public static final byte SAND = 21;
    public static final byte RED_SAND = 22;
    public static final byte DIRT = 23;
    public static final byte COARSE_DIRT = 24;
    public static final byte GRAVEL = 25;
    public static final byte STONE = 26;
    public static final byte SNOW_BLOCK = 27;
    public static final byte NETHERRACK = 28;
    public static final byte END_STONE = 29;
    public static final byte SOUL_SAND = 30;
    public static final byte CLAY = 31;
    public static final byte BEDROCK = 32;
    public static final byte MOSS = 33;
    public static final byte DEEPSLATE = 34;
    public static final byte SNOW_LAYER = 35;
    public static final byte MUD = 36;
    public static final byte PODZOL = 37;
    public static final byte MYCELIUM = 38;
    public static final byte SANDSTONE = 39;
    public static final byte TERRACOTTA = 40;
    public static final byte GLOW_PLANT = 60;
    public static final byte GLASS_PANE = 41;
    public static final byte STAINED_PANE_FIRST = 42;

    public static final byte RED_SANDSTONE = 58;

    public static final byte BOOKSHELF = 59;
    public static final byte FLAME = 61;
    public static final byte ICE = 62;

    public static final int EMITS = 0x80;
    public static final byte UNKNOWN = 0x7F;

    public static int tiles() {
        return TILES;
    }

    /** What un-scanned cells hold: {@link #UNKNOWN} by default, {@code 0} ("no class") when
     *  {@code galnefen.blockClassUnknown} is false. */
    private static final byte FILL = Boolean.parseBoolean(System.getProperty(
            "galnefen.blockClassUnknown", "true")) ? UNKNOWN : 0;

    /** Event-driven refresh: block changes queued by {@link #blockChanged} are applied in
     *  {@link #drainChanged}; on overflow the full sweep takes over. */
    private static final boolean QUEUE =
            !"false".equals(System.getProperty("galnefen.blockClassQueue"));
    /** Queued changes applied per update. */
    private static final int QUEUE_PER_FRAME = 256;
    /**
     * Shared by all grids: blockChanged is static and may be called from any thread, so every
     * access to CHANGED and changedOverflow holds its monitor.
     */
    private static final LongArrayFIFOQueue CHANGED = new LongArrayFIFOQueue();
    private static boolean changedOverflow;
    /** 1×1 scratch for single-cell writes, separate from the sweep's {@code upload}. */
    private final ByteBuffer one = ByteBuffer.allocateDirect(1).order(ByteOrder.nativeOrder());

    /** Queue a client block change (world coords). Past 4096 queued changes the overflow flag is
     *  set and the next drain re-sweeps the whole volume instead. */
    public static void blockChanged(BlockPos pos) {
        if (!QUEUE) return;
        synchronized (CHANGED) {
            // Past 4096 records, drop the position and set the overflow flag; the next drain
            // clears the queue and re-sweeps, so a dropped record is still picked up.
            if (CHANGED.size() >= 4096) { changedOverflow = true; return; }
            CHANGED.enqueue(pos.asLong());
        }
    }

    /**
     * Cells are indexed (y * N + z) * N + x, so one Y-slice is a contiguous N*N run; with N = 64
     * that is 262144 bytes.
     */
    private final byte[] cells = new byte[N * N * N];
    private final ByteBuffer upload = ByteBuffer.allocateDirect(N * N).order(ByteOrder.nativeOrder());
    /** Copy of the cells used to shift them when the origin moves within the grid. */
    private final byte[] shiftScratch = new byte[N * N * N];
    private final ByteBuffer atlasUpload = ByteBuffer.allocateDirect(ATLAS * ATLAS).order(ByteOrder.nativeOrder());

    private @Nullable GpuTexture texture;
    private @Nullable GpuTextureView view;
    /**
     * MIN_VALUE marks "never anchored": update fills instead of shifting, and originX()/originZ()
     * skip the camera-relative conversion.
     */
    private int originX = Integer.MIN_VALUE;
    private int originY;
    private int originZ;
    private int nextSlice;
    private boolean anyScanned;
    /** Slices left to scan before the volume is fully refreshed. */
    private int sweepRemaining = N;
    /** Last {@link WorldChanges#count} seen. */
    private long seenChanges = Long.MIN_VALUE;

    public BlockClassGrid() {
        // Building the table here makes a class-id collision throw at construction rather than on
        // the first block lookup.
        table(); // force the table (and its id check) at construction, not first lookup
    }

    private static volatile @Nullable IdentityHashMap<Block, Byte> classTable;

    private static IdentityHashMap<Block, Byte> table() {
        IdentityHashMap<Block, Byte> t = classTable;
        // Double-checked lazy init: the volatile read is the fast path, and buildTable re-checks
        // under the class lock.
        return t != null ? t : buildTable();
    }

    private static synchronized IdentityHashMap<Block, Byte> buildTable() {
        if (classTable != null) return classTable;
        checkIds(); // fail fast: colliding ids would decode as each other
        IdentityHashMap<Block, Byte> m = new IdentityHashMap<>();
        m.put(Blocks.GLASS, GLASS);
        m.put(Blocks.TINTED_GLASS, TINTED_GLASS);
        var panes = Blocks.STAINED_GLASS;
        Block[] glass = {
            panes.white(), panes.orange(), panes.magenta(), panes.lightBlue(),
            panes.yellow(), panes.lime(), panes.pink(), panes.gray(),
            panes.lightGray(), panes.cyan(), panes.purple(), panes.blue(),
            panes.brown(), panes.green(), panes.red(), panes.black(),
        };
        // Stained glass takes ids 3..18 in the color order of the array above; checkIds reserves
        // this run.
        for (int i = 0; i < glass.length; i++) m.put(glass[i], (byte) (3 + i));
        m.put(Blocks.GRASS_BLOCK, GRASS_BLOCK);
        m.put(Blocks.SNOW_BLOCK, SNOW_BLOCK);
        m.put(Blocks.SNOW, SNOW_LAYER);
        // The natural-block map is opt-in.
        if (Boolean.getBoolean("galnefen.blockClassNatural")) putNatural(m);
        m.put(Blocks.SANDSTONE, SANDSTONE);
        // Glowing hanging growth.
        m.put(Blocks.CAVE_VINES, GLOW_PLANT);
        m.put(Blocks.CAVE_VINES_PLANT, GLOW_PLANT);
        m.put(Blocks.GLOW_LICHEN, GLOW_PLANT);
        m.put(Blocks.GLASS_PANE, GLASS_PANE);
        m.put(Blocks.RED_SANDSTONE, RED_SANDSTONE);
        m.put(Blocks.BOOKSHELF, BOOKSHELF);
        if (!"false".equals(System.getProperty("galnefen.blockClassIce"))) {
            m.put(Blocks.ICE, ICE);
            m.put(Blocks.FROSTED_ICE, ICE);
        }
        var allPanes = Blocks.STAINED_GLASS_PANE;
        Block[] panes2 = {
            allPanes.white(), allPanes.orange(), allPanes.magenta(), allPanes.lightBlue(),
            allPanes.yellow(), allPanes.lime(), allPanes.pink(), allPanes.gray(),
            allPanes.lightGray(), allPanes.cyan(), allPanes.purple(), allPanes.blue(),
            allPanes.brown(), allPanes.green(), allPanes.red(), allPanes.black(),
        };
        // Panes take STAINED_PANE_FIRST..STAINED_PANE_FIRST + 15, so 42..57.
        for (int i = 0; i < panes2.length; i++) m.put(panes2[i], (byte) (STAINED_PANE_FIRST + i));
        // Flame blocks by registry path; an id already assigned wins.
        for (Block block : BuiltInRegistries.BLOCK) {
            // Runs last with putIfAbsent, so every block mapped above keeps its id even if its
            // path matches isFlame.
            if (isFlame(BuiltInRegistries.BLOCK.getKey(block).getPath()))
                m.putIfAbsent(block, FLAME);
        }
        classTable = m;
        return m;
    }

    /** Maps the natural blocks to their class ids. */
    private static void putNatural(IdentityHashMap<Block, Byte> m) {
        m.put(Blocks.SAND, SAND);
        m.put(Blocks.RED_SAND, RED_SAND);
        m.put(Blocks.DIRT, DIRT);
        m.put(Blocks.COARSE_DIRT, COARSE_DIRT);
        m.put(Blocks.GRAVEL, GRAVEL);
        m.put(Blocks.STONE, STONE);
        m.put(Blocks.NETHERRACK, NETHERRACK);
        m.put(Blocks.END_STONE, END_STONE);
        m.put(Blocks.SOUL_SAND, SOUL_SAND);
        m.put(Blocks.CLAY, CLAY);
        m.put(Blocks.BEDROCK, BEDROCK);
        m.put(Blocks.MOSS_BLOCK, MOSS);
        m.put(Blocks.MUD, MUD);
        m.put(Blocks.PODZOL, PODZOL);
        m.put(Blocks.MYCELIUM, MYCELIUM);
        m.put(Blocks.TERRACOTTA, TERRACOTTA);
    }

    /** Whether a block path names a flame: torches (not redstone ones), lanterns, campfires, fire
     *  and candles. Classification is per block, never per state. */
    static boolean isFlame(String p) {
        // Redstone torches end in "torch" but hold no flame, so they are excluded here.
        if (p.endsWith("torch")) return !p.startsWith("redstone");
        // sea_lantern and jack_o_lantern share the lantern suffix but hold no flame.
        if (p.endsWith("lantern")) return !p.equals("sea_lantern") && !p.equals("jack_o_lantern");
        return p.endsWith("campfire") || p.equals("fire") || p.equals("soul_fire")
                || p.equals("candle") || p.endsWith("_candle") || p.endsWith("candle_cake");
    }

    public static @Nullable Byte classOf(BlockState state) {
        Byte b = table().get(state.getBlock());
        // Built-in CTM classes yield to CtmRegistry where it covers the state or declines the block.
        if (b != null && (SUPPRESS_ALL || isBuiltInCtm(b))
                && CtmRegistry.covers(state)) return null;
        if (b != null && isBuiltInCtm(b)
                && CtmRegistry.builtinDeclined(state.getBlock())) return null;
        return b;
    }

    /** ctmSuppressAll: every class, not only the built-in CTM ones, yields to CtmRegistry coverage. */
    private static final boolean SUPPRESS_ALL =
            Boolean.getBoolean("galnefen.ctmSuppressAll");

    /** The model set last seen by {@link #modelGeneration}, and the number of reloads since. */
    private static @Nullable Object modelSetSeen;
    private static int modelGen;

    /** Class ids with built-in CTM handling: glass, stained glass, panes, sandstones, bookshelves. */
    static boolean isBuiltInCtm(int id) {
        // These ranges must track the id constants: 1..18 are glass, tinted glass and stained
        // glass; 41..57 are glass pane and stained panes; 39, 58 and 59 are the sandstones and
        // bookshelf.
        return (id >= 1 && id <= 18) || (id >= 41 && id <= 57) || id == 39 || id == 58 || id == 59;
    }

    /**
     * Every single-id constant must be listed here, or checkIds cannot catch its collision. The
     * 16-wide stained-glass and pane runs are reserved separately.
     */
    private static final int[] ALL_DECLARED_CLASS_IDS = {1, 2, 20, 21, 22, 23, 24, 25, 26, 27, 28,
            29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 58, 59, 60, 61, 62};

    private static void checkIds() {
        BitSet seen = new BitSet();
        // Reserve the stained-glass and pane runs first; every declared id must then be unique
        // and within (0, UNKNOWN).
        for (int i = 3; i <= 18; i++) seen.set(i);                              // 16 stained-glass colors
        for (int i = STAINED_PANE_FIRST; i < STAINED_PANE_FIRST + 16; i++) seen.set(i);
        for (int id : ALL_DECLARED_CLASS_IDS) {
            // Ids must stay below UNKNOWN (0x7F) and fit under the EMITS bit, since the low seven
            // bits of a cell hold the class.
            if (id <= 0 || id >= UNKNOWN || seen.get(id))
                throw new IllegalStateException(
                    "BlockClassGrid: class id " + id + " collides");
            seen.set(id);
        }
    }

    public static synchronized int modelGeneration() {
        BlockStateModelSet set;
        try {
            set = Minecraft.getInstance().getModelManager().getBlockStateModelSet();
        } catch (RuntimeException e) {
            return modelGen; // no model manager available
        }
        // Compared by identity, so only a new model-set object counts as a reload.
        if (set != modelSetSeen) {
            if (modelSetSeen != null) { // a change after the first sighting IS a reload
                modelGen++;
                CtmRegistry.modelSetChanged();
            }
            modelSetSeen = set;
        }
        return modelGen;
    }

    private void allocate() {
        var device = RenderSystem.getDevice();
        // The texture is ATLAS×ATLAS R8 with one layer and one mip level; with N = 64, TILES = 8
        // and ATLAS = 512.
        texture = device.createTexture(() -> "galnefen/block_class_grid", 5,
            GpuFormat.R8_UNORM, ATLAS, ATLAS, 1, 1);
        view = device.createTextureView(texture);
        // Zero-fill the whole atlas.
        ByteBuffer zero = ByteBuffer.allocateDirect(ATLAS * ATLAS).order(ByteOrder.nativeOrder());
        // Without this zero fill the texture would start with undefined contents, including the
        // atlas tiles past slice N-1 that are never written.
        RenderSystem.getDevice().createCommandEncoder()
            .writeToTexture(texture, zero, 0, 0, 0, 0, ATLAS, ATLAS);
    }

    /** Re-anchors the grid around the camera, applies queued changes and scans the next slices. */
    public void update(@Nullable ClientLevel level, double camX, double camY, double camZ) {
        if (level == null) return;
        if (view == null) allocate();

        // A model reload after the first sighting re-scans the whole volume.
        int currentModelGeneration = modelGeneration();
        // seenModelGen starts at -1, so the first generation seen is only recorded. Later reloads
        // re-scan because model-derived EMITS bits may have changed.
        if (currentModelGeneration != seenModelGen) {
            if (seenModelGen >= 0) {
                sweepRemaining = N;
            }
            seenModelGen = currentModelGeneration;
        }

        // Snap the origin to SNAP blocks, with the camera at the grid's center.
        int nx = Math.floorDiv((int) Math.floor(camX), SNAP) * SNAP - N / 2;
        int ny = Math.floorDiv((int) Math.floor(camY), SNAP) * SNAP - N / 2;
        int nz = Math.floorDiv((int) Math.floor(camZ), SNAP) * SNAP - N / 2;
        if (nx != originX || ny != originY || nz != originZ) {
            int dx = nx - originX, dy = ny - originY, dz = nz - originZ;
            // A step of N or more in any axis leaves no overlapping cells, so shifting would only
            // copy FILL.
            if (originX == Integer.MIN_VALUE || Math.abs(dx) >= N || Math.abs(dy) >= N || Math.abs(dz) >= N) {
                Arrays.fill(cells, FILL); // first anchor or a jump beyond the window
            } else {
                // Small step: shift the cells with the origin so surviving world cells keep their
                // bytes; cells that slid in get FILL.
                System.arraycopy(cells, 0, shiftScratch, 0, cells.length);
                for (int ly = 0; ly < N; ly++)
                for (int lz = 0; lz < N; lz++)
                for (int lx = 0; lx < N; lx++) {
                    // The new cell at local (lx, ly, lz) held world position origin + local, which
                    // was at old local + d in the previous grid.
                    int sx = lx + dx, sy = ly + dy, sz = lz + dz;
                    byte v = (sx >= 0 && sy >= 0 && sz >= 0 && sx < N && sy < N && sz < N)
                        ? shiftScratch[(sy * N + sz) * N + sx] : FILL;
                    cells[(ly * N + lz) * N + lx] = v;
                }
            }
            originX = nx; originY = ny; originZ = nz;
            // Restart the sweep just below the camera's height.
            nextSlice = Math.clamp((int) Math.floor(camY) - ny - 1, 0, N - 1);
            sweepRemaining = N;
            // Scatter the volume's slices into the atlas tiles.
            ByteBuffer at = atlasUpload; at.clear();
            for (int az = 0; az < ATLAS; az++) for (int ax = 0; ax < ATLAS; ax++) {
                // Atlas column tile ax / N and row tile az / N pick slice row * TILES + column.
                // Tiles with y >= N are left as the atlas already holds them.
                int y = (az / N) * TILES + ax / N;
                int lz = az % N, lx = ax % N;
                if (y < N) at.put(az * ATLAS + ax, cells[(y * N + lz) * N + lx]);
            }
            // The full atlas is re-uploaded because shifted cells move between texels in every
            // tile.
            RenderSystem.getDevice().createCommandEncoder()
                .writeToTexture(texture, at, 0, 0, 0, 0, ATLAS, ATLAS);
        }

        // Apply queued block changes between sweep slices.
        if (QUEUE && originX != Integer.MIN_VALUE) drainChanged(level);

        // A world change within the grid's columns re-sweeps the whole volume.
        long changes = WorldChanges.count;
        if (changes != seenChanges) {
            // This only tests the grid's X/Z column footprint, so a change at any height inside it
            // triggers a full re-sweep.
            if (WorldChanges.changedSinceBlocks(seenChanges, originX, originZ,
                    originX + N - 1, originZ + N - 1, 0)) {
                sweepRemaining = N;
            }
            seenChanges = changes;
        }
        if (sweepRemaining <= 0) return;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Scan up to SLICES_PER_FRAME slices while the sweep is unfinished.
        int slicesDone = 0;
        while (slicesDone < SLICES_PER_FRAME && sweepRemaining > 0) {
            int y = nextSlice;
            // nextSlice wraps mod N, so a sweep started mid-volume still visits all N slices.
            nextSlice = (nextSlice + 1) % N;
            upload.clear();
            for (int lz = 0; lz < N; lz++) for (int lx = 0; lx < N; lx++) {
                pos.set(originX + lx, originY + y, originZ + lz);
                byte cls = cellByte(level.getBlockState(pos));
                cells[(y * N + lz) * N + lx] = cls;
                upload.put(cls);
            }
            upload.flip();
            // Atlas tile for this slice.
            int ox = (y % TILES) * N, oy = (y / TILES) * N;
            RenderSystem.getDevice().createCommandEncoder()
                .writeToTexture(texture, upload, 0, 0, ox, oy, N, N);
            slicesDone++;
            sweepRemaining--;
        }
        anyScanned = true;
    }

    private static byte cellByte(BlockState state) {
        Byte b = classOf(state);
        int cell = b == null ? 0 : b;
        // The emission bit is independent of class: an unclassed emitter is stored as 0x80.
        if (state.getLightEmission() > 0 || EMITS_FROM_MODEL && modelEmits(state)) {
            cell |= EMITS;
        }
        return (byte) cell;
    }

    /** Also flag blocks whose model has emissive quads (on unless {@code galnefen.emitsFromModel} is false). */
    private static final boolean EMITS_FROM_MODEL =
            !"false".equals(System.getProperty("galnefen.emitsFromModel"));
    /** Per-state result, cleared when the model set changes. */
    private static final IdentityHashMap<BlockState, Boolean> MODEL_EMITS = new IdentityHashMap<>();
    private static final List<BlockStateModelPart> EMIT_PARTS = new ArrayList<>();
    private static final RandomSource EMIT_RANDOM = RandomSource.create(0L);
    private static @Nullable Object modelEmitsSet;

    /**
     * MODEL_EMITS and its scratch lists are shared statics with no locking, so this must only be
     * called from the thread that runs update.
     */
    private static boolean modelEmits(BlockState state) {
        BlockStateModelSet set;
        try {
            set = Minecraft.getInstance().getModelManager().getBlockStateModelSet();
        } catch (RuntimeException e) {
            return false;
        }
        // Cached results are tied to one model set and dropped when its identity changes.
        if (set != modelEmitsSet) {
            MODEL_EMITS.clear();
            modelEmitsSet = set;
        }
        Boolean cached = MODEL_EMITS.get(state);
        if (cached != null) return cached;
        boolean emits = false;
        try {
            BlockStateModel model = Minecraft.getInstance().getModelManager().getBlockStateModelSet().get(state);
            if (model != null) {
                EMIT_PARTS.clear();
                EMIT_RANDOM.setSeed(42L); // fixed seed: the same parts every time
                model.collectParts(EMIT_RANDOM, EMIT_PARTS);
                parts:
                for (BlockStateModelPart part : EMIT_PARTS) {
                    // -1 stands for the unculled quads
                    for (int face = -1; face < 6; face++) {
                        // Face -1 asks for the quads with no cull face (passed as null); 0..5 are
                        // the six directions.
                        for (BakedQuad quad : part.getQuads(face < 0 ? null : Direction.from3DDataValue(face))) {
                            if (quad.materialInfo().lightEmission() > 0) {
                                emits = true;
                                break parts;
                            }
                        }
                    }
                }
            }
        } catch (RuntimeException e) {
            emits = false;
        }
        MODEL_EMITS.put(state, emits);
        return emits;
    }

    private int seenModelGen = -1;

    /** Whether the model set changed since the map last checked. The first check only records the
     *  generation and returns false. */
    static boolean modelSetChanged(GrassSurfaceMap map) {
        int gen = modelGeneration();
        if (gen == map.seenModelGen) return false;
        boolean establishing = map.seenModelGen < 0;
        map.seenModelGen = gen;
        return !establishing;
    }

    public GpuTextureView view() {
        if (view == null) allocate();
        return view;
    }

    /** Grid origin; X and Z are camera-relative. */
    public float originX() { return originX == Integer.MIN_VALUE ? 0f : FarOrigin.relX(originX); }
    public float originY() { return originY; }
    public float originZ() { return originX == Integer.MIN_VALUE ? originZ : FarOrigin.relZ(originZ); }
    /** 0 until the first slice is scanned — consumers gate on it instead of sampling zeros. */
    public float size() { return anyScanned ? N : 0f; }

    /** Forces a re-anchor and a full re-scan on the next update. */
    public void restart() {
        // The cells are not cleared here; the next update sees MIN_VALUE and fills them with FILL.
        originX = Integer.MIN_VALUE;
        anyScanned = false;
        sweepRemaining = N;
    }

    /** Applies up to QUEUE_PER_FRAME queued block changes; after an overflow, re-sweeps instead. */
    private void drainChanged(ClientLevel level) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // At most QUEUE_PER_FRAME records are handled per update; the rest wait for later frames.
        for (int drained = 0; drained < QUEUE_PER_FRAME; drained++) {
            long packed;
            synchronized (CHANGED) {
                if (changedOverflow) {
                    changedOverflow = false; CHANGED.clear();
                    sweepRemaining = N;      // lost records: the full sweep is the safety net
                    return;
                }
                if (CHANGED.isEmpty()) return;
                packed = CHANGED.dequeueLong();
            }
            pos.set(BlockPos.getX(packed), BlockPos.getY(packed), BlockPos.getZ(packed));
            int lx = pos.getX() - originX, ly = pos.getY() - originY, lz = pos.getZ() - originZ;
            // Changes outside the current window are dropped. The cell is read from the world when
            // it later slides in, or on the next sweep.
            if (lx < 0 || ly < 0 || lz < 0 || lx >= N || ly >= N || lz >= N) continue;
            byte cls = cellByte(level.getBlockState(pos));
            int idx = (ly * N + lz) * N + lx;
            if (cells[idx] == cls) continue; // unchanged cells cost no upload
            cells[idx] = cls;
            one.clear(); one.put(cls); one.flip();
            RenderSystem.getDevice().createCommandEncoder()
                .writeToTexture(texture, one, 0, 0, (ly % TILES) * N + lx, (ly / TILES) * N + lz, 1, 1);
        }
    }

    @Override
    public void close() {
        if (view != null) view.close();
        if (texture != null) texture.close();
        view = null; texture = null;
    }
}
