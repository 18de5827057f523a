// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.client.multiplayer;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import net.minecraft.network.protocol.game.ClientboundLevelChunkPacketData;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

public class ClientChunkCache extends ChunkSource {
    private final ClientLevel level;
    private final Long2ObjectOpenHashMap<LevelChunk> chunks = new Long2ObjectOpenHashMap<>();
    /** The chunk found last (the mesher asks for the same one thousands of times); cleared when chunks change. */
    private volatile LevelChunk last;

    public ClientChunkCache(ClientLevel level) { this.level = level; }

    @Override public LevelChunk getChunkNow(int x, int z) {
        LevelChunk c = last;
        if (c != null && c.getPos().x() == x && c.getPos().z() == z) return c;
        synchronized (this) {
            c = chunks.get(ChunkPos.pack(x, z));
            if (c != null) last = c;
            return c;
        }
    }
    /**
     * The status and load flag are ignored, so a missing chunk gives null here, whereas the game's
     * client cache returns a shared empty chunk when load is true.
     */
    @Override public LevelChunk getChunk(int x, int z, ChunkStatus status, boolean load) { return getChunkNow(x, z); }
    public boolean hasChunk(int x, int z) { return getChunkNow(x, z) != null; }
    @Override public synchronized int getLoadedChunksCount() { return chunks.size(); }

    public LevelChunk replaceWithPacketData(int x, int z, ClientboundLevelChunkPacketData data) {
        LevelChunk chunk = new LevelChunk(level, new ChunkPos(x, z), data.readSections());
        synchronized (this) { chunks.put(ChunkPos.pack(x, z), chunk); last = null; }
        level.onChunkLoaded(chunk.getPos());
        return chunk;
    }

    public void drop(ChunkPos pos) {
        LevelChunk chunk = getChunkNow(pos.x(), pos.z());
        if (chunk == null) return;
        level.unload(chunk);
        synchronized (this) { chunks.remove(pos.pack()); last = null; }
    }
}
