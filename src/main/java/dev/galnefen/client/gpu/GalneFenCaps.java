package dev.galnefen.client.gpu;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.device.DeviceInfo;
import com.mojang.renderpearl.api.device.GpuDevice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * Capability flags resolved from the backend's {@link DeviceInfo}: created lazily
 * from the live device, and the single place to ask "is this Vulkan, does it have
 * ray query". Nothing here allocates GPU resources.
 *
 * <p>Extensions are matched on their base name (a version may follow after a
 * space, e.g. {@code "VK_KHR_ray_query 1"}).</p>
 */
public final class GalneFenCaps {

    /**
     * Not synchronized; meant to be read from the render thread. reset() clears it.
     */
    @Nullable private static GalneFenCaps INSTANCE;

    public final String backendName;
    public final boolean vulkan;
    /** Whether clip-space Z runs from 0 to 1 (otherwise -1 to 1). */
    public final boolean zZeroToOne;
    public final float timestampPeriodNs;
    public final Set<String> extensions;
    public final String deviceName;
    public final String vendorName;
    public final String driverInfo;

    // Ray-tracing presence.
    public final boolean rayQuery;
    public final boolean accelerationStructure;
    /** Whether {@code VK_EXT_fragment_shader_interlock} is listed. */
    public final boolean fragmentShaderInterlock;
    /** Whether {@code VK_EXT_metal_objects} is listed. */
    public final boolean metalObjects;
    /** Whether {@code VK_KHR_dynamic_rendering} is listed. */
    public final boolean dynamicRendering;

    public boolean isVulkan() {
        return vulkan;
    }

    private GalneFenCaps(DeviceInfo info) {
        this.backendName = info.backendName();
        // Case-insensitive substring test on the backend name.
        this.vulkan = info.backendName().toLowerCase(Locale.ROOT).contains("vulkan");
        this.zZeroToOne = info.isZZeroToOne();
        this.timestampPeriodNs = info.timestampPeriod();
        this.extensions = info.underlyingExtensions();
        this.deviceName = info.name();
        this.vendorName = info.vendorName();
        this.driverInfo = info.driverInfo();

        this.rayQuery = has("VK_KHR_ray_query");
        this.accelerationStructure = has("VK_KHR_acceleration_structure");
        this.fragmentShaderInterlock = has("VK_EXT_fragment_shader_interlock");
        this.metalObjects = has("VK_EXT_metal_objects");
        this.dynamicRendering = has("VK_KHR_dynamic_rendering");
    }

    private boolean has(String name) {
        // A null extension set makes every capability flag false.
        if (extensions == null) return false;
        for (String e : extensions) {
            // match exact name or "<name> <version>"
            if (e.equals(name)) return true;
            int space = e.indexOf(' ');
            // Accepts "VK_KHR_ray_query 1", but not a longer name sharing the prefix, since the
            // space must fall exactly at the name's length.
            if (space > 0 && e.regionMatches(0, name, 0, space) && space == name.length()) return true;
        }
        return false;
    }

    /** Sorted extension basenames with versions stripped, for diagnostics. */
    public List<String> extensionNames() {
        if (extensions == null) return List.of();
        List<String> out = new ArrayList<>();
        for (String e : extensions) {
            int space = e.indexOf(' ');
            // An entry with no space, or with a leading space, is kept whole.
            out.add(space > 0 ? e.substring(0, space) : e);
        }
        Collections.sort(out);
        return out;
    }

    /** Lazily create from the live device. Must be called after a device exists. */
    public static GalneFenCaps get() {
        GalneFenCaps i = INSTANCE;
        if (i == null) {
            GpuDevice device = RenderSystem.getDevice();
            // The device info is read once and cached. Call reset() after the device changes, or
            // stale flags remain.
            i = INSTANCE = new GalneFenCaps(device.getDeviceInfo());
        }
        return i;
    }

    /** Drop the cache so the next {@link #get()} re-reads the device. */
    public static void reset() {
        INSTANCE = null;
    }

    /** The depth format for mod-created targets. */
    public GpuFormat depthFormat() {
        // Always D32_FLOAT, no matter what the device reports.
        return GpuFormat.D32_FLOAT;
    }

    /** Multi-line summary for diagnostics. */
    public String summary() {
        return ("""
                GalneFen GPU capabilities
                  backend        : %s%s
                  device         : %s (%s)
                  driver         : %s
                  clip Z 0..1    : %s
                  timestamp period: %.3f ns
                  extensions     : %d
                  ray query      : %s
                  accel struct   : %s
                  frag interlock : %s
                  metal objects  : %s
                """).formatted(
                backendName, vulkan ? "" : "  (NOT Vulkan)",
                deviceName, vendorName,
                driverInfo,
                zZeroToOne, timestampPeriodNs,
                extensions == null ? 0 : extensions.size(),
                rayQuery, accelerationStructure, fragmentShaderInterlock, metalObjects);
    }
}
