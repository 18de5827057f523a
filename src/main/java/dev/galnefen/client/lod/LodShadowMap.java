package dev.galnefen.client.lod;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import dev.galnefen.client.uniform.FarOrigin;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.jspecify.annotations.Nullable;

/**
 * The horizon terrain as an rgba32f texture, one texel per 16-block cell around the player: red holds
 * the top and green the bottom of that column. Cells without a column read as {@link #OPEN}.
 */
public final class LodShadowMap implements AutoCloseable {

    /** Cells per side; 2048 blocks across. */
    public static final int N = 128;

    /** Blocks per column. */
    public static final int CELL = 16;

    /**
     * Sentinel height far below the world, marking cells with no column.
     */
    private static final float OPEN = -1e6F;

    private final ByteBuffer upload = ByteBuffer.allocateDirect(N * N * 16).order(ByteOrder.nativeOrder());

    private @Nullable GpuTexture texture;
    private @Nullable GpuTextureView view;
    /**
     * Integer.MIN_VALUE marks "never built"; it also makes the first update count as a move, since
     * no real origin matches it.
     */
    private int originCx = Integer.MIN_VALUE;
    private int originCz;
    private long seenGeneration = Long.MIN_VALUE;
    private boolean ready;
    private int framesSinceBuild;

    public GpuTextureView view() {
        if (view == null) allocate();
        return view;
    }

    /** Position of the window's corner relative to the far origin; zero before the first build. */
    public float originX() {
        // The cell index is widened to double before multiplying by CELL so large coordinates
        // cannot overflow int.
        return originCx == Integer.MIN_VALUE ? 0 : FarOrigin.relX(originCx * (double) CELL);
    }

    public float originZ() {
        return originCx == Integer.MIN_VALUE ? 0 : FarOrigin.relZ(originCz * (double) CELL);
    }

    /** Window width in cells, or zero while nothing has been built. */
    public float size() {
        return ready ? N : 0;
    }

    /** Forget the last build, so the next update rebuilds. */
    public void restart() {
        originCx = Integer.MIN_VALUE;
        seenGeneration = Long.MIN_VALUE;
        ready = false;
    }

    private void allocate() {
        GpuDevice device = RenderSystem.getDevice();
        texture = device.createTexture(() -> "galnefen/lod_shadow_map", 5, GpuFormat.RGBA32_FLOAT, N, N, 1, 1);
        view = device.createTextureView(texture);
        // The texture starts filled with OPEN so shaders never read uninitialised texels before
        // the first update.
        empty();
        device.createCommandEncoder().writeToTexture(texture, upload, 0, 0, 0, 0, N, N);
    }

    private void empty() {
        upload.clear();
        // Both heights start at OPEN, far below any world height, so cells without a column read
        // as open.
        for (int i = 0; i < N * N; i++) upload.putFloat(OPEN).putFloat(OPEN).putFloat(0).putFloat(0);
        upload.flip();
    }

    /** Recentre on the player and rebuild from whatever the store currently holds. */
    public void update(LodStore store, int cx, int cz) {
        if (view == null) allocate();
        // The window is centred on the player's cell: with N 128 a player at cell 1000 gives
        // origin 936, covering 936 to 1063.
        int newOriginCx = cx - N / 2;
        int newOriginCz = cz - N / 2;
        boolean moved = newOriginCx != originCx || newOriginCz != originCz;
        // A move rebuilds at once; store changes alone rebuild only every REFRESH_FRAMES updates.
        boolean fresh = store.generation != seenGeneration;
        // While ready and unmoved, a store change waits until REFRESH_FRAMES updates have passed;
        // the counter only advances while a change is pending.
        if (ready && !moved && (!fresh || ++framesSinceBuild < REFRESH_FRAMES)) return;
        framesSinceBuild = 0;
        originCx = newOriginCx;
        originCz = newOriginCz;
        seenGeneration = store.generation;
        empty();
        if (WINDOW_WALK) {
            // Look up every cell of the window in the store.
            for (int col = 0; col < N; col++) {
                for (int row = 0; row < N; row++) {
                    LodColumn surface = store.get(originCx + col, originCz + row);
                    if (surface == null || surface.isEmpty()) continue;
                    // Each texel is four floats, 16 bytes, so the byte offset equals the cell
                    // index times CELL; for example row 1, col 2 gives (128 + 2) * 16 = 2080. Only
                    // red and green are written, leaving blue and alpha as empty() set them.
                    int k = (row * N + col) * CELL;
                    upload.putFloat(k, surface.maxHeight);
                    upload.putFloat(k + 4, surface.minHeight);
                }
            }
        } else {
            // Walk every stored column and keep those inside the window.
            store.forEachColumn(column -> {
                int col = column.cx - originCx;
                int row = column.cz - originCz;
                if (col < 0 || row < 0 || col >= N || row >= N || column.isEmpty()) return;
                int k = (row * N + col) * CELL;
                upload.putFloat(k, column.maxHeight);
                upload.putFloat(k + 4, column.minHeight);
            });
        }
        // The absolute puts above leave the position at zero, so it is moved to the end before
        // flip() or the upload would hold no bytes.
        upload.position(N * N * CELL);
        upload.flip();
        RenderSystem.getDevice().createCommandEncoder().writeToTexture(texture, upload, 0, 0, 0, 0, N, N);
        ready = true;
    }

    @Override
    public void close() {
        if (view != null) {
            view.close();
            view = null;
        }
        if (texture != null) {
            texture.close();
            texture = null;
        }
        ready = false;
    }

    /** Fill the window by looking up each cell instead of walking all stored columns. */
    private static final boolean WINDOW_WALK = !"false".equals(System.getProperty("galnefen.lod.shadowWindowWalk"));

    /** Updates to wait before rebuilding for store changes while the window stays put. */
    private static final int REFRESH_FRAMES = 20;
}
