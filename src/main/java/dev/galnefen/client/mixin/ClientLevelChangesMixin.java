package dev.galnefen.client.mixin;

import dev.galnefen.client.WorldChanges;
import dev.galnefen.client.gpu.BlockClassGrid;
import dev.galnefen.client.gpu.BlockLightGrid;
import dev.galnefen.client.gpu.LeafCulling;
import dev.galnefen.client.lod.LodRenderer;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ClientLevel.class)
public abstract class ClientLevelChangesMixin {

    /** A block was changed. */
    @Inject(method = "setBlock(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;II)Z", at = @At("RETURN"))
    private void galnefen$countBlock(final BlockPos pos, final BlockState state, final int flags, final int recursion,
                                            final CallbackInfoReturnable<Boolean> cir) {
        // Only a setBlock that reports a change marks the chunk; a rejected or no-op write is
        // ignored.
        if (cir.getReturnValueZ()) {
            // Shifting by 4 turns a block coordinate into its chunk coordinate, e.g. x 37 becomes
            // chunk 2 and x -1 becomes chunk -1.
            WorldChanges.touch(pos.getX() >> 4, pos.getZ() >> 4);
            LodRenderer.blockEdited(pos.getX() >> 4, pos.getZ() >> 4);
            BlockClassGrid.blockChanged(pos);
        }
    }

    /** A block whose light emission changes marks its emitter as changed. At HEAD so it
     *  still sees the pre-change state; an equal-emission swap costs nothing. */
    @Inject(method = "setBlock(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;II)Z", at = @At("HEAD"))
    private void galnefen$emitterBlock(final BlockPos pos, final BlockState state, final int flags, final int recursion,
                                              final CallbackInfoReturnable<Boolean> cir) {
        galnefen$noteEmitter(pos, state);
        // Both states are known only here: the leaves around a changed leaf are re-meshed.
        LeafCulling.blockChanged((ClientLevel) (Object) this, pos, ((ClientLevel) (Object) this).getBlockState(pos), state);
    }

    private void galnefen$noteEmitter(final BlockPos pos, final BlockState state) {
        // Compares the current state with the incoming one, so this must run before the block is
        // replaced.
        if (((ClientLevel) (Object) this).getBlockState(pos).getLightEmission() != state.getLightEmission()) {
            BlockLightGrid.emitterChanged(pos.getX(), pos.getY(), pos.getZ());
        }
    }

    /** A block state verified by the server. */
    @Inject(method = "setServerVerifiedBlockState", at = @At("HEAD"))
    private void galnefen$countServerBlock(final BlockPos pos, final BlockState state, final int flags, final CallbackInfo ci) {
        // Emitter check comes first while the old state is still in the level.
        galnefen$noteEmitter(pos, state);
        WorldChanges.touch(pos.getX() >> 4, pos.getZ() >> 4);
        LodRenderer.blockEdited(pos.getX() >> 4, pos.getZ() >> 4);
    }

    /** A chunk entered the client's view. */
    @Inject(method = "onChunkLoaded", at = @At("HEAD"))
    private void galnefen$countLoad(final ChunkPos pos, final CallbackInfo ci) {
        WorldChanges.touch(pos.x(), pos.z());
    }

    /** A chunk is about to be unloaded; it is still valid here for
     *  {@link LodRenderer#chunkUnloading}. */
    @Inject(method = "unload", at = @At("HEAD"))
    private void galnefen$countUnload(final LevelChunk chunk, final CallbackInfo ci) {
        WorldChanges.touch(chunk.getPos().x(), chunk.getPos().z());
        // Called at HEAD so the LOD renderer can still read the chunk before vanilla unloads it.
        LodRenderer.chunkUnloading(chunk);
    }
}
