// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package com.mojang.renderpearl.backend.vulkan;

import com.mojang.renderpearl.api.buffers.GpuBuffer;
import java.util.function.Supplier;

public abstract class VulkanGpuBuffer extends GpuBuffer {
    protected VulkanGpuBuffer(Supplier<String> label, int usage, long size) { super(label, usage, size); }

    /** A buffer with its own allocation (the in-memory device has no VMA, so the handle is 0). */
    public static class Direct extends VulkanGpuBuffer {
        private final long vmaAllocation;

        public Direct(Supplier<String> label, int usage, long size) {
            super(label, usage, size);
            this.vmaAllocation = 0L;
        }
    }
}
