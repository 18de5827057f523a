// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package com.mojang.renderpearl.backend.vulkan;

import org.lwjgl.vulkan.VkQueue;

/** The in-memory device has no native queue. */
public class VulkanQueue {
    public VkQueue vkQueue() { return null; }
}
