/*
 * Mixin invoker interface that lets code outside ChunkMap call its private readChunk for a chunk
 * position.
 */
package dev.galnefen.client.mixin;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.world.level.ChunkPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Access to {@code ChunkMap#readChunk}, the upgraded on-disk chunk read. */
@Mixin(ChunkMap.class)
public interface ChunkMapReadAccessor {

    /**
     * The tag arrives asynchronously and may be absent, so callers must handle both the future and
     * an empty Optional.
     */
    @Invoker("readChunk")
    CompletableFuture<Optional<CompoundTag>> galnefen$readUpgraded(ChunkPos pos);
}
