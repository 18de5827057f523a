/*
 * Reports changes to the client chunk cache. Drops and incoming packet data mark the chunk column
 * through WorldChanges, and packet arrivals are counted in FrameDiagnostics. The chunk that
 * replaceWithPacketData returns is passed to the LOD renderer.
 */
package dev.galnefen.client.mixin;

import dev.galnefen.client.WorldChanges;
import dev.galnefen.client.gpu.FrameDiagnostics;
import dev.galnefen.client.lod.LodRenderer;

import net.minecraft.client.multiplayer.ClientChunkCache;
import net.minecraft.network.protocol.game.ClientboundLevelChunkPacketData;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ClientChunkCache.class)
public abstract class ClientChunkCacheChangesMixin {

    /** A chunk is dropped from the client cache. */
    @Inject(method = "drop", at = @At("HEAD"))
    private void galnefen$countDrop(final ChunkPos pos, final CallbackInfo ci) {
        // Chunk coordinates are passed directly, with no shift from block coordinates.
        WorldChanges.touch(pos.x(), pos.z());
    }

    /** A chunk's data replaced or newly received from the server. */
    @Inject(method = "replaceWithPacketData", at = @At("HEAD"))
    private void galnefen$countData(final int x, final int z, final ClientboundLevelChunkPacketData data,
                                           final CallbackInfoReturnable<?> cir) {
        // Marked at HEAD, before vanilla applies the new data.
        WorldChanges.touch(x, z);
        // Counts every call, both replacements and first arrivals.
        FrameDiagnostics.chunkPackets++;
    }

    /** A chunk arrived — hand it to the LOD renderer. RETURN so the chunk exists. */
    @Inject(method = "replaceWithPacketData", at = @At("RETURN"))
    private void galnefen$captureForLod(final int x, final int z, final ClientboundLevelChunkPacketData data,
                                                final CallbackInfoReturnable<LevelChunk> cir) {
        // The LOD renderer gets the chunk vanilla returns, not just its coordinates.
        LodRenderer.chunkLoaded(cir.getReturnValue());
    }
}
