/*
 * Exports the Metal buffer behind a Vulkan direct GPU buffer through VK_EXT_metal_objects, along
 * with the byte offset of the buffer's allocation inside its device memory. export checks the
 * backend, fills the request with the allocation's device memory from memoryOf, and caches
 * successful results per buffer by identity until invalidate is called. probeOnce runs export on
 * the first buffer it receives and logs the outcome.
 */
package dev.galnefen.client.rt;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.backend.vulkan.VulkanDevice;
import com.mojang.renderpearl.backend.vulkan.VulkanGpuBuffer;

import dev.galnefen.client.GalneFenClient;
import dev.galnefen.client.mixin.GpuDeviceAccessor;
import dev.galnefen.client.mixin.VulkanGpuBufferDirectAccessor;

import java.util.IdentityHashMap;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;
import org.lwjgl.util.vma.Vma;
import org.lwjgl.util.vma.VmaAllocationInfo;
import org.lwjgl.vulkan.EXTMetalObjects;
import org.lwjgl.vulkan.VkDevice;
import org.lwjgl.vulkan.VkExportMetalBufferInfoEXT;
import org.lwjgl.vulkan.VkExportMetalObjectsInfoEXT;

public final class MetalBufferExport {
    /**
     * Only non-zero exports are stored, so failed exports are retried on every call.
     */
    private static final IdentityHashMap<GpuBuffer, Exported> EXPORTS = new IdentityHashMap<>();
    private static boolean probed;

    private MetalBufferExport() {}

    /**
     * Later calls return at once, even if this one failed; baseVertex is only logged.
     */
    public static void probeOnce(GpuBuffer buffer, long baseVertex) {
        if (probed || buffer == null) return;
        probed = true;
        var ex = export(buffer);
        if (!ex.valid()) {
            GalneFenClient.LOG.warn("Ray tracing geometry: export of a live chunk vertex buffer returned no MTLBuffer; BLAS builds would be empty");
            return;
        }
        GalneFenClient.LOG.info("Ray tracing geometry: chunk vertex buffer -> MTLBuffer 0x{}, vmaHeapOffset={} bytes, draw baseVertex={} vertices",
                Long.toHexString(ex.mtlBuffer()), ex.heapOffset(), baseVertex);
    }

    public record Exported(long mtlBuffer, long heapOffset) {
        public boolean valid() {
            return mtlBuffer != 0L;
        }
    }

    public static void invalidate() {
        EXPORTS.clear();
    }

    /**
     * Returns Exported(0, 0) for non-direct buffers, a non-Vulkan backend, a null device, any
     * exception, or a zero Metal handle.
     */
    public static Exported export(GpuBuffer gpuBuffer) {
        if (!(gpuBuffer instanceof VulkanGpuBuffer.Direct direct)) return new Exported(0, 0);
        var cached = EXPORTS.get(gpuBuffer);
        if (cached != null) return cached;

        if (!((Object) ((GpuDeviceAccessor) RenderSystem.getDevice()).galnefen$backend()
                instanceof VulkanDevice vk)) return new Exported(0, 0);
        VkDevice device = vk.vkDevice();
        if (device == null) return new Exported(0, 0);

        long mtlBuffer;
        long heapOffset;
        // The stack-allocated structs are valid only inside this block, so both values are read
        // out before it closes.
        try (MemoryStack stack = MemoryStack.stackPush()) {
            var bufferInfo = VkExportMetalBufferInfoEXT.calloc(stack)
                    .sType$Default().pNext(MemoryUtil.NULL)
                    .memory(memoryOf(direct));
            EXTMetalObjects.vkExportMetalObjectsEXT(device, VkExportMetalObjectsInfoEXT.calloc(stack)
                    .sType$Default().pNext(bufferInfo.address()));
            mtlBuffer = bufferInfo.mtlBuffer();

            var alloc = VmaAllocationInfo.calloc(stack);
            Vma.vmaGetAllocationInfo(vk.vma(),
                    ((VulkanGpuBufferDirectAccessor) (Object) direct).galnefen$vmaAllocation(),
                    alloc);
            // heapOffset is where this buffer's allocation starts inside its device memory.
            heapOffset = alloc.offset();
        } catch (Throwable t) {
            GalneFenClient.LOG.warn("Ray tracing: buffer export failed: {}", t.toString());
            return new Exported(0, 0);
        }
        if (mtlBuffer == 0L) return new Exported(0, 0);

        var exported = new Exported(mtlBuffer, heapOffset);
        EXPORTS.put(gpuBuffer, exported);
        return exported;
    }

    /**
     * Assumes a Vulkan backend without checking; export calls it only after its own check, and
     * inside its try block so that failures are caught.
     */
    private static long memoryOf(VulkanGpuBuffer.Direct direct) {
        VulkanDevice vk = (VulkanDevice) (Object)
                ((GpuDeviceAccessor) RenderSystem.getDevice()).galnefen$backend();
        try (MemoryStack stack = MemoryStack.stackPush()) {
            var alloc = VmaAllocationInfo.calloc(stack);
            Vma.vmaGetAllocationInfo(vk.vma(),
                    ((VulkanGpuBufferDirectAccessor) (Object) direct).galnefen$vmaAllocation(),
                    alloc);
            return alloc.deviceMemory();
        }
    }
}
