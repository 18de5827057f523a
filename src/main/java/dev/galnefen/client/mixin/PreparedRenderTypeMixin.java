/*
 * Intercepts each prepared drawFromBuffer call and records the draw with EntityDraws, including
 * its buffers, index range, pipeline, transforms, projection and the texture bound as Sampler0.
 * The current capture mode then decides the vanilla draw. In shadow-only mode the texture goes to
 * PlayerReflection and the draw is cancelled. While holding on top the draw is cancelled without a
 * texture record. Otherwise the texture goes to EntityReflection and vanilla draws.
 */
package dev.galnefen.client.mixin;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.IndexType;

import dev.galnefen.client.gpu.EntityDraws;
import dev.galnefen.client.rt.EntityReflection;
import dev.galnefen.client.rt.PlayerReflection;

import java.util.List;

import net.minecraft.client.renderer.StagedVertexBuffer;
import net.minecraft.client.renderer.rendertype.PreparedRenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Records every prepared feature draw and, depending on the current capture mode, suppresses the vanilla draw.
 */
@Mixin(PreparedRenderType.class)
public abstract class PreparedRenderTypeMixin {
    @Inject(method = "drawFromBuffer(Lnet/minecraft/client/renderer/StagedVertexBuffer$ExecuteInfo;Lcom/mojang/renderpearl/api/commands/RenderPass;)V", at = @At("HEAD"), cancellable = true)
    private void galnefen$captureFeatureDraw(StagedVertexBuffer.ExecuteInfo info, RenderPass pass, CallbackInfo ci) {
        GpuBuffer vertexBuffer = info.vertexBuffer();
        GpuBuffer indexBuffer = info.indexBuffer();
        IndexType indexType = info.indexType();
        int baseVertex = info.baseVertex();
        int firstIndex = info.firstIndex();
        int indexCount = info.indexCount();
        PreparedRenderType self = (PreparedRenderType) (Object) this;
        List<PreparedRenderType.Texture> textures = self.textures();
        PreparedRenderType.Texture first = null;
        // Picks the first texture named Sampler0; if none matches, first stays null and null is
        // passed for both the view and the sampler.
        for (PreparedRenderType.Texture t : textures) {
            if ("Sampler0".equals(t.name())) {
                first = t;
                break;
            }
        }
        // Recording happens before any mode check, so each call is captured whether or not vanilla
        // goes on to draw it.
        EntityDraws.record(self.pipeline(), self.dynamicTransforms(), RenderSystem.getProjectionMatrixBuffer(),
            first == null ? null : first.textureView(), first == null ? null : first.sampler(),
            vertexBuffer, indexBuffer, indexType, baseVertex, firstIndex, indexCount, textures
        );
        // Shadow-only is tested first, so when both modes are set the PlayerReflection branch
        // wins.
        if (EntityDraws.isShadowOnly()) {
            PlayerReflection.recordTexture(baseVertex, first == null ? null : first.textureView());
            ci.cancel();
            return;
        }
        if (EntityDraws.isHoldingOnTop()) {
            ci.cancel();
            return;
        }
        // Only this path lets the vanilla draw run.
        EntityReflection.recordTexture(vertexBuffer, baseVertex, first == null ? null : first.textureView());
    }
}
