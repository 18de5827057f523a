/*
 * Cancels a particle group's executeGroup when DeferredVanilla takes it, either deferring it or
 * recording it as translucent; otherwise the vanilla draw runs.
 */
package dev.galnefen.client.mixin;

import com.mojang.renderpearl.api.commands.RenderPass;

import dev.galnefen.client.gpu.DeferredVanilla;

import java.util.List;

import net.minecraft.client.renderer.feature.FeatureFrameContext;
import net.minecraft.client.renderer.feature.QuadParticleFeatureRenderer;
import net.minecraft.client.renderer.oit.OitStage;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips a particle group's vanilla draw when {@link DeferredVanilla} defers or records it.
 */
@Mixin(QuadParticleFeatureRenderer.class)
public abstract class QuadParticleFeatureRendererMixin {
    @Inject(method = "executeGroup(Lnet/minecraft/client/renderer/feature/FeatureFrameContext;Lnet/minecraft/client/renderer/oit/OitStage;Lcom/mojang/renderpearl/api/commands/RenderPass;ILjava/util/List;Z)V", at = @At("HEAD"), cancellable = true)
    private void galnefen$holdOpaqueGroup(FeatureFrameContext context, @Nullable OitStage stage, RenderPass renderPass, int groupIndex, List<QuadParticleFeatureRenderer.Submit> submits, boolean strictlyOrdered, CallbackInfo ci) {
        QuadParticleFeatureRenderer self = (QuadParticleFeatureRenderer) (Object) this;
        // The || short-circuits, so recordTranslucentParticles is asked only when deferParticles
        // returned false; both receive the same arguments.
        if (DeferredVanilla.deferParticles(self, context, stage, groupIndex, submits, strictlyOrdered) || DeferredVanilla.recordTranslucentParticles(self, context, stage, groupIndex, submits, strictlyOrdered)) {
            ci.cancel();
        }
    }
}
