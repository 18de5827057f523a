package dev.galnefen.client.gpu;

/**
 * A periodic 3D value noise and the atlas of its slices, for the cloud shaders. Lattice values are hashed from the
 * corner coordinates masked to {@link #CELLS}, so the field repeats every {@link #CELLS} cells on each axis, and are
 * blended with a smoothstep fade. Pure and deterministic: the same input always gives the same sample.
 */
public final class CloudNoise {

    /** Cells per noise period along each axis. */
    public static final int CELLS = 16;

    /** Texels per cell along each axis. */
    public static final int TEXELS_PER_CELL = 4;

    /** Side of one tile's block in texels — one full noise period. */
    public static final int SIZE = CELLS * TEXELS_PER_CELL;

    /** Tiles per atlas row and column; each of the {@code TILES * TILES} tiles is one depth slice. */
    public static final int TILES = 8;

    /** One-texel gutter around each tile block, holding the wrapped neighbour values. */
    public static final int PAD = 1;

    /** Tile side including its gutter, and the atlas side — a square {@link #TILES}×{@link #TILES} grid of those. */
    public static final int TILE = SIZE + 2 * PAD;
    public static final int ATLAS = TILES * TILE;

    private CloudNoise() {
    }

    /**
     * The lattice value at one corner, in [0, 1). Masking each corner to {@link #CELLS} is what makes
     * {@link #sample} periodic.
     */
    private static float lattice(final int ix, final int iy, final int iz) {
        final int x = ix & (CELLS - 1);
        final int y = iy & (CELLS - 1);
        final int z = iz & (CELLS - 1);
        // Masked corners lie in 0..15, so corner 16 hashes like corner 0; this is what closes the
        // period.
        int h = (x * 0x8DA6B343) ^ (y * 0xD8163841) ^ (z * 0xCB1AB31F);
        h ^= h >>> 13;
        h *= 0x5BD1E995;
        h ^= h >>> 15;
        // The low 24 bits over 2^24 give a value in [0, 1), for example 0x800000 gives 0.5.
        return (h & 0x00FFFFFF) / 16777216f;
    }

    /** Smoothstep fade curve {@code 3t^2-2t^3}. */
    private static float smooth(final float t) {
        // The curve's slope is zero at 0 and 1, so neighbouring cells meet without a crease.
        return t * t * (3f - 2f * t);
    }

    /** The periodic field at a cell coordinate, [0, 1]; the input may itself be fractional. */
    public static float sample(final float cx, final float cy, final float cz) {
        final int x0 = (int) Math.floor(cx);
        final int y0 = (int) Math.floor(cy);
        final int z0 = (int) Math.floor(cz);
        final float fx = smooth(cx - x0);
        final float fy = smooth(cy - y0);
        final float fz = smooth(cz - z0);
        final float c000 = lattice(x0, y0, z0);
        final float c100 = lattice(x0 + 1, y0, z0);
        final float c010 = lattice(x0, y0 + 1, z0);
        final float c110 = lattice(x0 + 1, y0 + 1, z0);
        final float c001 = lattice(x0, y0, z0 + 1);
        final float c101 = lattice(x0 + 1, y0, z0 + 1);
        final float c011 = lattice(x0, y0 + 1, z0 + 1);
        final float c111 = lattice(x0 + 1, y0 + 1, z0 + 1);
        final float x00 = c000 + (c100 - c000) * fx;
        final float x10 = c010 + (c110 - c010) * fx;
        final float x01 = c001 + (c101 - c001) * fx;
        final float x11 = c011 + (c111 - c011) * fx;
        // Trilinear blend of the eight corners with the faded weights; the x-then-y results are
        // lerped along z.
        return (x00 + (x10 - x00) * fy) + ((x01 + (x11 - x01) * fy) - (x00 + (x10 - x00) * fy)) * fz;
    }

    /**
     * The R8 atlas: {@code TILES * TILES} gutter-padded {@link #TILE}×{@link #TILE} tiles in a square grid, one per
     * depth slice, sampled at texel centres.
     */
    public static byte[] atlas() {
        final byte[] out = new byte[ATLAS * ATLAS];
        // A step of 0.25 cells per texel; a texel centre at index 3 samples cell coordinate 0.875.
        final float step = 1f / TEXELS_PER_CELL;
        for (int t = 0; t < TILES * TILES; t++) {
            final int ox = (t % TILES) * TILE;
            final int oy = (t / TILES) * TILE;
            for (int py = 0; py < TILE; py++) {
                // Gutter row 0 maps to SIZE - 1 = 63 and row TILE - 1 maps back to 0, wrapping the
                // period.
                final int iy = Math.floorMod(py - PAD, SIZE);
                for (int px = 0; px < TILE; px++) {
                    // The block and its gutter get the wrapped coordinate, so the gutter holds the value from the
                    // opposite edge of the period.
                    final int ix = Math.floorMod(px - PAD, SIZE);
                    // Depth uses the tile index at the same step, so 64 tiles span 16 cells, one
                    // full period in z.
                    final float n = sample((ix + 0.5f) * step, (iy + 0.5f) * step, (t + 0.5f) * step);
                    // The clamp keeps a rounded 255.0 or a tiny negative from wrapping in the byte
                    // cast.
                    out[(oy + py) * ATLAS + ox + px] =
                            (byte) Math.max(0, Math.min(255, Math.round(n * 255f)));
                }
            }
        }
        return out;
    }
}
