/*
 * Exports the Metal device and the Metal command queue behind the Vulkan graphics queue, using
 * VK_EXT_metal_objects. Either handle is 0 when unavailable, and validity rests on the device
 * alone.
 */
package dev.galnefen.client.rt;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.backend.vulkan.VulkanDevice;

import dev.galnefen.client.GalneFenClient;
import dev.galnefen.client.mixin.GpuDeviceAccessor;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;
import org.lwjgl.vulkan.EXTMetalObjects;
import org.lwjgl.vulkan.VkDevice;
import org.lwjgl.vulkan.VkExportMetalCommandQueueInfoEXT;
import org.lwjgl.vulkan.VkExportMetalDeviceInfoEXT;
import org.lwjgl.vulkan.VkExportMetalObjectsInfoEXT;
import org.lwjgl.vulkan.VkQueue;

public final class MetalExport {
    private MetalExport() {}

    public record Handles(long mtlDevice, long mtlCommandQueue) {
        public boolean valid() { return mtlDevice != 0L; }
    }

    /**
     * Returns zero handles when the backend is not Vulkan, the device is null, or the device
     * export throws. A failed queue export is logged and leaves the queue at 0 without affecting
     * the device. A zero device after a normal call is logged and still returned, so callers must
     * check valid().
     */
    public static Handles export() {
        if (!((Object) ((GpuDeviceAccessor)
                RenderSystem.getDevice()).galnefen$backend()
                instanceof VulkanDevice vk)) return new Handles(0, 0);
        VkDevice device = vk.vkDevice();
        if (device == null) return new Handles(0, 0);

        long mtlDevice;
        try (MemoryStack stack = MemoryStack.stackPush()) {
            var deviceInfo = VkExportMetalDeviceInfoEXT.calloc(stack)
                    .sType$Default()
                    .pNext(MemoryUtil.NULL);
            EXTMetalObjects.vkExportMetalObjectsEXT(device, VkExportMetalObjectsInfoEXT.calloc(stack)
                    .sType$Default()
                    .pNext(deviceInfo.address()));
            mtlDevice = deviceInfo.mtlDevice();
        } catch (Throwable t) {
            GalneFenClient.LOG.warn("Ray tracing: MTLDevice export failed", t);
            return new Handles(0, 0);
        }

        long mtlCommandQueue = 0L;
        try (MemoryStack stack = MemoryStack.stackPush()) {
            VkQueue queue = vk.graphicsQueue().vkQueue();
            // A null graphics queue skips the export and leaves the queue at 0.
            if (queue != null) {
                var queueInfo = VkExportMetalCommandQueueInfoEXT.calloc(stack)
                        .sType$Default()
                        .pNext(MemoryUtil.NULL)
                        .queue(queue);
                EXTMetalObjects.vkExportMetalObjectsEXT(device, VkExportMetalObjectsInfoEXT.calloc(stack)
                        .sType$Default()
                        .pNext(queueInfo.address()));
                mtlCommandQueue = queueInfo.mtlCommandQueue();
            }
        } catch (Throwable t) {
            GalneFenClient.LOG.warn(
                    "Ray tracing: MTLCommandQueue export failed ({}); the deadlock guard will be skipped",
                    t.toString());
        }

        if (mtlDevice == 0L) {
            GalneFenClient.LOG.warn("Ray tracing: vkExportMetalObjectsEXT returned a null MTLDevice");
        }
        return new Handles(mtlDevice, mtlCommandQueue);
    }
}
