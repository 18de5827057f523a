/*
 * Lays overlay tiles on top of a block face. For methods other than OVERLAY it emits the single
 * tile that CtmTiles picks. For OVERLAY it checks the four in-plane neighbours and the four
 * diagonals of the face, builds a 4-bit mask of the sides that need an edge, and turns that mask
 * and any qualifying corners into indices into the rule's resolved sprite array. Each chosen tile
 * becomes a full-face quad, tinted by a colour from the rule's tint block when it has one. The
 * checks applies, same and diagonal share the rule's connect and match filters.
 */
package dev.galnefen.client.packs.ctm;

import java.util.Set;

import net.fabricmc.fabric.api.client.renderer.v1.mesh.MutableQuadView;
import net.fabricmc.fabric.api.client.renderer.v1.mesh.QuadAtlas;
import net.fabricmc.fabric.api.client.renderer.v1.mesh.QuadEmitter;
import net.fabricmc.fabric.api.util.TriState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Emits overlay tiles for the overlay methods, laid as full-face quads on top of the base face.
 */
final class CtmOverlay {
    /**
     * Bit weights for the side order built below. Side index s sets bit 1 << s, so LEFT, DOWN,
     * RIGHT and UP are 1, 2, 4 and 8, and each switch case is their sum; for example, case 3 is
     * LEFT plus DOWN.
     */
    private static final int LEFT  = 1;
    private static final int DOWN  = 2;
    private static final int RIGHT = 4;
    private static final int UP    = 8;

    private CtmOverlay() {}

    static void emit(CtmRule r, MutableQuadView baseQuad, QuadEmitter out, BlockAndTintGetter level, BlockPos pos, BlockState st, Direction face, Identifier base) {
        // Entries here that are not atlas sprites are passed along but skipped by quad.
        Object[] tiles = CtmRegistry.sprites(r);

        // Every method other than OVERLAY takes this branch; a negative or too-large index from
        // CtmTiles.tile emits nothing.
        if (r.method != CtmRule.Method.OVERLAY) {
            /* other overlay methods lay a single chosen tile */
            int tile = CtmTiles.tile(r, level, pos, st, face, base);
            if (tile >= 0 && tile < tiles.length)
                quad(r, baseQuad, out, face, tiles[tile], 0);
            return;
        }

        // Edges are drawn only on faces whose corners all sit at 0 or 1 within the face plane, so
        // the side of a slab gets no OVERLAY tiles.
        if (!unitSquare(baseQuad, face)) return; /* non-regular face */

        // UDLR is indexed by face ordinal; reordering it below makes side index s agree with the
        // bit weights above.
        Direction[] u = CtmTiles.UDLR[face.ordinal()];
        Direction[] side = {    u[2] /* LEFT  */, u[1] /* DOWN  */,
                                    u[3] /* RIGHT */, u[0] /* UP    */ };
        BlockState[] sides = new BlockState[4];
        int hasSides = 0;
        for (int s = 0; s < 4; s++) {
            BlockPos p = pos.relative(side[s]);

            // A neighbour whose block in front of this face is solid-render is skipped: its bit
            // stays clear and sides[s] stays null, which same treats as no match.
            if (level.getBlockState(p.relative(face)).isSolidRender()) continue; /* covered */

            sides[s] = level.getBlockState(p);
            if (applies(r, level, st, p, sides[s], face, base)) hasSides |= 1 << s;
        }

        int[] corners = new int[4];
        int  totalCorners = 0;
        // Each mask value adds fixed edge tiles, then corner tiles only where a diagonal
        // qualifies; the numbers index the rule's tile array.
        switch (hasSides) {
            case 0 /* no sides */: /* inner corners only */
                // With no edges, a corner tile is added where either of its two flanking side
                // blocks matches the rule and the diagonal block between them gets an edge.
                boolean corner0 = same(r, level, pos.relative(side[0]), sides[0], face);
                boolean corner1 = same(r, level, pos.relative(side[1]), sides[1], face);
                boolean corner2 = same(r, level, pos.relative(side[2]), sides[2], face);
                boolean corner3 = same(r, level, pos.relative(side[3]), sides[3], face);

                /* bottom left */
                if ((corner0 || corner1) && diagonal(r, level, pos, st, face, base, side[0], side[1]))
                    corners[totalCorners++] = 2;
                /* bottom right */
                if ((corner1 || corner2) && diagonal(r, level, pos, st, face, base, side[1], side[2]))
                    corners[totalCorners++] = 0;
                /* top right */
                if ((corner2 || corner3) && diagonal(r, level, pos, st, face, base, side[2], side[3]))
                    corners[totalCorners++] = 14;
                /* top left */
                if ((corner3 || corner0) && diagonal(r, level, pos, st, face, base, side[3], side[0]))
                    corners[totalCorners++] = 16;
                break;
            case 1 /* L */:
                // oneSide gets the side opposite the edge (here s = 2, RIGHT, for a LEFT edge)
                // plus that side's two neighbours, so the corners it checks are the two away from
                // the edge.
                totalCorners = oneSide(r, level, pos, st, face, base, sides, side,
                        1, 2, 3,
                        9, 0, 14,
                        corners, totalCorners);
                break;
            case 2 /* D */:
                totalCorners = oneSide(r, level, pos, st, face, base, sides, side,
                        2, 3, 0,
                        1, 14, 16,
                        corners, totalCorners);
                break;
            case 3 /* LD */:
                // Two adjacent edges add one tile, and only the corner diagonal to them, between
                // sides 2 and 3 (RIGHT and UP), can add another.
                corners[totalCorners++] = 4;
                totalCorners = corner(r, level, pos, st, face, base, sides, side, 2, 3, 14, corners, totalCorners);
                break;
            case 4 /* R */:
                totalCorners = oneSide(r, level, pos, st, face, base, sides, side,
                        3, 0, 1,
                        7, 16, 2,
                        corners, totalCorners);
                break;
            case 5 /* LR */:
                // Opposite edges touch every corner, so only the two edge tiles are added.
                corners[totalCorners++] = 9;
                corners[totalCorners++] = 7;
                break;
            case 6 /* DR */:
                corners[totalCorners++] = 3;
                totalCorners = corner(r, level, pos, st, face, base, sides, side, 3, 0, 16, corners, totalCorners);
                break;
            case 7 /* LDR */:
                // Three or four edges use a single tile with no corner checks.
                corners[totalCorners++] = 5;
                break;
            case 8 /* U */:
                totalCorners = oneSide(r, level, pos, st, face, base, sides, side,
                        0, 1, 2,
                        15, 2, 0,
                        corners, totalCorners);
                break;
            case 9 /* LU */:
                corners[totalCorners++] = 11;
                totalCorners = corner(r, level, pos, st, face, base, sides, side, 1, 2, 0, corners, totalCorners);
                break;
            case 10 /* DU */:
                corners[totalCorners++] = 1;
                corners[totalCorners++] = 15;
                break;
            case 11 /* LDU */:
                corners[totalCorners++] = 6;
                break;
            case 12 /* RU */:
                corners[totalCorners++] = 10;
                totalCorners = corner(r, level, pos, st, face, base, sides, side, 0, 1, 2, corners, totalCorners);
                break;
            case 13 /* LRU */:
                corners[totalCorners++] = 13;
                break;
            case 14 /* DRU */:
                corners[totalCorners++] = 12;
                break;
            case 15 /* all sides */:
                corners[totalCorners++] = 8;
                break;
        }

        // Worked out once per call and only when the rule has a tint block; 0 means untinted, so
        // quad falls back to the rule's tint index.
        int tint = r.tintBlock != null ? tintOf(r, level, pos) : 0;
        for (int t = 0; t < totalCorners; t++) {
            // Indices past the end of the tile array are skipped, so a rule with too few tiles
            // drops that tile instead of failing.
            if (corners[t] >= tiles.length) continue;

            quad(r, baseQuad, out, face, tiles[corners[t]], tint);
        }
    }


    /** Opaque colour of the rule's tint block at {@code pos}, or 0 when it has none. */
    private static int tintOf(CtmRule r, BlockAndTintGetter level, BlockPos pos) {
        try {
            // A tint index of -1 is clamped to 0 for the lookup. OR-ing in full alpha makes any
            // colour that is found non-zero, so 0 only means no source or a RuntimeException.
            BlockTintSource source = Minecraft.getInstance().getBlockColors()
                    .getTintSource(r.tintBlock, Math.max(0, r.tintIndex));
            return source == null ? 0 : 0xff000000 | source.colorInWorld(r.tintBlock, level, pos);
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /**
     * Adds corner when either side sA or sB matches the rule and the diagonal between them gets an
     * edge; returns the new count, which callers store as their running total.
     */
    private static int corner(CtmRule r, BlockAndTintGetter level, BlockPos pos, BlockState st, Direction face, Identifier base, BlockState[] sides, Direction[] side, int sA, int sB, int corner, int[] corners, int total) {
        if ((same(r, level, pos.relative(side[sA]), sides[sA], face) || same(r, level, pos.relative(side[sB]), sides[sB], face))
                && diagonal(r, level, pos, st, face, base, side[sA], side[sB])
           ) corners[total++] = corner;

        return total;
    }

    /**
     * Always adds the edge tile side1. corner1 lies between sA and s, and corner2 between s and
     * sB; when side s matches, both may qualify, otherwise each needs its own flanking side to
     * match.
     */
    private static int oneSide(CtmRule r, BlockAndTintGetter level, BlockPos pos, BlockState st, Direction face, Identifier base, BlockState[] sides, Direction[] side, int sA, int s, int sB, int side1, int corner1, int corner2, int[] corners, int total) {
        boolean same0, same1;
        if (same(r, level, pos.relative(side[s]), sides[s], face)) {
            same0 = same1 = true;
        } else {
            same0 = same(r, level, pos.relative(side[sA]), sides[sA], face);
            same1 = same(r, level, pos.relative(side[sB]), sides[sB], face);
        }

        corners[total++] = side1;

        if (same0 && diagonal(r, level, pos, st, face, base, side[sA], side[s]))
            corners[total++] = corner1;

        if (same1 && diagonal(r, level, pos, st, face, base, side[s], side[sB]))
            corners[total++] = corner2;

        return total;
    }




    /** Whether the full block at {@code pos} passes the connect filters and is not connected to this one, so an edge is drawn toward it. */
    private static boolean applies(CtmRule r, BlockAndTintGetter level, BlockState st, BlockPos pos, BlockState at, Direction face, Identifier base) {
        // Blocks without a full collision shape never get an edge.
        if (!at.isCollisionShapeFullBlock(level, pos))
            return false;

        // A null filter accepts every block; the tile filter passes when any tile on the
        // neighbour's face is listed.
        if (r.connectBlocks           != null && !CtmRule.matches(r.connectBlocks, at))
            return false;

        if (r.connectTiles            != null &&  !any(r.connectTiles, CtmTiles.faceTiles(level, pos, at, face)))
            return false;

        return !CtmTiles.connects(r, level, pos, st, at, face, base);
    }

    /** Whether the block at {@code pos} passes the rule's {@link CtmRule#matchBlocks} and {@link CtmRule#matchTiles} filters. */
    private static boolean same(CtmRule r, BlockAndTintGetter level, BlockPos pos, BlockState at, Direction face) {
        // A null state marks a side that was skipped as covered.
        if (at == null) return false;

        if (r.matchBlocks != null && !CtmRule.matches(r.matchBlocks, at))
            return false;

        if (r.matchTiles != null && !any(r.matchTiles, CtmTiles.faceTiles(level, pos, at, face)))
            return false;

        return true;
    }

    /** Whether the diagonal block {@link #applies applies} and its front is not covered by a solid block. */
    private static boolean diagonal(CtmRule r, BlockAndTintGetter level, BlockPos pos, BlockState st, Direction face, Identifier base, Direction a, Direction b) {
        BlockPos corner = pos.relative(a).relative(b);
        if (!applies(r, level, st, corner, level.getBlockState(corner), face, base))
            return false;

        return !level.getBlockState(corner.relative(face)).isSolidRender();
    }

    private static boolean any(Set<Identifier> a, Set<Identifier> b) {
        // Returns true as soon as one element of b is in a; an empty b gives false.
        for (Identifier t : b) if (a.contains(t)) return true;
        return false;
    }

    /**
     * Emit a full-size quad on {@code face} showing {@code tile}, in the cutout or translucent layer, tinted either
     * with {@code tint} (when non-zero) or through the rule's tint index.
     */
    private static void quad(CtmRule r, MutableQuadView baseQuad, QuadEmitter out, Direction face, Object tile, int tint) {
        if (!(tile instanceof TextureAtlasSprite sprite))
            return;

        // Clearing first keeps data from the previous quad out of this one; square then sets a
        // full 0 to 1 face at zero depth.
        out.clear();
        out.square(face, 0, 0, 1, 1, 0);

        // Vertices map to the sprite's corners in order, so the whole tile covers the face.
        out.uv(0, sprite.getU0(), sprite.getV0());
        out.uv(1, sprite.getU0(), sprite.getV1());
        out.uv(2, sprite.getU1(), sprite.getV1());
        out.uv(3, sprite.getU1(), sprite.getV0());

        out.atlas(QuadAtlas.BLOCK);
        out.animated(sprite.contents().isAnimated());
        out.chunkLayer(r.translucent ? ChunkSectionLayer.TRANSLUCENT : ChunkSectionLayer.CUTOUT);
        // Sharing the base quad's cull face culls the overlay together with its base face.
        out.cullFace(baseQuad.cullFace());
        // With an explicit colour, the tint index is -1 and the colour goes into the vertex colour
        // so it is not tinted twice; otherwise the vertex colour is -1 (white) and the rule's tint
        // index applies.
        out.tintIndex(tint != 0 ? -1 : r.tintIndex);
        out.ambientOcclusion(TriState.DEFAULT);
        for (int v = 0; v < 4; v++) {
            out.color(v, tint != 0 ? tint : -1);
            out.lightmap(v, 0);
        }

        out.emit();
    }

    /** {@code true} iff every corner has coordinate 0 or 1 along both axes of {@code face}. */
    private static boolean unitSquare(MutableQuadView quad, Direction face) {
        int a, b;
        // Picks the two in-plane coordinate indices (0 = x, 1 = y, 2 = z): an X face checks y and
        // z, a Y face x and z, and a Z face y and x.
        switch (face.getAxis()) {
            case X -> { a = 1; b = 2; }
            case Y -> { a = 0; b = 2; }
            default -> { a = 1; b = 0; }
        }
        for (int v = 0; v < 4; v++) {
            if (!onEdge(quad.posByIndex(v, a)) || !onEdge(quad.posByIndex(v, b))) return false;
        }
        return true;
    }

    private static boolean onEdge(float coordinate) {
        // Within 1e-4 of 0 or 1 counts as on the edge: 0.99995 passes and 0.5 fails.
        return Math.abs(coordinate)        < 1e-4f
                || Math.abs(coordinate - 1f) < 1e-4f;
    }
}
