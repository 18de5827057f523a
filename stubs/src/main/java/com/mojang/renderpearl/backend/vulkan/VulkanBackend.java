// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package com.mojang.renderpearl.backend.vulkan;

import com.mojang.renderpearl.api.device.BackendCreationException;
import com.mojang.renderpearl.api.device.DeviceInfo;
import com.mojang.renderpearl.api.device.DeviceLimits;
import com.mojang.renderpearl.api.device.GpuDebugOptions;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.backend.vulkan.init.FeatureSet;
import com.mojang.renderpearl.frontend.FrontendGpuDevice;
import java.util.Set;

/**
 * Creates the in-memory device. Its DeviceInfo names the backend "Vulkan" unless -Dstandin.backend names another
 * (e.g. OpenGL), with -Dstandin.deviceName, -Dstandin.driver and -Dstandin.extensions for the rest.
 */
public class VulkanBackend {
    public GpuDevice createDevice(GpuDebugOptions options) throws BackendCreationException {
        VulkanPhysicalDevice physicalDevice = VulkanPhysicalDevice.fromProperties();
        FeatureSet features = new FeatureSet("vulkan_core", physicalDevice.extensions());
        DeviceInfo info = new DeviceInfo(physicalDevice.name(), "Stand-in", System.getProperty("standin.backend", "Vulkan"),
                System.getProperty("standin.driver", "in-memory stand-in driver"), true, 1.0f,
                Set.copyOf(features.extensions()), new DeviceLimits(256));
        return new FrontendGpuDevice(new VulkanDevice(info));
    }
}
