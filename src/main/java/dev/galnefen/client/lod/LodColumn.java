package dev.galnefen.client.lod;

import java.util.Arrays;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunkSection;

/**
 * The far summary of one chunk. Readers take a block index {@code k = x + z * 16}; the column keeps
 * one entry per {@code step() x step()} square of blocks ({@link #entryOf}), so a coarse column answers
 * every block of a square with that square's entry. Filled once by {@link #fill}, {@link #synth},
 * {@link #synthBilinear} or {@link #cover} and only read afterwards; the cached horizons are the one
 * part that changes later.
 */
public final class LodColumn {
    /** Coarse entries take their majority class, water or dry, as LodMesher's cells do. */
    public static final boolean CLASS_CELLS = !"false".equals(System.getProperty("galnefen.lod.classCells"));
    /** Cover-weighted crowns with leaf bottoms (LodMesher.canopyV2). */
    public static final boolean CANOPY_V2 = !"false".equals(System.getProperty("galnefen.lod.canopyV2"));
    /** Carry each cell's precipitation into the vertices' block byte. */
    public static final boolean COLUMN_PRECIP = !"false".equals(System.getProperty("galnefen.lod.columnPrecip"));
    /** Coarse entries and cells take the most common ground look of their class, not the highest block's. */
    public static final boolean MAJORITY_LOOK = !"false".equals(System.getProperty("galnefen.lod.majorityLook"));
    /** Depth below the top block whose side sprite is the wall body. */
    private static final int BODY_DEPTH = Math.max(1, Integer.getInteger("galnefen.lod.bodyDepth", 2));

    /** Chunks read before FEATURES, and their cells frozen or snowed here in place of the feature. */
    public static final LongAdder statPendingChunks = new LongAdder();
    /**
     * Counted where a pending-features chunk has water frozen to ice and where it has a snow layer
     * added.
     */
    public static final LongAdder statPendingFrozen = new LongAdder();
    public static final LongAdder statPendingSnowed = new LongAdder();

    // Short planes: height (Short.MIN_VALUE = empty), water floor colour (565, 0 = none), top tint
    // (565), top, side and body sprites, crown sprite, crown side sprite and crown tint.
    private static final int HEIGHT = 0, FLOOR = 1, TINT = 2, TOP = 3, SIDE = 4, BODY = 5, C_SPRITE = 6,
            C_SIDE = 7, C_TINT = 8, SHORTS = 9;
    // Unsigned byte planes: water depth (0 = dry), overhang thickness, crown top, crown bottom and
    // leaf bottom above the height, crown cover (0..255), glow (0..15) and precipitation (0 unknown,
    // 1 none, 2 rain, 3 snow).
    private static final int WATER = 0, UNDER = 1, C_TOP = 2, C_BOT = 3, LEAF_BOT = 4, COVER = 5, GLOW = 6,
            PRECIP = 7, BYTES = 8;

    /**
     * shift is clamped to 0..4, giving steps of 1..16 blocks and n = 16..1 entries per side.
     */
    public final int cx, cz, shift;
    public boolean floating, fromNoise, synthetic, live, preFeatures;
    /** Highest top ({@link #topOf}) and lowest bottom (height less overhang); MIN/MAX_VALUE while empty. */
    public int maxHeight = Integer.MIN_VALUE, minHeight = Integer.MAX_VALUE;
    /** Bumped by {@link #clearHorizon}; a horizon baked against an older value is refused. */
    public volatile int hzGen;
    /**
     * Spacing of the samples the column was built from; noise and cover columns may differ from
     * shift.
     */
    private int sampleShift;
    private final int n, entries;
    /**
     * Planar layout: plane p of s or b starts at p · entries.
     */
    private final short[] s;
    private final byte[] b;
    /**
     * Volatile so horizonPair() sees a set or clear without taking the lock.
     */
    private volatile byte[][] horizon;

    public LodColumn(int cx, int cz, int shift) {
        this(cx, cz, shift, null);
    }

    private LodColumn(int cx, int cz, int shift, LodColumn share) {
        this.cx = cx;
        this.cz = cz;
        this.shift = Math.clamp(shift, 0, 4);
        sampleShift = this.shift;
        n = 16 >> this.shift;
        entries = n * n;
        // A cover aliases the source's arrays, so neither may be written after this.
        s = share != null ? share.s : new short[SHORTS * entries];
        b = share != null ? share.b : new byte[BYTES * entries];
        // Only the height plane needs a marker; Short.MIN_VALUE means an empty entry.
        if (share == null) Arrays.fill(s, 0, entries, Short.MIN_VALUE);
    }

    /** A stand-in at (cx, cz) showing the source's terrain; it shares the source's data, which is never written again. */
    public static LodColumn cover(LodColumn source, int cx, int cz) {
        LodColumn c = new LodColumn(cx, cz, source.shift, source);
        c.sampleShift = source.sampleShift;
        c.floating = source.floating;
        c.synthetic = true;
        c.maxHeight = source.maxHeight;
        c.minHeight = source.minHeight;
        return c;
    }

    /** A noise column from heights and biomes sampled at cell centres, one per entry. */
    public static LodColumn synth(int cx, int cz, int shift, int seaLevel, int[] floor, Holder<Biome>[] biomes,
                                  LodColors colors) {
        LodColumn c = noise(cx, cz, shift, shift);
        // Each sample is taken at the centre of its square. With shift 2, entry 5 samples block
        // (6, 6) of the chunk.
        int half = (1 << c.shift) >> 1;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int e = 0; e < c.entries; e++) {
            // floor and biomes are indexed by entry and need at least entries elements.
            c.synthCell(e, (cx << 4) + (e % c.n << c.shift) + half, (cz << 4) + (e / c.n << c.shift) + half,
                    floor[e], biomes[e], seaLevel, colors, pos);
        }
        c.finish();
        return c;
    }

    /** A noise column at outShift, interpolated from a corner grid of posts sampled every 1 << shift blocks. */
    public static LodColumn synthBilinear(int cx, int cz, int outShift, int shift, int seaLevel, int[] floor,
                                          Holder<Biome>[] biomes, LodColors colors) {
        LodColumn c = noise(cx, cz, outShift, shift);
        // Posts sit at square corners. With shift 2 that is 5 per side, so floor and biomes hold
        // 25.
        int stride = (16 >> shift) + 1;
        float cell = 1 << shift;
        int half = (1 << c.shift) >> 1;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int e = 0; e < c.entries; e++) {
            int bx = (e % c.n << c.shift) + half;
            int bz = (e / c.n << c.shift) + half;
            float fx = bx / cell, fz = bz / cell;
            // ix and iz are kept one below the last post so that +1 and +stride stay in the grid.
            // bx = 15 at shift 2 gives ix 3, tx 0.75.
            int ix = Math.min((int) fx, stride - 2), iz = Math.min((int) fz, stride - 2);
            float tx = fx - ix, tz = fz - iz;
            int i = iz * stride + ix;
            float top = floor[i] + (floor[i + 1] - floor[i]) * tx;
            float bottom = floor[i + stride] + (floor[i + stride + 1] - floor[i + stride]) * tx;
            // The biome comes from the nearest post.
            c.synthCell(e, (cx << 4) + bx, (cz << 4) + bz, Math.round(top + (bottom - top) * tz),
                    biomes[Math.round(fz) * stride + Math.round(fx)], seaLevel, colors, pos);
        }
        c.finish();
        return c;
    }

    private static LodColumn noise(int cx, int cz, int shift, int sampleShift) {
        LodColumn c = new LodColumn(cx, cz, shift);
        c.sampleShift = sampleShift;
        c.fromNoise = true;
        c.synthetic = true;
        return c;
    }

    /** One noise entry: water below sea level, otherwise snow where it snows, sand at the shore, grass elsewhere. */
    private void synthCell(int e, int wx, int wz, int h, Holder<Biome> biome, int seaLevel, LodColors colors,
                           BlockPos.MutableBlockPos pos) {
        // A seabed at 55 with sea level 63 becomes a water entry at height 63 with depth 8.
        boolean wet = h < seaLevel;
        int height = wet ? seaLevel : h;
        int precip = precip(biome, pos.set(wx, height, wz), seaLevel);
        if (wet) {
            cell(e, height, seaLevel - h, colour(colors, Blocks.SAND.defaultBlockState(), biome, wx, wz),
                    LodColors.to565(colors.waterColor(biome)), LodColors.NO_SPRITE, LodColors.NO_SPRITE,
                    LodColors.NO_SPRITE, 0, 0, precip);
            return;
        }
        // Snow wins over sand, and sand covers sea level and one block above it.
        BlockState top = (precip == 3 ? Blocks.SNOW_BLOCK : h <= seaLevel + 1 ? Blocks.SAND : Blocks.GRASS_BLOCK)
                .defaultBlockState();
        LodColors.Entry entry = colors.entry(top);
        short body = top.getBlock() == Blocks.GRASS_BLOCK
                ? colors.entry(Blocks.DIRT.defaultBlockState()).side() : entry.side();
        cell(e, height, 0, 0, colors.tint(top, entry.topTinted(), biome, wx, wz), entry.top(), entry.side(), body,
                0, 0, precip);
    }

    /**
     * Summarise a chunk: per block, scanning down from the top, the crown of canopy blocks, then the first
     * surface or water block, the water below it and its floor, the body block, the overhang and the glow.
     * A chunk saved before FEATURES (snowPending) is frozen and snowed here where it snows.
     */
    public void fill(LevelChunkSection[] sections, int minSectionY, LodColors colors, boolean snowPending,
                     int seaLevel, byte[][] blockLight) {
        // A coarse column is summarised from a full-resolution scratch column, which exists only
        // for this call.
        LodColumn full = shift == 0 ? this : new LodColumn(cx, cz, 0);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int k = 0; k < 256; k++) {
            full.scan(sections, k & 15, k >> 4, minSectionY << 4, colors, snowPending, seaLevel, blockLight, pos);
        }
        if (full != this) {
            for (int e = 0; e < entries; e++) summarise(full, e);
        }
        finish();
    }

    /** Scan one block column of a full-resolution column (entry = block index). */
    private void scan(LevelChunkSection[] sections, int x, int z, int baseY, LodColors colors, boolean snowPending,
                      int seaLevel, byte[][] blockLight, BlockPos.MutableBlockPos pos) {
        int k = x + z * 16;
        BlockState crown = null, st = null;
        int crownTop = 0, crownBot = 0, leafBot = -1;
        // Y is relative to the lowest section; the scan starts at the top of the highest one.
        int y = (sections.length << 4) - 1;
        for (; y >= 0; y--) {
            st = state(sections, x, y, z);
            if (st == null) {
                // Jumps to the section's bottom; the loop's y-- then lands on the top of the
                // section below. 47 becomes 32, then 31.
                y &= ~15; // a missing or empty section is all air
                continue;
            }
            if (st.isAir()) continue;
            if (LodColors.isCanopy(st)) {
                if (crown == null) {
                    crown = st;
                    crownTop = y;
                }
                crownBot = y;
                if (st.getBlock() instanceof LeavesBlock || st.is(BlockTags.LEAVES)) leafBot = y;
                continue;
            }
            // Blocks that are neither canopy, surface nor water-like are passed over.
            if (LodColors.isSurface(st) || LodColors.isWaterLike(st)) break;
        }
        // An empty column keeps height Short.MIN_VALUE from the constructor.
        if (y < 0) return; // nothing to stand on: the cell stays empty
        boolean wet = LodColors.isWaterLike(st);
        int depth = 0, under = 0;
        BlockState floor = null;
        if (wet) {
            int f = y;
            while (f >= 0 && (floor = state(sections, x, f, z)) != null && LodColors.isWaterLike(floor)) f--;
            depth = y - f;
            if (f < 0 || floor != null && floor.isAir()) floor = null;
        } else {
            // The top run is an overhang only when air, and then nothing but void, lies under it
            // (End islands); a run that reaches the world's floor is ground.
            int r = y;
            while (r >= 0 && solid(state(sections, x, r, z))) r--;
            // r is the first gap under the top run and q the next solid block below that gap.
            // under is set only when nothing solid is found down to the bottom.
            int q = r;
            while (q >= 0 && !solid(state(sections, x, q, z))) q--;
            if (r >= 0 && q < 0) under = y - r;
        }
        // Noise biomes are stored per 4×4×4 cube, hence the >> 2.
        Holder<Biome> biome = sections[y >> 4].getNoiseBiome(x >> 2, (y & 15) >> 2, z >> 2);
        int wx = (cx << 4) + x, wz = (cz << 4) + z;
        // height is one above the top block, in absolute Y.
        int height = baseY + y + 1;
        int precip = COLUMN_PRECIP || snowPending ? precip(biome, pos.set(wx, height, wz), seaLevel) : 0;
        int glow = st.getLightEmission();
        int ly = y + 1;
        // The light array covering y+1 must exist; the top section's top block has none above it.
        byte[] light = blockLight != null && (ly >> 4) < blockLight.length ? blockLight[ly >> 4] : null;
        if (light != null) {
            // Block light just above the surface, in the light layer's nibble order.
            int i = (ly & 15) << 8 | z << 4 | x;
            glow = Math.max(glow, light[i >> 1] >> ((i & 1) << 2) & 15);
        }
        if (snowPending && precip == 3) {
            if (wet) {
                st = Blocks.ICE.defaultBlockState();
                wet = false;
                depth = 0;
                floor = null;
                statPendingFrozen.increment();
            } else if (crown == null && !LodColors.isSnowBlock(st) && !LodColors.isIce(st)) {
                st = Blocks.SNOW.defaultBlockState();
                height++; // a snow layer counts as a block, as in a captured chunk
                statPendingSnowed.increment();
            }
        }
        LodColors.Entry entry = colors.entry(st);
        if (wet) {
            cell(k, height, depth, floor == null ? 0 : colour(colors, floor, biome, wx, wz),
                    LodColors.to565(colors.waterColor(biome)), LodColors.NO_SPRITE, LodColors.NO_SPRITE,
                    LodColors.NO_SPRITE, 0, glow, COLUMN_PRECIP ? precip : 0);
        } else {
            // Null when the body would fall below the column or in an empty section; the top's
            // side sprite is then used.
            BlockState body = y >= BODY_DEPTH ? state(sections, x, y - BODY_DEPTH, z) : null;
            cell(k, height, 0, 0, colors.tint(st, entry.topTinted(), biome, wx, wz), entry.top(), entry.side(),
                    body != null && LodColors.isSurface(body) ? colors.entry(body).side() : entry.side(), under,
                    glow, COLUMN_PRECIP ? precip : 0);
        }
        if (crown != null) {
            LodColors.Entry c = colors.entry(crown);
            // Offsets are measured from height (y + 1). Leaves at 68..70 over ground at y = 64
            // give top 6 (topOf 71) and bottom 3 (block 68).
            crown(k, crownTop - y, crownBot - y - 1, (leafBot >= 0 ? leafBot : crownBot) - y - 1, 255, c.top(),
                    c.side(), colors.tint(crown, c.topTinted(), biome, wx, wz));
        }
    }

    /**
     * One entry of a coarse column from its blocks in the full-resolution column: the height of the
     * highest block of its class, the looks of its representative block, the crown that reaches
     * highest with the share of blocks under canopy as its cover, and the brightest glow.
     */
    private void summarise(LodColumn f, int e) {
        // x0 and z0 are the square's block corner in the chunk.
        int side = 1 << shift, x0 = (e % n) << shift, z0 = (e / n) << shift;
        int count = 0, wetCount = 0, covered = 0, glow = 0, crown = -1;
        for (int z = z0; z < z0 + side; z++) {
            for (int x = x0; x < x0 + side; x++) {
                int k = x + z * 16;
                if (f.height(k) == Short.MIN_VALUE) continue;
                count++;
                if (f.water(k) != 0) wetCount++;
                glow = Math.max(glow, f.glow(k));
                if (f.canopyTop(k) == 0) continue;
                covered++;
                if (crown < 0 || f.topOf(k) > f.topOf(crown)) crown = k;
            }
        }
        // A square with no filled block leaves the entry empty.
        if (count == 0) return;
        // A tie counts as wet.
        boolean wet = CLASS_CELLS && wetCount * 2 >= count;
        int rep = -1, repSame = 0, height = Short.MIN_VALUE;
        for (int z = z0; z < z0 + side; z++) {
            for (int x = x0; x < x0 + side; x++) {
                int k = x + z * 16;
                short h = f.height(k);
                if (h == Short.MIN_VALUE || CLASS_CELLS && (f.water(k) != 0) != wet) continue;
                height = Math.max(height, h);
                int same = 0;
                // This compares every pair in the square: 65,536 comparisons at shift 4.
                if (MAJORITY_LOOK) {
                    for (int zz = z0; zz < z0 + side; zz++) {
                        for (int xx = x0; xx < x0 + side; xx++) {
                            int k2 = xx + zz * 16;
                            if (f.height(k2) != Short.MIN_VALUE && (f.water(k2) != 0) == (f.water(k) != 0)
                                    && f.groundKey(k2) == f.groundKey(k)) same++;
                        }
                    }
                }
                // Ties, and every candidate without the majority look, go to the higher block.
                if (rep < 0 || same > repSame || same == repSame && h > f.height(rep)) {
                    rep = k;
                    repSame = same;
                }
            }
        }
        // Copies every plane from the representative, then overrides height, glow and crown.
        for (int p = 0; p < SHORTS; p++) s[p * entries + e] = f.s[p * 256 + rep];
        for (int p = 0; p < BYTES; p++) b[p * entries + e] = f.b[p * 256 + rep];
        s[HEIGHT * entries + e] = (short) height;
        b[GLOW * entries + e] = (byte) glow;
        // The copied crown is dropped. A crown is kept only if one rises above the summarised
        // height.
        b[C_TOP * entries + e] = 0;
        if (crown >= 0 && f.topOf(crown) > height) {
            int ground = f.height(crown);
            // Crown offsets are rebased from the crown block's own ground to the summarised
            // height.
            crown(e, f.topOf(crown) - height, ground + f.canopyBot(crown) - height,
                    ground + f.leafBot(crown) - height, 255 * covered / count, f.canopySprite(crown),
                    f.canopySide(crown), f.canopyTint(crown));
        }
    }

    private void cell(int e, int height, int water, int floor, short tint, short top, short side, short body,
                      int under, int glow, int precip) {
        s[HEIGHT * entries + e] = (short) height;
        s[FLOOR * entries + e] = (short) floor;
        s[TINT * entries + e] = tint;
        s[TOP * entries + e] = top;
        s[SIDE * entries + e] = side;
        s[BODY * entries + e] = body;
        b[WATER * entries + e] = (byte) Math.min(water, 255);
        b[UNDER * entries + e] = (byte) Math.min(under, 255);
        b[GLOW * entries + e] = (byte) glow;
        b[PRECIP * entries + e] = (byte) precip;
    }

    private void crown(int e, int top, int bottom, int leafBottom, int cover, short sprite, short side, short tint) {
        // The top is at least 1, since canopyTop == 0 means "no crown".
        b[C_TOP * entries + e] = (byte) Math.clamp(top, 1, 255);
        b[C_BOT * entries + e] = (byte) Math.clamp(bottom, 0, 255);
        b[LEAF_BOT * entries + e] = (byte) Math.clamp(leafBottom, 0, 255);
        // In summarise, the cover is the share of filled blocks under canopy: 4 of 16 gives 63.
        b[COVER * entries + e] = (byte) cover;
        s[C_SPRITE * entries + e] = sprite;
        s[C_SIDE * entries + e] = side;
        s[C_TINT * entries + e] = tint;
    }

    private void finish() {
        for (int e = 0; e < entries; e++) {
            int h = s[HEIGHT * entries + e];
            if (h == Short.MIN_VALUE) continue;
            // An empty entry (Short.MIN_VALUE) is skipped, so a column with none keeps
            // MIN/MAX_VALUE and isEmpty() is true.
            maxHeight = Math.max(maxHeight, h + (b[C_TOP * entries + e] & 0xFF));
            minHeight = Math.min(minHeight, h - (b[UNDER * entries + e] & 0xFF));
        }
    }

    private static BlockState state(LevelChunkSection[] sections, int x, int y, int z) {
        LevelChunkSection section = sections[y >> 4];
        // null stands for air in every caller. Missing and air-only sections are not read.
        return section == null || section.hasOnlyAir() ? null : section.getBlockState(x, y & 15, z);
    }

    private static boolean solid(BlockState state) {
        return state != null && !state.isAir();
    }

    /** 0 without a biome, else 1 none, 2 rain, 3 snow at the position (LodMesher's precipCode input). */
    private static int precip(Holder<Biome> biome, BlockPos pos, int seaLevel) {
        if (biome == null) return 0;
        Biome b = biome.value();
        if (!b.hasPrecipitation()) return 1;
        Biome.Precipitation p = b.getPrecipitationAt(pos, seaLevel);
        return p == Biome.Precipitation.SNOW ? 3 : p == Biome.Precipitation.RAIN ? 2 : 1;
    }

    /** RGB565 colour of a block seen from afar: its sprite's mean colour or its map colour, tinted. */
    private static int colour(LodColors colors, BlockState state, Holder<Biome> biome, int wx, int wz) {
        LodColors.Entry entry = colors.entry(state);
        int mean = LodColors.COVER_SPRITE_COLOUR ? colors.spriteMean(entry.top()) : -1;
        int rgb = mean != -1 ? mean & 0xFFFFFF : entry.flat();
        if (entry.topTinted()) rgb = LodColors.mul(rgb, LodColors.from565(colors.tint(state, true, biome, wx, wz)));
        // Masked to an unsigned 16-bit value so it fits the short plane without sign extension.
        return LodColors.to565(rgb) & 0xFFFF;
    }

    public short height(int k) { return s[entryOf(k)]; }
    public int water(int k) { return b[WATER * entries + entryOf(k)] & 0xFF; }
    public int waterFloor(int k) { return s[FLOOR * entries + entryOf(k)] & 0xFFFF; }
    public short tint(int k) { return s[TINT * entries + entryOf(k)]; }
    public short topSprite(int k) { return s[TOP * entries + entryOf(k)]; }
    public short sideSprite(int k) { return s[SIDE * entries + entryOf(k)]; }
    public short bodySprite(int k) { return s[BODY * entries + entryOf(k)]; }
    public int under(int k) { return b[UNDER * entries + entryOf(k)] & 0xFF; }
    public int canopyTop(int k) { return b[C_TOP * entries + entryOf(k)] & 0xFF; }
    public int canopyBot(int k) { return b[C_BOT * entries + entryOf(k)] & 0xFF; }
    public int leafBot(int k) { return b[LEAF_BOT * entries + entryOf(k)] & 0xFF; }
    public int canopyCover(int k) { return b[COVER * entries + entryOf(k)] & 0xFF; }
    public short canopySprite(int k) { return s[C_SPRITE * entries + entryOf(k)]; }
    public short canopySide(int k) { return s[C_SIDE * entries + entryOf(k)]; }
    public short canopyTint(int k) { return s[C_TINT * entries + entryOf(k)]; }
    public int glow(int k) { return b[GLOW * entries + entryOf(k)] & 0xFF; }
    public int precip(int k) { return b[PRECIP * entries + entryOf(k)] & 0xFF; }

    /** The ground look majority votes count: the top sprite's low byte (water cells share 255). */
    public int groundKey(int k) { return topSprite(k) & 0xFF; }

    /** The highest point of the cell, crown included; -32768 when the cell is empty. */
    public int topOf(int k) {
        short h = height(k);
        // -32768 equals Short.MIN_VALUE.
        return h == Short.MIN_VALUE ? -32768 : h + canopyTop(k);
    }

    public int step() { return 1 << shift; }
    public int sampleShift() { return sampleShift; }
    public int entries() { return entries; }

    public int entryOf(int k) {
        // With shift 2, block k = 37 (x 5, z 2) maps to entry 1 + 0·4 = 1.
        return ((k & 15) >> shift) + ((k >> 4) >> shift) * n;
    }

    public boolean isEmpty() { return maxHeight == Integer.MIN_VALUE; }

    /** Bytes held, the shared data of a cover counted again. */
    public long byteSize() {
        // The horizon adds two planes of entries bytes.
        return 2L * s.length + b.length + (horizon != null ? 2L * entries : 0L) + 96L;
    }

    /** The cached horizons, [0] towards +X and [1] towards -X, one byte per entry; null until baked. */
    public byte[][] horizonPair() { return horizon; }

    /** Cache horizons baked against hzGen {@code gen}; refused when a neighbour changed since. */
    public synchronized boolean setHorizon(byte[] pos, byte[] neg, int gen) {
        // Synchronized with clearHorizon, so a clear cannot slip between this check and the store.
        if (gen != hzGen) return false;
        horizon = new byte[][]{pos, neg};
        return true;
    }

    public boolean hasHorizon() { return horizon != null; }

    public synchronized void clearHorizon() {
        horizon = null;
        hzGen++;
    }
}
