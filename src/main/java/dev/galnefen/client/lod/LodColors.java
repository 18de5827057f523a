/*
 * Resolves block states into far-detail colour entries: a top and a side sprite id with tint
 * flags, plus a flat map-colour fallback. Sprite ids index a growing table of atlas UV rects (four
 * floats per id), kept alongside each sprite's name and atlas so that refreshRects can re-resolve
 * the same ids after an atlas reload. Entries are built from the baked model once per state and
 * cached, and building one also marks ice and snow sprites in a shared bitset. Per-position tints
 * come out separately as RGB565, and sprite mean colours are read lazily from the texture files.
 * Most switches are system properties read once at class load.
 */
package dev.galnefen.client.lod;

import com.mojang.blaze3d.platform.NativeImage;

import dev.galnefen.client.gpu.GrassSurfaceMap;
import dev.galnefen.client.gpu.GalneFenPipelines;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.WallSkullBlock;
import net.minecraft.world.level.block.state.BlockState;

public final class LodColors {
    /**
     * top and side are sprite ids, or NO_SPRITE when the model gave none. The flags say whether
     * the chosen quad takes a tint. flat is the RGB map colour from mapColorFallback, which
     * compute stores in every entry, including failed ones.
     */
    public record Entry(short top, boolean topTinted, short side, boolean sideTinted, int flat) {
    }

    /** Sprite id meaning "no sprite". */
    public static final short NO_SPRITE = -1;

    /**
     * All RGB565 bits set; from565 expands it to 0xFFFFFF, because 31*255/31 and 63*255/63 both
     * give 255.
     */
    public static final short WHITE = (short) 0xFFFF;

    /** Grey multiplied into canopy foliage colours. */
    private static final int LEAF_SHADE = 0xC0C0C0;

    /**
     * Read without a lock in entry; misses are filled under the instance lock, so each state is
     * computed at most once between clears.
     */
    private final Map<BlockState, Entry> cache = new ConcurrentHashMap<>();
    /**
     * Keyed by sprite object identity. IdentityHashMap is not thread-safe, so it is only touched
     * from id() (reached through compute under the lock), clear and refreshRects, all of which
     * hold the lock.
     */
    private final Map<TextureAtlasSprite, Short> ids = new IdentityHashMap<>();
    /**
     * Entry i occupies [i*4, i*4+3] as u0, v0, u1, v1. The initial 2048 floats hold 512 sprites,
     * and id() doubles the array.
     */
    private float[] rects = new float[2048];
    /**
     * Number of ids issued so far, which is also the next id to hand out.
     */
    private int count;
    // Indexed in parallel with rect ids.
    private net.minecraft.resources.Identifier[] names = new net.minecraft.resources.Identifier[512];
    /**
     * Grown together with names, so both stay indexable by every issued id.
     */
    private net.minecraft.resources.Identifier[] atlases = new net.minecraft.resources.Identifier[512];

    /** Ice sprite ids are stored below {@link #SNOW_BIT}; snow sprite ids are offset by
     *  {@link #SNOW_BIT}, so one bitset classifies both. */
    private final BitSet iceSprites = new BitSet();
    /**
     * 0x8000 is 32768, one above the largest positive short, so snow bits never overlap ice bits.
     * Snow sprite id 5 sets bit 32773.
     */
    public static final int SNOW_BIT = 0x8000;

    /**
     * The upper bound keeps a snow bit from being read as ice.
     */
    public boolean isIceSprite(short sprite) {
        return sprite >= 0 && sprite < SNOW_BIT && iceSprites.get(sprite);
    }

    /**
     * Returns the live bitset: compute keeps adding bits to it and clear empties it.
     */
    public BitSet iceSprites() {
        return iceSprites;
    }

    /**
     * The sign check rejects NO_SPRITE, which would otherwise land on bit 0x7FFF.
     */
    public boolean isSnowSprite(short sprite) {
        return sprite >= 0 && iceSprites.get(SNOW_BIT + sprite);
    }

    public static boolean isSnowBlock(BlockState state) {
        Block block = state.getBlock();
        return block == Blocks.SNOW || block == Blocks.SNOW_BLOCK || block == Blocks.POWDER_SNOW;
    }

    /**
     * Reseeded to 42 before every collectParts, so a model with random variants yields the same
     * parts for a state on every compute. Both this and parts are shared scratch used only under
     * the lock.
     */
    private final RandomSource random = RandomSource.create(0L);
    private final List<BlockStateModelPart> parts = new ArrayList<>();

    /**
     * Live array. id() and refreshRects replace it, so a reference kept from an earlier call stops
     * seeing later sprites.
     */
    public float[] rects() {
        return rects;
    }

    public int spriteCount() {
        return count;
    }

    /** Leaves and wood, matched on block tags, plus chorus plants and flowers when enabled. */
    public static boolean isCanopy(BlockState state) {
        return state.getBlock() instanceof LeavesBlock || state.is(net.minecraft.tags.BlockTags.LEAVES)
                || state.is(net.minecraft.tags.BlockTags.LOGS)
                || (CHORUS_CANOPY && (state.getBlock() == Blocks.CHORUS_PLANT
                        || state.getBlock() == Blocks.CHORUS_FLOWER));
    }

    /**
     * Enabled unless the property is exactly "false". It selects the linear-light frost blend in
     * tint and disables the fixed mangrove colour.
     */
    private static final boolean CANOPY_COLD =
            !"false".equals(System.getProperty("galnefen.lod.canopyCold"));

    /** Linear-light blend gamma for {@link #mixLinear}. */
    private static final double BLEND_GAMMA = 2.2;

    /** Per-channel blend of two RGB colours in linear light. */
    private static int mixLinear(int a, int b, float t) {
        // Each channel is decoded to linear light, interpolated, and re-encoded. Example: channels
        // 0 and 255 at t = 0.5 give 0 and 1, then 0.5^(1/2.2) ≈ 0.7297, so the result is 186
        // rather than the sRGB midpoint of 128.
        int out = 0;
        for (int shift = 16; shift >= 0; shift -= 8) {
            double va = Math.pow(((a >> shift) & 0xFF) / 255.0, BLEND_GAMMA);
            double vb = Math.pow(((b >> shift) & 0xFF) / 255.0, BLEND_GAMMA);
            int c = (int) Math.round(Math.pow(va + (vb - va) * t, 1.0 / BLEND_GAMMA) * 255);
            // Keeps the rounded channel within one byte before it is packed.
            out |= Math.clamp(c, 0, 255) << shift;
        }
        return out;
    }

    /** Whether chorus plants and flowers count as canopy. */
    private static final boolean CHORUS_CANOPY =
            !"false".equals(System.getProperty("galnefen.lod.chorusCanopy"));

    public static boolean isIce(BlockState state) {
        Block block = state.getBlock();
        return block == Blocks.ICE || block == Blocks.PACKED_ICE || block == Blocks.BLUE_ICE
                || block == Blocks.FROSTED_ICE;
    }

    /** Snow layers, ice, powder snow when enabled, and occluding blocks that are neither
     *  canopy nor invisible from afar. */
    public static boolean isSurface(BlockState state) {
        // Snow layers, enabled powder snow and ice are accepted before the occlusion test, so they
        // count as surface whatever canOcclude returns.
        if (state.getBlock() == Blocks.SNOW) {
            return true;
        }
        if (POWDER_SNOW_SURFACE && state.getBlock() == Blocks.POWDER_SNOW) {
            return true;
        }
        if (isIce(state)) {
            return true;
        }
        return (!isCanopy(state) && !invisibleFromAfar(state)) && state.canOcclude();
    }

    /** Wall skulls never count as surface. */
    private static boolean invisibleFromAfar(BlockState state) {
        return state.getBlock() instanceof WallSkullBlock;
    }

    public static boolean isWaterLike(BlockState state) {
        Block block = state.getBlock();
        // Water plants are listed explicitly. Any other block holding a fluid is then caught by
        // the fluid-state check.
        if (block == Blocks.WATER || block == Blocks.KELP || block == Blocks.KELP_PLANT
                || block == Blocks.SEAGRASS || block == Blocks.TALL_SEAGRASS) {
            return true;
        }
        // Any other block holding a fluid, except lava.
        return !state.getFluidState().isEmpty() && block != Blocks.LAVA;
    }

    /** The biome's water tint, RGB. Vanilla's default water colour stands in when the biome is
     *  unknown. */
    public int waterColor(Holder<Biome> biome) {
        return biome == null ? 0x3F76E4 : biome.value().getWaterColor() & 0xFFFFFF;
    }

    /**
     * Lock-free fast path. On a miss, the lock serialises compute, because compute shares the
     * random, parts, ids and sprite table.
     */
    public Entry entry(BlockState state) {
        Entry entry = cache.get(state);
        if (entry != null) {
            return entry;
        }
        synchronized (this) {
            // Re-checks after taking the lock, since another thread may have filled this state
            // while this one waited.
            Entry again = cache.get(state);
            if (again == null) {
                again = compute(state);
                cache.put(state, again);
            }
            return again;
        }
    }

    /** RGB565 tint for biome-coloured blocks, WHITE for untinted ones. */
    public short tint(BlockState state, boolean biomeTint, Holder<Biome> biome, int x, int z) {
        // With the fix on, leaves whose quads carry no biome tint get 0xC0C0C0, which encodes as
        // 24<<11 | 48<<5 | 24.
        if (CANOPY_TINT_FIX && !biomeTint && isLeaves(state)) {
            // Untinted leaves still get the leaf shade.
            return to565(LEAF_SHADE);
        }
        if (biomeTint && biome != null) {
            Biome b = biome.value();
            int argb;
            // isCanopy also covers logs and, when enabled, chorus blocks, so a tinted quad on
            // those takes the foliage path rather than grass.
            if (isCanopy(state)) {
                Block block = state.getBlock();
                int foliage;
                // Spruce and birch foliage are fixed colours. Mangrove gets a fixed colour only
                // while the cold blend is off; every other case uses the biome's foliage.
                if (block == Blocks.SPRUCE_LEAVES) {
                    foliage = 0xFF619961;
                } else if (block == Blocks.BIRCH_LEAVES) {
                    foliage = 0xFF80A755;
                } else if (block == Blocks.MANGROVE_LEAVES && !CANOPY_COLD) {
                    foliage = 0xFF92C648;
                } else {
                    foliage = b.getFoliageColor();
                }
                // Cold biomes pull the foliage toward a cool ivory-white.
                float cold = GrassSurfaceMap.coldOf(b.getBaseTemperature());
                if (CANOPY_COLD && cold > 0f) {
                    int ivory = 0xECEEF4;
                    // A tuning value above 0.5 enables the frost. Otherwise t is 0, and mixLinear
                    // returns the foliage unchanged.
                    float frost = GalneFenPipelines.tuneHost("snowLeaves", 1f);
                    foliage = mixLinear(foliage, ivory, frost > 0.5f
                            ? cold * Math.clamp(GalneFenPipelines.tuneHost("snowLeavesBase", 0.72f), 0f, 1f)
                            : 0f);
                } else if (cold > 0f) {
                    // The non-linear path blends toward the same ivory (0xEC, 0xEE, 0xF4) directly
                    // in sRGB at 72% of the cold strength. Example: red 96 at cold 1 gives 96 +
                    // 140*0.72 = 196.8, which rounds to 197.
                    cold *= 0.72f;
                    int r = (foliage >> 16) & 0xFF;
                    int g = (foliage >> 8) & 0xFF;
                    int bl = foliage & 0xFF;
                    foliage = (Math.round(r + (0xEC - r) * cold) << 16)
                            | (Math.round(g + (0xEE - g) * cold) << 8)
                            | Math.round(bl + (0xF4 - bl) * cold);
                }
                // Multiplying by LEAF_SHADE scales each channel by 192/255; for example, 255
                // becomes 192.
                argb = mul(foliage & 0xFFFFFF, LEAF_SHADE);
            } else {
                // Blocks outside the canopy use the biome's grass colour at this column.
                argb = b.getGrassColor(x, z);
            }
            return to565(argb & 0xFFFFFF);
        }
        // Returned when the quad is untinted or the biome is unknown.
        return WHITE;
    }

    /** Whether leaf tinting is checked against the block colour's tint source. */
    private static final boolean CANOPY_TINT_FIX =
            !"false".equals(System.getProperty("galnefen.lod.canopyTintFix"));

    /**
     * Builds the entry for one state. It picks the first up-facing sprite for the top and a
     * north-facing sprite for the side, then falls back to unculled quads and to the top sprite in
     * turn.
     */
    private Entry compute(BlockState state) {
        try {
            BlockStateModel model = Minecraft.getInstance().getModelManager()
                    .getBlockStateModelSet().get(state);
            // A state without a model gets a sprite-less entry that carries only the flat colour.
            if (model == null) {
                return new Entry(NO_SPRITE, false, NO_SPRITE, false, mapColorFallback(state));
            }
            parts.clear();
            random.setSeed(42L);
            model.collectParts(random, parts);
            short top = NO_SPRITE;
            short side = NO_SPRITE;
            boolean topTinted = false;
            boolean sideTinted = false;
            boolean northTinted = false;
            for (BlockStateModelPart part : parts) {
                for (BakedQuad quad : part.getQuads(Direction.UP)) {
                    TextureAtlasSprite sprite = quad.materialInfo().sprite();
                    if (sprite == null) {
                        continue;
                    }
                    // Only the first up quad with a sprite sets the top, even across several
                    // parts.
                    if (top == NO_SPRITE) {
                        top = id(sprite);
                        topTinted = tinted(state, quad);
                    }
                }
                for (BakedQuad quad : part.getQuads(Direction.NORTH)) {
                    TextureAtlasSprite sprite = quad.materialInfo().sprite();
                    if (sprite == null) {
                        continue;
                    }
                    // northTinted records any tinted north quad, including ones that are not
                    // chosen as the side.
                    boolean tinted = tinted(state, quad);
                    if (tinted) {
                        northTinted = true;
                    }
                    // An untinted side quad replaces a tinted one.
                    if (side == NO_SPRITE || (sideTinted && !tinted)) {
                        side = id(sprite);
                        sideTinted = tinted;
                    }
                }
            }
            // Unculled quads (null direction) are tried in part order, and the first one with a
            // sprite becomes the top.
            if (top == NO_SPRITE) {
                // No upward face: take the first unculled quad.
                for (BlockStateModelPart part : parts) {
                    for (BakedQuad quad : part.getQuads(null)) {
                        TextureAtlasSprite sprite = quad.materialInfo().sprite();
                        if (sprite != null) {
                            top = id(sprite);
                            topTinted = tinted(state, quad);
                            break;
                        }
                    }
                    if (top != NO_SPRITE) {
                        break;
                    }
                }
            }
            // When there is no north face, the side reuses the top, which may itself be NO_SPRITE.
            if (side == NO_SPRITE) {
                side = top;
                sideTinted = topTinted;
            }
            // Better Grass: a tinted top with a tinted side quad carries the top sprite and its
            // tint down the sides.
            if (betterGrass() && northTinted && topTinted && top != NO_SPRITE) {
                side = top;
                sideTinted = true;
            }
            // Marks these sprite ids so that isIceSprite recognises them.
            if (isIce(state)) {
                if (top != NO_SPRITE) {
                    iceSprites.set(top);
                }
                if (side != NO_SPRITE) {
                    iceSprites.set(side);
                }
            }
            // Snow sprites are marked only when SNOW_FLAG is on, using the SNOW_BIT offset.
            if (SNOW_FLAG && isSnowBlock(state)) {
                if (top != NO_SPRITE) {
                    iceSprites.set(SNOW_BIT + top);
                }
                if (side != NO_SPRITE) {
                    iceSprites.set(SNOW_BIT + side);
                }
            }
            return new Entry(top, topTinted, side, sideTinted, mapColorFallback(state));
        } catch (RuntimeException e) {
            return new Entry(NO_SPRITE, false, NO_SPRITE, false, mapColorFallback(state));
        }
    }

    /** A tinted quad counts as tinted only if the block colours have a tint source for it
     *  (when the canopy tint fix is on). */
    private static boolean tinted(BlockState state, BakedQuad quad) {
        // Quads whose material is untinted are never tinted. With the fix off, every tinted quad
        // counts.
        if (!quad.materialInfo().isTinted()) {
            return false;
        }
        if (!CANOPY_TINT_FIX) {
            return true;
        }
        try {
            return Minecraft.getInstance().getBlockColors().getTintSource(state, quad.materialInfo().tintIndex())
                    != null;
        } catch (RuntimeException e) {
            // If the tint-source lookup fails, the quad's own tinted flag is trusted.
            return true;
        }
    }

    /**
     * Narrower than isCanopy: logs and chorus blocks are excluded.
     */
    private static boolean isLeaves(BlockState state) {
        return state.getBlock() instanceof LeavesBlock || state.is(BlockTags.LEAVES);
    }

    /** Id of a sprite, recording its rect, name and atlas the first time it is seen. */
    private short id(TextureAtlasSprite sprite) {
        // Sprites already in the table keep their id, so repeated models share one rect.
        Short known = ids.get(sprite);
        if (known != null) {
            return known;
        }
        // Id count writes slots count*4 to count*4+3. Example: count 512 with 2048 floats needs
        // 2052, so the array doubles to 4096.
        if ((count + 1) * 4 > rects.length) {
            rects = Arrays.copyOf(rects, rects.length * 2);
        }
        rects[count * 4] = sprite.getU0();
        rects[count * 4 + 1] = sprite.getV0();
        rects[count * 4 + 2] = sprite.getU1();
        rects[count * 4 + 3] = sprite.getV1();
        // Grown separately from rects but by the same factor from 512, so their capacities stay
        // matched.
        if (count >= names.length) {
            names = Arrays.copyOf(names, names.length * 2);
            atlases = Arrays.copyOf(atlases, atlases.length * 2);
        }
        names[count] = sprite.contents().name();
        atlases[count] = sprite.atlasLocation();
        ids.put(sprite, (short) count);
        // Post-increment returns the id just filled and advances the counter.
        return (short) count++;
    }

    static final boolean COVER_SPRITE_COLOUR =
            !"false".equals(System.getProperty("galnefen.lod.coverSpriteColour"));
    /**
     * Keyed by sprite id. Failures are stored as -1 too, so a bad texture is read only once.
     */
    private final ConcurrentHashMap<Short, Integer> spriteMeans = new ConcurrentHashMap<>();

    /** Cached mean colour of a sprite's texture, -1 when unknown. */
    public int spriteMean(short sprite) {
        if (sprite < 0) {
            return -1;
        }
        Integer cached = spriteMeans.get(sprite);
        if (cached != null) {
            return cached;
        }
        Identifier name;
        // names is written under the lock by id(), so it is read under the lock too. After clear()
        // resets count, stale ids read null and yield -1.
        synchronized (this) {
            name = sprite < count ? names[sprite] : null;
        }
        // The texture is read outside the lock. Two threads missing the same id may both read it,
        // and each puts its own result.
        int mean = name == null ? -1 : readMean(name);
        spriteMeans.put(sprite, mean);
        return mean;
    }

    /** Mean colour of the texture's mostly opaque texels (top square only), scaled so the
     *  brightest channel is 224; alpha holds the opaque share. -1 on any failure. */
    private static int readMean(Identifier name) {
        // Keeps the namespace and rewrites the path, so block/stone becomes
        // textures/block/stone.png.
        Identifier path = name.withPath(p -> "textures/" + p + ".png");
        try {
            Optional<Resource> resource = Minecraft.getInstance().getResourceManager().getResource(path);
            if (resource.isEmpty()) {
                return -1;
            }
            try (InputStream stream = resource.get().open(); NativeImage image = NativeImage.read(stream)) {
                int width = image.getWidth();
                // Only the top width-by-width square is scanned, so a strip of stacked frames
                // contributes just its first square.
                int height = Math.min(image.getHeight(), width);
                long red = 0L;
                long green = 0L;
                long blue = 0L;
                long opaque = 0L;
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        int pixel = image.getPixel(x, y);
                        // A texel counts when its alpha is at least 128. Its channels are summed,
                        // and it adds one to the opaque count.
                        if ((pixel >>> 24 & 0xFF) >= 128) {
                            red += (long) (pixel >> 16 & 0xFF);
                            green += (long) (pixel >> 8 & 0xFF);
                            blue += (long) (pixel & 0xFF);
                            opaque += 1L;
                        }
                    }
                }
                if (opaque == 0L) {
                    return -1;
                }
                float r = (float) red / opaque;
                float g = (float) green / opaque;
                float b = (float) blue / opaque;
                float max = Math.max(r, Math.max(g, b));
                // A near-black average has no usable brightest channel to scale from.
                if (max < 1.0f) {
                    return -1;
                }
                // Example: a mean of (100, 50, 25) gives a scale of 2.24, producing (224, 112,
                // 56). Alpha is the opaque share, so 128 of 256 texels gives 128.
                float scale = 224.0f / max;
                return Math.min(255, Math.round(255.0f * opaque / (width * height))) << 24
                        | Math.min(255, Math.round(r * scale)) << 16 | Math.min(255, Math.round(g * scale)) << 8
                        | Math.min(255, Math.round(b * scale));
            }
        } catch (Exception e) {
            return -1;
        }
    }

    /** The block's map colour, mid grey when it is black or unavailable. */
    private static int mapColorFallback(BlockState state) {
        try {
            // The map colour is queried with a null level and position. A result of zero, or any
            // failure, falls back to mid grey.
            int color = state.getMapColor(null, null).col & 0xFFFFFF;
            return color == 0 ? 0x808080 : color;
        } catch (RuntimeException e) {
            return 0x808080;
        }
    }

    /**
     * Per-channel product divided by 255, truncated. Example: 0xFF * 0xC0 / 255 = 192.
     */
    static int mul(int a, int b) {
        return (a >> 16 & 0xFF) * (b >> 16 & 0xFF) / 255 << 16 | (a >> 8 & 0xFF) * (b >> 8 & 0xFF) / 255 << 8
                | (a & 0xFF) * (b & 0xFF) / 255;
    }

    /**
     * Keeps the top 5, 6 and 5 bits of red, green and blue; any alpha is masked off. Example:
     * 0xECEEF4 becomes 29, 59 and 30.
     */
    public static short to565(int rgb) {
        return (short) ((rgb >> 19 & 0x1F) << 11 | (rgb >> 10 & 0x3F) << 5 | rgb >> 3 & 0x1F);
    }

    /**
     * Both colours are expanded to 8 bits, interpolated per channel, and re-packed. t = 0 returns
     * a and t = 1 returns b after the round trip.
     */
    public static short mix565(short a, short b, float t) {
        int from = from565(a);
        int to = from565(b);
        return to565(Math.round((from >> 16 & 0xFF) * (1.0f - t) + (to >> 16 & 0xFF) * t) << 16
                | Math.round((from >> 8 & 0xFF) * (1.0f - t) + (to >> 8 & 0xFF) * t) << 8
                | Math.round((from & 0xFF) * (1.0f - t) + (to & 0xFF) * t));
    }

    /**
     * Scales each field back to 0..255 with truncation. Example: a 5-bit value of 16 gives
     * 16*255/31 = 131.
     */
    public static int from565(short color) {
        int c = color & 0xFFFF;
        return (c >> 11 & 0x1F) * 255 / 31 << 16 | (c >> 5 & 0x3F) * 255 / 63 << 8 | (c & 0x1F) * 255 / 31;
    }

    private static final boolean POWDER_SNOW_SURFACE =
            !"false".equals(System.getProperty("galnefen.lod.powderSnowSurface"));

    private static final boolean SNOW_FLAG =
            !"false".equals(System.getProperty("galnefen.lod.snowFlag"));

    /** Better Grass: on unless disabled by property; the tune property can switch it off too. */
    public static boolean betterGrass() {
        // The static switches are read once. The tune property is read on every call; when it is
        // absent or not a number, Better Grass stays on.
        if (!BETTER_GRASS) {
            return false;
        }
        if (!BG_TUNE) {
            return true;
        }
        String raw = System.getProperty("galnefen.tune.betterGrass");
        try {
            return raw == null || Float.parseFloat(raw.trim()) > 0.5f;
        } catch (NumberFormatException e) {
            return true;
        }
    }

    private static final boolean BETTER_GRASS =
            !"false".equals(System.getProperty("galnefen.lod.betterGrass"));
    private static final boolean BG_TUNE =
            !"false".equals(System.getProperty("galnefen.lod.betterGrassTune"));

    /** Drop only the baked entries, keeping the sprite table and ids. */
    public void clearEntries() {
        // Not synchronised. It empties only the concurrent cache, leaving ids, rects, ice bits and
        // means valid.
        cache.clear();
    }

    /** Full invalidation, including the sprite ids the entries name. */
    public synchronized void clear() {
        // Ids restart at 0 and are reissued over the old names, atlases and rects slots. Means and
        // ice bits are cleared because they are keyed by those ids.
        cache.clear();
        ids.clear();
        count = 0;
        iceSprites.clear();
        spriteMeans.clear();
    }

    /** Re-read every recorded sprite's rect from the current atlas. Sprites that can no longer
     *  be found get a zero rect. Entries and sprite means are dropped. Returns the number of
     *  missing sprites. */
    public synchronized int refreshRects() {
        TextureManager textures = Minecraft.getInstance().getTextureManager();
        // The update works on a copy and swaps it in at the end, so the array a caller already
        // holds is not changed in place.
        float[] fresh = java.util.Arrays.copyOf(rects, rects.length);
        // The identity map is rebuilt from the sprites found in the current atlas. If two ids
        // resolve to one sprite, putIfAbsent keeps the lower id.
        ids.clear();
        int missing = 0;
        for (int i = 0; i < count; i++) {
            TextureAtlasSprite sprite = null;
            try {
                boolean known = names[i] != null && atlases[i] != null;
                // A missing record, or a texture that is not an atlas, leaves the sprite null, so
                // the id counts as missing.
                if (known && textures.getTexture(atlases[i]) instanceof TextureAtlas atlas) {
                    sprite = atlas.getSprite(names[i]);
                    if (sprite != null && !names[i].equals(sprite.contents().name())) {
                        // A sprite under a different name (the missing sprite) counts as missing.
                        sprite = null;
                    }
                }
            } catch (RuntimeException e) {
                sprite = null;
            }
            if (sprite == null) {
                // A zeroed rect keeps the id's slot but covers no texture area.
                fresh[i * 4] = 0;
                fresh[i * 4 + 1] = 0;
                fresh[i * 4 + 2] = 0;
                fresh[i * 4 + 3] = 0;
                missing++;
                continue;
            }
            fresh[i * 4] = sprite.getU0();
            fresh[i * 4 + 1] = sprite.getV0();
            fresh[i * 4 + 2] = sprite.getU1();
            fresh[i * 4 + 3] = sprite.getV1();
            ids.putIfAbsent(sprite, (short) i);
        }
        rects = fresh;
        // Entries and means are dropped, while the ice bits are kept because ids keep their
        // numbers.
        cache.clear();
        spriteMeans.clear();
        return missing;
    }

    /** The block atlas's missing sprite, used as an identity key for the current atlas. */
    public static Object atlasKey() {
        try {
            // Returns null when the block texture is not an atlas or the lookup fails.
            return Minecraft.getInstance().getTextureManager().getTexture(TextureAtlas.LOCATION_BLOCKS) instanceof TextureAtlas atlas
                    ? atlas.missingSprite() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
