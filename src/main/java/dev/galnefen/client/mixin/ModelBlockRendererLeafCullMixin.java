/*
 * Makes shouldRenderFace return false whenever LeafCulling.buried reports the face as buried;
 * otherwise vanilla's own face test runs unchanged.
 */
package dev.galnefen.client.mixin;

import dev.galnefen.client.gpu.LeafCulling;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.ModelBlockRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Skips block faces that {@link LeafCulling} reports as buried.
 */
@Mixin(ModelBlockRenderer.class)
public abstract class ModelBlockRendererLeafCullMixin {
    @Inject(method = "shouldRenderFace", at = @At("HEAD"), cancellable = true)
    private void galnefen$cullBuriedLeaves(BlockAndTintGetter level, BlockState state, Direction direction, BlockPos neighborPos, CallbackInfoReturnable<Boolean> cir) {
        // Setting the return value at HEAD cancels the rest of the method; when buried is false
        // nothing is set and the vanilla check decides.
        if (LeafCulling.buried(level, state, neighborPos, direction)) {
            cir.setReturnValue(false);
        }
    }
}
