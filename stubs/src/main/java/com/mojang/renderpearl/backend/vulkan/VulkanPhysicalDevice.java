// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package com.mojang.renderpearl.backend.vulkan;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/** The physical device; it advertises the extensions named by -Dstandin.extensions (comma separated, none by default). */
public class VulkanPhysicalDevice {
    private final String name;
    private final Set<String> extensions;

    public VulkanPhysicalDevice(String name, Set<String> extensions) {
        this.name = name;
        this.extensions = extensions;
    }

    static VulkanPhysicalDevice fromProperties() {
        Set<String> ext = new LinkedHashSet<>();
        Arrays.stream(System.getProperty("standin.extensions", "").split(",")).map(String::trim).filter(s -> !s.isEmpty()).forEach(ext::add);
        return new VulkanPhysicalDevice(System.getProperty("standin.deviceName", "Stand-in GPU"), ext);
    }

    public String name() { return name; }

    public Set<String> extensions() { return extensions; }

    public boolean hasDeviceExtension(String extension) { return extensions.contains(extension); }
}
