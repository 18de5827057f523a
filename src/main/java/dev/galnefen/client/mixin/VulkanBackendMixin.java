package dev.galnefen.client.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.renderpearl.backend.vulkan.VulkanBackend;
import com.mojang.renderpearl.backend.vulkan.VulkanPhysicalDevice;
import com.mojang.renderpearl.backend.vulkan.init.FeatureSet;

import dev.galnefen.client.GalneFenClient;

import java.util.Set;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Adds {@code VK_EXT_metal_objects} to the feature set of Minecraft's Vulkan device, which the
 * Metal ray-tracing bridge requires. The extension is only added when the physical device
 * advertises it; otherwise the device is created unchanged and hardware ray tracing is unavailable.
 */
@Mixin(VulkanBackend.class)
public abstract class VulkanBackendMixin {

    /** The extension that may be added. */
    private static final String METAL_OBJECTS = "VK_EXT_metal_objects";

    /**
     * Composites the Metal-objects set into the feature set assembled for this device.
     *
     * @param featureSet the feature set that was built; replaced, never mutated
     * @return the same feature set, or one with {@link #METAL_OBJECTS} added
     */
    @ModifyExpressionValue(
        method = "createDevice(Lcom/mojang/renderpearl/api/device/GpuDebugOptions;)Lcom/mojang/renderpearl/api/device/GpuDevice;",
        at = @At(
            value = "NEW",
            target = "(Ljava/lang/String;Ljava/util/Collection;)Lcom/mojang/renderpearl/backend/vulkan/init/FeatureSet;"
        ),
        require = 0
    )
    private FeatureSet galnefen$enableMetalObjects(final FeatureSet featureSet,
            @Local final VulkanPhysicalDevice physicalDevice) {
        // LinkageError is caught too, so a changed backend API falls back to the unmodified
        // feature set.
        try {
            if (!physicalDevice.hasDeviceExtension(METAL_OBJECTS)) {
                GalneFenClient.LOG.info(
                    "{} not advertised by this device; hardware ray tracing will be unavailable", METAL_OBJECTS
                );
                return featureSet;
            }
            // Skipping an already present extension avoids listing it twice in the composite.
            if (featureSet.extensions().contains(METAL_OBJECTS)) {
                return featureSet;
            }
            final FeatureSet metalObjects = new FeatureSet(
                "galnefen_metal_objects", Set.of(METAL_OBJECTS), Set.of()
            );
            // composite builds a new set; the original is returned untouched on every other path.
            final FeatureSet chosen = featureSet.composite(metalObjects);
            GalneFenClient.LOG.info(
                "Enabled {} on Minecraft's Vulkan device (required for the Metal ray-tracing bridge)", METAL_OBJECTS
            );
            return chosen;
        } catch (final RuntimeException | LinkageError e) {
            GalneFenClient.LOG.warn("Could not enable {}: {}", METAL_OBJECTS, e.toString());
            return featureSet;
        }
    }
}
