package dev.galnefen.client.gpu;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import dev.galnefen.client.WorldChanges;
import dev.galnefen.client.uniform.FarOrigin;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;

import org.joml.Vector4f;
import org.jspecify.annotations.Nullable;

/**
 * The water ripple simulation: N×N cells of 1/16 block around the camera, stepped on the GPU by
 * NacreRenderer's water_ripple passes in fixed {@link #SUB_STEP}s.
 *
 * <p>GPU fields, N×N: height and foam as RGBA16F ping-pong pairs ({@link #swap} exchanges read and
 * write), and the two separable blur targets (RG16F with {@link #BLUR_RG16}, else RGBA16F). The
 * first sub-step of a frame recentres the history from {@link #prevOrigX} to {@link #originX}.
 * CPU inputs, one texel per block ({@code N / 16} per side), rebuilt from the level when the window
 * moves or its blocks change: the open-water mask (R8), depth and surface height (RG16F: depth in
 * blocks, surface Y) and the falling-water plunge sources (R8, run length / 8). Stirs, uploaded
 * every stepping frame: up to {@link #STIR_N} bodies in water, RGBA32F, row 0 (x, y, z, 1) with x
 * and z in blocks from the origin, row 1 their velocity in blocks per second.
 */
public final class WaterRippleField implements AutoCloseable {
    /** Cells per side, a multiple of 16; the Quality rungs set 512 or 1024 (next launch). */
    public static final int N = Math.max(64, Integer.getInteger("galnefen.ripple.n", 1024)) & ~15;
    /** Window side in blocks. */
    public static final double EXTENT = N / 16.0;
    /** Simulated seconds per sub-step. */
    public static final float SUB_STEP = 1f / 60f;
    /** Each sub-step gets its own clock; {@code galnefen.ripple.stepClock=false} shares the frame's. */
    public static final boolean STEP_CLOCK = !"false".equals(System.getProperty("galnefen.ripple.stepClock"));
    /**
     * The stir texture is STIR_N × 2 texels: positions in row 0, velocities in row 1.
     */
    public static final int STIR_N = 16;
    /** Two-channel blur targets; opt in with {@code galnefen.ripple.blurRg16}. */
    public static final boolean BLUR_RG16 = Boolean.getBoolean("galnefen.ripple.blurRg16");
    /** Set by GalneFenPipelines when it builds the blur X pipeline. */
    public static boolean blurFusedBuilt;

    /** Blocks per side of the CPU maps. */
    private static final int W = N / 16;
    /**
     * At most 4 sub-steps (4/60 s) per frame. The window snaps by 4 blocks. Depth is traced at
     * most 16 blocks down. Change-driven mask rebuilds come at least 5 ticks apart.
     */
    private static final int MAX_STEPS = 4, SNAP = 4, DEPTH_MAX = 16, MASK_GAP_TICKS = 5;
    /** Cells around the water stepped as well, and the blur radius in cells. */
    private static final int PAD = 8, BLUR_R = 8;
    /**
     * Texture indices. allocate() relies on their order: below MASK is rendered into, below BLUR_X
     * is cleared, and from STIR on the size is STIR_N × 2.
     */
    private static final int HEIGHT = 0, FOAM = 2, BLUR_X = 4, BLUR_Y = 5, MASK = 6, DEPTH = 7, SOURCE = 8, STIR = 9;

    /** Falling water in the window (from the fetch map); only then are plunge sources traced. */
    public boolean fallingInWindow;
    /** Start (nanoTime) and length of the last mask build. */
    public long lastMaskNs;
    public double lastMaskMs;

    private GpuTexture @Nullable [] textures;
    private GpuTextureView[] views = new GpuTextureView[0];
    private final ByteBuffer mask = ByteBuffer.allocateDirect(W * W).order(ByteOrder.nativeOrder());
    /**
     * Two half floats per texel, depth then surface, so 4 bytes per block.
     */
    private final ByteBuffer depth = ByteBuffer.allocateDirect(W * W * 4).order(ByteOrder.nativeOrder());
    private final ByteBuffer source = ByteBuffer.allocateDirect(W * W).order(ByteOrder.nativeOrder());
    /**
     * 16 bytes per RGBA32F texel, times STIR_N × 2 texels: 512 bytes.
     */
    private final ByteBuffer stir = ByteBuffer.allocateDirect(STIR_N * 2 * 16).order(ByteOrder.nativeOrder());

    /** Window corner in blocks, and the corner the history was last written at. */
    private int originX = Integer.MIN_VALUE, originZ, prevX, prevZ;
    private @Nullable ClientLevel maskLevel;
    private long maskTick, maskSeen;
    /** Blocks of the window holding water, empty when x1 < x0. */
    private int waterX0, waterZ0, waterX1 = -1, waterZ1 = -1;
    private int @Nullable [] stepArea, blurXArea, blurYArea;
    private int read, steps;
    private float clock;
    private double simTime, stepBase;
    /** The ping-pong fields hold ripples (cleared when the window has no water). */
    private boolean live;

    public void update(@Nullable ClientLevel level, double camX, double camZ, float partial, long gameTime) {
        steps = 0;
        if (level == null) return;
        if (textures == null) allocate();
        // With N = 1024, W is 64. Camera X 100.3 snaps to 100, giving corner 68.
        int ox = Math.floorDiv((int) Math.floor(camX), SNAP) * SNAP - W / 2;
        int oz = Math.floorDiv((int) Math.floor(camZ), SNAP) * SNAP - W / 2;
        // On the first update the history is placed at the new origin, so no recentring reads from
        // a meaningless corner.
        if (originX == Integer.MIN_VALUE) { prevX = ox; prevZ = oz; }
        // && binds tighter than ||. The block-change query runs only once MASK_GAP_TICKS have
        // passed since the last build; moving or changing level rebuilds at once.
        if (ox != originX || oz != originZ || level != maskLevel || gameTime - maskTick >= MASK_GAP_TICKS
                && WorldChanges.changedSinceBlocks(maskSeen, ox, oz, ox + W - 1, oz + W - 1, 0)) {
            // buildMaps reads originX/Z, so they must be set first. prevX/Z stay put, and the next
            // sub-step recentres the history.
            originX = ox; originZ = oz;
            buildMaps(level, gameTime);
        }
        // Negative frame time is ignored so the clock never runs backwards.
        clock += Math.max(partial, 0f);
        // With 0.04 s accumulated, 2 steps run and about 0.0067 s carries over. With 0.1 s, 6
        // steps are capped to 4 and the clock resets.
        steps = Math.min((int) (clock / SUB_STEP), MAX_STEPS);
        // A frame too long for MAX_STEPS drops the rest instead of catching up later.
        clock = steps == MAX_STEPS ? 0f : clock - steps * SUB_STEP;
        // stepBase is the time before this frame's steps, so stepTime(steps - 1) equals simTime.
        stepBase = simTime;
        simTime += steps * SUB_STEP;
        // Stirs are uploaded only on frames that step.
        if (steps > 0) uploadStirs(level);
    }

    /** No sub-steps this frame; the field keeps its state. */
    public void suspend() { steps = 0; }

    /** Reads the window's water mask, depth, surface and plunge sources from the level and uploads them. */
    private void buildMaps(ClientLevel level, long gameTime) {
        long t0 = System.nanoTime();
        lastMaskNs = t0;
        maskLevel = level; maskTick = gameTime; maskSeen = WorldChanges.count;
        waterX0 = waterZ0 = W; waterX1 = waterZ1 = -1;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int j = 0; j < W; j++) for (int i = 0; i < W; i++) {
            int x = originX + i, z = originZ + j, o = j * W + i;
            float d = 0f, surface = 0f, fall = 0f;
            // Columns in unloaded chunks stay dry: depth, surface and fall are all 0.
            if (level.getChunkSource().hasChunk(x >> 4, z >> 4)) {
                // The heightmap gives the first free Y, so -1 is the top blocking block.
                int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z) - 1;
                FluidState f = level.getFluidState(p.set(x, y, z));
                // A falling column ends in the pool it feeds; its length drives the plunge.
                while (fallingInWindow && falling(f) && y > level.getMinY()) {
                    f = level.getFluidState(p.set(x, --y, z));
                    fall++;
                }
                if (f.is(FluidTags.WATER)) {
                    // The surface adds the fluid's height within its block to its Y.
                    surface = y + f.getHeight(level, p);
                    int below = 1;
                    while (below <= DEPTH_MAX && level.getFluidState(p.set(x, y - below, z)).is(FluidTags.WATER)) below++;
                    // Take a top block at y = 62 with water also at 61..59, so below stops at 4.
                    // The bottom is 62 - 4 + 1 = 59, and a surface of 62.89 gives depth 3.89.
                    d = surface - (y - below + 1);
                    waterX0 = Math.min(waterX0, i); waterX1 = Math.max(waterX1, i);
                    waterZ0 = Math.min(waterZ0, j); waterZ1 = Math.max(waterZ1, j);
                }
            }
            mask.put(o, (byte) (d > 0f ? 255 : 0));
            depth.putShort(o * 4, Float.floatToFloat16(d)).putShort(o * 4 + 2, Float.floatToFloat16(surface));
            // Scaled by 32, an 8-block run saturates at 255 and 4 blocks give 128.
            source.put(o, (byte) Math.min(255, (int) (fall * 32)));
        }
        CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
        encoder.writeToTexture(textures[MASK], mask, 0, 0, 0, 0, W, W);
        encoder.writeToTexture(textures[DEPTH], depth, 0, 0, 0, 0, W, W);
        encoder.writeToTexture(textures[SOURCE], source, 0, 0, 0, 0, W, W);
        lastMaskMs = (System.nanoTime() - t0) / 1_000_000.0;
    }

    private static boolean falling(FluidState f) {
        return f.is(FluidTags.WATER) && !f.isSource() && f.getValueOrElse(FlowingFluid.FALLING, false);
    }

    /** Bodies in water within the window, in the level's entity order, up to STIR_N. */
    private void uploadStirs(ClientLevel level) {
        int n = 0;
        // Full build height, so bodies at any Y in the window are found.
        AABB window = new AABB(originX, level.getMinY(), originZ, originX + W, level.getMaxY(), originZ + W);
        for (Entity e : level.getEntities((Entity) null, window)) {
            if (n == STIR_N) break;
            if (!e.isInWater()) continue;
            // X and Z are relative to the window corner; Y stays absolute.
            texel(stir, n, (float) (e.getX() - originX), (float) e.getY(), (float) (e.getZ() - originZ), 1f);
            // Per-tick movement, 20 ticks a second.
            texel(stir, STIR_N + n++, (float) (e.getX() - e.xo) * 20f, (float) (e.getY() - e.yo) * 20f,
                    (float) (e.getZ() - e.zo) * 20f, 0f);
        }
        // Unused slots get w = 0 in row 0. Their other components and row 1 keep older values.
        for (; n < STIR_N; n++) stir.putFloat(n * 16 + 12, 0f);
        RenderSystem.getDevice().createCommandEncoder().writeToTexture(textures[STIR], stir, 0, 0, 0, 0, STIR_N, 2);
    }

    private static void texel(ByteBuffer b, int i, float x, float y, float z, float w) {
        // Index i addresses texel i of a row-major STIR_N-wide texture, so STIR_N + n is row 1.
        b.putFloat(i * 16, x).putFloat(i * 16 + 4, y).putFloat(i * 16 + 8, z).putFloat(i * 16 + 12, w);
    }

    /**
     * Areas ({x, y, w, h} in cells) for this frame's sub-steps: the water's bounding box plus PAD for
     * the step, two more cells for blur Y, and BLUR_R more rows for blur X, which blur Y reads. With
     * no water in the window the step is skipped and the fields are cleared once.
     */
    public void prepareAreas() {
        // No water in the window: the step and blurs are skipped, and the height and foam pairs
        // are cleared once until water returns.
        if (waterX1 < waterX0) {
            if (live) {
                CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
                // Indices below BLUR_X are the two height and two foam fields.
                for (int i = HEIGHT; i < BLUR_X; i++) encoder.clearColorTexture(textures[i], new Vector4f());
                live = false;
            }
            stepArea = blurXArea = blurYArea = null;
            return;
        }
        live = true;
        // Blocks are converted to cells (×16). Water at blocks 10..12 gives cells 152..216, 64
        // wide.
        stepArea = area(waterX0 * 16 - PAD, waterZ0 * 16 - PAD, (waterX1 + 1) * 16 + PAD, (waterZ1 + 1) * 16 + PAD);
        blurYArea = area(stepArea[0] - 2, stepArea[1] - 2, stepArea[0] + stepArea[2] + 2, stepArea[1] + stepArea[3] + 2);
        blurXArea = area(blurYArea[0], blurYArea[1] - BLUR_R, blurYArea[0] + blurYArea[2], blurYArea[1] + blurYArea[3] + BLUR_R);
    }

    private static int[] area(int x0, int y0, int x1, int y1) {
        // Both corners are clamped to [0, N], so widths are never negative and can be 0 at the
        // edge.
        x0 = Math.clamp(x0, 0, N); y0 = Math.clamp(y0, 0, N);
        return new int[] {x0, y0, Math.clamp(x1, 0, N) - x0, Math.clamp(y1, 0, N) - y0};
    }

    public int @Nullable [] stepArea() { return stepArea; }
    public int @Nullable [] blurXArea() { return blurXArea; }
    public int @Nullable [] blurYArea() { return blurYArea; }

    public int subSteps() { return steps; }
    /** The clock after this frame's sub-steps, and at the end of sub-step {@code i}. */
    public float simTime() { return (float) simTime; }
    public float stepTime(int i) { return (float) (stepBase + (i + 1) * SUB_STEP); }

    /** A sub-step wrote the fields at the current origin: later ones need no recentring. */
    public void stepWritten() { prevX = originX; prevZ = originZ; }
    /**
     * read is always 0 or 1, picking which of each pair is read.
     */
    public void swap() { read ^= 1; }

    /** Window corner, camera-relative like the other grids' origins; prev is where the history lies. */
    public float originX() { return originX == Integer.MIN_VALUE ? 0f : FarOrigin.relX(originX); }
    public float originZ() { return originX == Integer.MIN_VALUE ? 0f : FarOrigin.relZ(originZ); }
    public float prevOrigX() { return originX == Integer.MIN_VALUE ? 0f : FarOrigin.relX(prevX); }
    public float prevOrigZ() { return originX == Integer.MIN_VALUE ? 0f : FarOrigin.relZ(prevZ); }

    private GpuTextureView view(int i) {
        if (textures == null) allocate();
        return views[i];
    }

    public GpuTextureView readView() { return view(HEIGHT + read); }
    /**
     * The write field is always the other half of the pair from the read field.
     */
    public GpuTextureView writeView() { return view(HEIGHT + 1 - read); }
    public GpuTextureView foamReadView() { return view(FOAM + read); }
    public GpuTextureView foamWriteView() { return view(FOAM + 1 - read); }
    public GpuTextureView blurXView() { return view(BLUR_X); }
    public GpuTextureView blurYView() { return view(BLUR_Y); }
    public GpuTextureView maskView() { return view(MASK); }
    public GpuTextureView depthView() { return view(DEPTH); }
    public GpuTextureView sourceView() { return view(SOURCE); }
    public GpuTextureView stirView() { return view(STIR); }

    private void allocate() {
        var device = RenderSystem.getDevice();
        // This order must match the index constants HEIGHT..STIR.
        String[] names = {"height_a", "height_b", "foam_a", "foam_b", "blur_x", "blur_y", "mask", "depth", "source", "stir"};
        GpuFormat blur = BLUR_RG16 ? GpuFormat.RG16_FLOAT : GpuFormat.RGBA16_FLOAT;
        GpuFormat[] formats = {GpuFormat.RGBA16_FLOAT, GpuFormat.RGBA16_FLOAT, GpuFormat.RGBA16_FLOAT,
                GpuFormat.RGBA16_FLOAT, blur, blur, GpuFormat.R8_UNORM, GpuFormat.RG16_FLOAT, GpuFormat.R8_UNORM,
                GpuFormat.RGBA32_FLOAT};
        textures = new GpuTexture[names.length];
        views = new GpuTextureView[names.length];
        CommandEncoder encoder = device.createCommandEncoder();
        for (int i = 0; i < names.length; i++) {
            String label = "galnefen/ripple_" + names[i];
            // The passes render into the six fields; the level maps and stirs are uploaded.
            textures[i] = device.createTexture(() -> label, i < MASK ? 13 : 5, formats[i],
                    i < MASK ? N : i < STIR ? W : STIR_N, i < MASK ? N : i < STIR ? W : 2, 1, 1);
            views[i] = device.createTextureView(textures[i]);
            // Height and foam start at zero, so the first step reads no garbage.
            if (i < BLUR_X) encoder.clearColorTexture(textures[i], new Vector4f());
        }
    }

    @Override
    public void close() {
        if (textures == null) return;
        for (GpuTextureView v : views) v.close();
        for (GpuTexture t : textures) t.close();
        // Nulled so that a later view or update allocates again.
        textures = null;
    }
}
