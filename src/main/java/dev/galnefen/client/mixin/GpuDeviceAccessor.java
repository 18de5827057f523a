/*
 * Mixin adds this interface to FrontendGpuDevice, so casting a device instance to it lets callers
 * read its private backend.
 */
package dev.galnefen.client.mixin;

import com.mojang.renderpearl.backend.api.GpuDeviceBackend;
import com.mojang.renderpearl.frontend.FrontendGpuDevice;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the {@link GpuDeviceBackend} held by {@link FrontendGpuDevice}.
 */
@Mixin(FrontendGpuDevice.class)
public interface GpuDeviceAccessor {
    /**
     * Mixin generates the method body to return the target's field named backend.
     */
    @Accessor("backend")
    GpuDeviceBackend galnefen$backend();
}
