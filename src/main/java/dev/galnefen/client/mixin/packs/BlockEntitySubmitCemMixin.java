/*
 * Runs CemRuntime's begin/end pair around each call to the dispatcher's submit method, so
 * CemRuntime can see which state is being drawn for the span of that call.
 */
package dev.galnefen.client.mixin.packs;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.galnefen.client.packs.cem.CemRuntime;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Tells the CEM runtime which block-entity render state is being submitted, and clears it
 * once the submit returns.
 */
@Mixin(BlockEntityRenderDispatcher.class)
public abstract class BlockEntitySubmitCemMixin {

    /**
     * Both injections use require = 0, so if no submit method matching this signature is found,
     * Mixin skips them instead of failing to load.
     */
    @Inject(method = "submit", at = @At("HEAD"), require = 0)
    private void galnefen$beginBlockEntity(BlockEntityRenderState state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera, CallbackInfo ci) {
        CemRuntime.submittingBlockEntity(state);
    }

    @Inject(method = "submit", at = @At("RETURN"), require = 0)
    private void galnefen$endBlockEntity(BlockEntityRenderState state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera, CallbackInfo ci) {
        // Passing null on return pairs with the HEAD call, so the runtime holds the state only for
        // the duration of one submit.
        CemRuntime.submittingBlockEntity(null);
    }

}
