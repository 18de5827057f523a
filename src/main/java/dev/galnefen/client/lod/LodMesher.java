/*
 * Converts summarised 16×16 block columns into packed 32-byte vertices for distant terrain. begin
 * rewinds the buffers, and origin, slopeContext and seamHorizons set context for the following
 * chunk calls; chunk meshes one column against its four side neighbours, and finishOpaque,
 * finishCutout or copyStream then return the bytes. Inside chunk the column becomes an n×n grid of
 * step-sized cells in reusable parallel arrays, optionally patched by hole filling and ringed by
 * one cell from each neighbour that drives wall feet, AO and normals. Each cell yields a top
 * (flat, tilted, sloped or absorbed into merged water rectangles), walls toward lower neighbours,
 * an optional underside and a tree crown. Fields such as glowV, precipV, waterDepth and waterFloor
 * carry per-cell values into the single vertex writer, so all of this state serves one mesh build
 * at a time.
 */
package dev.galnefen.client.lod;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.BitSet;
import java.util.concurrent.atomic.LongAdder;

import org.lwjgl.system.MemoryUtil;

/**
 * Builds the grid of a column's summary cells (tops, walls, merged water,
 * undersides, canopy crowns) into two vertex streams, opaque and cutout,
 * each split into face-direction buckets ({@link #finishOpaque()} /
 * {@link #finishCutout()}).
 */
public final class LodMesher {
    /**
     * vert writes 12 bytes of position, 4 of colour and AO, 4 of normal and material, 8 of atlas
     * rect or water data and 4 of horizon, block and packed flags, so each vertex is 32 bytes and
     * each quad 128.
     */
    public static final int VERTEX_BYTES = 32;
    /**
     * Lifts a crown underside slightly above its integer bottom height (bot + 0.05).
     */
    private static final float TOP_SINK = 0.05f;
    /**
     * Material codes are written as the signed byte after the normal; wet cells use MAT_WATER, ice
     * and snow come from the sprite bitset, and leaf comes from crownMat.
     */
    static final int MAT_LAND = 0;
    static final int MAT_WATER = 127;
    static final int MAT_ICE = -127;
    static final int MAT_SNOW = -51;
    static final int MAT_LEAF = 51;

    /**
     * Allocates one native-order direct buffer per stream (0 opaque, 1 cutout) and bucket; the
     * B_ANY bucket, which receives every top face, starts at 64 KiB and the rest at 16 KiB, and
     * ensure grows any of them on demand.
     */
    public LodMesher() {
        for (int s = 0; s < 2; s++) {
            for (int b = 0; b < BUCKETS; b++) {
                streams[s][b] = ByteBuffer.allocateDirect(b == B_ANY ? 64 * 1024 : 16 * 1024)
                        .order(ByteOrder.nativeOrder());
            }
        }
        bucket = B_ANY;
        step = 1;
        downTop = Float.NEGATIVE_INFINITY;
    }

    /**
     * Any value of this system property except "false" keeps it on.
     */
    private static final boolean LEAF_MATERIAL =
            !"false".equals(System.getProperty("galnefen.lod.leafMaterial"));

    /**
     * Crowns whose top and side sprites are the same and which resolve to plain land get MAT_LEAF;
     * ice or snow results, and crowns with a distinct side sprite, keep their material.
     */
    private static int crownMat(int mat, boolean sideDiffers) {
        return LEAF_MATERIAL && !sideDiffers && mat == MAT_LAND ? MAT_LEAF : mat;
    }

    /**
     * Starts a mesh with no ice/snow bitset, so materialFromRect yields MAT_LAND for every sprite.
     */
    public void begin(float[] rects) {
        begin(rects, null);
    }

    /**
     * Block coordinates subtracted from chunk positions in chunk, so vertex positions are written
     * relative to this origin.
     */
    public void origin(int originX, int originZ) {
        this.originX = originX;
        this.originZ = originZ;
    }

    /**
     * With face culling off, BUCKETS is 1 and every bucket constant collapses to 0, so all quads
     * share one buffer per stream. Bucket index order is also the order finish concatenates them
     * in.
     */
    static final boolean FACE_CULL =
            !"false".equals(System.getProperty("galnefen.lod.faceCull"));
    public static final int BUCKETS = FACE_CULL ? 6 : 1;
    public static final int B_DOWN = 0;
    public static final int B_NX = FACE_CULL ? 1 : 0;
    public static final int B_NZ = FACE_CULL ? 2 : 0;
    public static final int B_ANY = FACE_CULL ? 3 : 0;
    public static final int B_PZ = FACE_CULL ? 4 : 0;
    public static final int B_PX = FACE_CULL ? 5 : 0;

    /**
     * Index s is 0 for opaque and 1 for cutout; the per-bucket quad counts let a caller find each
     * bucket's range inside the joined buffer, at 128 bytes per quad.
     */
    private final ByteBuffer[][] streams = new ByteBuffer[2][BUCKETS];
    private final int[][] streamQuads = new int[2][BUCKETS];
    /**
     * Join buffers for finish, kept between meshes and reallocated only when too small.
     */
    private ByteBuffer joinedOpaque;
    private ByteBuffer joinedCutout;
    /**
     * buf, stream and bucket together name the buffer vert writes to; face, useOpaque, useCutout
     * and ensure keep buf equal to streams[stream][bucket].
     */
    private ByteBuffer buf;
    private int stream;
    private int bucket;
    private float[] rects;
    private boolean band;
    private int step;
    private BitSet iceSprites;
    private int originX;
    private int originZ;
    private float downTop;

    /**
     * Rewinds every stream buffer without freeing it, zeroes the quad counts and the downTop
     * record, and stores the atlas rect table and bitset that vert and materialFromRect read until
     * the next begin.
     */
    public void begin(float[] rects, BitSet iceSprites) {
        for (int s = 0; s < 2; s++) {
            for (int b = 0; b < BUCKETS; b++) {
                streams[s][b].clear();
                streamQuads[s][b] = 0;
            }
        }
        stream = 0;
        bucket = B_ANY;
        buf = streams[0][B_ANY];
        downTop = Float.NEGATIVE_INFINITY;
        this.rects = rects;
        this.iceSprites = iceSprites;
    }

    /**
     * Mesh material of a sprite from the ice/snow bitset: ice flags sit at
     * the sprite index, snow flags at 32768 + index. Side faces only take snow.
     */
    private int materialFromRect(int sprite, boolean asSide) {
        // A null bitset or a negative sprite (water has -1) falls back to land. Example: sprite 5
        // with bit 5 set is ice on a top but land on a wall unless bit 32773 is set, which makes
        // it snow on either.
        if (iceSprites == null || sprite < 0) {
            return MAT_LAND;
        }
        if (!asSide && iceSprites.get(sprite)) {
            return MAT_ICE;
        }
        if (iceSprites.get(32768 + sprite)) {
            return MAT_SNOW;
        }
        return MAT_LAND;
    }

    /**
     * Both finish methods flip the stream buffers, so begin must run before further chunk calls
     * write to them; the returned buffer is reused by the next finish of the same stream.
     */
    public ByteBuffer finishOpaque() {
        return finish(0);
    }

    public ByteBuffer finishCutout() {
        return finish(1);
    }

    public int opaqueQuadCount() {
        return total(0);
    }

    public int cutoutQuadCount() {
        return total(1);
    }

    /** Quads recorded for one bucket of a stream. */
    public int quadCount(boolean stream, int bucket) {
        // Stream true selects cutout, false opaque.
        return streamQuads[stream ? 1 : 0][bucket];
    }

    private int total(int s) {
        int n = 0;
        for (int b = 0; b < BUCKETS; b++) {
            n += streamQuads[s][b];
        }
        return n;
    }

    /**
     * With one bucket the stream buffer itself is returned; otherwise each bucket is copied in
     * index order (down, -x, -z, any, +z, +x) into one join buffer. Example: bucket positions 256,
     * 0, 128, 1024, 0 and 384 bytes give a 1792-byte join.
     */
    private ByteBuffer finish(int s) {
        if (BUCKETS == 1) {
            streams[s][0].flip();
            return streams[s][0];
        }
        int total = 0;
        for (int b = 0; b < BUCKETS; b++) {
            total += streams[s][b].position();
        }
        ByteBuffer join = s == 0 ? joinedOpaque : joinedCutout;
        if (join == null || join.capacity() < total) {
            // At least 64 KiB, so small meshes do not trigger repeated reallocation.
            join = ByteBuffer.allocateDirect(Math.max(total, 64 * 1024)).order(ByteOrder.nativeOrder());
            if (s == 0) {
                joinedOpaque = join;
            } else {
                joinedCutout = join;
            }
        }
        join.clear();
        for (int b = 0; b < BUCKETS; b++) {
            streams[s][b].flip();
            join.put(streams[s][b]);
        }
        join.flip();
        return join;
    }

    /**
     * Like finish, but into a new buffer from LWJGL's MemoryUtil.memAlloc, which the caller owns
     * and must release with MemoryUtil.memFree; it also flips the stream buffers and always
     * concatenates, even with one bucket.
     */
    public ByteBuffer copyStream(boolean cutout) {
        int s = cutout ? 1 : 0;
        int total = 0;
        for (int b = 0; b < BUCKETS; b++) {
            total += streams[s][b].position();
        }
        ByteBuffer join = MemoryUtil.memAlloc(total);
        for (int b = 0; b < BUCKETS; b++) {
            streams[s][b].flip();
            join.put(streams[s][b]);
        }
        join.flip();
        return join;
    }

    /**
     * Grows the current buffer to twice its capacity or to position + bytes, whichever is larger,
     * copies what was written and stores the new buffer back into streams so later switches find
     * it. Example: a 16 KiB buffer holding 16 300 bytes that needs 128 more becomes 32 KiB.
     * Callers reserve a whole quad or more before their vert calls.
     */
    private void ensure(int bytes) {
        if (buf.remaining() >= bytes) {
            return;
        }
        ByteBuffer grown = ByteBuffer.allocateDirect(Math.max(buf.capacity() * 2, buf.position() + bytes))
                .order(ByteOrder.nativeOrder());
        buf.flip();
        grown.put(buf);
        streams[stream][bucket] = grown;
        buf = grown;
    }

    /**
     * Switches stream but keeps the current bucket.
     */
    private void useOpaque() {
        stream = 0;
        buf = streams[0][bucket];
    }

    private void useCutout() {
        stream = 1;
        buf = streams[1][bucket];
    }

    /**
     * Switches bucket but keeps the current stream; each quad picks its bucket here or in faceDown
     * right before ensure.
     */
    private void face(int bucket) {
        this.bucket = bucket;
        buf = streams[stream][bucket];
    }

    /** Highest downward face's y since the last {@link #begin}. */
    public float downTop() {
        return downTop;
    }

    /**
     * Also records y so downTop reports the highest underside written since begin.
     */
    private void faceDown(float y) {
        face(B_DOWN);
        if (y > downTop) {
            downTop = y;
        }
    }

    /**
     * Maps a wall's outward normal to its bucket; zero in both axes gives B_ANY.
     */
    private static int sideBucket(int dx, int dz) {
        return dx > 0 ? B_PX : dx < 0 ? B_NX : dz > 0 ? B_PZ : dz < 0 ? B_NZ : B_ANY;
    }

    /**
     * Shared with LodColumn so both classes agree on cell classification and crown mode.
     */
    private static final boolean CLASS_CELLS = LodColumn.CLASS_CELLS;
    private static final boolean CANOPY_V2 = LodColumn.CANOPY_V2;
    private static final boolean FILL_FIX =
            !"false".equals(System.getProperty("galnefen.lod.fillFix"));
    /**
     * When on, water tops always get full AO in every corner.
     */
    private static final boolean WATER_AO_OPEN =
            !"false".equals(System.getProperty("galnefen.lod.waterAo255"));
    /**
     * When on, AO ranges in side and cornerAo scale with step / 2.
     */
    private static final boolean COARSE_SHADE =
            !"false".equals(System.getProperty("galnefen.lod.coarseShade"));
    /**
     * Strength of the tilted top normals; negative values clamp to 0, which turns tilting off.
     */
    private static final float TILT = Math.max(0f,
            Float.parseFloat(System.getProperty("galnefen.lod.tiltNormals", "0.6")));
    private static final boolean EXTRA_LEVEL =
            !"false".equals(System.getProperty("galnefen.lod.extraLevel"));
    /**
     * 0 disables per-block edge scans, 1 scans at every chunk border, 2 or more only at region
     * borders (see edge).
     */
    private static final int EDGE_DROP = Integer.getInteger("galnefen.lod.edgeDrop", 2);
    private static final boolean HZ_SEAM =
            !"false".equals(System.getProperty("galnefen.lod.hzSeam"));
    /**
     * 1 merges only when the whole chunk is one uniform water surface, 2 or more also merges
     * rectangles greedily, 0 disables merging; cells need at least MERGE_DEPTH of water.
     */
    private static final int MERGE_WATER = Integer.getInteger("galnefen.lod.mergeWater", 1);
    private static final int MERGE_DEPTH = Integer.getInteger("galnefen.lod.mergeWaterDepth", 40);
    /**
     * Crowns go to the opaque stream from this cell size upward (see useCanopyStream); 0 keeps
     * them cutout.
     */
    private static final int CANOPY_OPAQUE_STEP =
            Integer.getInteger("galnefen.lod.canopyOpaqueStep", 4);
    /**
     * Cells whose cover fraction is below COVER_MIN get no v2 crown; at COVER_FULL or above the
     * crown fills the cell and trims against neighbours.
     */
    private static final float COVER_MIN =
            Float.parseFloat(System.getProperty("galnefen.lod.canopyCoverMin", "0.25"));
    private static final float COVER_FULL =
            Float.parseFloat(System.getProperty("galnefen.lod.canopyCoverFull", "0.65"));
    private static final float CANOPY_SHADE =
            Float.parseFloat(System.getProperty("galnefen.lod.canopyShade", "0.35"));
    /**
     * Cells of this size or larger measure crown bottoms from leafBot and receive canopy shadow on
     * their tops.
     */
    private static final int FLOAT_STEP =
            Integer.getInteger("galnefen.lod.canopyFloatStep", 4);
    private static final boolean FLOAT_MEAN =
            Boolean.getBoolean("galnefen.lod.canopyFloatMean");
    /**
     * Sloped tops need step at least this large; 0 disables them.
     */
    static final int SLOPE_FROM = Integer.getInteger("galnefen.lod.slopeFrom", 2);
    private static final float SLOPE_STEEP =
            Float.parseFloat(System.getProperty("galnefen.lod.slopeSteep", "1.25"));

    /**
     * Process-wide counters: horizon recomputations in loadHorizons and water quads saved by
     * merging.
     */
    public static final LongAdder statHzFallback = new LongAdder();
    public static final LongAdder statWaterMerged = new LongAdder();

    /**
     * Horizon arrays for this chunk (C) and its east (X) and south (Z) neighbours, set by
     * loadHorizons and read by hz.
     */
    private LodColumn hzC, hzX, hzZ;
    private byte[] hzCE, hzCW, hzXE, hzXW, hzZE, hzZW;
    private byte[][] seamX, seamZ;
    private LodColumn diagPP;
    /**
     * Set by slopeContext before chunk. A set bit in slopeNb (1 west, 2 east, 4 north, 8 south)
     * makes slopeDrop skip the wall across that chunk border unless the neighbour cell is empty or
     * water.
     */
    private boolean slopeSelf;
    private int slopeNb;
    /**
     * Corner heights on an (n+3)² grid from corner -1 to n+1; 361 fits n = 16.
     */
    private int[] cornerH = new int[361];
    private final float[] tmpN00 = new float[3];
    private final float[] tmpN01 = new float[3];
    private final float[] tmpN11 = new float[3];
    private final float[] tmpN10 = new float[3];
    /**
     * Corner heights of the current sloped top in the order x0z0, x0z1, x1z1, x1z0, reused by
     * slopeSides and for slopeLow.
     */
    private final int[] slopeY = new int[4];
    /**
     * Lowest corner of the current sloped top, or Short.MIN_VALUE; canopyV2 lowers crown bottoms
     * to it.
     */
    private int slopeLow = Short.MIN_VALUE;
    /**
     * Cell heights and water flags on an (n+2)² grid: the chunk's cells plus a one-cell ring from
     * the neighbours; 324 fits n = 16.
     */
    private int[] extH = new int[324];
    private int[] extW = new int[324];
    private final float[] tmpN = new float[3];
    /**
     * Underside height of the current cell (h - under) or Short.MIN_VALUE; floorDrop reads it
     * while sides runs.
     */
    private int cellFloor = Short.MIN_VALUE;

    public void chunk(LodColumn c, int step, LodColumn west, LodColumn east,
                      LodColumn north, LodColumn south, boolean band) {
        chunk(c, step, west, east, north, south, band, false);
    }

    /**
     * @param waterOnly emit only the tops of water cells: no land tops,
     *        sides, undersides or canopy.
     */
    public void chunk(LodColumn c, int step, LodColumn west, LodColumn east,
                      LodColumn north, LodColumn south, boolean band, boolean waterOnly) {
        // band routes tops and walls to the cutout stream and sets the top bit of each vertex's
        // block byte.
        this.band = band;
        this.step = step;
        glowV = 0;
        precipV = 0;
        // Cells are step×step blocks; step 4 gives n = 4 and 16 cells.
        int n = 16 / step;
        int ox = c.cx * 16 - originX;
        int oz = c.cz * 16 - originZ;
        // Horizons must be loaded before any hz call, including those inside mergeWater.
        loadHorizons(c, west, east, south);

        // Grid arrays only grow, so later smaller grids reuse them.
        int total = n * n;
        if (fillH.length < total) {
            grow(total);
        }
        int[] fh = fillH, fw = fillW, rh = rawH, rw = rawW;
        LodColumn[] fsrc = fillSc;
        int[] fsi = fillSi;
        // First pass: aggregate height, source slot and water flag per cell, all from this column;
        // rawH and rawW keep the values before hole filling.
        for (int cz = 0; cz < n; cz++) {
            for (int cx = 0; cx < n; cx++) {
                int i = cz * n + cx;
                int h = cellHeight(c, cx * step, cz * step, step);
                fh[i] = h;
                fsrc[i] = c;
                // Empty cells get slot 0 and count as dry; their other values are not read while
                // fh stays Short.MIN_VALUE.
                fsi[i] = h == Short.MIN_VALUE ? 0 : cellSource(c, cx * step, cz * step, step, h);
                fw[i] = h == Short.MIN_VALUE ? 0 : cellWater(c, cx * step, cz * step, step);
                rh[i] = fh[i];
                rw[i] = fw[i];
            }
        }

        // Hole filling may rewrite fh, fsrc, fsi and fw for empty cells with values from other
        // columns; glow, precipitation and tint below then read from the filled source.
        if (FILL_HOLES) {
            fillHoles(fh, fsrc, fsi, fw, c, west, east, north, south, step, n);
        }

        int[] fg = fillG;
        for (int i2 = 0; i2 < total; i2++) {
            fg[i2] = fh[i2] == Short.MIN_VALUE ? 0 : fsrc[i2].glow(fsi[i2]);
        }
        int[] fp = fillP;
        for (int i2 = 0; i2 < total; i2++) {
            fp[i2] = fh[i2] == Short.MIN_VALUE ? 0 : fsrc[i2].precip(fsi[i2]);
        }
        if (TINT_BLEND) {
            for (int i2 = 0; i2 < total; i2++) {
                if (fh[i2] == Short.MIN_VALUE) continue;
                // Water cells store -1 so cornerTint never matches them against a land sprite.
                fTs[i2] = fw[i2] != 0 ? -1 : fsrc[i2].topSprite(fsi[i2]);
                fTt[i2] = LodColors.from565(fsrc[i2].tint(fsi[i2]));
            }
        }

        // The extended grid, used for AO, walls and normals, sees filled holes only when FILL_FIX
        // is on.
        buildExtended(FILL_FIX ? fh : rh, FILL_FIX ? fw : rw,
                c, west, east, north, south, n);

        // Slopes need slopeContext to have flagged this column, a coarse enough step and an
        // ordinary non-band, non-floating column; waterOnly passes skip them.
        boolean slope = SLOPE_FROM > 0
                && slopeSelf
                && step >= SLOPE_FROM
                && !band
                && !waterOnly
                && !c.floating;
        if (slope) {
            buildCorners(c, west, east, north, south, n);
        }

        // v2 crowns are computed for every cell first so fullCrownAt can consult neighbours inside
        // the chunk before they are emitted; cells filled from other columns keep crE 0.
        boolean canopyV2 = CANOPY && CANOPY_V2 && !waterOnly;
        if (canopyV2) {
            if (crE.length < total) {
                crE = new int[total];
                crT = new int[total];
                crB = new int[total];
                crS = new int[total];
                crC = new float[total];
            }
            for (int i = 0; i < total; i++) {
                crE[i] = 0;
                if (fh[i] == Short.MIN_VALUE || fsrc[i] != c) continue;
                int fcx = i % n;
                int fcz = i / n;
                int fcx0 = fcx * step;
                int fcz0 = fcz * step;
                int top = fh[i];
                if (crownOf(c, fcx0, fcz0, step, top, tmpCrown, tmpCover)) {
                    // crE: 0 no crown, 1 partial cover, 2 full cover.
                    crE[i] = tmpCrown[4] != 0 ? 2 : 1;
                    crT[i] = tmpCrown[1];
                    crB[i] = tmpCrown[2];
                    crS[i] = tmpCrown[3];
                    crC[i] = tmpCover[0];
                }
            }
        }

        // Runs after buildExtended and the crown pass because it reads cornerAo, crE and the glow
        // and precipitation arrays; the loop below skips the tops of cells in the returned mask.
        boolean[] merged = MERGE_WATER > 0 ? mergeWater(c, n, ox, oz, canopyV2) : null;

        for (int cz = 0; cz < n; cz++) {
            for (int cx = 0; cx < n; cx++) {
                int cx0 = cx * step;
                int cz0 = cz * step;
                int i = cz * n + cx;
                int h = fh[i];
                if (h == Short.MIN_VALUE) continue;
                LodColumn src = fsrc[i];
                int slot = fsi[i];
                boolean filled = src != c;
                // With FILL_FIX the filled water flag is used; otherwise the flag is recomputed
                // from this column's own blocks.
                int wet = FILL_FIX ? fw[i] : cellWater(c, cx0, cz0, step);
                if (waterOnly && wet == 0) continue;

                // vert reads waterDepth and waterFloor for sprite-less water vertices, so they are
                // set before this cell's top; filled water cells take them from the source slot,
                // with depth at least 1.
                if (wet != 0 && filled && FILL_FIX) {
                    waterDepth = Math.max(1, src.water(slot));
                    waterFloor = src.waterFloor(slot);
                } else {
                    waterDepth = wet != 0 ? cellWaterDepth(c, cx0, cz0, step) : 0;
                    waterFloor = wet != 0
                            ? c.waterFloor(cellSource(c, cx0, cz0, step, h)) : 0;
                }

                float x0 = ox + cx0, x1 = x0 + step;
                float z0 = oz + cz0, z1 = z0 + step;
                float y = h;
                int tint = LodColors.from565(src.tint(slot));
                // Water has no atlas sprites; -1 makes vert write depth and floor colour instead
                // of a rect.
                short sprite = wet != 0 ? -1 : src.topSprite(slot);
                short side = wet != 0 ? -1 : src.sideSprite(slot);
                short body = wet != 0 ? -1 : src.bodySprite(slot);
                boolean mergedCell = merged != null && merged[i];

                // Merged water cells already got their top in mergeWater; their walls below are
                // still emitted.
                if (!mergedCell) {
                    if (band) useCutout(); else useOpaque();
                    int c0, c1, c2, c3;
                    // AO per top corner, in vertex order x0z0, x0z1, x1z1, x1z0.
                    if (wet != 0 && WATER_AO_OPEN) {
                        c0 = c1 = c2 = c3 = 255;
                    } else if (slope && wet == 0) {
                        c0 = cornerAoSmooth(cx, cz, n);
                        c1 = cornerAoSmooth(cx, cz + 1, n);
                        c2 = cornerAoSmooth(cx + 1, cz + 1, n);
                        c3 = cornerAoSmooth(cx + 1, cz, n);
                    } else {
                        c0 = cornerAo(cx, cz, n, h);
                        c1 = cornerAo(cx, cz + 1, n, h);
                        c2 = cornerAo(cx + 1, cz + 1, n, h);
                        c3 = cornerAo(cx + 1, cz, n, h);
                    }
                    // Cells under a roofed crown (see roofAt) get half AO.
                    if (CAVE_DARK && roofAt(c, cx0, cz0)) {
                        c0 /= 2; c1 /= 2; c2 /= 2; c3 /= 2;
                    }
                    // Shadow under a coarse crown: CANOPY_SHADE 0.35 at cover 0.8 gives a factor
                    // of 0.72, and corner AO 255 becomes 183 because the compound assignment
                    // truncates.
                    if (canopyV2 && step >= FLOAT_STEP && crE[i] != 0) {
                        float shadow = 1f - CANOPY_SHADE * crC[i];
                        c0 *= shadow;
                        c1 *= shadow;
                        c2 *= shadow;
                        c3 *= shadow;
                    }
                    face(B_ANY);
                    ensure(4 * VERTEX_BYTES);
                    // Wet tops use MAT_WATER, dry tops ice, snow or land from the top sprite.
                    int topMat = wet != 0 ? MAT_WATER : materialFromRect(sprite, false);
                    int hz0 = hz(cx0, cz0);
                    int hz1 = hz(cx0, cz0 + step);
                    int hz2 = hz(cx0 + step, cz0 + step);
                    int hz3 = hz(cx0 + step, cz0);
                    // Per-corner glow, precipitation and, with tint blending, colour are averaged
                    // over the cells touching each corner, so adjacent tops share values at shared
                    // corners.
                    int z0a = cornerGlow(cx, cz, n, c, west, east, north, south);
                    int z1a = cornerGlow(cx, cz + 1, n, c, west, east, north, south);
                    int z2a = cornerGlow(cx + 1, cz + 1, n, c, west, east, north, south);
                    int z3a = cornerGlow(cx + 1, cz, n, c, west, east, north, south);
                    int p0a = cornerPrecip(cx, cz, n, west, east, north, south);
                    int p1a = cornerPrecip(cx, cz + 1, n, west, east, north, south);
                    int p2a = cornerPrecip(cx + 1, cz + 1, n, west, east, north, south);
                    int p3a = cornerPrecip(cx + 1, cz, n, west, east, north, south);
                    int t0 = tint, t1 = tint, t2 = tint, t3 = tint;
                    if (TINT_BLEND) {
                        boolean pw = wet != 0;
                        t0 = cornerTint(cx, cz, n, c, west, east, north, south, sprite, pw, tint);
                        t1 = cornerTint(cx, cz + 1, n, c, west, east, north, south, sprite, pw, tint);
                        t2 = cornerTint(cx + 1, cz + 1, n, c, west, east, north, south, sprite, pw, tint);
                        t3 = cornerTint(cx + 1, cz, n, c, west, east, north, south, sprite, pw, tint);
                    }
                    // Sloped top: the four corners take their own heights from cornerH instead of
                    // the cell height h.
                    if (slope && wet == 0) {
                        int top0 = cornerOr(cx, cz, n, h);
                        int top1 = cornerOr(cx, cz + 1, n, h);
                        int top2 = cornerOr(cx + 1, cz + 1, n, h);
                        int top3 = cornerOr(cx + 1, cz, n, h);
                        int lo = Math.min(Math.min(top0, top1), Math.min(top2, top3));
                        int hi = Math.max(Math.max(top0, top1), Math.max(top2, top3));
                        // A verge cell stands clearly above all its corners: step 4 needs h - hi >
                        // 2, so h 70 over corners up to 67 is one. Steepness then compares the
                        // rise to the centre over half a cell, otherwise the corner spread over a
                        // full cell. Example, step 4 with corners 64 to 70 and no verge: 6 / 4 =
                        // 1.5 > 1.25, so a cell with a body sprite is steep.
                        boolean verge = h - hi > Math.max(1, step / 2);
                        boolean steep = (verge ? (h - lo) / (step * 0.5f)
                                : (float) (hi - lo) / step) > SLOPE_STEEP && body >= 0;
                        // Steep tops show the body sprite untinted, with material looked up as for
                        // a wall.
                        short topSprite = steep ? body : sprite;
                        int slopeMat = steep ? materialFromRect(body, true) : topMat;
                        if (steep) { t0 = t1 = t2 = t3 = 0xFFFFFF; }
                        float[] nA = tmpN00, nB = tmpN01, nC = tmpN11, nD = tmpN10;
                        cornerNormal(cx, cz, n, nA);
                        cornerNormal(cx, cz + 1, n, nB);
                        cornerNormal(cx + 1, cz + 1, n, nC);
                        cornerNormal(cx + 1, cz, n, nD);
                        if (!verge) {
                            glowV = z0a;
                            precipV = p0a;
                            vert(x0, top0, z0, t0, c0, nA[0], nA[1], nA[2], slopeMat, topSprite, hz0, 0);
                            glowV = z1a;
                            precipV = p1a;
                            vert(x0, top1, z1, t1, c1, nB[0], nB[1], nB[2], slopeMat, topSprite, hz1, 0);
                            glowV = z2a;
                            precipV = p2a;
                            vert(x1, top2, z1, t2, c2, nC[0], nC[1], nC[2], slopeMat, topSprite, hz2, 0);
                            glowV = z3a;
                            precipV = p3a;
                            vert(x1, top3, z0, t3, c3, nD[0], nD[1], nD[2], slopeMat, topSprite, hz3, 0);
                        } else {
                            // cell stands above its corners: a fan of four quads to the raised centre
                            float midX = x0 + step * 0.5f, midZ = z0 + step * 0.5f;
                            int midT = steep ? 0xFFFFFF : tint;
                            int midHz = hz(cx0 + step / 2, cz0 + step / 2);
                            int midG = fg[i];
                            int midP = precipCode(fp[i]);
                            // Four fan quads need 16 vertices. Each is a triangle from edge k's
                            // two corners to the centre, with the centre written twice; three are
                            // counted inside the loop and the fourth by the countQuad after the
                            // branch.
                            ensure(16 * VERTEX_BYTES);
                            for (int k = 0; k < 4; k++) {
                                // Edge k runs from corner k to corner k+1 in the order x0z0, x0z1,
                                // x1z1, x1z0; the a/b selectors pick that pair's position, height,
                                // tint, AO, horizon, glow, precipitation and normal.
                                float ax = k == 0 || k == 1 ? x0 : x1, az = k == 0 || k == 3 ? z0 : z1;
                                float bx = k == 0 || k == 3 ? x0 : x1, bz = k == 0 || k == 1 ? z1 : z0;
                                int ak = k == 0 ? top0 : k == 1 ? top1 : k == 2 ? top2 : top3;
                                int bk = k == 0 ? top1 : k == 1 ? top2 : k == 2 ? top3 : top0;
                                int ta = k == 0 ? t0 : k == 1 ? t1 : k == 2 ? t2 : t3;
                                int tb = k == 0 ? t1 : k == 1 ? t2 : k == 2 ? t3 : t0;
                                int ca = k == 0 ? c0 : k == 1 ? c1 : k == 2 ? c2 : c3;
                                int cb = k == 0 ? c1 : k == 1 ? c2 : k == 2 ? c3 : c0;
                                int ha = k == 0 ? hz0 : k == 1 ? hz1 : k == 2 ? hz2 : hz3;
                                int hb = k == 0 ? hz1 : k == 1 ? hz2 : k == 2 ? hz3 : hz0;
                                int ga = k == 0 ? z0a : k == 1 ? z1a : k == 2
                                        ? z2a : z3a;
                                int gb = k == 0 ? z1a : k == 1 ? z2a : k == 2
                                        ? z3a : z0a;
                                int pa = k == 0 ? p0a : k == 1 ? p1a : k == 2
                                        ? p2a : p3a;
                                int pb = k == 0 ? p1a : k == 1 ? p2a : k == 2
                                        ? p3a : p0a;
                                float[] Ak = k == 0 ? nA : k == 1 ? nB : k == 2 ? nC : nD;
                                float[] Bk = k == 0 ? nB : k == 1 ? nC : k == 2 ? nD : nA;
                                glowV = ga;
                                precipV = pa;
                                vert(ax, ak, az, ta, ca, Ak[0], Ak[1], Ak[2], slopeMat, topSprite, ha, 0);
                                glowV = gb;
                                precipV = pb;
                                vert(bx, bk, bz, tb, cb, Bk[0], Bk[1], Bk[2], slopeMat, topSprite, hb, 0);
                                glowV = midG;
                                precipV = midP;
                                // The raised centre at height h gets full AO, an upright normal
                                // and the cell's own glow and precipitation.
                                vert(midX, y, midZ, midT, 255, 0, 1, 0, slopeMat, topSprite, midHz, 0);
                                vert(midX, y, midZ, midT, 255, 0, 1, 0, slopeMat, topSprite, midHz, 0);
                                if (k < 3) {
                                    countQuad();
                                }
                            }
                        }
                        // Kept for slopeSides and slopeLow after the top is written.
                        slopeY[0] = top0;
                        slopeY[1] = top1;
                        slopeY[2] = top2;
                        slopeY[3] = top3;
                    } else if (TILT > 0f && step >= 2 && wet == 0) {
                        tiltNormal(cx, cz, n, h, tmpN);
                        glowV = z0a;
                        precipV = p0a;
                        vert(x0, y, z0, t0, c0, tmpN[0], tmpN[1], tmpN[2], topMat, sprite, hz0, 0);
                        tiltNormal(cx, cz + 1, n, h, tmpN);
                        glowV = z1a;
                        precipV = p1a;
                        vert(x0, y, z1, t1, c1, tmpN[0], tmpN[1], tmpN[2], topMat, sprite, hz1, 0);
                        tiltNormal(cx + 1, cz + 1, n, h, tmpN);
                        glowV = z2a;
                        precipV = p2a;
                        vert(x1, y, z1, t2, c2, tmpN[0], tmpN[1], tmpN[2], topMat, sprite, hz2, 0);
                        tiltNormal(cx + 1, cz, n, h, tmpN);
                        glowV = z3a;
                        precipV = p3a;
                        vert(x1, y, z0, t3, c3, tmpN[0], tmpN[1], tmpN[2], topMat, sprite, hz3, 0);
                    } else {
                        // Flat top with upright normals.
                        glowV = z0a;
                        precipV = p0a;
                        vert(x0, y, z0, t0, c0, 0, 1, 0, topMat, sprite, hz0, 0);
                        glowV = z1a;
                        precipV = p1a;
                        vert(x0, y, z1, t1, c1, 0, 1, 0, topMat, sprite, hz1, 0);
                        glowV = z2a;
                        precipV = p2a;
                        vert(x1, y, z1, t2, c2, 0, 1, 0, topMat, sprite, hz2, 0);
                        glowV = z3a;
                        precipV = p3a;
                        vert(x1, y, z0, t3, c3, 0, 1, 0, topMat, sprite, hz3, 0);
                    }
                    // Counts the top quad, or the last fan quad in the verge case.
                    countQuad();
                }

                if (waterOnly) continue;

                // Walls, underside and crown use the cell's own glow and precipitation rather than
                // corner averages.
                glowV = fg[i];
                precipV = precipCode(fp[i]);
                // Water walls keep the water tint; land walls are tinted only when the side sprite
                // equals the top sprite and stay white otherwise.
                int tintSide = wet != 0 ? tint : (side >= 0 && side == sprite ? tint : 0xFFFFFF);
                if (band) useCutout(); else useOpaque();
                // A positive under value means the cell's solid part ends that many blocks below
                // its top; cellFloor is set before sides so floorDrop can stop the walls there.
                int floorY = wet != 0 ? 0 : src.under(slot);
                cellFloor = floorY > 0 ? h - floorY : Short.MIN_VALUE;
                boolean sideSlope = slope && wet == 0 && (merged == null || !merged[i]);
                if (sideSlope) {
                    slopeSides(c, west, east, north, south, cx, cz, n, tintSide,
                            side >= 0 ? side : body, x0, x1, z0, z1);
                } else {
                    sides(c, west, east, north, south, cx, cz, n, h, tintSide, wet,
                            side, body, x0, x1, z0, z1);
                }
                // Computed after slopeSides has read slopeY and before canopyV2 uses it.
                slopeLow = sideSlope
                        ? Math.min(Math.min(slopeY[0], slopeY[1]), Math.min(slopeY[2], slopeY[3]))
                        : Short.MIN_VALUE;
                if (cellFloor != Short.MIN_VALUE) {
                    // The underside uses the body sprite, or the side sprite when there is no
                    // body.
                    int flSprite = body >= 0 ? body : side;
                    underside(x0, x1, z0, z1, cellFloor, flSprite,
                            hz(cx0, cz0), hz(cx0 + step, cz0),
                            hz(cx0 + step, cz0 + step), hz(cx0, cz0 + step));
                }
                // Cleared so the value cannot carry into another cell.
                cellFloor = Short.MIN_VALUE;
                // v2 crowns come from the precomputed crE arrays; otherwise canopy reads the
                // column directly.
                if (canopyV2) {
                    canopyV2(c, west, east, north, south, cx, cz, n, h, x0, x1, z0, z1);
                } else if (!waterOnly) {
                    canopy(c, west, east, north, south, cx, cz, step, h, x0, x1, z0, z1);
                }
            }
        }
    }

    /**
     * Adds to whichever stream and bucket were selected last, so it must follow the quad's own
     * stream and face selection.
     */
    private void countQuad() {
        streamQuads[stream][bucket]++;
    }

    /**
     * The column's horizon pair comes from the column, else a LodStore handoff, else is computed
     * now with only west and east neighbours supplied (any other lookup gets null) and counted in
     * statHzFallback. East and south pairs, from seamHorizons when given, let hz read past the +x
     * and +z edges; with HZ_SEAM off they stay null.
     */
    private void loadHorizons(LodColumn c, LodColumn west, LodColumn east, LodColumn south) {
        byte[][] h = c.horizonPair();
        if (h == null) {
            h = LodStore.horizonHandoff(c);
        }
        if (h == null) {
            h = LodStore.computeHorizon(c, (ncx, ncz) ->
                    ncz != c.cz ? null
                            : ncx == c.cx - 1 ? west : ncx == c.cx + 1 ? east : null);
            statHzFallback.increment();
        }
        hzC = c;
        hzCE = h[0];
        hzCW = h[1];
        byte[][] ne = HZ_SEAM && east != null ? (seamX != null ? seamX : east.horizonPair()) : null;
        hzX = ne != null ? east : null;
        hzXE = ne != null ? ne[0] : null;
        hzXW = ne != null ? ne[1] : null;
        byte[][] nz = HZ_SEAM && south != null ? (seamZ != null ? seamZ : south.horizonPair()) : null;
        hzZ = nz != null ? south : null;
        hzZE = nz != null ? nz[0] : null;
        hzZW = nz != null ? nz[1] : null;
    }

    /**
     * Overrides the east (x) and south (z) horizon pairs for loadHorizons; they stay in effect for
     * later chunk calls until replaced.
     */
    public void seamHorizons(byte[][] x, byte[][] z) {
        seamX = x;
        seamZ = z;
    }

    /** Diagonal (+x,+z) neighbour, whether this column is sloped, and the neighbour mask for slope walls. */
    public void slopeContext(LodColumn diagPP, boolean self, int nb) {
        this.diagPP = diagPP;
        slopeSelf = self;
        slopeNb = nb;
    }

    /**
     * Corner index with one extra corner below 0 and two above n.
     */
    private int cg(int cgx, int cgz, int n) {
        return (cgz + 1) * (n + 3) + (cgx + 1);
    }

    /** Block height at a cell corner, read from whichever column owns that block. */
    private int cornerSample(int cgx, int cgz, LodColumn c, LodColumn west, LodColumn east,
                             LodColumn north, LodColumn south) {
        int bx = cgx * step;
        int bz = cgz * step;
        int i0 = Math.floorDiv(bx, 16);
        int i1 = Math.floorDiv(bz, 16);
        LodColumn col = i0 == 0 && i1 == 0 ? c
                : i0 == -1 && i1 == 0 ? west
                : i0 == 1 && i1 == 0 ? east
                : i0 == 0 && i1 == -1 ? north
                : i0 == 0 && i1 == 1 ? south
                : i0 == 1 && i1 == 1 ? diagPP
                : null;
        return col == null || col.isEmpty()
                ? Short.MIN_VALUE
                : col.height(bx - 16 * i0 + (bz - 16 * i1) * 16);
    }

    private void buildCorners(LodColumn c, LodColumn west, LodColumn east,
                              LodColumn north, LodColumn south, int n) {
        int g = n + 3;
        int total = g * g;
        if (cornerH.length < total) {
            cornerH = new int[total];
        }
        // Corners inside 0..n with no block height take the rounded mean of the up to four
        // extended cells touching them; corners outside that range keep whatever cornerSample
        // found.
        for (int cgz = -1; cgz <= n + 1; cgz++) {
            for (int cgx = -1; cgx <= n + 1; cgx++) {
                int h = cornerSample(cgx, cgz, c, west, east, north, south);
                if (h == Short.MIN_VALUE && cgx >= 0 && cgx <= n && cgz >= 0 && cgz <= n) {
                    int sum = 0;
                    int cnt = 0;
                    for (int bz = -1; bz <= 0; bz++) {
                        for (int bx = -1; bx <= 0; bx++) {
                            int eh = extH[ext(cgx + bx, cgz + bz, n)];
                            if (eh != Short.MIN_VALUE) {
                                sum += eh;
                                cnt++;
                            }
                        }
                    }
                    if (cnt > 0) {
                        h = Math.round((float) sum / cnt);
                    }
                }
                cornerH[cg(cgx, cgz, n)] = h;
            }
        }
    }

    private int cornerOr(int cgx, int cgz, int n, int fallback) {
        int h = cornerH[cg(cgx, cgz, n)];
        return h == Short.MIN_VALUE ? fallback : h;
    }

    /**
     * Normal from central differences of neighbouring corners, one-sided when only one exists,
     * flat when none: step 4 with east 72 and west 64 gives slope 1 and, with no z slope, the
     * normal (-0.707, 0.707, 0).
     */
    private void cornerNormal(int cgx, int cgz, int n, float[] out) {
        int c = cornerOr(cgx, cgz, n, 0);
        int hw = cornerH[cg(cgx - 1, cgz, n)];
        int he = cornerH[cg(cgx + 1, cgz, n)];
        int hn = cornerH[cg(cgx, cgz - 1, n)];
        int hs = cornerH[cg(cgx, cgz + 1, n)];
        float sx = hw != Short.MIN_VALUE && he != Short.MIN_VALUE
                ? (he - hw) / (2f * step)
                : he != Short.MIN_VALUE ? (he - c) / (float) step
                : hw != Short.MIN_VALUE ? (c - hw) / (float) step : 0f;
        float sz = hn != Short.MIN_VALUE && hs != Short.MIN_VALUE
                ? (hs - hn) / (2f * step)
                : hs != Short.MIN_VALUE ? (hs - c) / (float) step
                : hn != Short.MIN_VALUE ? (c - hn) / (float) step : 0f;
        float len = (float) Math.sqrt(sx * sx + 1f + sz * sz);
        float ix = 1f / len;
        out[0] = -sx * ix;
        out[1] = ix;
        out[2] = -sz * ix;
    }

    /**
     * Darkens a corner by how far the mean of its neighbouring corners rises above it, saturating
     * at 2·step: step 4 with mean 68 over corner 64 gives 4/8, so 255 - 57 = 198. A corner with no
     * neighbours, or above its neighbours, stays 255.
     */
    private int cornerAoSmooth(int cgx, int cgz, int n) {
        int c = cornerOr(cgx, cgz, n, 0);
        int sum = 0;
        int cnt = 0;
        for (int h : new int[]{cornerH[cg(cgx - 1, cgz, n)], cornerH[cg(cgx + 1, cgz, n)],
                cornerH[cg(cgx, cgz - 1, n)], cornerH[cg(cgx, cgz + 1, n)]}) {
            if (h != Short.MIN_VALUE) {
                sum += h;
                cnt++;
            }
        }
        if (cnt == 0) {
            return 255;
        }
        return 255 - (int) (115f
                * Math.min(1f, Math.max(0f, sum / (float) cnt - c) / (2f * step)));
    }

    /**
     * Wall from foot low up to the two top corners, each raised to at least low, skipped when both
     * corners are at or below low. The same sprite is passed as sprite and body so side never
     * splits it, and the drop is measured to the higher corner.
     */
    private void slopeWall(float ax, float az, float bx, float bz,
                           int ta, int tb, int low, int tint,
                           int nx, int nz, int wet, int sprite, int hzA, int hzB) {
        if (ta <= low && tb <= low) return;
        side(ax, low, az, bx, low, bz,
                bx, Math.max(tb, low), bz, ax, Math.max(ta, low), az,
                tint, nx, 0, nz, wet, sprite, sprite, false, hzA, hzB,
                Math.max(ta, tb) - low);
    }

    /**
     * One wall per edge, each spanning that edge's two top corners; slopeDrop decides whether the
     * edge needs a wall and where its foot is, using the lower of the two corners as fallback.
     */
    private void slopeSides(LodColumn c, LodColumn west, LodColumn east,
                            LodColumn north, LodColumn south,
                            int cx, int cz, int n, int tint, int sprite,
                            float x0, float x1, float z0, float z1) {
        int cx0 = cx * step;
        int cz0 = cz * step;
        int t0 = slopeY[0], t1 = slopeY[1], t2 = slopeY[2], t3 = slopeY[3];
        int lo = slopeDrop(cx - 1, cz, n, cx > 0, west, 0, cz0, (slopeNb & 1) != 0, Math.min(t0, t1));
        if (lo != Short.MIN_VALUE) {
            slopeWall(x0, z0, x0, z1, t0, t1, lo, tint, -1, 0, 0, sprite,
                    hz(cx0, cz0), hz(cx0, cz0 + step));
        }
        int hi = slopeDrop(cx + 1, cz, n, cx < n - 1, east, 1, cz0, (slopeNb & 2) != 0, Math.min(t2, t3));
        if (hi != Short.MIN_VALUE) {
            slopeWall(x1, z1, x1, z0, t2, t3, hi, tint, 1, 0, 0, sprite,
                    hz(cx0 + step, cz0 + step), hz(cx0 + step, cz0));
        }
        int ln = slopeDrop(cx, cz - 1, n, cz > 0, north, 2, cx0, (slopeNb & 4) != 0, Math.min(t3, t0));
        if (ln != Short.MIN_VALUE) {
            slopeWall(x1, z0, x0, z0, t3, t0, ln, tint, 0, -1, 0, sprite,
                    hz(cx0 + step, cz0), hz(cx0, cz0));
        }
        int ls = slopeDrop(cx, cz + 1, n, cz < n - 1, south, 3, cx0, (slopeNb & 8) != 0, Math.min(t1, t2));
        if (ls != Short.MIN_VALUE) {
            slopeWall(x0, z1, x1, z1, t1, t2, ls, tint, 0, 1, 0, sprite,
                    hz(cx0, cz0 + step), hz(cx0 + step, cz0 + step));
        }
    }

    /**
     * Short.MIN_VALUE means no wall: dry neighbour cells inside the chunk get none, nor do border
     * neighbours flagged in slopeNb. Missing or empty neighbours drop 8 below the fallback, water
     * neighbours go 1 below their surface, and other border neighbours use edge.
     */
    private int slopeDrop(int ncx, int ncz, int n, boolean inside, LodColumn col,
                          int sd, int along, boolean ncFlat, int fallback) {
        int k = ext(ncx, ncz, n);
        int eh = extH[k];
        if (!inside && col == null) return fallback - 8;
        if (eh == Short.MIN_VALUE) return fallback - 8;
        if (extW[k] != 0) return eh - 1;
        if (inside || ncFlat) return Short.MIN_VALUE;
        return edge(col, sd, along, 0, fallback, ncx, ncz, n, true);
    }

    /**
     * Horizon at block corner (gx, gz), both in 0..16. Corners on x = 16 read the east column's
     * first column, z = 16 the south's first row, and (16, 16) east (0, 15) or else south (15, 0);
     * without those pairs it clamps to this column's last block.
     */
    private int hz(int gx, int gz) {
        if (gx >= 16 && gz < 16 && hzXE != null) {
            return hzAt(hzX, hzXE, hzXW, 0, gz);
        }
        if (gz >= 16 && gx < 16 && hzZE != null) {
            return hzAt(hzZ, hzZE, hzZW, gx, 0);
        }
        if (gx >= 16 && gz >= 16) {
            if (hzXE != null) {
                return hzAt(hzX, hzXE, hzXW, 0, 15);
            }
            if (hzZE != null) {
                return hzAt(hzZ, hzZE, hzZW, 15, 0);
            }
        }
        return hzAt(hzC, hzCE, hzCW, Math.min(gx, 15), Math.min(gz, 15));
    }

    /**
     * entryOf turns the block index into an index of the horizon arrays; the first array supplies
     * the low byte of the 16-bit value and the second the high byte.
     */
    private static int hzAt(LodColumn c, byte[] e, byte[] w, int x, int z) {
        int k = c.entryOf(x + z * 16);
        return (e[k] & 0xFF) | (w[k] & 0xFF) << 8;
    }

    private int ext(int cgx, int cgz, int n) {
        return (cgz + 1) * (n + 2) + (cgx + 1);
    }

    /**
     * Fills the grid with Short.MIN_VALUE, copies the chunk's cells, then adds one ring cell per
     * edge position from each neighbour's adjacent cell (west and north read their last cell at 16
     * - step). The four ring corners and the ring cells of missing neighbours stay empty.
     */
    private void buildExtended(int[] fh, int[] fw, LodColumn c, LodColumn west,
                               LodColumn east, LodColumn north, LodColumn south, int n) {
        int e = n + 2;
        Arrays.fill(extH, 0, e * e, Short.MIN_VALUE);
        Arrays.fill(extW, 0, e * e, 0);
        for (int cz = 0; cz < n; cz++) {
            for (int cx = 0; cx < n; cx++) {
                extH[ext(cx, cz, n)] = fh[cz * n + cx];
                extW[ext(cx, cz, n)] = fw[cz * n + cx];
            }
        }
        for (int k = 0; k < n; k++) {
            int o = k * step;
            ring(west, 16 - step, o, ext(-1, k, n));
            ring(east, 0, o, ext(n, k, n));
            ring(north, o, 16 - step, ext(k, -1, n));
            ring(south, o, 0, ext(k, n, n));
        }
    }

    private void ring(LodColumn col, int wx, int wz, int k) {
        if (col == null) {
            return;
        }
        int h = cellHeight(col, wx, wz, step);
        extH[k] = h;
        extW[k] = h == Short.MIN_VALUE ? 0 : cellWater(col, wx, wz, step);
    }

    private int extOr(int cx, int cz, int n, int fallback) {
        int h = extH[ext(cx, cz, n)];
        return h == Short.MIN_VALUE ? fallback : h;
    }

    /**
     * Normal at cell corner (cx, cz) from the four cells meeting there, missing ones replaced by
     * h, scaled by TILT. Step 4 with the two east cells at 68 and the west ones at 64: gx = 8/8 =
     * 1, nx = -0.6, normalised to about (-0.51, 0.86, 0).
     */
    private void tiltNormal(int cx, int cz, int n, int h, float[] out) {
        int nw = extOr(cx - 1, cz - 1, n, h);
        int ne = extOr(cx, cz - 1, n, h);
        int sw = extOr(cx - 1, cz, n, h);
        int se = extOr(cx, cz, n, h);
        float gx = ((ne + se) - (nw + sw)) / (2f * step);
        float gz = ((sw + se) - (nw + ne)) / (2f * step);
        float nx = -TILT * gx;
        float nz = -TILT * gz;
        float inv = 1f / (float) Math.sqrt(nx * nx + 1f + nz * nz);
        out[0] = nx * inv;
        out[1] = inv;
        out[2] = nz * inv;
    }

    /**
     * Each of the four walls runs from a foot k up to the cell top h and is drawn only when k < h.
     * Inside the chunk the foot comes from bank; on the border from edge, which may scan the
     * neighbour column block by block. The roof flag looks at the neighbour cell's crown.
     */
    private void sides(LodColumn col, LodColumn west, LodColumn east,
                       LodColumn north, LodColumn south, int cx, int cz, int n,
                       int h, int tint, int wet, int sprite, int body,
                       float x0, float x1, float z0, float z1) {
        int cx0 = cx * step;
        int cz0 = cz * step;

        boolean rw = CAVE_DARK && (cx > 0 ? roofAt(col, cx0 - step, cz0)
                : west != null && roofAt(west, 16 - step, cz0));
        int k = floorDrop(cx > 0 ? bank(cx - 1, cz, n, wet, h)
                : edge(west, 0, cz0, wet, h, cx - 1, cz, n, regionEdge(col.cx, false)), cx - 1, cz, n);
        if (k < h) side(x0, k, z0, x0, k, z1, x0, h, z1, x0, h, z0, tint, -1, 0, 0, wet, sprite, body, rw, hz(cx0, cz0), hz(cx0, cz0 + step), h - k);
        boolean re = CAVE_DARK && (cx < n - 1 ? roofAt(col, cx0 + step, cz0)
                : east != null && roofAt(east, 0, cz0));
        k = floorDrop(cx < n - 1 ? bank(cx + 1, cz, n, wet, h)
                : edge(east, 1, cz0, wet, h, cx + 1, cz, n, regionEdge(col.cx, true)), cx + 1, cz, n);
        if (k < h) side(x1, k, z1, x1, k, z0, x1, h, z0, x1, h, z1, tint, 1, 0, 0, wet, sprite, body, re, hz(cx0 + step, cz0 + step), hz(cx0 + step, cz0), h - k);
        boolean rn = CAVE_DARK && (cz > 0 ? roofAt(col, cx0, cz0 - step)
                : north != null && roofAt(north, cx0, 16 - step));
        k = floorDrop(cz > 0 ? bank(cx, cz - 1, n, wet, h)
                : edge(north, 2, cx0, wet, h, cx, cz - 1, n, regionEdge(col.cz, false)), cx, cz - 1, n);
        if (k < h) side(x1, k, z0, x0, k, z0, x0, h, z0, x1, h, z0, tint, 0, 0, -1, wet, sprite, body, rn, hz(cx0 + step, cz0), hz(cx0, cz0), h - k);
        boolean rs = CAVE_DARK && (cz < n - 1 ? roofAt(col, cx0, cz0 + step)
                : south != null && roofAt(south, cx0, 0));
        k = floorDrop(cz < n - 1 ? bank(cx, cz + 1, n, wet, h)
                : edge(south, 3, cx0, wet, h, cx, cz + 1, n, regionEdge(col.cz, true)), cx, cz + 1, n);
        if (k < h) side(x0, k, z1, x1, k, z1, x1, h, z1, x0, h, z1, tint, 0, 0, 1, wet, sprite, body, rs, hz(cx0, cz0 + step), hz(cx0 + step, cz0 + step), h - k);
    }

    /**
     * With an underside the wall ends at cellFloor: h 80 with under 6 gives 74, so a foot of 60
     * becomes 74, and an empty neighbour also gets 74.
     */
    private int floorDrop(int k, int cx, int cz, int n) {
        if (cellFloor == Short.MIN_VALUE) return k;
        return extH[ext(cx, cz, n)] == Short.MIN_VALUE ? cellFloor : Math.max(k, cellFloor);
    }

    /**
     * Downward quad at height bY with AO 140, wound in the order opposite to the top quads.
     */
    private void underside(float x0, float x1, float z0, float z1,
                           int bY, int sprite, int hzA, int hzB, int hzC, int hzD) {
        int mat = materialFromRect(sprite, true);
        faceDown(bY);
        ensure(4 * VERTEX_BYTES);
        vert(x0, bY, z0, 0xFFFFFF, 140, 0, -1, 0, mat, sprite, hzA, 0);
        vert(x1, bY, z0, 0xFFFFFF, 140, 0, -1, 0, mat, sprite, hzB, 0);
        vert(x1, bY, z1, 0xFFFFFF, 140, 0, -1, 0, mat, sprite, hzC, 0);
        vert(x0, bY, z1, 0xFFFFFF, 140, 0, -1, 0, mat, sprite, hzD, 0);
        countQuad();
    }

    /**
     * Whether chunk coordinate ccx is the first (far false) or last (far true) chunk of its group
     * of 8; floorMod keeps negatives in range, so -1 gives 7, a last chunk.
     */
    private static boolean regionEdge(int ccx, boolean far) {
        int m = Math.floorMod(ccx, 8);
        return far ? m == 7 : m == 0;
    }

    /**
     * Foot toward a neighbour cell: 8 below h when empty, 1 below the water surface when a dry
     * cell faces water, else the neighbour's height.
     */
    private int bank(int cx, int cz, int n, int wet, int h) {
        int k = ext(cx, cz, n);
        int eh = extH[k];
        if (eh == Short.MIN_VALUE) return h - 8;
        if (wet == 0 && extW[k] != 0) return eh - 1;
        return eh;
    }

    /**
     * Foot on a chunk border. No neighbour: water cells get h (no wall) and dry cells h - 8. Water
     * cells, EDGE_DROP 0, or EDGE_DROP 2+ away from a region border use the ring cell via bank;
     * otherwise the neighbour's step blocks along the shared edge are read one by one and the
     * lowest (water counted 1 lower) wins, or h - 8 if all are empty.
     */
    private int edge(LodColumn col, int side, int along, int wet, int h,
                     int ncx, int ncz, int n, boolean regionEdge) {
        if (col == null) return wet != 0 ? h : h - 8;
        if (wet != 0 || EDGE_DROP <= 0 || (EDGE_DROP >= 2 && !regionEdge)) {
            return bank(ncx, ncz, n, wet, h);
        }
        int min = Integer.MAX_VALUE;
        for (int s = along; s < along + step; s++) {
            // Neighbour block along the shared edge: west's x = 15 column, east's x = 0, north's z
            // = 15 row, south's z = 0.
            int idx = switch (side) {
                case 0 -> s * 16 + 15;
                case 1 -> s * 16;
                case 2 -> 15 * 16 + s;
                default -> s;
            };
            int eh = col.height(idx);
            if (eh == Short.MIN_VALUE) {
                continue;
            }
            if (col.water(idx) != 0) {
                eh--;
            }
            if (eh < min) {
                min = eh;
            }
        }
        return min == Integer.MAX_VALUE ? h - 8 : min;
    }

    /**
     * Writes one wall quad into the bucket of its normal. Darkening scales with drop over
     * 6·coarse: step 8 gives coarse 4, and drop 12 gives 12/24, so the first two vertices (the
     * foot, as callers order them) get 210 and the top edge 255. Roofed walls use fixed 110 and
     * 150.
     */
    private void side(float x0, float y0, float z0,
                      float x1, float y1, float z1,
                      float x2, float y2, float z2,
                      float x3, float y3, float z3,
                      int tint, int nx, int ny, int nz,
                      int wet, int sprite, int body, boolean roof, int hzA, int hzB,
                      int drop) {
        int coarse = COARSE_SHADE ? Math.max(1, step / 2) : 1;
        int aoTop = 255 - (int) (90f * Math.min(1f, drop / (6f * coarse)));
        int aoBot = 255;

        if (roof) {
            aoTop = 110;
            aoBot = 150;
        }
        int mat = wet != 0 ? MAT_WATER : materialFromRect(sprite, true);
        int depth = coarse;
        face(sideBucket(nx, nz));
        // Split wall: when the drop exceeds depth and the side and body sprites differ, the
        // untinted body sprite fills from the foot to depth below the top and the tinted side
        // sprite fills the band above; step 8 with top 80 splits at 76.
        if (SPLIT_SIDES && wet == 0 && drop > depth && sprite != body
                && sprite >= 0 && body >= 0) {
            // body sprite below, side sprite in a band of the given depth under the top edge
            float split = y2 - depth;
            int mat0 = materialFromRect(body, true);
            ensure(8 * VERTEX_BYTES);
            vert(x0, y0, z0, 0xFFFFFF, aoTop, nx, ny, nz, mat0, body, hzA, 0);
            vert(x1, y1, z1, 0xFFFFFF, aoTop, nx, ny, nz, mat0, body, hzB, 0);
            vert(x2, split, z2, 0xFFFFFF, aoBot, nx, ny, nz, mat0, body, hzB, 0);
            vert(x3, split, z3, 0xFFFFFF, aoBot, nx, ny, nz, mat0, body, hzA, 0);
            countQuad();
            vert(x0, split, z0, tint, aoBot, nx, ny, nz, mat, sprite, hzA, 0);
            vert(x1, split, z1, tint, aoBot, nx, ny, nz, mat, sprite, hzB, 0);
            vert(x2, y2, z2, tint, aoBot, nx, ny, nz, mat, sprite, hzB, 0);
            vert(x3, y3, z3, tint, aoBot, nx, ny, nz, mat, sprite, hzA, 0);
            countQuad();
            return;
        }
        ensure(4 * VERTEX_BYTES);
        vert(x0, y0, z0, tint, aoTop, nx, ny, nz, mat, sprite, hzA, 0);
        vert(x1, y1, z1, tint, aoTop, nx, ny, nz, mat, sprite, hzB, 0);
        vert(x2, y2, z2, tint, aoBot, nx, ny, nz, mat, sprite, hzB, 0);
        vert(x3, y3, z3, tint, aoBot, nx, ny, nz, mat, sprite, hzA, 0);
        countQuad();
    }

    private static final boolean CANOPY =
            !"false".equals(System.getProperty("galnefen.lod.canopy"));

    /**
     * Per-cell v2 crown data: state (crE), top, bottom, source slot and cover fraction.
     */
    private int[] crE = new int[256];
    private int[] crT = new int[256];
    private int[] crB = new int[256];
    private int[] crS = new int[256];
    private float[] crC = new float[256];
    private final int[] tmpCrown = new int[5];
    private final float[] tmpCover = new float[1];
    private final int[] tmpNb = new int[2];
    private final int[] tmpCrownNb = new int[5];
    private final float[] tmpCoverNb = new float[1];

    /**
     * Coarse non-band crowns go to the opaque stream; all others stay cutout.
     */
    private void useCanopyStream() {
        if (!band && CANOPY_OPAQUE_STEP > 0 && step >= CANOPY_OPAQUE_STEP) {
            useOpaque();
        } else {
            useCutout();
        }
    }

    /**
     * Crown of a cell: crown[1] top, crown[2] bottom, crown[3] slot of the
     * tallest tree, crown[4] 1 when the cover counts as full; cover[0] is
     * the covered fraction.
     */
    private boolean crownOf(LodColumn c, int bx, int bz, int s, int ground, int[] crown, float[] cover) {
        int n = 0;
        int best = -1;
        int bestTop = Integer.MIN_VALUE;
        int lowBot = Integer.MAX_VALUE;
        float coverSum = 0f;
        float topSum = 0f;
        float botSum = 0f;
        boolean floating = s >= FLOAT_STEP;
        for (int lz = bz; lz < bz + s; lz++) {
            for (int lx = bx; lx < bx + s; lx++) {
                int k = lx + lz * 16;
                short h = c.height(k);
                if (h == Short.MIN_VALUE) continue;
                n++;
                int t = c.canopyTop(k);
                if (t == 0) continue;
                float cv = c.canopyCover(k) / 255f;
                if (cv <= 0f) continue;
                coverSum += cv;
                topSum += cv * (h + t);
                int b = h + (floating ? c.leafBot(k) : c.canopyBot(k));
                if (b < lowBot) {
                    lowBot = b;
                }
                botSum += cv * b;
                if (h + t > bestTop) {
                    bestTop = h + t;
                    best = k;
                }
            }
        }
        // No non-empty column, or no covered one, means no crown.
        if (n == 0 || best < 0) {
            return false;
        }
        float frac = Math.min(1f, coverSum / n);
        if (frac < COVER_MIN) {
            return false;
        }
        int top = Math.max(Math.round(topSum / coverSum), ground + 1);
        // Floating cells may use the cover-weighted mean bottom instead of the lowest.
        if (floating && FLOAT_MEAN) {
            lowBot = Math.round(botSum / coverSum);
        }
        int bot = Math.min(Math.max(lowBot, ground), top - 1);
        crown[0] = 1;
        crown[1] = top;
        crown[2] = bot;
        crown[3] = best;
        crown[4] = frac >= COVER_FULL ? 1 : 0;
        cover[0] = frac;
        return true;
    }

    /** Top and bottom of a neighbouring full crown, or null when that cell has none. */
    private int[] fullCrownAt(int cx, int cz, int n, LodColumn c, LodColumn west, LodColumn east,
                              LodColumn north, LodColumn south) {
        if (cx >= 0 && cx < n && cz >= 0 && cz < n) {
            int k = cz * n + cx;
            if (crE[k] != 2) {
                return null;
            }
            tmpNb[0] = crT[k];
            tmpNb[1] = crB[k];
            return tmpNb;
        }
        LodColumn col;
        int bx;
        int bz;
        if (cx < 0) {
            col = west;
            bx = 16 - step;
            bz = cz * step;
        } else if (cx >= n) {
            col = east;
            bx = 0;
            bz = cz * step;
        } else if (cz < 0) {
            col = north;
            bx = cx * step;
            bz = 16 - step;
        } else {
            col = south;
            bx = cx * step;
            bz = 0;
        }
        if (col == null) {
            return null;
        }
        int h = extH[ext(cx, cz, n)];
        if (h == Short.MIN_VALUE) {
            return null;
        }
        if (crownOf(col, bx, bz, step, h, tmpCrownNb, tmpCoverNb) && tmpCrownNb[4] != 0) {
            tmpNb[0] = tmpCrownNb[1];
            tmpNb[1] = tmpCrownNb[2];
            return tmpNb;
        }
        return null;
    }

    /**
     * Emits the crown stored for this cell: a top quad, an underside when the crown bottom is
     * above ground h, and four walls. Full crowns trim walls against neighbouring full crowns;
     * partial ones always draw full walls.
     */
    private void canopyV2(LodColumn c, LodColumn west, LodColumn east,
                          LodColumn north, LodColumn south, int cx, int cz, int n, int h,
                          float x0, float x1, float z0, float z1) {
        int k = cz * n + cx;
        if (crE[k] == 0) {
            return;
        }
        int cx0 = cx * step;
        int cz0 = cz * step;
        int top = crT[k];
        int bot = crB[k];
        int slot = crS[k];
        // On sloped cells a crown resting on the ground is extended down to the lowest top corner.
        if (slopeLow != Short.MIN_VALUE && bot <= h) {
            bot = Math.min(bot, slopeLow);
        }
        boolean full = crE[k] == 2;
        short sprite = c.canopySprite(slot);
        int tint = LodColors.from565(c.canopyTint(slot));
        short side = c.canopySide(slot);
        if (side < 0) {
            side = sprite;
        }
        // Crown walls are tinted only when they use the top sprite.
        int tintSide = side != sprite ? 0xFFFFFF : tint;
        int topMat = crownMat(materialFromRect(sprite, true), side != sprite);
        int sideMat = crownMat(materialFromRect(side, true), side != sprite);

        useCanopyStream();
        float px0 = x0, px1 = x1, pz0 = z0, pz1 = z1;
        if (!full) {
            // partial cover shrinks the crown to a centred square of matching area
            float half = step * (float) Math.sqrt(crC[k]) * 0.5f;
            float mx = x0 + step * 0.5f, mz = z0 + step * 0.5f;
            px0 = mx - half;
            px1 = mx + half;
            pz0 = mz - half;
            pz1 = mz + half;
        }

        float ty = top;
        float by = bot + TOP_SINK;
        int a0 = hz(cx0, cz0), a1 = hz(cx0, cz0 + step);
        int a2 = hz(cx0 + step, cz0 + step), a3 = hz(cx0 + step, cz0);
        face(B_ANY);
        ensure(4 * VERTEX_BYTES);
        vert(px0, ty, pz0, tint, 230, 0, 1, 0, topMat, sprite, a0, 1);
        vert(px0, ty, pz1, tint, 230, 0, 1, 0, topMat, sprite, a1, 1);
        vert(px1, ty, pz1, tint, 230, 0, 1, 0, topMat, sprite, a2, 1);
        vert(px1, ty, pz0, tint, 230, 0, 1, 0, topMat, sprite, a3, 1);
        countQuad();
        // Underside only when the crown hangs above the ground.
        if (bot > h) {
            faceDown(by);
            ensure(4 * VERTEX_BYTES);
            vert(px0, by, pz0, tintSide, 140, 0, -1, 0, sideMat, side, a0, 1);
            vert(px1, by, pz0, tintSide, 140, 0, -1, 0, sideMat, side, a3, 1);
            vert(px1, by, pz1, tintSide, 140, 0, -1, 0, sideMat, side, a2, 1);
            vert(px0, by, pz1, tintSide, 140, 0, -1, 0, sideMat, side, a1, 1);
            countQuad();
        }
        // nb is read before the next fullCrownAt call overwrites the shared array.
        int[] nb = full ? fullCrownAt(cx - 1, cz, n, c, west, east, north, south) : null;
        canopySide(nb != null ? nb[0] : Short.MIN_VALUE,
                nb != null ? nb[1] : Short.MIN_VALUE,
                top, bot, px0, pz0, px0, pz1, -1, 0, tintSide, side, sideMat, a0, a1);
        nb = full ? fullCrownAt(cx + 1, cz, n, c, west, east, north, south) : null;
        canopySide(nb != null ? nb[0] : Short.MIN_VALUE,
                nb != null ? nb[1] : Short.MIN_VALUE,
                top, bot, px1, pz1, px1, pz0, 1, 0, tintSide, side, sideMat, a2, a3);
        nb = full ? fullCrownAt(cx, cz - 1, n, c, west, east, north, south) : null;
        canopySide(nb != null ? nb[0] : Short.MIN_VALUE,
                nb != null ? nb[1] : Short.MIN_VALUE,
                top, bot, px1, pz0, px0, pz0, 0, -1, tintSide, side, sideMat, a3, a0);
        nb = full ? fullCrownAt(cx, cz + 1, n, c, west, east, north, south) : null;
        canopySide(nb != null ? nb[0] : Short.MIN_VALUE,
                nb != null ? nb[1] : Short.MIN_VALUE,
                top, bot, px0, pz1, px1, pz1, 0, 1, tintSide, side, sideMat, a1, a2);
    }

    /**
     * Older crown path: canopyTop and canopyBot over the same cell, walls trimmed against the
     * adjacent cell's crown (this column inside, the neighbour's edge cell across the border, none
     * when that neighbour is missing).
     */
    private void canopy(LodColumn c, LodColumn west, LodColumn east,
                        LodColumn north, LodColumn south, int cx, int cz, int s, int h,
                        float x0, float x1, float z0, float z1) {
        if (!CANOPY) return;
        int gcx = cx * s;
        int gcz = cz * s;
        int top = canopyTop(c, gcx, gcz, s);
        int bot = canopyBot(c, gcx, gcz, s);
        // No crown unless at least half the cell's non-empty columns are covered.
        if (top == Short.MIN_VALUE) {
            return;
        }
        int slot = canopySource(c, gcx, gcz, s, top);
        short sprite = c.canopySprite(slot);
        int tint = LodColors.from565(c.canopyTint(slot));
        short side = c.canopySide(slot);
        if (side < 0) {
            side = sprite;
        }
        int tintSide = side != sprite ? 0xFFFFFF : tint;
        int topMat = crownMat(materialFromRect(sprite, true), side != sprite);
        int sideMat = crownMat(materialFromRect(side, true), side != sprite);
        int n = 16 / s;
        useCanopyStream();

        float ty = top;
        float by = bot + TOP_SINK;
        int a0 = hz(gcx, gcz), a1 = hz(gcx, gcz + s);
        int a2 = hz(gcx + s, gcz + s), a3 = hz(gcx + s, gcz);
        face(B_ANY);
        ensure(4 * VERTEX_BYTES);
        vert(x0, ty, z0, tint, 230, 0, 1, 0, topMat, sprite, a0, 1);
        vert(x0, ty, z1, tint, 230, 0, 1, 0, topMat, sprite, a1, 1);
        vert(x1, ty, z1, tint, 230, 0, 1, 0, topMat, sprite, a2, 1);
        vert(x1, ty, z0, tint, 230, 0, 1, 0, topMat, sprite, a3, 1);
        countQuad();
        if (bot > h) {
            faceDown(by);
            ensure(4 * VERTEX_BYTES);
            vert(x0, by, z0, tintSide, 140, 0, -1, 0, sideMat, side, a0, 1);
            vert(x1, by, z0, tintSide, 140, 0, -1, 0, sideMat, side, a3, 1);
            vert(x1, by, z1, tintSide, 140, 0, -1, 0, sideMat, side, a2, 1);
            vert(x0, by, z1, tintSide, 140, 0, -1, 0, sideMat, side, a1, 1);
            countQuad();
        }

        canopySide(cx > 0 ? canopyTop(c, gcx - s, gcz, s)
                        : west != null ? canopyTop(west, 16 - s, gcz, s) : Short.MIN_VALUE,
                cx > 0 ? canopyBot(c, gcx - s, gcz, s)
                        : west != null ? canopyBot(west, 16 - s, gcz, s) : Short.MIN_VALUE,
                top, bot, x0, z0, x0, z1, -1, 0, tintSide, side, sideMat, a0, a1);
        canopySide(cx < n - 1 ? canopyTop(c, gcx + s, gcz, s)
                        : east != null ? canopyTop(east, 0, gcz, s) : Short.MIN_VALUE,
                cx < n - 1 ? canopyBot(c, gcx + s, gcz, s)
                        : east != null ? canopyBot(east, 0, gcz, s) : Short.MIN_VALUE,
                top, bot, x1, z1, x1, z0, 1, 0, tintSide, side, sideMat, a2, a3);
        canopySide(cz > 0 ? canopyTop(c, gcx, gcz - s, s)
                        : north != null ? canopyTop(north, gcx, 16 - s, s) : Short.MIN_VALUE,
                cz > 0 ? canopyBot(c, gcx, gcz - s, s)
                        : north != null ? canopyBot(north, gcx, 16 - s, s) : Short.MIN_VALUE,
                top, bot, x1, z0, x0, z0, 0, -1, tintSide, side, sideMat, a3, a0);
        canopySide(cz < n - 1 ? canopyTop(c, gcx, gcz + s, s)
                        : south != null ? canopyTop(south, gcx, 0, s) : Short.MIN_VALUE,
                cz < n - 1 ? canopyBot(c, gcx, gcz + s, s)
                        : south != null ? canopyBot(south, gcx, 0, s) : Short.MIN_VALUE,
                top, bot, x0, z1, x1, z1, 0, 1, tintSide, side, sideMat, a1, a2);
    }

    /**
     * Vertical crown wall from lo to hi facing (nx, nz), trimmed by the neighbour's crown range. A
     * neighbour spanning the whole range hides it; a neighbour top inside the range starts the
     * wall there, so 64..72 against a top of 68 gives 68..72; a neighbour bottom inside with its
     * top above ends the wall at that bottom. AO is 170 below and 230 above.
     */
    private void canopySide(int nt, int nb, int myTop, int myBot,
                            float ax, float az, float cx, float cz, int nx, int nz,
                            int tint, int sprite, int mat, int extA, int extB) {
        int lo = myBot, hi = myTop;
        if (nt != Short.MIN_VALUE) {
            if (nt >= myTop && nb <= myBot) {
                return;
            } else if (nt < myTop && nt > myBot) {
                lo = Math.max(lo, nt);
            } else if (nb > myBot && nb < myTop && nt >= myTop) {
                hi = Math.min(hi, nb);
            }
        }
        if (hi <= lo) return;
        face(sideBucket(nx, nz));
        ensure(4 * VERTEX_BYTES);
        vert(ax, lo, az, tint, 170, nx, 0, nz, mat, sprite, extA, 1);
        vert(cx, lo, cz, tint, 170, nx, 0, nz, mat, sprite, extB, 1);
        vert(cx, hi, cz, tint, 230, nx, 0, nz, mat, sprite, extB, 1);
        vert(ax, hi, az, tint, 230, nx, 0, nz, mat, sprite, extA, 1);
        countQuad();
    }

    /**
     * Per-cell merge candidates and their keys (height, raw 565 tint, horizon, depth), reused
     * across chunks.
     */
    private boolean[] mergedMask = new boolean[256];
    private int[] mKh = new int[256];
    private int[] mKt = new int[256];
    private int[] mKz = new int[256];
    private int[] mDepth = new int[256];
    private boolean[] mOk = new boolean[256];

    /** Emits deep, open, uniform water cells as merged rectangles and returns the mask of cells covered. */
    private boolean[] mergeWater(LodColumn c, int n, int ox, int oz, boolean canopied) {
        int total = n * n;
        if (mergedMask.length < total) {
            mergedMask = new boolean[total];
            mOk = new boolean[total];
            mKh = new int[total];
            mKt = new int[total];
            mKz = new int[total];
            mDepth = new int[total];
        }
        Arrays.fill(mergedMask, 0, total, false);
        int nOk = 0;
        for (int i = 0; i < total; i++) {
            mOk[i] = false;
            int h = fillH[i];
            // Without FILL_FIX, cells taken from other columns never merge.
            if (h == Short.MIN_VALUE || fillW[i] == 0 || (!FILL_FIX && fillSc[i] != c)) continue;
            int cx = i % n;
            int cz = i / n;
            int cx0 = cx * step;
            int cz0 = cz * step;
            LodColumn src = fillSc[i];
            int depth = src != c
                    ? src.water(fillSi[i])
                    : cellWaterDepth(c, cx0, cz0, step);
            if (depth < MERGE_DEPTH) continue;
            if (CAVE_DARK && roofAt(c, cx0, cz0)) continue;
            if (fillG[i] != 0) continue;
            if (canopied
                    ? crE[i] != 0
                    : canopyTop(c, cx0, cz0, step) != Short.MIN_VALUE) {
                continue;
            }
            int hza = hz(cx0, cz0);
            if (hz(cx0 + step, cz0) != hza || hz(cx0, cz0 + step) != hza
                    || hz(cx0 + step, cz0 + step) != hza) {
                continue;
            }
            if (!WATER_AO_OPEN
                    && !(cornerAo(cx, cz, n, h) == 255 && cornerAo(cx + 1, cz, n, h) == 255
                    && cornerAo(cx, cz + 1, n, h) == 255
                    && cornerAo(cx + 1, cz + 1, n, h) == 255)) {
                continue;
            }
            mOk[i] = true;
            mKh[i] = h;
            mKt[i] = src.tint(fillSi[i]);
            mKz[i] = hza;
            mDepth[i] = depth;
            nOk++;
        }
        if (nOk < 2) return mergedMask;
        boolean uniform = nOk == total;
        for (int i = 1; i < total && uniform; i++) {
            uniform = mKh[i] == mKh[0] && mKt[i] == mKt[0]
                    && mKz[i] == mKz[0] && fillP[i] == fillP[0];
        }
        if (uniform) {
            emitMerged(c, 0, 0, n, n, n, ox, oz);
            return mergedMask;
        }
        if (MERGE_WATER < 2) return mergedMask;
        // From each unmerged candidate, widen along x while cells match, then add rows while the
        // whole width matches; only rectangles of two or more cells are emitted.
        for (int cz = 0; cz < n; cz++) {
            for (int cx = 0; cx < n; cx++) {
                int i = cz * n + cx;
                if (!mOk[i] || mergedMask[i]) continue;
                int w = 1;
                while (cx + w < n && same(i, cz * n + cx + w)) w++;
                int h = 1;
                scan:
                while (cz + h < n) {
                    for (int dx = 0; dx < w; dx++) {
                        if (!same(i, (cz + h) * n + cx + dx)) break scan;
                    }
                    h++;
                }
                if (w * h >= 2) {
                    emitMerged(c, cx, cz, w, h, n, ox, oz);
                }
            }
        }
        return mergedMask;
    }

    /**
     * b may join a's rectangle if it is a candidate, not yet merged, with the same height, tint,
     * horizon and precipitation.
     */
    private boolean same(int a, int b) {
        return mOk[b] && !mergedMask[b]
                && mKh[a] == mKh[b] && mKt[a] == mKt[b]
                && mKz[a] == mKz[b] && fillP[a] == fillP[b];
    }

    /**
     * Marks the rectangle merged and writes one water quad over it with the smallest depth among
     * its cells and the anchor cell's floor colour, tint and precipitation. A 3×2 rectangle
     * replaces six quads with one and adds 5 to statWaterMerged.
     */
    private void emitMerged(LodColumn c, int cx, int cz, int w, int h,
                            int n, int ox, int oz) {
        int anchor = cz * n + cx;
        int depth = Integer.MAX_VALUE;
        for (int dz = 0; dz < h; dz++) {
            for (int dx = 0; dx < w; dx++) {
                int i = (cz + dz) * n + cx + dx;
                mergedMask[i] = true;
                if (mDepth[i] < depth) depth = mDepth[i];
            }
        }
        LodColumn src = fillSc[anchor];
        int slot = fillSi[anchor];
        waterDepth = depth;
        waterFloor = src != c
                ? src.waterFloor(slot)
                : c.waterFloor(cellSource(c, cx * step, cz * step, step, fillH[anchor]));
        int tint = LodColors.from565((short) mKt[anchor]);
        int hz = mKz[anchor];
        float x0 = ox + cx * step, x1 = ox + (cx + w) * step;
        float z0 = oz + cz * step, z1 = oz + (cz + h) * step;
        float y = fillH[anchor];
        if (band) useCutout(); else useOpaque();
        face(B_ANY);
        ensure(4 * VERTEX_BYTES);
        // Candidates have no glow, so 0 matches their unmerged value.
        glowV = 0;
        precipV = precipCode(fillP[anchor]);
        vert(x0, y, z0, tint, 255, 0, 1, 0, MAT_WATER, -1, hz, 0);
        vert(x0, y, z1, tint, 255, 0, 1, 0, MAT_WATER, -1, hz, 0);
        vert(x1, y, z1, tint, 255, 0, 1, 0, MAT_WATER, -1, hz, 0);
        vert(x1, y, z0, tint, 255, 0, 1, 0, MAT_WATER, -1, hz, 0);
        countQuad();
        statWaterMerged.add(w * h - 1);
    }

    private static final boolean FILL_HOLES =
            !"false".equals(System.getProperty("galnefen.lod.fillHoles"));

    /**
     * Per-cell working arrays indexed cz·n + cx: heights and water flags after and before hole
     * filling, glow, precipitation, top sprite and tint for blending, source column and slot.
     */
    private int[] fillH = new int[256], fillW = new int[256], rawH = new int[256], rawW = new int[256],
            fillG = new int[256], fillP = new int[256], fTs = new int[256], fTt = new int[256];
    private LodColumn[] fillSc = new LodColumn[256];
    private int[] fillSi = new int[256];

    /**
     * All per-cell arrays are reallocated together so they keep the same length and indexing.
     */
    private void grow(int total) {
        fillH = new int[total];
        fillW = new int[total];
        rawH = new int[total];
        rawW = new int[total];
        fillG = new int[total];
        fillP = new int[total];
        fTs = new int[total];
        fTt = new int[total];
        fillSc = new LodColumn[total];
        fillSi = new int[total];
    }

    /**
     * Repeats passes until one changes nothing. An empty cell is filled only when it has non-empty
     * neighbours on opposite sides (west and east, or north and south), taking the lowest
     * neighbour with a source; cells filled earlier count as neighbours. The water flag is copied
     * from the source slot itself.
     */
    private void fillHoles(int[] fh, LodColumn[] fsrc, int[] fsi, int[] fw,
                           LodColumn c, LodColumn west, LodColumn east,
                           LodColumn north, LodColumn south, int step, int n) {
        int[] nh = new int[4];
        LodColumn[] ns = new LodColumn[4];
        int[] ni = new int[4];
        boolean changed = true;
        while (changed) {
            changed = false;
            for (int cz = 0; cz < n; cz++) {
                for (int cx = 0; cx < n; cx++) {
                    int i = cz * n + cx;
                    if (fh[i] != Short.MIN_VALUE) {
                        continue;
                    }
                    nh[0] = nbrH(fh, fsrc, fsi, c, west, east, north, south, cx - 1, cz, step, n, 0, ns, ni);
                    nh[1] = nbrH(fh, fsrc, fsi, c, west, east, north, south, cx + 1, cz, step, n, 1, ns, ni);
                    nh[2] = nbrH(fh, fsrc, fsi, c, west, east, north, south, cx, cz - 1, step, n, 2, ns, ni);
                    nh[3] = nbrH(fh, fsrc, fsi, c, west, east, north, south, cx, cz + 1, step, n, 3, ns, ni);
                    boolean opp = nh[0] != Short.MIN_VALUE && nh[1] != Short.MIN_VALUE;
                    opp |= nh[2] != Short.MIN_VALUE && nh[3] != Short.MIN_VALUE;
                    if (!opp) {
                        continue;
                    }
                    int best = -1;
                    for (int d = 0; d < 4; d++) {
                        if (nh[d] != Short.MIN_VALUE && ns[d] != null
                                && (best < 0 || nh[d] < nh[best])) {
                            best = d;
                        }
                    }
                    if (best < 0) {
                        continue;
                    }
                    fh[i] = nh[best];
                    fsrc[i] = ns[best];
                    fsi[i] = ni[best];
                    changed = true;
                    fw[i] = ns[best].water(ni[best]) != 0 ? 1 : 0;
                }
            }
        }
    }

    /**
     * Height, source column and slot of a neighbouring cell: inside the chunk from the working
     * arrays, so earlier fills count; outside from the neighbour column's adjacent edge cell at (n
     * - 1)·step, with a null source when missing or empty.
     */
    private int nbrH(int[] fh, LodColumn[] fsrc, int[] fsi, LodColumn c, LodColumn west,
                     LodColumn east, LodColumn north, LodColumn south,
                     int cx, int cz, int step, int n, int dir, LodColumn[] ns, int[] ni) {
        if (cx >= 0 && cx < n && cz >= 0 && cz < n) {
            int i = cz * n + cx;
            ns[dir] = fh[i] == Short.MIN_VALUE ? null : fsrc[i];
            ni[dir] = fsi[i];
            return fh[i];
        }
        LodColumn src = c;
        int bx = cx * step;
        int bz = cz * step;
        if (cx < 0) {
            src = west;
            bx = (n - 1) * step;
        } else if (cx >= n) {
            src = east;
            bx = 0;
        } else if (cz < 0) {
            src = north;
            bz = (n - 1) * step;
        } else if (cz >= n) {
            src = south;
            bz = 0;
        }
        if (src == null) {
            ns[dir] = null;
            return Short.MIN_VALUE;
        }
        int h = cellHeight(src, bx, bz, step);
        ns[dir] = h == Short.MIN_VALUE ? null : src;
        ni[dir] = h == Short.MIN_VALUE ? 0 : cellSource(src, bx, bz, step, h);
        return h;
    }

    /**
     * Without CLASS_CELLS the cell height is the tallest block. With it, a cell where at least
     * half the non-empty blocks hold water takes the tallest water block: step 2 with two water
     * blocks at 62 and two dry at 70 gives 62. Otherwise the tallest dry block; all empty gives
     * Short.MIN_VALUE.
     */
    static int cellHeight(LodColumn c, int bx, int bz, int step) {
        short h = Short.MIN_VALUE;
        if (!CLASS_CELLS) {
            for (int lz = bz; lz < bz + step; lz++) {
                for (int lx = bx; lx < bx + step; lx++) {
                    short s = c.height(lx + lz * 16);
                    if (s > h) h = s;
                }
            }
            return h;
        }
        int n = 0, nw = 0;
        short wt = Short.MIN_VALUE, dy = Short.MIN_VALUE;
        for (int lz = bz; lz < bz + step; lz++) {
            for (int lx = bx; lx < bx + step; lx++) {
                int k = lx + lz * 16;
                short s = c.height(k);
                if (s == Short.MIN_VALUE) continue;
                n++;
                if (c.water(k) != 0) {
                    nw++;
                    if (s > wt) wt = s;
                } else if (s > dy) {
                    dy = s;
                }
            }
        }
        return n == 0 ? Short.MIN_VALUE : nw * 2 >= n ? wt : dy;
    }

    /**
     * Slot that represents the cell: with CLASS_CELLS, the majority lookup when the column is
     * finer than the cell, else the first block in row order at height h in the cell's wet class;
     * then any block at h; then the cell's first block.
     */
    private static int cellSource(LodColumn c, int bx, int bz, int step, int h) {
        if (CLASS_CELLS) {
            int wet = cellWater(c, bx, bz, step);
            if (LodColumn.MAJORITY_LOOK && step > 1 && c.step() < step) {
                return majorityLook(c, bx, bz, step, wet);
            }
            for (int lz = bz; lz < bz + step; lz++) {
                for (int lx = bx; lx < bx + step; lx++) {
                    int k = lx + lz * 16;
                    if (c.height(k) == h && (c.water(k) != 0 ? 1 : 0) == wet) return k;
                }
            }
        }
        for (int lz = bz; lz < bz + step; lz++) {
            for (int lx = bx; lx < bx + step; lx++) {
                int k = lx + lz * 16;
                if (c.height(k) == h) return k;
            }
        }
        return bx + bz * 16;
    }

    /**
     * Tallies ground keys among blocks of the cell's wet class and keeps a block of the leading
     * key, ties settled toward taller blocks as counting proceeds. The counting array is per
     * thread because the method is static.
     */
    private static int majorityLook(LodColumn c, int bx, int bz, int step, int wet) {
        int[] cnt = LOOK_COUNTS.get();
        Arrays.fill(cnt, 0);
        int best = -1, bestN = 0, bestH = Integer.MIN_VALUE;
        for (int lz = bz; lz < bz + step; lz++) {
            for (int lx = bx; lx < bx + step; lx++) {
                int k = lx + lz * 16;
                short s = c.height(k);
                if (s == Short.MIN_VALUE || (c.water(k) != 0 ? 1 : 0) != wet) continue;
                int n = ++cnt[c.groundKey(k)];
                if (n > bestN || (n == bestN && s > bestH)) {
                    best = k;
                    bestN = n;
                    bestH = s;
                }
            }
        }
        return best >= 0 ? best : bx + bz * 16;
    }

    private static final ThreadLocal<int[]> LOOK_COUNTS =
            ThreadLocal.withInitial(() -> new int[256]);

    /**
     * Set before each water top and read by vert for sprite-less water vertices.
     */
    private int waterDepth;
    private int waterFloor;

    /**
     * Mean water depth of the cell's wet blocks, truncated: 10, 11 and 13 give 11; 0 when none.
     */
    private static int cellWaterDepth(LodColumn c, int bx, int bz, int step) {
        int nw = 0, sum = 0;
        for (int lz = bz; lz < bz + step; lz++) {
            for (int lx = bx; lx < bx + step; lx++) {
                int k = lx + lz * 16;
                if (c.height(k) == Short.MIN_VALUE) continue;
                int w = c.water(k);
                if (w != 0) {
                    nw++;
                    sum += w;
                }
            }
        }
        return nw > 0 ? sum / nw : 0;
    }

    private static final boolean CAVE_DARK =
            !"false".equals(System.getProperty("galnefen.lod.caveDark"));

    /**
     * Split walls are on while the bodyDepth property is positive.
     */
    private static final boolean SPLIT_SIDES =
            Integer.getInteger("galnefen.lod.bodyDepth", 2) > 0;

    /**
     * Block (gx, gz) clamped into the column is roofed when it has a crown whose side sprite
     * differs from its top sprite.
     */
    private static boolean roofAt(LodColumn c, int gx, int gz) {
        int k = Math.min(gx, 15) + Math.min(gz, 15) * 16;
        return c.canopyTop(k) != 0 && c.canopySide(k) != c.canopySprite(k);
    }

    /**
     * Glow for the next vert calls; only its low 4 bits are written.
     */
    private int glowV;

    /**
     * 1 when at least half the non-empty blocks hold water, so 2 of 4 counts as water; 0 when all
     * are empty.
     */
    private static int cellWater(LodColumn c, int bx, int bz, int step) {
        int nw = 0, n = 0;
        for (int lz = bz; lz < bz + step; lz++) {
            for (int lx = bx; lx < bx + step; lx++) {
                if (c.height(lx + lz * 16) == Short.MIN_VALUE) continue;
                n++;
                if (c.water(lx + lz * 16) != 0) {
                    nw++;
                }
            }
        }
        return n > 0 && nw * 2 >= n ? 1 : 0;
    }

    /**
     * Tallest crown top (height + canopyTop) when at least half the non-empty blocks have a crown,
     * else Short.MIN_VALUE.
     */
    static int canopyTop(LodColumn c, int bx, int bz, int step) {
        int nc = 0, n = 0;
        int top = Short.MIN_VALUE;
        for (int lz = bz; lz < bz + step; lz++) {
            for (int lx = bx; lx < bx + step; lx++) {
                if (c.height(lx + lz * 16) == Short.MIN_VALUE) continue;
                n++;
                if (c.canopyTop(lx + lz * 16) != 0) {
                    nc++;
                    int t = c.height(lx + lz * 16) + c.canopyTop(lx + lz * 16);
                    if (t > top) {
                        top = t;
                    }
                }
            }
        }
        return n > 0 && nc * 2 >= n ? top : Short.MIN_VALUE;
    }

    /**
     * Lowest crown bottom among covered blocks, without the half rule.
     */
    static int canopyBot(LodColumn c, int bx, int bz, int step) {
        int bot = Integer.MAX_VALUE;
        for (int lz = bz; lz < bz + step; lz++) {
            for (int lx = bx; lx < bx + step; lx++) {
                if (c.height(lx + lz * 16) == Short.MIN_VALUE) continue;
                if (c.canopyTop(lx + lz * 16) == 0) continue;
                int b = c.height(lx + lz * 16) + c.canopyBot(lx + lz * 16);
                if (b < bot) {
                    bot = b;
                }
            }
        }
        return bot == Integer.MAX_VALUE ? Short.MIN_VALUE : bot;
    }

    /** Slot of the first covered column whose crown reaches {@code top}. */
    private static int canopySource(LodColumn c, int bx, int bz, int step, int top) {
        for (int lz = bz; lz < bz + step; lz++) {
            for (int lx = bx; lx < bx + step; lx++) {
                if (c.height(lx + lz * 16) == Short.MIN_VALUE) continue;
                if (c.canopyTop(lx + lz * 16) != 0
                        && c.height(lx + lz * 16) + c.canopyTop(lx + lz * 16) == top) {
                    return lx + lz * 16;
                }
            }
        }
        return bx + bz * 16;
    }

    /**
     * Darkens a top corner by the largest rise over h of the up to four extended cells around it:
     * step 8 gives range 16, so a rise of 8 gives 255 - 57 = 198. Cells at or below h do not
     * darken.
     */
    private int cornerAo(int cx, int cz, int n, int h) {
        int maxDrop = 0;
        for (int bz = -1; bz <= 0; bz++) {
            for (int bx = -1; bx <= 0; bx++) {
                int eh = extH[ext(cx + bx, cz + bz, n)];
                if (eh != Short.MIN_VALUE && eh - h > maxDrop) maxDrop = eh - h;
            }
        }
        int range = COARSE_SHADE ? 4 * Math.max(1, step / 2) : 4;
        return 255 - (int) (115f * Math.min(1f, maxDrop / (float) range));
    }

    private static final boolean TINT_BLEND =
            !"false".equals(System.getProperty("galnefen.lod.tintBlend"));

    /**
     * Precipitation code for the next vert calls; its low 7 bits are written.
     */
    private int precipV;

    /**
     * Averages the RGB tints of the up to four cells around the corner that share the wet class
     * and, for land, the top sprite; cells diagonally outside the chunk are skipped. Fewer than
     * two matches return the cell's own tint.
     */
    private int cornerTint(int cx, int cz, int n, LodColumn c, LodColumn west, LodColumn east,
                           LodColumn north, LodColumn south, int sprite, boolean wet, int fallback) {
        int r = 0, g = 0, b = 0, cnt = 0;
        for (int dz = -1; dz <= 0; dz++) {
            for (int dx = -1; dx <= 0; dx++) {
                int bx = cx + dx;
                int bz = cz + dz;
                boolean inX = bx >= 0 && bx < n;
                int ts, tt;
                boolean inZ = bz >= 0 && bz < n;
                if (inX && inZ) {
                    int j = bz * n + bx;
                    if (fillH[j] == Short.MIN_VALUE || (fillW[j] != 0) != wet) {
                        continue;
                    }
                    ts = fTs[j];
                    tt = fTt[j];
                } else if (!inX && !inZ) {
                    continue;
                } else {
                    LodColumn col = !inX ? (bx < 0 ? west : east)
                            : bz < 0 ? north : south;
                    if (col == null) {
                        continue;
                    }
                    int bxLocal = inX ? bx * step : (bx < 0 ? 16 - step : 0);
                    int bzLocal = inZ ? bz * step : (bz < 0 ? 16 - step : 0);
                    int h = cellHeight(col, bxLocal, bzLocal, step);
                    if (h == Short.MIN_VALUE
                            || ((cellWater(col, bxLocal, bzLocal, step) != 0) != wet)) {
                        continue;
                    }
                    int slot = cellSource(col, bxLocal, bzLocal, step, h);
                    ts = wet ? -1 : (int) col.topSprite(slot);
                    tt = LodColors.from565(col.tint(slot));
                }
                if (!wet && (ts != sprite || sprite < 0)) continue;
                r += (tt >> 16) & 0xFF;
                g += (tt >> 8) & 0xFF;
                b += tt & 0xFF;
                cnt++;
            }
        }
        if (cnt <= 1) {
            return fallback;
        }
        return Math.round(r / (float) cnt) << 16 | Math.round(g / (float) cnt) << 8
                | Math.round(b / (float) cnt);
    }

    /**
     * Mean glow around a corner, rounded; border neighbours contribute their single edge block
     * rather than a cell aggregate.
     */
    private int cornerGlow(int cx, int cz, int n, LodColumn c, LodColumn west, LodColumn east,
                           LodColumn north, LodColumn south) {
        int sum = 0, cnt = 0;
        for (int dz = -1; dz <= 0; dz++) {
            for (int dx = -1; dx <= 0; dx++) {
                int bx = cx + dx;
                int bz = cz + dz;
                boolean inX = bx >= 0 && bx < n;
                boolean inZ = bz >= 0 && bz < n;
                if (inX && inZ) {
                    int i = bz * n + bx;
                    if (fillH[i] != Short.MIN_VALUE) {
                        sum += fillG[i];
                        cnt++;
                    }
                } else if (inX || inZ) {
                    LodColumn col = !inX ? (bx < 0 ? west : east)
                            : bz < 0 ? north : south;
                    if (col == null) continue;
                    int bxLocal = inX ? bx * step : (bx < 0 ? 16 - step : 0);
                    int bzLocal = inZ ? bz * step : (bz < 0 ? 16 - step : 0);
                    int k = bxLocal + bzLocal * 16;
                    if (col.height(k) != Short.MIN_VALUE) {
                        sum += col.glow(k);
                        cnt++;
                    }
                }
            }
        }
        return cnt == 0 ? 0 : Math.round(sum / (float) cnt);
    }

    /**
     * Counts non-zero precipitation values around a corner, tallying values 2 and 3 separately.
     */
    private int cornerPrecip(int cx, int cz, int n, LodColumn west, LodColumn east,
                             LodColumn north, LodColumn south) {
        int s = 0, sn = 0, cnt = 0;
        for (int dz = -1; dz <= 0; dz++) {
            for (int dx = -1; dx <= 0; dx++) {
                int bx = cx + dx;
                int bz = cz + dz;
                boolean inX = bx >= 0 && bx < n;
                boolean inZ = bz >= 0 && bz < n;
                int v;
                if (inX && inZ) {
                    int i = bz * n + bx;
                    if (fillH[i] == Short.MIN_VALUE) continue;
                    v = fillP[i];
                } else if (inX || inZ) {
                    LodColumn col = !inX ? (bx < 0 ? west : east)
                            : bz < 0 ? north : south;
                    if (col == null) continue;
                    int bxLocal = inX ? bx * step : (bx < 0 ? 16 - step : 0);
                    int bzLocal = inZ ? bz * step : (bz < 0 ? 16 - step : 0);
                    int k = bxLocal + bzLocal * 16;
                    if (col.height(k) == Short.MIN_VALUE) continue;
                    v = col.precip(k);
                } else {
                    continue;
                }
                if (v == 0) continue;
                cnt++;
                if (v == 2) {
                    s++;
                } else if (v == 3) {
                    sn++;
                }
            }
        }
        return precipCode(s, sn, cnt);
    }

    /**
     * Packs flag 0x40 with the two shares in sevenths: four counts with two 2s and one 3 give
     * round(7·1/4) = 2 and round(7·2/4) = 4, so 0x40 | 2 << 3 | 4 = 0x54. No counts give 0.
     */
    private static int precipCode(int s, int sn, int cnt) {
        if (cnt == 0) return 0;
        return 0x40 | (Math.round(7f * sn / cnt) << 3) | Math.round(7f * s / cnt);
    }

    /**
     * Single value: 2 gives 0x47, 3 gives 0x78, any other non-zero value 0x40.
     */
    private static int precipCode(int p) {
        return p == 0 ? 0 : precipCode(p == 2 ? 1 : 0, p == 3 ? 1 : 0, 1);
    }

    /**
     * Writes one 32-byte vertex to buf; callers ensure room first. The 16-bit slots hold the
     * sprite's atlas rect, or for negative sprites the water depth (0..255 mapped to 0..65535) and
     * the 565 floor colour split into channels. The last four bytes are horizon low and high, band
     * bit with precipitation (or 255/0), and canopy bit with level and glow (or canopy·255).
     */
    private void vert(float x, float y, float z, int rgb, int ao,
                      float nx, float ny, float nz, int mat, int sprite, int hz, int canopy) {
        buf.putFloat(x).putFloat(y).putFloat(z);
        buf.put((byte) (rgb >> 16)).put((byte) (rgb >> 8)).put((byte) rgb).put((byte) ao);
        buf.put(snorm(nx)).put(snorm(ny)).put(snorm(nz)).put((byte) mat);
        if (sprite < 0) {
            // no atlas rect: water depth and the 565 floor colour take its place
            boolean wet = mat == MAT_WATER;
            int depth = wet ? Math.min(waterDepth, 255) : 0;
            short ar = 0, ag = 0, ab = 0;
            if (wet && waterFloor != 0) {
                ar = u16((waterFloor >> 11 & 31) / 31f);
                ag = u16((waterFloor >> 5 & 63) / 63f);
                ab = u16((waterFloor & 31) / 31f);
            }
            buf.putShort(u16(depth / 255f)).putShort(ar).putShort(ag).putShort(ab);
        } else {
            // Each sprite's rect is four consecutive floats in the table passed to begin.
            int r4 = sprite * 4;
            buf.putShort(u16(rects[r4])).putShort(u16(rects[r4 + 1])).putShort(u16(rects[r4 + 2]))
                    .putShort(u16(rects[r4 + 3]));
        }
        int packed = EXTRA_LEVEL
                ? (canopy << 7) | (LodLevels.levelOf(step) << 4) | (glowV & 0xF)
                : canopy * 255;
        int block = LodColumn.COLUMN_PRECIP
                ? ((band ? 128 : 0) | (precipV & 0x7F))
                : band ? 255 : 0;
        buf.put((byte) (hz & 0xFF)).put((byte) (hz >> 8 & 0xFF)).put((byte) block)
                .put((byte) packed);
    }

    /**
     * Clamps to -1..1 and scales to -127..127.
     */
    private static byte snorm(float v) {
        return (byte) Math.round(Math.max(-1f, Math.min(1f, v)) * 127f);
    }

    /**
     * Clamps to 0..1 and scales to 0..65535; values above 32767 wrap to negative shorts but keep
     * the right two bytes.
     */
    private static short u16(float v) {
        return (short) Math.round(Math.max(0f, Math.min(1f, v)) * 65535f);
    }
}
