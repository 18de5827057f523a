// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.world.level.chunk.storage;

import java.util.concurrent.CompletableFuture;
import net.minecraft.nbt.visitors.CollectFields;
import net.minecraft.world.level.ChunkPos;

public interface ChunkScanAccess {
    // Hands the stored chunk to the visitor; nothing when the chunk is not stored.
    CompletableFuture<Void> scanChunk(ChunkPos pos, CollectFields visitor);
}
