package dev.galnefen.client.rt;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.backend.vulkan.VulkanDevice;
import com.mojang.renderpearl.backend.vulkan.VulkanGpuTexture;

import dev.galnefen.client.GalneFenClient;
import dev.galnefen.client.mixin.GpuDeviceAccessor;

import java.nio.LongBuffer;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.EXTMetalObjects;
import org.lwjgl.vulkan.VK10;
import org.lwjgl.vulkan.VK11;
import org.lwjgl.vulkan.VK12;
import org.lwjgl.vulkan.VkDevice;
import org.lwjgl.vulkan.VkExportMetalObjectsInfoEXT;
import org.lwjgl.vulkan.VkExportMetalSharedEventInfoEXT;
import org.lwjgl.vulkan.VkExportMetalTextureInfoEXT;
import org.lwjgl.vulkan.VkSemaphoreCreateInfo;
import org.lwjgl.vulkan.VkSemaphoreTypeCreateInfo;

/**
 * Cross-API synchronisation: Vulkan timeline semaphores exported to Metal
 * {@code MTLSharedEvent}s, and {@code VkImage} export to {@code MTLTexture} via
 * {@code VK_EXT_metal_objects}.
 *
 * <p>Every entry point takes or returns primitives and throws nothing on export failure;
 * failures are logged and reported as zero handles.
 */
public final class MetalSync {

    private MetalSync() {}

    /** A Vulkan timeline semaphore and its {@code MTLSharedEvent} twin. */
    public record Timeline(long vkSemaphore, long mtlSharedEvent) {
        public boolean valid() { return vkSemaphore != 0L && mtlSharedEvent != 0L; }
    }

    /** The live Vulkan device, or {@code null} when the backend is not Vulkan. */
    static VulkanDevice vulkanDevice() {
        Object backend = ((GpuDeviceAccessor) RenderSystem.getDevice()).galnefen$backend();
        return backend instanceof VulkanDevice v ? v : null;
    }

    /**
     * Create a Vulkan timeline semaphore and export it to Metal as an
     * {@code MTLSharedEvent}.
     *
     * @return an invalid {@link Timeline} if Vulkan is absent or creation or export fails.
     */
    public static Timeline createTimeline() {
        VulkanDevice vd = vulkanDevice();
        // A device without a live VkDevice is treated like a non-Vulkan backend, so callers always
        // get a Timeline back and never an exception.
        if (vd == null || vd.vkDevice() == null) {
            return new Timeline(0L, 0L);
        }
        VkDevice device = vd.vkDevice();
        try (MemoryStack stack = MemoryStack.stackPush()) {
            VkSemaphoreTypeCreateInfo typeInfo = VkSemaphoreTypeCreateInfo.calloc(stack)
                    .sType$Default()
                    .semaphoreType(VK12.VK_SEMAPHORE_TYPE_TIMELINE)
                    .initialValue(0L);
            VkSemaphoreCreateInfo ci = VkSemaphoreCreateInfo.calloc(stack)
                    .sType$Default()
                    .pNext(typeInfo.address());
            // One-element out buffer for the new handle; it is stack memory and lives only inside
            // this try block.
            LongBuffer pSem = stack.mallocLong(1);
            int result = VK10.vkCreateSemaphore(device, ci, null, pSem);
            if (result != VK10.VK_SUCCESS) {
                GalneFenClient.LOG.warn("Ray tracing: vkCreateSemaphore(timeline) failed: {}", result);
                return new Timeline(0L, 0L);
            }
            long semaphore = pSem.get(0);

            // The semaphore is passed through the pNext chain; the driver writes the event handle
            // back into this same struct, which is why it is read after the call.
            VkExportMetalSharedEventInfoEXT eventInfo = VkExportMetalSharedEventInfoEXT.calloc(stack)
                    .sType$Default()
                    .pNext(0L)
                    .semaphore(semaphore);
            VkExportMetalObjectsInfoEXT exportInfo = VkExportMetalObjectsInfoEXT.calloc(stack)
                    .sType$Default()
                    .pNext(eventInfo.address());
            // The export call returns no status, so success is judged only by whether a non-zero
            // event handle came back.
            EXTMetalObjects.vkExportMetalObjectsEXT(device, exportInfo);
            long event = eventInfo.mtlSharedEvent();
            if (event == 0L) {
                GalneFenClient.LOG.warn("Ray tracing: timeline semaphore exported no MTLSharedEvent");
                // Without this destroy the semaphore would leak, since the returned invalid
                // Timeline carries no handle to free later.
                VK10.vkDestroySemaphore(device, semaphore, null);
                return new Timeline(0L, 0L);
            }
            return new Timeline(semaphore, event);
        } catch (Throwable t) {
            GalneFenClient.LOG.warn("Ray tracing: timeline semaphore export failed: {}", t.toString());
            return new Timeline(0L, 0L);
        }
    }

    /** Destroy a timeline created by {@link #createTimeline()}. */
    public static void destroy(Timeline timeline) {
        // Only the Vulkan semaphore is released here; the exported MTLSharedEvent handle is not
        // touched.
        if (timeline == null || timeline.vkSemaphore() == 0L) {
            return;
        }
        VulkanDevice vd = vulkanDevice();
        // If the backend is gone by now the semaphore is left alone, because there is no device to
        // destroy it on.
        if (vd == null || vd.vkDevice() == null) {
            return;
        }
        VK10.vkDestroySemaphore(vd.vkDevice(), timeline.vkSemaphore(), null);
    }

    /**
     * Export {@code texture}'s underlying {@code VkImage} to an {@code MTLTexture}.
     *
     * @return the {@code MTLTexture}, or {@code 0} on failure.
     */
    public static long exportTexture(GpuTexture texture) {
        // A null texture reaches the log call and throws there instead of returning 0.
        if (!(texture instanceof VulkanGpuTexture vt)) {
            GalneFenClient.LOG.warn("Ray tracing: {} is not a VulkanGpuTexture ({}); cannot export",
                    texture.getLabel(), texture.getClass().getName());
            return 0L;
        }
        VulkanDevice vd = vulkanDevice();
        if (vd == null || vd.vkDevice() == null) {
            return 0L;
        }
        try (MemoryStack stack = MemoryStack.stackPush()) {
            VkExportMetalTextureInfoEXT texInfo = VkExportMetalTextureInfoEXT.calloc(stack)
                .sType$Default()
                .pNext(0L)
                .image(vt.vkImage())
                .plane(VK11.VK_IMAGE_ASPECT_PLANE_0_BIT);
            VkExportMetalObjectsInfoEXT exportInfo = VkExportMetalObjectsInfoEXT.calloc(stack)
                .sType$Default()
                .pNext(texInfo.address());
            EXTMetalObjects.vkExportMetalObjectsEXT(vd.vkDevice(), exportInfo);
            // Zero here means the driver filled in no texture, which callers treat the same as a
            // failure.
            return texInfo.mtlTexture();
        } catch (Throwable t) {
            GalneFenClient.LOG.warn("Ray tracing: texture export of {} failed: {}",
                texture.getLabel(), t.toString());
            return 0L;
        }
    }
}
