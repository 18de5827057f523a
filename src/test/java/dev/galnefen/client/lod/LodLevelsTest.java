package dev.galnefen.client.lod;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The far mesh's step per chunk distance, with the default rung length 150 and fine ring 2. */
class LodLevelsTest {
    /**
     * Rung length 150 blocks: 18 chunks is 288 blocks (1 rung), 19 is 304 (2), 40 is 640 (4), 75
     * is 1200 (8).
     */
    @Test
    void theStepDoublesPerRungOfChunkDistanceOutsideTheFineRingUpTo16() {
        // Within two chunks past the player's own distance every chunk is fine, however far.
        assertEquals(1, LodLevels.stepFor(40, 38));
        // Rungs count the whole distance: 18 chunks is 288 blocks (under 2 rungs), 19 is 304 (2 rungs).
        assertEquals(1, LodLevels.stepFor(18, 0));
        assertEquals(2, LodLevels.stepFor(19, 0));
        // At 40 chunks the step is 4 whether the player's distance is 8 or 30, since 40 lies
        // outside either fine ring.
        assertEquals(4, LodLevels.stepFor(40, 8));
        assertEquals(4, LodLevels.stepFor(40, 30));
        assertEquals(8, LodLevels.stepFor(75, 8));
        // Past 8 rungs the step stops at 16.
        assertEquals(16, LodLevels.stepFor(1000, 8));
    }

    @Test
    void ringBandsAndTheShiftAndLevelOfAStep() {
        // Each pair of entries straddles a band edge: the last ring distance with one step, then
        // the first with the next.
        int[][] bands = {{4, 1}, {5, 2}, {12, 2}, {13, 4}, {28, 4}, {29, 8}, {60, 8}, {61, 16}};
        for (int[] band : bands) assertEquals(band[1], LodLevels.ringStep(band[0]), "ring distance " + band[0]);
        // Steps 1 and 2 share shift 0; a step that is not a power of two, such as 12, still maps
        // to a shift.
        int[][] shifts = {{1, 0}, {2, 0}, {4, 1}, {8, 2}, {16, 3}, {12, 1}};
        for (int[] s : shifts) assertEquals(s[1], LodLevels.shiftForStep(s[0]), "step " + s[0]);
        // The level grows by one per doubling and stops at 4, so 32 gives the same level as 16.
        int[][] levels = {{1, 0}, {2, 1}, {4, 2}, {8, 3}, {16, 4}, {32, 4}};
        for (int[] l : levels) assertEquals(l[1], LodLevels.levelOf(l[0]), "step " + l[0]);
    }
}
