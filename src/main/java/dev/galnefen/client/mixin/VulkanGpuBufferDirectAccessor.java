package dev.galnefen.client.mixin;

import com.mojang.renderpearl.backend.vulkan.VulkanGpuBuffer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** The underlying VMA allocation of a direct Vulkan buffer. */
@Mixin(VulkanGpuBuffer.Direct.class)
public interface VulkanGpuBufferDirectAccessor {
    /**
     * Raw VMA handle as a long; it belongs to the buffer and is valid only while the buffer lives.
     */
    @Accessor("vmaAllocation")
    long galnefen$vmaAllocation();
}
