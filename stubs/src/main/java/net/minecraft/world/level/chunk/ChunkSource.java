// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.chunk.status.ChunkStatus;

public abstract class ChunkSource {
    public abstract LevelChunk getChunkNow(int x, int z);
    public abstract ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean load);
    public abstract int getLoadedChunksCount();
}
