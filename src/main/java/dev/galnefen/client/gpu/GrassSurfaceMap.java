package dev.galnefen.client.gpu;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import dev.galnefen.client.WorldChanges;
import dev.galnefen.client.uniform.FarOrigin;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

import org.jspecify.annotations.Nullable;

/**
 * A camera-centred map of the grass surface, one texel per block column, kept on the GPU.
 *
 * <p>Each texel holds the grass class found near the top of the column, the Y it was found
 * at and a cold factor from the column's biome. The map re-centres in {@link #SNAP}-block
 * steps, shifting the texels it keeps, and rescans rows a few at a time when the world or
 * the set of grass classes changes.
 */
public final class GrassSurfaceMap implements AutoCloseable {

    /** The map edge in texels, per axis; at least 64. */
    public static final int N = Math.max(64,
            Integer.getInteger("galnefen.grassSurfaceN", 512));

    /** Rows scanned per frame while a sweep is pending. */
    private static final int ROWS_PER_FRAME =
            Math.max(1, Integer.getInteger("galnefen.grassSurfaceRows", 32));

    /** The origin snap in blocks. */
    private static final int SNAP = 8;

    /** How far down the surface walk looks for the top of the ground. */
    private static final int PROBE = 6;

    /** Bytes per texel (RGBA8), one texel per block column. */
    private static final int BPC = 4;

    /** The encoded-Y zero: a texel's Y is {@code g | a << 8} minus this bias. */
    private static final int Y_BIAS = 32768;

    /** Whether the walk starts from the heightmap that ignores leaves; default on. */
    private static final boolean NO_LEAVES =
            !"false".equals(System.getProperty("galnefen.grassSurfaceNoLeaves"));

    /** Whether a re-centre scans the newly exposed strips at once; default on. */
    private static final boolean SCAN_EXPOSED =
            !"false".equals(System.getProperty("galnefen.grassSurfaceScanExposed"));

    /** The temperature at or above which the corrected curve reports no cold. */
    private static final float COLD_TEMP = 0.15F;

    /** The width of the legacy curve's ramp. */
    private static final float COLD_RAMP = 0.08F;

    /**
     * The cold value, 0 = warm .. 1 = cold. {@link #COLD_FIX} selects the corrected curve.
     */
    public static float coldOf(float temperature) {
        // Legacy curve: full cold at 0.15 and below, none from 0.23 up; e.g. 0.19 gives (0.23 -
        // 0.19) / 0.08 = 0.5.
        if (!COLD_FIX) return Math.clamp((0.23F - temperature) / COLD_RAMP, 0, 1);
        // Corrected curve: full cold at 0.05 and below, none from 0.15 up; e.g. 0.10 gives 0.5.
        return Math.clamp((COLD_TEMP - temperature) / 0.1F, 0, 1);
    }

    /**
     * Declared after coldOf but initialised in class init, before any call can read it.
     */
    private static final boolean COLD_FIX =
            !"false".equals(System.getProperty("galnefen.coldCurveFix"));

    /** {@code RGBA8}: R the class id, G the low byte of the biased Y, B the cold factor, A the high byte of the biased Y. */
    private final byte[] cells = new byte[N * N * BPC];

    /** A copy of {@link #cells} that the re-centre shift reads from. */
    private final byte[] shiftScratch = new byte[N * N * BPC];

    /** Staging for the per-frame row upload. */
    private final ByteBuffer rowUpload = ByteBuffer.allocateDirect(N * ROWS_PER_FRAME * BPC).order(ByteOrder.nativeOrder());

    /** Staging for the whole-map upload on allocation and re-centre. */
    private final ByteBuffer allUpload = ByteBuffer.allocateDirect(N * N * BPC).order(ByteOrder.nativeOrder());

    private @Nullable GpuTexture texture;
    private @Nullable GpuTextureView view;

    /**
     * Integer.MIN_VALUE in originX marks "no origin yet"; originY and originZ are meaningless
     * until the first re-centre.
     */
    private int originX = Integer.MIN_VALUE, originY, originZ;

    /** Whether a vertical move of the snapped camera also re-centres the map. */
    private static final boolean Y_MOVE = Boolean.getBoolean("galnefen.grassMapYMove");

    /** Whether some frame has filled the map. */
    private boolean anyScanned;

    /**
     * The {@link WorldChanges#count} last consumed - {@link Long#MIN_VALUE} until the first
     * {@link #update}.
     */
    private long seenChanges = Long.MIN_VALUE;

    /** The sweep position: where the next budgeted scan continues. */
    private int nextRow;

    /** Rows left to scan in the current sweep. */
    private int sweepRemaining;

    /** The {@link BlockClassGrid} model generation this map last saw, checked through {@link BlockClassGrid#modelSetChanged}. */
    int seenModelGen = -1;

    public GpuTextureView view() {
        // Allocates lazily, so the view exists on first use even before any update.
        if (view == null) allocate();
        return view;
    }

    /** The X origin relative to {@link FarOrigin}; 0 before the first update. */
    public float originX() {
        return originX == Integer.MIN_VALUE ? 0 : FarOrigin.relX(originX);
    }

    public float originY() {return originY;}

    public float originZ() {
        // Before the first update this returns the raw originZ, which is 0 by default, unlike
        // originX.
        return originX == Integer.MIN_VALUE ? originZ : FarOrigin.relZ(originZ);
    }

    /**
     * Reports size 0 until a row has been scanned, so nothing is sampled from the zeroed texture.
     */
    public float size() {return anyScanned ? N : 0;}

    /** Forgets the origin, so the next update rebuilds the map from any camera. */
    public void restart() {
        originX = Integer.MIN_VALUE;
        anyScanned = false;
        // Forces a full sweep once the next update sets a new origin.
        sweepRemaining = N;
    }

    private void allocate() {
        GpuDevice device = RenderSystem.getDevice();
        // Filled with zeros right away so the texture never holds undefined data before the first
        // scan.
        texture = device.createTexture(() -> "galnefen/grass_surface_map", 4 | 1, GpuFormat.RGBA8_UNORM, N, N, 1, 1);
        view = device.createTextureView(texture);
        allUpload.clear();
        for (int k = 0; k < N * N * BPC; k++) allUpload.put((byte) 0);
        allUpload.flip();
        device.createCommandEncoder().writeToTexture(texture, allUpload, 0, 0, 0, 0, N, N);
    }

    /**
     * Re-centres the map on the given position in {@link #SNAP}-block steps, keeping the texels
     * that stay inside it, and scans up to {@link #ROWS_PER_FRAME} rows while a sweep is pending.
     */
    public void update(@Nullable ClientLevel level, double offera, double offerb, double offerc) {
        // With no level there is nothing to scan; the origin and sweep state are left as they are.
        if (level == null) return;
        if (view == null) allocate();

        // A change in the set of classified blocks changes what counts as ground: sweep everything again.
        if (BlockClassGrid.modelSetChanged(this)) {
            sweepRemaining = N;
        }

        // Snaps to the SNAP grid, then moves to the corner so the camera column sits at texel N/2;
        // e.g. x = 13 with N = 512 gives 8 - 256 = -248. floorDiv keeps negative coordinates on
        // the same grid.
        int ox = Math.floorDiv((int) Math.floor(offera), SNAP) * SNAP - N / 2;
        int oy = Math.floorDiv((int) Math.floor(offerb), SNAP) * SNAP;
        int oz = Math.floorDiv((int) Math.floor(offerc), SNAP) * SNAP - N / 2;

        // A vertical move only counts when Y_MOVE is set; otherwise originY keeps its old value.
        if (ox != originX || oz != originZ || Y_MOVE && oy != originY) {
            // On a fresh start these differences are meaningless; the fresh test below keeps them
            // from being used.
            int sx = ox - originX, sz = oz - originZ;
            boolean fresh = originX == Integer.MIN_VALUE;
            // A move of N or more texels on either axis keeps nothing, so the map is cleared
            // instead of shifted.
            if (fresh || Math.abs(sx) >= N || Math.abs(sz) >= N) {
                Arrays.fill(cells, (byte) 0);
            } else {
                // Shift the kept texels by the origin move; cells the move exposes start empty.
                System.arraycopy(cells, 0, shiftScratch, 0, cells.length);
                for (int row = 0; row < N; row++) {
                    // Texel (row, column) takes the texel that was sz rows and sx columns further
                    // on, since the origin moved by that much.
                    int fromRow = row + sz;
                    for (int column = 0; column < N; column++) {
                        int fromColumn = column + sx;
                        int i = (row * N + column) * BPC;
                        if (fromColumn >= 0 && fromRow >= 0 && fromColumn < N && fromRow < N) {
                            int from = (fromRow * N + fromColumn) * BPC;
                            cells[i] = shiftScratch[from];
                            cells[i + 1] = shiftScratch[from + 1];
                            cells[i + 2] = shiftScratch[from + 2];
                            cells[i + 3] = shiftScratch[from + 3];
                        } else {
                            cells[i] = 0;
                            cells[i + 1] = 0;
                            cells[i + 2] = 0;
                            cells[i + 3] = 0;
                        }
                    }
                }
            }
            originX = ox;
            originY = oy;
            originZ = oz;
            // Even after a shift, a full sweep is queued so the kept texels are checked again.
            sweepRemaining = N;
            if (SCAN_EXPOSED && !fresh && Math.abs(sx) < N && Math.abs(sz) < N) {
                // Scan the strips the move exposed now, rather than waiting for the sweep.
                BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
                // Resets the cold cache; its quarter-block cells are in world space, but the last
                // lookup may be far from these strips.
                lastQx = Integer.MIN_VALUE;
                // Rows the move exposed: the last sz rows when moving forward, the first -sz rows
                // when moving back; empty when sz is 0.
                int z0 = sz > 0 ? N - sz : 0, z1 = sz > 0 ? N : -sz;
                for (int row = z0; row < z1; row++) {scanRow(level, pos, row, 0, N);}
                int x0 = sx > 0 ? N - sx : 0, x1 = sx > 0 ? N : -sx;
                if (x1 > x0) {
                    for (int row = 0; row < N; row++) {
                        // Rows in the exposed Z strip were already scanned in full above.
                        if (row >= z0 && row < z1) {continue;}
                        scanRow(level, pos, row, x0, x1);
                    }
                }
            } else {
                // Without the immediate strip scan, the sweep restarts from row 0 to fill the new
                // area.
                nextRow = 0;
            }
            allUpload.clear();
            allUpload.put(cells);
            allUpload.flip();
            // The whole map is uploaded because the shift moved every texel.
            RenderSystem.getDevice().createCommandEncoder().writeToTexture(texture, allUpload, 0, 0, 0, 0, N, N);
        }

        // Sweep again when blocks inside the map changed since the last look.
        long counter = WorldChanges.count;
        if (counter != seenChanges) {
            // Checks with a margin of 1 block around the map's bounds, since any change in it may
            // alter a surface.
            if (WorldChanges.changedSinceBlocks(seenChanges, originX, originZ,
                                                originX + N - 1, originZ + N - 1, 1)) {
                sweepRemaining = N;
            }
            // Recorded even when the change was outside the map, so the same changes are not
            // checked again.
            seenChanges = counter;
        }

        if (sweepRemaining <= 0) return;

        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int cleared = 0, rows = 0;
        // Resets the cold cache so no stale cell from an earlier frame is reused.
        lastQx = Integer.MIN_VALUE;
        // Stops at the bottom edge of the map, so one upload covers a contiguous block of rows.
        while (cleared < ROWS_PER_FRAME && sweepRemaining > 0 && nextRow + rows < N) {
            scanRow(level, pos, nextRow + rows, 0, N);
            ++rows;
            ++cleared;
            --sweepRemaining;
        }
        // Reached when nextRow was already at N; the sweep wraps and resumes next frame.
        if (rows == 0) {
            // Nothing scanned: restart the sweep from the top.
            nextRow = 0;
            return;
        }

        int first = nextRow;
        nextRow += rows;
        // Wraps so the sweep continues from the top; sweepRemaining counts rows, not passes.
        if (nextRow >= N) nextRow = 0;

        rowUpload.clear();
        rowUpload.put(cells, first * N * BPC, rows * N * BPC);
        rowUpload.flip();
        // Uploads only the rows scanned this frame, at Y offset first in the texture.
        RenderSystem.getDevice().createCommandEncoder().writeToTexture(texture, rowUpload, 0, 0, 0, first, N, rows);

        anyScanned = true;
    }

    // The quarter-block cell of the last cold lookup
    private int lastQx = Integer.MIN_VALUE;
    private int lastQy, lastQz;
    /** The cold byte of the last lookup, reused while columns stay in the same cell. */
    private byte lastCold;

    private void scanRow(ClientLevel level, BlockPos.MutableBlockPos pos, int row, int from, int until) {
        int z = originZ + row;
        int minY = level.getMinY();
        for (int column = from; column < until; ) {
            int x = originX + column;
            // Works one chunk at a time: extent reaches the end of the chunk column or the scan
            // range, whichever comes first; e.g. x = 37 gives 16 - 5 = 11.
            int extent = Math.min(16 - (x & 15), until - column);
            // Columns in chunks that are not loaded are written as empty, cold factor included.
            if (!level.getChunkSource().hasChunk(x >> 4, z >> 4)) {for (int column1 = column; column1 < column + extent; ++column1) {
                int i = (row * N + column1) * BPC;
                cells[i] = 0;
                cells[i + 1] = 0;
                cells[i + 2] = 0;
                cells[i + 3] = 0;
            }} else {for (int column1 = column; column1 < column + extent; ++column1) {
                scanColumn(level, pos, column1, row, originX + column1, z, minY);
            }}
            column += extent;
        }
    }

    private void scanColumn(
            ClientLevel level,
            BlockPos.MutableBlockPos pos,
            int column,
            int row,
            int x,
            int z,
            int minY
    ) {
        // The heightmap gives the first free Y, so minus 1 is the top block.
        int top = level.getHeight(NO_LEAVES ? Heightmap.Types.MOTION_BLOCKING_NO_LEAVES : Heightmap.Types.MOTION_BLOCKING, x, z) - 1;
        int y = top;
        byte paint = 0;
        // Walks at most PROBE blocks down through air and replaceable blocks; it stops at the
        // first classed block or at a solid block that is not classed.
        for (int step = 0; step < PROBE && y >= minY; ++step, --y) {
            pos.set(x, y, z);
            BlockState state = level.getBlockState(pos);
            Byte id = BlockClassGrid.classOf(state);
            if (id != null) {
                paint = id;
                break;
            }
            // A solid unclassed block ends the walk, so grass under it is never reported.
            if (!state.isAir() && !state.canBeReplaced()) break;
        }
        int i = (row * N + column) * BPC;
        // A column with no class is written empty in R, G and A; B still gets its cold factor
        // below.
        if (paint == 0) {
            cells[i] = 0;
            cells[i + 1] = 0;
            cells[i + 3] = 0;
        } else {
            // Biases Y so that negative heights fit in 16 unsigned bits; e.g. y = -60 encodes as
            // 32708, split into G = 0xC4 and A = 0x7F.
            int encoded = y + Y_BIAS;
            cells[i] = paint;
            cells[i + 1] = (byte) encoded;
            cells[i + 3] = (byte) (encoded >> 8);
        }

        // The cold factor is looked up once per 4-block cell of the column top.
        int height = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
        // Columns in the same 4-block cell share one biome lookup; lastQx is set to MIN_VALUE
        // before each scan so the first column always looks up.
        int qx = x >> 2, qy = height >> 2, qz = z >> 2;
        if (qx != lastQx || qy != lastQy || qz != lastQz) {
            lastQx = qx;
            lastQy = qy;
            lastQz = qz;
            pos.set(x, height, z);
            // Maps cold in [0, 1] onto a byte of 0 to 255.
            lastCold = (byte) Math.round(coldOf(level.getBiome(pos).value().getBaseTemperature()) * 255);
        }
        cells[i + 2] = lastCold;
    }

    @Override
    public void close() {
        if (view != null) view.close();
        if (texture != null) texture.close();
        view = null;
        texture = null;
    }

}
