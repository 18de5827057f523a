package dev.galnefen.client;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import net.minecraft.world.level.ChunkPos;

/**
 * The world's change sequence: a counter bumped for every touched chunk, a ring of the recent touches
 * for region queries, and a bounded set of the chunks touched since the last drain.
 *
 * <p>When the ring cannot answer a query (overrun, or {@link #GLOBAL}), the answer is "everything
 * changed".
 */
public final class WorldChanges {
    private WorldChanges() {}

    /** Monotonic change counter; readers compare-and-remember. */
    public static long count;

    /** Chunks touched per sequence value, in a small ring so queries stay O(span). */
    private static final int RING = 16384;

    private static final long[] ringSeq = new long[RING];
    private static final long[] ringKey = new long[RING];

    private static LongOpenHashSet dirty = new LongOpenHashSet();

    /** Cap on the touched-chunk set; past it only {@link #dirtyOverflow} is set. */
    public static final int DIRTY_CAP = 4096;

    /** Set once more chunks were touched than {@link #DIRTY_CAP}. */
    public static boolean dirtyOverflow;

    /** Record a change to chunk ({@code chunkX}, {@code chunkZ}). */
    public static void touch(int chunkX, int chunkZ) {
        ++count;
        long key = ChunkPos.pack(chunkX, chunkZ);
        int slot = (int) (count & (RING - 1));
        ringSeq[slot] = count;
        ringKey[slot] = key;
        // At the cap, even a chunk already in the set raises the overflow flag.
        if (dirty.size() < DIRTY_CAP) dirty.add(key);
        else dirtyOverflow = true;
    }

    /** Did any chunk in [minCx..maxCx] x [minCz..maxCz] change since {@code since}? */
    public static boolean changedSince(long since, int minCx, int minCz, int maxCx, int maxCz) {
        long now = count;
        // Equal counters mean nothing changed, and this is checked before GLOBAL.
        if (now == since) return false;
        // since < 0 is tested first, so a sentinel like Long.MIN_VALUE never reaches the
        // subtraction. With since = 100 and now = 16484, the span is 16384 and the query answers
        // true.
        if (GLOBAL || since < 0 || now - since >= RING) return true; // ring overrun: assume the worst
        // The ring slot for each touch after since is compared against the inclusive chunk range.
        for (long s = since + 1; s <= now; s++) {
            int slot = (int) (s & (RING - 1));
            if (ringSeq[slot] != s) return true; // should not happen; fail safe
            long key = ringKey[slot];
            int cx = ChunkPos.getX(key), cz = ChunkPos.getZ(key);
            if (cx >= minCx && cx <= maxCx && cz >= minCz && cz <= maxCz) return true;
        }
        return false;
    }

    /**
     * Block-space form: captures cover [minX..maxX] x [minZ..maxZ], widened by {@code margin} chunks on
     * every side.
     */
    public static boolean changedSinceBlocks(long since, int minBX, int minBZ, int maxBX, int maxBZ, int margin) {
        // >> 4 floors negative coordinates, so block -1 maps to chunk -1, not 0.
        return changedSince(since, (minBX >> 4) - margin, (minBZ >> 4) - margin, (maxBX >> 4) + margin, (maxBZ
                >> 4) + margin);
    }

    /** {@code -Dgalnefen.worldChanges.global=true} makes every region query answer "changed" as soon
     * as anything changed anywhere. */
    public static final boolean GLOBAL = Boolean.getBoolean("galnefen.worldChanges.global");

    /**
     * A memoised block-space change check for one caller.
     *
     * <p>It remembers how far its range has been proven unchanged, so a repeated query only scans the
     * touches after that point. A hit stays a hit until the caller's {@code since} value or range changes.
     */
    public static final class Gate {
        private long checkedTo = Long.MIN_VALUE, checkedSince = Long.MIN_VALUE;
        private int fx0, fz0, fx1, fz1;
        private boolean hit;

        public boolean changed(long since, int minBX, int minBZ, int maxBX, int maxBZ, int margin) {
            int cx0 = (minBX >> 4) - margin, cz0 = (minBZ >> 4) - margin;
            int cx1 = (maxBX >> 4) + margin, cz1 = (maxBZ >> 4) + margin;
            // A new since value or range discards the memo and rescans from since.
            if (since != checkedSince || cx0 != fx0 || cz0 != fz0 || cx1 != fx1 || cz1 != fz1) {
                checkedSince = since;
                checkedTo = since;
                hit = false;
                fx0 = cx0;
                fz0 = cz0;
                fx1 = cx1;
                fz1 = cz1;
            }
            if (hit) return true;
            long now = count;
            if (now == checkedTo) return false;
            // Starts from checkedTo, so only touches newer than the last clean check are scanned.
            if (changedSince(checkedTo, cx0, cz0, cx1, cz1)) {
                hit = true;
                return true;
            }
            // Advanced only when the scan found no hit in range.
            checkedTo = now;
            return false;
        }
    }

    /** The chunks touched since the last call; a new set starts collecting. */
    public static LongOpenHashSet takeDirtyChunks() {
        // The caller owns the returned set. Later touches go into the fresh one.
        LongOpenHashSet out = dirty;
        dirty = new LongOpenHashSet();
        return out;
    }
}
