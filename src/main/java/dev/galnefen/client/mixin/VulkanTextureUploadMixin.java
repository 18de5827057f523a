/*
 * Wraps the staging upload inside writeToTexture so its requested alignment is raised to at least
 * 16 bytes, then checks whether the returned slice offset is a multiple of the texture format's
 * block size. A static label set, shared by every encoder, limits the resulting warnings to one
 * per label and 32 labels in all.
 */
package dev.galnefen.client.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.backend.vulkan.VulkanCommandEncoder;
import com.mojang.renderpearl.backend.vulkan.VulkanTransientMemory;

import dev.galnefen.client.GalneFenClient;

import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Raises the staging alignment of texture uploads to at least 16 bytes and warns (once per
 * texture, for at most 32 textures) when a staged upload still lands off a texel boundary.
 */
@Mixin(VulkanCommandEncoder.class)
public abstract class VulkanTextureUploadMixin {

    /**
     * Any value except "false" (in any case) keeps the raise on.
     */
    @Unique
    private static final boolean galnefen$ALIGN = !"false".equalsIgnoreCase(
            System.getProperty("galnefen.textureUploadAlign", "true"));

    /**
     * Textures that share a label share one warning.
     */
    @Unique
    private static final Set<String> galnefen$misalignedLogged = new HashSet<>();

    @WrapOperation(
            method = "writeToTexture",
            at = @At(value = "INVOKE",
                    target = "Lcom/mojang/renderpearl/backend/vulkan/VulkanTransientMemory;uploadStaging(Ljava/nio/ByteBuffer;JI)Lcom/mojang/renderpearl/api/buffers/GpuBufferSlice;")
    )
    private GpuBufferSlice galnefen$alignTextureStaging(final VulkanTransientMemory memory,
                                                                 final ByteBuffer data,
                                                                 final long alignment,
                                                                 final int usage,
                                                                 final Operation<GpuBufferSlice> original,
                                                                 @Local(argsOnly = true) final GpuTexture texture) {
        // Math.max only raises the alignment: 4 becomes 16, while 64 stays 64.
        final GpuBufferSlice slice = original.call(memory, data,
                galnefen$ALIGN ? Math.max(alignment, 16L) : alignment, usage);
        // Clamped to 1 so a zero block size cannot divide by zero below; with a 4-byte block,
        // offset 20 passes and offset 18 leaves remainder 2.
        final int texel = Math.max(1, texture.getFormat().blockSize());
        // The size test runs before add, so the set stops at 32 labels; add returns false for a
        // seen label, so it is not logged again.
        if (slice.offset() % texel != 0 && galnefen$misalignedLogged.size() < 32
                && galnefen$misalignedLogged.add(texture.getLabel())) {
            GalneFenClient.LOG.warn(
                    "galnefen: texture '{}' staged at offset {} (mod {} = {}); its texels will read shifted",
                    texture.getLabel(), slice.offset(), texel, slice.offset() % texel);
        }
        // The slice is returned unchanged; the check only logs.
        return slice;
    }
}
