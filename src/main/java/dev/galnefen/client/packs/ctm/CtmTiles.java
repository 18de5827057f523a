package dev.galnefen.client.packs.ctm;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.client.renderer.v1.mesh.MutableQuadView;
import net.fabricmc.fabric.api.client.renderer.v1.mesh.QuadEmitter;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.data.AtlasIds;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Picks the tile of each face for the connected-texture methods and retextures quads with it.
 *
 * <p>Tile indices follow the OptiFine CTM file format, with the face seen from outside and its
 * {@link #UDLR} directions as up, down, left and right of the texture.</p>
 */
final class CtmTiles {
    /** Up, down, left and right of each face, by ordinal, as the face's texture lies on it by default. */
    static final Direction[][] UDLR = {
            {Direction.SOUTH, Direction.NORTH, Direction.WEST, Direction.EAST},  // down
            {Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST},  // up
            {Direction.UP, Direction.DOWN, Direction.EAST, Direction.WEST},      // north
            {Direction.UP, Direction.DOWN, Direction.WEST, Direction.EAST},      // south
            {Direction.UP, Direction.DOWN, Direction.NORTH, Direction.SOUTH},    // west
            {Direction.UP, Direction.DOWN, Direction.SOUTH, Direction.NORTH}};   // east

    /** Side bits of {@link #joins}, in {@link #UDLR} order; corner c (UL, UR, DL, DR) is {@code 16 << c}. */
    private static final int U = 1, D = 2, L = 4, R = 8;

    /** The 47-tile index by joined sides (bits U, D, L, R) when no corner is notched. */
    private static final int[] SIDES = {0, 36, 12, 24, 3, 39, 15, 27, 1, 37, 13, 25, 2, 38, 14, 26};
    /** The 47-tile index with all four sides joined, by notched corners (bits UL, UR, DL, DR). */
    private static final int[] INNER = {26, 45, 44, 22, 33, 23, 35, 9, 32, 34, 10, 21, 11, 8, 20, 46};

    /**
     * Fetched on the first sprite lookup and cleared by atlasChanged. It is volatile so that the
     * reset reaches every thread reading it, as FACES is concurrent.
     */
    private static volatile TextureAtlas atlas;
    /** Sprite ids on each face of a block model, by face ordinal. */
    private static final Map<BlockStateModel, List<Set<Identifier>>> FACES = new ConcurrentHashMap<>();

    private CtmTiles() {}

    /** Drops the atlas, the face sprites and the rules' resolved sprites, all taken from the old atlas. */
    static void atlasChanged() {
        // All three come from one atlas, so they are dropped together; keeping any of them would
        // hand out sprites or UVs of the old atlas.
        atlas = null;
        FACES.clear();
        CtmRegistry.atlasChanged();
    }

    /**
     * Retextures {@code quad} with the tile of the first rule that matches it and has a tile for it;
     * overlay rules lay their tiles into {@code extraLayer} and let the next rules run. False drops
     * the quad, once {@code ctm_compact} has emitted its quarters into {@code extraLayer} instead.
     */
    static boolean apply(MutableQuadView quad, BlockAndTintGetter level, BlockPos pos, BlockState st, List<CtmRule> rules, QuadEmitter extraLayer) {
        Direction face = quad.nominalFace();
        // A quad with no nominal face, or whose sprite is not found, keeps its texture.
        TextureAtlasSprite from = face == null ? null : sprite(quad);
        if (from == null) return true;
        Identifier base = from.contents().name();
        for (CtmRule r : rules) {
            if (!matches(r, pos, st, face, base)) continue;
            if (r.overlay()) {
                // Overlays need a second layer; without one, an overlay rule is passed over.
                if (extraLayer != null) CtmOverlay.emit(r, quad, extraLayer, level, pos, st, face, base);
                continue;
            }
            Object[] tiles = CtmRegistry.sprites(r);
            int t = tile(r, level, pos, st, face, base);
            // A negative tile here means no ctm.<index> replacement, so the face is built from
            // quarters.
            if (r.method == CtmRule.Method.CTM_COMPACT && t < 0) {
                int[] q = quarters(quad, from, joins(r, level, pos, st, face, base, true));
                // When all four quarters want the same tile, the whole quad takes it and is not
                // split.
                if (q[0] == q[1] && q[1] == q[2] && q[2] == q[3]) {
                    t = q[0];
                } else if (extraLayer != null) {
                    // The quarters go to extraLayer and the quad itself is dropped. With no
                    // extraLayer, t stays negative and the rule is skipped below.
                    split(quad, from, tiles, q, extraLayer);
                    return false;
                }
            }
            // No tile, or <skip>, passes the face to the next rule; <default> keeps the texture.
            Object tile = t >= 0 && t < tiles.length ? tiles[t] : CtmRule.SKIP;
            if (tile == CtmRule.SKIP) continue;
            if (tile instanceof TextureAtlasSprite to) retexture(quad, from, to);
            return true;
        }
        // No rule claimed the face, so it keeps its texture.
        return true;
    }

    /** The index into {@link CtmRegistry#sprites} of the rule's tile for {@code face}, or -1 for none. */
    static int tile(CtmRule r, BlockAndTintGetter level, BlockPos pos, BlockState st, Direction face, Identifier base) {
        Direction[] d = UDLR[face.ordinal()];
        return switch (r.method) {
            // ctm47 returns 0 to 46, and CTM_COMPACT indexes compactReplace with it, so that array
            // needs 47 entries.
            case CTM, OVERLAY_CTM -> ctm47(joins(r, level, pos, st, face, base, true));
            // ctm.<index>=<tile> replaces the whole face; otherwise apply() lays quarters.
            case CTM_COMPACT -> r.compactReplace == null ? -1 : r.compactReplace[ctm47(joins(r, level, pos, st, face, base, true))];
            // Corners are not looked up, because the line methods read only the side bits.
            case HORIZONTAL, VERTICAL, HORIZONTAL_VERTICAL, VERTICAL_HORIZONTAL -> lines(r.method, joins(r, level, pos, st, face, base, false));
            // Side faces of a block with a joined block on top.
            case TOP -> face.getAxis() != Direction.Axis.Y && joined(r, level, pos.relative(Direction.UP), st, face, base) ? 0 : -1;
            case RANDOM, OVERLAY_RANDOM -> random(r, level, pos, st, face);
            // Column along the face's right, row along its down.
            case REPEAT, OVERLAY_REPEAT -> Math.floorMod(along(pos, d[3]), r.width) + Math.floorMod(along(pos, d[1]), r.height) * r.width;
            case FIXED, OVERLAY_FIXED -> 0;
            default -> -1; // plain overlay is laid by CtmOverlay
        };
    }

    /**
     * Whether {@code other} at {@code pos} joins {@code self} as the rule's connect says. With inner
     * seams a neighbour does not join when a joining block sits in front of it, so the inner corner
     * keeps its seam.
     */
    static boolean connects(CtmRule r, BlockAndTintGetter level, BlockPos pos, BlockState self, BlockState other, Direction face, Identifier base) {
        if (!same(r, level, pos, self, other, face, base)) return false;
        BlockPos front = pos.relative(face);
        return !r.innerSeams || !same(r, level, front, self, level.getBlockState(front), face, base);
    }

    private static boolean same(CtmRule r, BlockAndTintGetter level, BlockPos pos, BlockState self, BlockState other, Direction face, Identifier base) {
        return switch (r.connect) {
            case BLOCK -> other.getBlock() == self.getBlock();
            // Block states are single shared instances per property set, so == compares them
            // fully.
            case STATE -> other == self;
            // TILE joins any block whose model shows base on the same face, whatever the block is.
            case TILE -> faceTiles(level, pos, other, face).contains(base);
        };
    }

    private static boolean joined(CtmRule r, BlockAndTintGetter level, BlockPos p, BlockState st, Direction face, Identifier base) {
        return connects(r, level, p, st, level.getBlockState(p), face, base);
    }

    /** Sprite ids on {@code face} of the model of {@code state}: quads culled by that face and unculled ones facing it. */
    static Set<Identifier> faceTiles(BlockAndTintGetter level, BlockPos pos, BlockState state, Direction face) {
        BlockStateModel model = Minecraft.getInstance().getModelManager().getBlockStateModelSet().get(state);
        // This is cached per model, so states sharing a model share one entry, and the entry stays
        // until atlasChanged clears it.
        return FACES.computeIfAbsent(model, m -> {
            List<BlockStateModelPart> parts = new ArrayList<>();
            // A fixed seed, as CtmRegistry.spritesOf, so models with random variants answer alike.
            m.collectParts(RandomSource.create(42), parts);
            List<Set<Identifier>> faces = new ArrayList<>();
            for (Direction d : Direction.values()) {
                Set<Identifier> ids = new HashSet<>();
                for (BlockStateModelPart part : parts) {
                    for (BakedQuad q : part.getQuads(d)) ids.add(q.materialInfo().sprite().contents().name());
                    for (BakedQuad q : part.getQuads(null)) if (q.direction() == d) ids.add(q.materialInfo().sprite().contents().name());
                }
                faces.add(ids);
            }
            return faces;
        }).get(face.ordinal());
    }

    // --- matching -----------------------------------------------------------

    /** Whether the rule reaches this face: its faces, block, tile, heights and biomes. */
    private static boolean matches(CtmRule r, BlockPos pos, BlockState st, Direction face, Identifier base) {
        int y = pos.getY();
        // minY and maxY bound every rule; heights narrows that further to any one of its inclusive
        // ranges.
        if (!r.faces.contains(face) || y < r.minY || y > r.maxY) return false;
        // A null matchBlocks or matchTiles puts no limit on that part.
        if (r.matchBlocks != null && !r.matchesBlock(st) || r.matchTiles != null && !r.matchTiles.contains(base)) return false;
        if (r.heights != null && r.heights.stream().noneMatch(b -> y >= b[0] && y <= b[1])) return false;
        // biomesNeg turns the list into one of excluded biomes.
        return r.biomes == null || r.biomes.contains(biome(pos)) != r.biomesNeg;
    }

    /** The path of the biome at {@code pos}, as the rules store biome names, or null. */
    private static String biome(BlockPos pos) {
        ClientLevel level = Minecraft.getInstance().level;
        // Only the path is kept, so biomes of different namespaces with one path are not told
        // apart.
        return level == null ? null : level.getBiome(pos).unwrapKey().map(k -> k.identifier().getPath()).orElse(null);
    }

    // --- tile choice --------------------------------------------------------

    /**
     * Bits of the neighbours in the face's plane that join: sides U, D, L, R, and with
     * {@code corners} each corner whose two sides both join.
     */
    private static int joins(CtmRule r, BlockAndTintGetter level, BlockPos pos, BlockState st, Direction face, Identifier base, boolean corners) {
        Direction[] d = UDLR[face.ordinal()];
        int j = 0;
        // Bit i stands for d[i], which gives U = 1, D = 2, L = 4, R = 8.
        for (int i = 0; i < 4; i++) if (joined(r, level, pos.relative(d[i]), st, face, base)) j |= 1 << i;
        for (int c = 0; corners && c < 4; c++) {
            // c = 0..3 gives (a, b) = (0,2), (0,3), (1,2), (1,3): UL, UR, DL, DR.
            int a = c >> 1, b = 2 + (c & 1); // up or down, then left or right
            // The diagonal is only looked up when both its sides join, so a diagonal block alone
            // never sets a corner bit.
            if ((j >> a & j >> b & 1) != 0 && joined(r, level, pos.relative(d[a]).relative(d[b]), st, face, base)) j |= 16 << c;
        }
        return j;
    }

    /** The 47-tile index: the joined sides give the shape, and a corner whose sides join but which does not is notched. */
    private static int ctm47(int j) {
        int n = 0;
        // n gets bit c for each corner whose two sides join but whose corner bit is clear.
        // Example: all four sides joined (SIDES[15] = 26) with only UL missing gives n = 1, so
        // INNER[1] = 45.
        for (int c = 0; c < 4; c++) if ((j >> (c >> 1) & j >> 2 + (c & 1) & 1) != 0 && (j & 16 << c) == 0) n |= 1 << c;
        int s = SIDES[j & 15];
        // Two-sided shapes have one possible notch; three-sided shapes pick by their two corners;
        // four-sided shapes pick by all four through INNER.
        return n == 0 ? s : switch (s) {
            case 13 -> 4;
            case 15 -> 5;
            case 37 -> 16;
            case 39 -> 17;
            case 14 -> new int[] {14, 31, 29, 7}[n >> 2];                  // down, left, right: DL, DR
            case 38 -> new int[] {38, 40, 42, 18}[n];                      // up, left, right: UL, UR
            case 25 -> new int[] {25, 28, 30, 6}[n >> 1 & 1 | n >> 2 & 2]; // up, down, right: UR, DR
            case 27 -> new int[] {27, 43, 41, 19}[n & 1 | n >> 1 & 2];     // up, down, left: UL, DL
            default -> INNER[n];
        };
    }

    /**
     * Horizontal: 0 joined right only, 1 both sides, 2 left only, 3 neither; vertical the same
     * with up for right and down for left. The combined methods take the second axis as 4-6 when
     * the first joins nothing.
     */
    private static int lines(CtmRule.Method m, int j) {
        int h = line(j, L, R), v = line(j, D, U);
        return switch (m) {
            case HORIZONTAL -> h;
            case VERTICAL -> v;
            // Example: with no left or right join (h = 3) and a join above only (v = 0),
            // HORIZONTAL_VERTICAL gives tile 4.
            case HORIZONTAL_VERTICAL -> h != 3 || v == 3 ? h : 4 + v;
            // VERTICAL_HORIZONTAL is the only method that reaches the default.
            default -> v != 3 || h == 3 ? v : 4 + h;
        };
    }

    private static int line(int j, int lo, int hi) {
        return (j & lo) != 0 ? (j & hi) != 0 ? 1 : 2 : (j & hi) != 0 ? 0 : 3;
    }

    /**
     * ctm_compact: the tile of the quarter at each vertex, by its quadrant of the base sprite: 0
     * when neither of its two sides joins, 3 when only left or right does, 2 when only up or down
     * does, 1 when both and their corner do, 4 when both do but the corner does not.
     */
    private static int[] quarters(MutableQuadView quad, TextureAtlasSprite from, int j) {
        // u and v end up as the quad's UV centre, the mean of its four vertices.
        float u = 0, v = 0;
        for (int k = 0; k < 4; k++) {
            u += quad.u(k) / 4;
            v += quad.v(k) / 4;
        }
        int[] q = new int[4];
        for (int k = 0; k < 4; k++) {
            // The quarter's centre lies halfway between vertex k and the quad's centre.
            int c = (quad.v(k) + v > from.getV0() + from.getV1() ? 2 : 0) | (quad.u(k) + u > from.getU0() + from.getU1() ? 1 : 0);
            boolean lr = (j & ((c & 1) != 0 ? R : L)) != 0, ud = (j & ((c & 2) != 0 ? D : U)) != 0;
            // Example: an upper-left quarter with L joined and U not gives lr true, ud false, and
            // so tile 3.
            q[k] = lr ? ud ? (j & 16 << c) != 0 ? 1 : 4 : 3 : ud ? 2 : 0;
        }
        return q;
    }

    /**
     * A tile fixed per position, by weight: a hash of the position (of the lowest block of the
     * column of its kind when linked) and of the face as far as the symmetry tells faces apart, rehashed
     * randomLoops times.
     */
    private static int random(CtmRule r, BlockAndTintGetter level, BlockPos pos, BlockState st, Direction face) {
        while (r.linked && level.getBlockState(pos.below()).getBlock() == st.getBlock()) pos = pos.below();
        // Faces that the symmetry does not tell apart start from the same value: OPPOSITE pairs
        // faces by ordinal >> 1, and ALL uses 6 for every face.
        int h = switch (r.symmetry) {
            case NONE -> face.ordinal();
            case OPPOSITE -> face.ordinal() >> 1;
            case ALL -> 6;
        };
        // Each coordinate is mixed in at its own step, so swapping x and z generally changes the
        // hash.
        h = mix(mix(mix(h + pos.getX()) + pos.getY()) + pos.getZ());
        for (int i = 0; i < r.randomLoops; i++) h = mix(h);
        // The sign bit is cleared so that % gives a non-negative index.
        h &= Integer.MAX_VALUE;
        int total = 0;
        for (int i = 0; i < r.tiles.size(); i++) total += weight(r, i);
        // When every weight is zero, the pick is even across the tiles.
        if (total <= 0) return h % r.tiles.size();
        h %= total;
        // This walks the running weights, and h < total ensures a return. Example: weights 3, 1
        // and h = 3 give 0, then -1, so tile 1.
        for (int i = 0; ; i++) if ((h -= weight(r, i)) < 0) return i;
    }

    /** A tile's weight; tiles past the end of the weights weigh 1. */
    private static int weight(CtmRule r, int i) {
        // A negative weight counts as 0 in both the total and the walk.
        return r.weights == null || i >= r.weights.length ? 1 : Math.max(0, r.weights[i]);
    }

    private static int mix(int h) {
        h = (h ^ h >>> 16) * 0x85ebca6b;
        h = (h ^ h >>> 13) * 0xc2b2ae35;
        return h ^ h >>> 16;
    }

    /** The block's coordinate along {@code d}; -c-1 along negative x and z and -y down, as the format counts them. */
    private static int along(BlockPos p, Direction d) {
        int c = p.getX() * d.getStepX() + p.getY() * d.getStepY() + p.getZ() * d.getStepZ();
        // Along WEST, x = 0 gives -1 and x = -1 gives 0, so no two blocks share a value.
        return d.getStepX() + d.getStepZ() < 0 ? c - 1 : c;
    }

    // --- quads --------------------------------------------------------------

    private static TextureAtlasSprite sprite(MutableQuadView quad) {
        // The field is read once into a local, so an atlasChanged between the check and the use
        // cannot leave it null.
        TextureAtlas blocks = atlas;
        if (blocks == null) atlas = blocks = Minecraft.getInstance().getAtlasManager().getAtlasOrThrow(AtlasIds.BLOCKS);
        return blocks.spriteFinder().find(quad);
    }

    /** Moves the quad's UVs from their place in {@code from} to the same place in {@code to}. */
    private static void retexture(MutableQuadView quad, TextureAtlasSprite from, TextureAtlasSprite to) {
        // The UVs are scaled, not just offset, so the quad's part of from lands on the same part
        // of a tile of any size. Example: the left half of from maps to the left half of to.
        float su = (to.getU1() - to.getU0()) / (from.getU1() - from.getU0());
        float sv = (to.getV1() - to.getV0()) / (from.getV1() - from.getV0());
        for (int v = 0; v < 4; v++) {
            quad.uv(v, to.getU0() + (quad.u(v) - from.getU0()) * su, to.getV0() + (quad.v(v) - from.getV0()) * sv);
        }
        // The animated flag follows the new sprite, not the base.
        quad.animated(to.contents().isAnimated());
    }

    /** Emits the quarter of {@code quad} at each vertex with its tile; a quarter without a sprite keeps the base texture. */
    private static void split(MutableQuadView quad, TextureAtlasSprite from, Object[] tiles, int[] q, QuadEmitter out) {
        for (int c = 0; c < 4; c++) {
            // Each quarter starts as a copy of the whole quad, then has its positions and UVs
            // pulled toward vertex c.
            out.copyFrom(quad);
            // Vertex k of the quarter at vertex c lies halfway from vertex c to vertex k.
            for (int k = 0; k < 4; k++) {
                out.pos(k, (quad.posByIndex(k, 0) + quad.posByIndex(c, 0)) / 2,
                        (quad.posByIndex(k, 1) + quad.posByIndex(c, 1)) / 2,
                        (quad.posByIndex(k, 2) + quad.posByIndex(c, 2)) / 2);
                // The UVs are halved the same way, so the quarter keeps its part of the base
                // texture until retexture moves it.
                out.uv(k, (quad.u(k) + quad.u(c)) / 2, (quad.v(k) + quad.v(c)) / 2);
            }
            // q[c] runs 0 to 4, so tiles needs at least five entries.
            if (tiles[q[c]] instanceof TextureAtlasSprite to) retexture(out, from, to);
            out.emit();
        }
    }
}
