package dev.galnefen.client.lod;

/**
 * Level policy for far detail: the mesh step for a chunk, chosen either by camera-relative
 * rungs or by the ring bands used when rungs are off.
 */
public final class LodLevels {
    private LodLevels() {
    }

    /** The rung mode, on by default; {@code false} falls back to {@link #ringStep}. */
    public static final boolean CAMERA_RUNGS = !"false".equalsIgnoreCase(
            System.getProperty("galnefen.lod.cameraRungs", "true"));

    /** Rung length in blocks on the doubling ladder, at least 1. */
    public static final double RUNG_K = Math.max(1.0,
            Double.parseDouble(System.getProperty("galnefen.lod.rungK", "150")));

    /** Ring around the camera, in chunks, that always gets step 1. */
    public static final int FINE_RING = Math.max(0,
            Integer.getInteger("galnefen.lod.fineRing", 2));

    /** Multiplier on rung length and ring bands; larger values keep finer detail farther out. */
    public static final int DETAIL_MUL = Math.max(1,
            Integer.getInteger("galnefen.lod.detailMul", 1));

    public static final int RELIEF_FINE = Integer.getInteger("galnefen.lod.reliefFine", 64);

    /** Minimum relief step, at least 2. */
    public static final int RELIEF_MIN_STEP = Math.max(2, Integer.getInteger("galnefen.lod.reliefMinStep", 4));

    /** The mesh step (1, 2, 4, 8 or 16) for a chunk distance. */
    public static int stepFor(int chunkDist, int playerChunkDist) {
        if (!CAMERA_RUNGS) {
            // Ring mode uses only the distance beyond the player's own chunk distance.
            return ringStep(chunkDist - playerChunkDist);
        }
        int fromPlayer = chunkDist - playerChunkDist;
        // Rungs below are measured from chunkDist itself, not from the player's offset, so only
        // this ring uses the offset.
        if (fromPlayer <= FINE_RING) {
            return 1;
        }
        // Distance in blocks, measured in rungs; the step doubles while twice the step still
        // fits within that count.
        double blockDist = (double) chunkDist * 16.0;
        double rung = RUNG_K * DETAIL_MUL;
        int step = 1;
        // Example: with RUNG_K 150 and DETAIL_MUL 1, a chunk at distance 40 is 640 blocks, about
        // 4.27 rungs, so the step stops at 4.
        while (step < 16 && step * 2 <= blockDist / rung) {
            step <<= 1;
        }
        return step;
    }

    /** Ring bands used when camera rungs are off. */
    static int ringStep(int ringDist) {
        int m = DETAIL_MUL;
        // With the default multiplier of 1, the bands end at 4, 12, 28 and 60 chunks.
        if (ringDist <= 4 * m) return 1;
        if (ringDist <= 12 * m) return 2;
        if (ringDist <= 28 * m) return 4;
        if (ringDist <= 60 * m) return 8;
        return 16;
    }

    /** One less than {@code log2} of a step, never negative. */
    public static int shiftForStep(int step) {
        // Steps 1 and 2 both give 0, 4 gives 1 and 16 gives 3. A step that isn't a power of two is
        // treated as its lowest set bit.
        return Math.max(0, Integer.numberOfTrailingZeros(Math.max(1, step)) - 1);
    }

    /** {@code log2} of a step, capped at 4. */
    public static int levelOf(int step) {
        // Steps 1, 2, 4, 8 and 16 map to levels 0 to 4. Anything above 16 also maps to 4.
        return Math.min(4, Integer.numberOfTrailingZeros(Math.max(1, step)));
    }
}
