// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;

public abstract class ChunkAccess {
    protected final ChunkPos pos;
    protected final int minSectionY;
    protected final LevelChunkSection[] sections;

    protected ChunkAccess(ChunkPos pos, int minSectionY, LevelChunkSection[] sections) {
        this.pos = pos;
        this.minSectionY = minSectionY;
        this.sections = sections;
    }

    public ChunkPos getPos() { return pos; }
    public int getMinSectionY() { return minSectionY; }
    public LevelChunkSection[] getSections() { return sections; }
}
