package dev.galnefen.client.gpu;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * Coloured block light around the camera, bound linearly filtered as sampler "BlockLightGrid".
 *
 * <p>An N³ volume of blocks stored like {@link BlockClassGrid}: Y-slices tiled {@link #TILES} per
 * axis across one RGBA8 atlas. Per cell, alpha is the level's block light / 15 and rgb the colour
 * of that light premultiplied by the same factor, so linear filtering blends lit and dark cells
 * correctly. A sweep reads a few slices per update at an origin anchored to the camera; when it
 * ends, colours flow from the emitters ({@link #emitterColourOf}) down the light levels, the whole
 * atlas is uploaded and only then does the published origin move, so origin and texels always
 * agree. Sweeps start when the camera leaves the anchor, one tick after an emitter within reach
 * changes ({@link #emitterChanged}), and every {@link #REFRESH_TICKS}.
 */
public final class BlockLightGrid implements AutoCloseable {

    /**
     * Per axis the grid spans N blocks. TILES is the smallest square count of tiles that holds all
     * N slices: with N = 64 it is 8, and the 8×8 tiles fill the atlas exactly.
     */
    private static final int N = 64;
    private static final int TILES = (int) Math.ceil(Math.sqrt(N));
    /**
     * With N = 64 the atlas side is 64 × 8 = 512 texels.
     */
    private static final int ATLAS = N * TILES;
    /**
     * At 4 slices per update, a 64-slice sweep completes over 16 updates.
     */
    private static final int SLICES_PER_FRAME = 4;
    /** Re-anchor granularity in blocks. */
    private static final int SNAP = 8;
    /** Game ticks between refresh sweeps when nothing asks for one. */
    private static final int REFRESH_TICKS = 100;
    /** How far block light reaches from an emitter. */
    private static final int REACH = 15;

    /** The shared emitter colours, 0xRRGGBB; {@link #WARM} is the default and the DynamicLights pivot. */
    private static final int WARM = 0xFF9E4D, SOUL = 0x73D9FF, RED = 0xFF401F, LAVA = 0xFF7326,
            COOL = 0xD9F2FF, GOLD = 0xFFD98C;

    /** Emitter changes from {@link #emitterChanged}; every access holds its monitor. */
    private static final LongArrayFIFOQueue CHANGED = new LongArrayFIFOQueue();
    /**
     * Set when the queue is full; the next drain then treats it as a change within reach, since
     * dropped positions are unknown.
     */
    private static boolean changedOverflow;

    /** Indexed (y * N + z) * N + x: block light 0..15 and the light's colour, 0 until resolved. */
    private final byte[] light = new byte[N * N * N];
    private final int[] colour = new int[N * N * N];
    /**
     * One RGBA8 texel per atlas cell: 512 × 512 × 4 bytes, written by absolute index only.
     */
    private final ByteBuffer upload = ByteBuffer.allocateDirect(ATLAS * ATLAS * 4).order(ByteOrder.nativeOrder());

    private @Nullable GpuTexture texture;
    private @Nullable GpuTextureView view;
    /** Published origin (the atlas's corner, absolute) and the origin of the sweep in progress. */
    private int originX, originY, originZ;
    /**
     * Unset until the first sweep starts. Before that, ready is false, so the first update sweeps
     * whatever drainChanged decides.
     */
    private int scanX = Integer.MIN_VALUE, scanY, scanZ;
    /** Next slice of the running sweep, -1 when idle. */
    private int sweep = -1;
    private long refreshAt;
    private boolean ready;

    /** The light emission of the block at (x, y, z) is about to change: grids around it refresh. */
    public static void emitterChanged(int x, int y, int z) {
        synchronized (CHANGED) {
            // The queue is capped at 1024 positions; beyond that, single positions are replaced by
            // the overflow flag.
            if (CHANGED.size() >= 1024) changedOverflow = true;
            else CHANGED.enqueue(BlockPos.asLong(x, y, z));
        }
    }

    /** The colour of the light a block emits, 0xRRGGBB; shared with DynamicLights. */
    public static int emitterColourOf(Block block) {
        // Only the registry path is matched, so a block of another namespace with the same path
        // gets the same colour.
        String path = BuiltInRegistries.BLOCK.getKey(block).getPath();
        return switch (path) {
            case "sea_lantern", "beacon", "conduit", "end_rod", "verdant_froglight", "pearlescent_froglight" -> COOL;
            case "glowstone", "shroomlight", "ochre_froglight", "jack_o_lantern" -> GOLD;
            case "magma_block", "lava", "lava_cauldron" -> LAVA;
            // The soul_ prefix is tested first, so a soul block naming redstone would still be
            // SOUL. Everything else, torches included, is WARM.
            default -> path.startsWith("soul_") ? SOUL : path.contains("redstone") ? RED : WARM;
        };
    }

    public void update(@Nullable ClientLevel level, double camX, double camY, double camZ, long gameTime) {
        if (level == null) return;
        if (view == null) allocate();
        drainChanged(gameTime);
        if (sweep < 0) {
            // The origin snaps to multiples of SNAP and is then centred. Camera X 100.7 gives
            // floor 100, then 96, then corner 64. Camera X -0.5 gives floor -1, then -8, then
            // corner -40.
            int nx = Math.floorDiv((int) Math.floor(camX), SNAP) * SNAP - N / 2;
            int ny = Math.floorDiv((int) Math.floor(camY), SNAP) * SNAP - N / 2;
            int nz = Math.floorDiv((int) Math.floor(camZ), SNAP) * SNAP - N / 2;
            boolean moved = !ready || nx != originX || ny != originY || nz != originZ;
            // refreshAt far ahead means the game time went backwards (a new level).
            if (!moved && gameTime < refreshAt && refreshAt - gameTime <= REFRESH_TICKS) return;
            scanX = nx; scanY = ny; scanZ = nz;
            sweep = 0;
            // This is set at the start of the sweep, so a change drained mid-sweep pulls it to the
            // next tick and a further sweep follows this one.
            refreshAt = gameTime + REFRESH_TICKS;
        }
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int end = Math.min(N, sweep + SLICES_PER_FRAME); sweep < end; sweep++) {
            for (int lz = 0; lz < N; lz++) for (int lx = 0; lx < N; lx++) {
                int i = (sweep * N + lz) * N + lx;
                pos.set(scanX + lx, scanY + sweep, scanZ + lz);
                // Block light is 0..15 and fits a byte unchanged.
                light[i] = (byte) level.getBrightness(LightLayer.BLOCK, pos);
                BlockState state = level.getBlockState(pos);
                // Only emitters get a colour here. Every other cell stays 0, which resolve() reads
                // as unresolved.
                colour[i] = state.getLightEmission() > 0 ? emitterColourOf(state.getBlock()) : 0;
            }
        }
        // Until the last slice is read, the previous atlas and origin stay published.
        if (sweep < N) return;
        sweep = -1;
        resolve();
        for (int i = 0; i < light.length; i++) {
            int x = i % N, z = i / N % N, y = i / (N * N), l = light[i], c = colour[i];
            // Slice y lands in tile column y % TILES, tile row y / TILES. With y = 10, z = 3, x =
            // 5 the texel is at row 1·64+3 = 67, column 2·64+5 = 133.
            int o = (((y / TILES) * N + z) * ATLAS + (y % TILES) * N + x) * 4;
            // Each channel is premultiplied by l/15, and alpha l·17 maps light 15 to 255. A
            // light-0 cell is black whatever its colour.
            upload.put(o, (byte) ((c >> 16 & 0xFF) * l / 15)).put(o + 1, (byte) ((c >> 8 & 0xFF) * l / 15))
                .put(o + 2, (byte) ((c & 0xFF) * l / 15)).put(o + 3, (byte) (l * 17));
        }
        // The puts above are absolute and never move the position; this keeps the buffer's full
        // range as the upload window.
        upload.clear();
        RenderSystem.getDevice().createCommandEncoder()
            .writeToTexture(texture, upload, 0, 0, 0, 0, ATLAS, ATLAS);
        // The origin moves only after the upload is issued, so readers never pair the new origin
        // with old texels.
        originX = scanX; originY = scanY; originZ = scanZ;
        ready = true;
    }

    /**
     * Gives every lit cell a colour: from the brightest level down, a cell that does not emit takes
     * the mean colour of its brighter neighbours, which were resolved before it; light that enters
     * from outside the volume is {@link #WARM}.
     */
    private void resolve() {
        // Levels go from 15 down, because a cell's brighter neighbours must already hold a colour
        // when it is averaged.
        for (int l = 15; l > 0; l--) {
            for (int i = 0; i < light.length; i++) {
                // Emitters, which are already coloured, and cells of other levels are skipped in
                // this pass.
                if (light[i] != l || colour[i] != 0) continue;
                int x = i % N, z = i / N % N, y = i / (N * N), r = 0, g = 0, b = 0, n = 0;
                for (int k = 0; k < 6; k++) {
                    // Even k steps -1 and odd k steps +1. k 0–1 moves along x, 2–3 along z and 4–5
                    // along y. The bounds test keeps x ± 1 from wrapping into the next row.
                    int at = (k < 2 ? x : k < 4 ? z : y) + (k % 2 == 0 ? -1 : 1);
                    if (at < 0 || at >= N) continue;
                    int j = i + (k % 2 == 0 ? -1 : 1) * (k < 2 ? 1 : k < 4 ? N : N * N);
                    // Only strictly brighter neighbours count. Those are all resolved, and a cell
                    // of the same level may not be yet.
                    if (light[j] <= l) continue;
                    r += colour[j] >> 16 & 0xFF; g += colour[j] >> 8 & 0xFF; b += colour[j] & 0xFF; n++;
                }
                // With no brighter neighbour inside the grid, the light must enter from outside
                // it.
                colour[i] = n == 0 ? WARM : (r / n) << 16 | (g / n) << 8 | b / n;
            }
        }
    }

    /** An emitter change within reach of the grid asks for a sweep from the next tick on. */
    private void drainChanged(long gameTime) {
        boolean hit;
        synchronized (CHANGED) {
            hit = changedOverflow;
            changedOverflow = false;
            while (!CHANGED.isEmpty()) {
                long p = CHANGED.dequeueLong();
                // The test is per axis around the sweep's centre, scan + N/2. A change within N/2
                // + REACH = 47 blocks of it counts.
                hit |= Math.abs(BlockPos.getX(p) - scanX - N / 2) <= N / 2 + REACH
                    && Math.abs(BlockPos.getY(p) - scanY - N / 2) <= N / 2 + REACH
                    && Math.abs(BlockPos.getZ(p) - scanZ - N / 2) <= N / 2 + REACH;
            }
        }
        // Min keeps an earlier pending refresh. Setting gameTime + 1 makes the sweep start on the
        // next tick's update.
        if (hit) refreshAt = Math.min(refreshAt, gameTime + 1);
    }

    private void allocate() {
        var device = RenderSystem.getDevice();
        texture = device.createTexture(() -> "galnefen/block_light_grid", 5,
            GpuFormat.RGBA8_UNORM, ATLAS, ATLAS, 1, 1);
        view = device.createTextureView(texture);
    }

    /**
     * Allocates on demand, so the view can be bound before the first update.
     */
    public GpuTextureView view() {
        if (view == null) allocate();
        return view;
    }

    /** Corner of the published grid in absolute block coordinates. */
    public int originX() { return originX; }
    public int originY() { return originY; }
    public int originZ() { return originZ; }

    /** Whether the atlas holds a finished sweep. */
    public boolean ready() { return ready; }

    /** Drops the published grid; the next update sweeps again around the camera. */
    public void restart() {
        // A partial sweep is dropped. The texture and published origin stay until the next sweep
        // finishes.
        ready = false;
        sweep = -1;
    }

    @Override
    public void close() {
        if (view != null) view.close();
        if (texture != null) texture.close();
        // Nulled so that a later view() or update() allocates afresh.
        view = null; texture = null;
    }
}
