package dev.galnefen.client.mixin;

import dev.galnefen.client.gpu.FrameDiagnostics;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Counts resizes of the dynamic GPU data storages and records the last capacity and time.
 *
 * <p>{@code require = 0}: if the target drifts, the mixin goes dormant instead of
 * failing startup.
 */
@Mixin(targets = {
    "net.minecraft.client.renderer.DynamicGpuDataStorageMapped",
    "net.minecraft.client.renderer.DynamicGpuDataStorageNonMapped"
})
public abstract class DynamicUniformResizeMixin {

    // At HEAD the size is the requested new capacity, not the old one.
    @Inject(method = "resizeBuffers", at = @At("HEAD"), require = 0)
    private void galnefen$countResize(final int size, final CallbackInfo ci) {
        FrameDiagnostics.uboResizes++;
        FrameDiagnostics.uboLastCapacity = size;
        // Timestamp comes from nanoTime, so it is only meaningful compared with other nanoTime
        // values.
        FrameDiagnostics.uboLastNs = System.nanoTime();
    }
}
