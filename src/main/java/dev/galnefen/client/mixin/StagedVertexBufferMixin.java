package dev.galnefen.client.mixin;

import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.device.GpuDevice;

import dev.galnefen.client.gpu.PlayerShadow;
import dev.galnefen.client.rt.EntityReflection;
import dev.galnefen.client.rt.PlayerReflection;

import java.util.List;

import net.minecraft.client.renderer.StagedVertexBuffer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Routes every {@link StagedVertexBuffer} upload's draws to the right capture point, then lets the
 * upload continue untouched.
 *
 * <ul>
 *   <li><b>Own buffer</b> -> {@link PlayerReflection#captureUpload} (the player mesh).</li>
 *   <li><b>Any other buffer</b> -> {@link EntityReflection#captureUpload}, together with the
 *       vertex buffer being uploaded to.</li>
 * </ul>
 *
 * <p>Both consume the same {@code StagedVertexBuffer.Draw}s {@code uploadDrawsToBuffers} receives;
 * {@link PlayerShadow#isOwnBuffer} decides which one gets them.
 */
@Mixin(StagedVertexBuffer.class)
public abstract class StagedVertexBufferMixin {
    /**
     * Runs at HEAD so capture sees the draws before the upload consumes them; nothing is
     * cancelled.
     */
    @Inject(method = "uploadDrawsToBuffers", at = @At("HEAD"))
    private void galnefen$capturePlayerMesh(GpuDevice device, List<StagedVertexBuffer.Draw> draws,
                                                   GpuBuffer vertexBuffer, GpuBuffer indexBuffer,
                                                   int vertexSize, int indexSize, CallbackInfo ci) {
        // Exactly one capture point receives each upload; the player mesh never reaches entity
        // capture.
        if (PlayerShadow.isOwnBuffer(this)) {
            PlayerReflection.captureUpload(draws);
        } else {
            // The destination buffer is passed along because entity capture needs to know where
            // these vertices land.
            EntityReflection.captureUpload(vertexBuffer, draws);
        }
    }
}
