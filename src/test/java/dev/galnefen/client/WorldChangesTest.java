/*
 * Drives the static change counter directly: region queries by chunk and by block, the Gate that
 * holds a hit, and the capped dirty-chunk set. The tests share this static state, so each one
 * reads its own starting count instead of assuming zero.
 */
package dev.galnefen.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import net.minecraft.world.level.ChunkPos;

import org.junit.jupiter.api.Test;

/** The change counter, its ring of recent touches and the dirty set the world-data maps read. */
class WorldChangesTest {
    @Test
    void aRegionQuerySeesOnlyTouchesInsideItAndAssumesTheWorstOnceTheRingIsOverrun() {
        long since = WorldChanges.count;
        assertFalse(WorldChanges.changedSince(since, 0, 0, 3, 3), "nothing touched yet");
        // A start of -1 answers true for any region.
        assertTrue(WorldChanges.changedSince(-1, 0, 0, 3, 3), "an unknown start");
        WorldChanges.touch(10, -4);
        assertEquals(since + 1, WorldChanges.count);
        assertFalse(WorldChanges.changedSince(since, 0, 0, 3, 3));
        assertTrue(WorldChanges.changedSince(since, 10, -4, 10, -4));
        // 16383 further touches outside the region are still scanned; one more and the ring cannot tell.
        long start = WorldChanges.count;
        // These touches fall at chunks x 100..106, z 100, all outside the queried chunks -50..50.
        for (int i = 0; i < 16383; i++) WorldChanges.touch(100 + i % 7, 100);
        assertFalse(WorldChanges.changedSince(start, -50, -50, 50, 50));
        WorldChanges.touch(100, 100);
        // This is the 16384th touch since start and it is outside the region too, yet the answer
        // turns true because the oldest touch can no longer be checked.
        assertTrue(WorldChanges.changedSince(start, -50, -50, 50, 50));
    }

    @Test
    void blockQueriesFloorToChunksWithTheirMarginAndAGateHoldsAHitUntilAskedAboutAnotherStart() {
        long since = WorldChanges.count;
        WorldChanges.touch(-1, -1);
        // Blocks -16..-1 are chunk -1; blocks 0..15 are chunk 0, which reaches chunk -1 only with a margin.
        assertTrue(WorldChanges.changedSinceBlocks(since, -16, -16, -1, -1, 0));
        assertFalse(WorldChanges.changedSinceBlocks(since, 0, 0, 15, 15, 0));
        // Block 0 lies in chunk 0, and a margin of 1 widens the range to take in chunk -1, where
        // the touch was.
        assertTrue(WorldChanges.changedSinceBlocks(since, 0, 0, 15, 15, 1));

        WorldChanges.Gate gate = new WorldChanges.Gate();
        long mark = WorldChanges.count;
        assertFalse(gate.changed(mark, 0, 0, 63, 63, 0));
        WorldChanges.touch(50, 50);
        assertFalse(gate.changed(mark, 0, 0, 63, 63, 0), "a touch outside the range");
        WorldChanges.touch(2, 2);
        assertTrue(gate.changed(mark, 0, 0, 63, 63, 0));
        for (int i = 0; i < 20000; i++) WorldChanges.touch(50, 50);
        assertTrue(gate.changed(mark, 0, 0, 63, 63, 0), "a hit stays a hit");
        // A different start drops the held hit, and nothing has been touched since the current
        // count, so the answer is false.
        assertFalse(gate.changed(WorldChanges.count, 0, 0, 63, 63, 0), "asked from now on");
    }

    @Test
    void theTouchedChunksAreHandedOverOnceAndPastTheCapOnlyTheOverflowIsKept() {
        // Drains touches left by earlier tests and clears the flag, so the counts below start from
        // an empty set.
        WorldChanges.takeDirtyChunks();
        WorldChanges.dirtyOverflow = false;
        WorldChanges.touch(3, 4);
        WorldChanges.touch(3, 4);
        // Two touches of chunk (3, 4) leave one packed entry, and taking the set empties it.
        LongOpenHashSet taken = WorldChanges.takeDirtyChunks();
        assertEquals(1, taken.size());
        assertTrue(taken.contains(ChunkPos.pack(3, 4)));
        assertTrue(WorldChanges.takeDirtyChunks().isEmpty());

        // Chunks (0, 0) to (DIRTY_CAP - 1, 0) are all distinct, so they fill the set exactly to
        // its cap without overflowing.
        for (int i = 0; i < WorldChanges.DIRTY_CAP; i++) WorldChanges.touch(i, 0);
        assertFalse(WorldChanges.dirtyOverflow);
        WorldChanges.touch(0, 0);
        assertTrue(WorldChanges.dirtyOverflow, "at the cap even a chunk already in the set overflows");
        assertEquals(WorldChanges.DIRTY_CAP, WorldChanges.takeDirtyChunks().size());
        // The flag is static, so it is reset for later tests.
        WorldChanges.dirtyOverflow = false;
    }
}
