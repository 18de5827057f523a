package dev.galnefen.client.rt;

import dev.galnefen.client.GalneFenClient;
import dev.galnefen.client.gpu.GalneFenCaps;
import dev.galnefen.client.settings.HardwareTier;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Owns the ray-tracing side-car and decides when it is usable: either the side-car is
 * available and self-tested on this device, or it is off and the status names why.
 *
 * <p>Availability requires, in order: the Vulkan backend is active; {@code
 * VK_EXT_metal_objects} is enabled; the running macOS and the native library are
 * compatible; the exported {@code MTLDevice} supports Metal raytracing; the shim's
 * private queue is distinct from MoltenVK's; and the GPU self-test passes.
 */
public final class RtSystem {

    private static VrtBridge bridge;
    private static boolean available;
    /** The cutout self-test passed on this device. */
    private static boolean cutoutAvailable;
    /** Human-readable status. */
    private static String status = "not initialised";

    private RtSystem() {}

    /** Gates the macOS version checks; {@code -Dgalnefen.rt.osCheck=false} turns
     *  them off. */
    private static final boolean OS_CHECK = !"false".equals(
            System.getProperty("galnefen.rt.osCheck"));

    public static boolean available() {
        return available;
    }

    /** The cutout self-test passed on this device. */
    public static boolean cutoutAvailable() {
        return cutoutAvailable;
    }

    /** One-line availability report. */
    public static String status() {
        return status;
    }

    /** The live side-car, or {@code null}. */
    public static VrtBridge bridge() {
        return bridge;
    }

    /** Attempt the one-time context creation; sets {@link #available}. */
    public static void init() {
        // Once available, further calls only log the status again; a failed init can be tried
        // again.
        if (available) {
            log();
            return;
        }
        // Any value other than a case-insensitive "true" turns ray tracing off.
        if (!Boolean.parseBoolean(System.getProperty("galnefen.rt", "true"))) {
            status = "disabled by -Dgalnefen.rt=false";
            log();
            return;
        }

        GalneFenCaps caps = GalneFenCaps.get();
        if (!caps.isVulkan()) {
            status = "requires the Vulkan backend (active: " + caps.backendName + ")";
            log();
            return;
        }
        if (!caps.metalObjects) {
            status = "VK_EXT_metal_objects not enabled on the device";
            log();
            return;
        }

        // Refuse macOS releases older than 13.0 before loading the native library.
        int macos = VrtBridge.runningMacOs();
        String osVersion = System.getProperty("os.version", "?");
        // A version of 0 or below means it could not be read, and the check is then skipped rather
        // than failing.
        if (OS_CHECK && macos > 0 && macos < VrtBridge.encodeMacOs("13.0")) {
            status = "unavailable on this macOS " + osVersion
                    + " (the Metal side-car needs macOS 13.0 or later)";
            log();
            return;
        }

        VrtBridge b = VrtBridge.get();
        if (b == null) {
            // Development environments get the build hint; users get a plain sentence.
            status = (FabricLoader.getInstance().isDevelopmentEnvironment()
                    || Boolean.getBoolean("galnefen.rt.devReasons"))
                    ? "libvrt.dylib unavailable (build it with ./native/build.sh)"
                    : "not available on this system (" + System.getProperty("os.name", "?")
                            + " " + System.getProperty("os.arch", "?") + ")";
            log();
            return;
        }

        // Refuse a library built for a newer macOS than the one running.
        int built = b.builtForMacOs();
        GalneFenClient.LOG.info("Ray tracing: libvrt built for macOS {}, running macOS {}",
                built > 0 ? VrtBridge.decodeMacOs(built) : "(unstamped: a library older than vrt_min_macos)",
                osVersion);
        // An unstamped library reports 0 and passes this check.
        if (OS_CHECK && macos > 0 && built > macos) {
            status = "unavailable on this macOS " + osVersion
                    + " (this libvrt.dylib was built for macOS "
                    + VrtBridge.decodeMacOs(built) + "; rebuild it with ./native/build.sh)";
            log();
            return;
        }

        MetalExport.Handles handles = MetalExport.export();
        if (!handles.valid()) {
            status = "vkExportMetalObjectsEXT returned no MTLDevice";
            log();
            return;
        }
        // An empty lastError means the context was refused without an error, which is taken as
        // missing raytracing support.
        if (!b.createContext(handles.mtlDevice())) {
            status = b.lastError().isEmpty()
                    ? "the exported MTLDevice does not support Metal raytracing"
                    : "context failed: " + b.lastError();
            log();
            return;
        }

        // Report whether traversal runs in hardware or on Metal's compute fallback.
        GalneFenClient.LOG.info("Ray tracing: {} traces in {}; the chip reads '{}'",
                b.deviceName(),
                b.hardwareRt()
                        ? "hardware (Apple GPU family 9, M3 and later)"
                        : "Metal's compute fallback (before M3: several times slower)",
                HardwareTier.chip());

        // If the shim's private queue is MoltenVK's own, the sync would deadlock.
        if (handles.mtlCommandQueue() != 0L
                && !b.queueIsDistinct(handles.mtlCommandQueue())) {
            status = "REFUSED: the shim shares MoltenVK's command queue, which would deadlock";
            // Every failure after the context exists destroys it, so bridge is only ever set to a
            // context that passed the self-test.
            b.destroy();
            log();
            return;
        }

        String result = b.selfTest();
        if (!result.startsWith("PASS")) {
            status = "self test failed: " + result;
            b.destroy();
            log();
            return;
        }

        // A failed cutout self-test costs only the cutout path.
        String cut = b.selfTestCutout();
        // Any result not starting with PASS turns off only the cutout path; the side-car stays
        // available.
        cutoutAvailable = cut.startsWith("PASS");
        if (!cutoutAvailable) {
            GalneFenClient.LOG.warn("Ray tracing: cutout path unavailable ({}); CUTOUT stays on the cascade", cut);
        }

        bridge = b;
        available = true;
        status = "ready (" + result
                + (cutoutAvailable ? "; cutout path ok" : "; cutout path OFF") + ")";
        log();
    }

    /** Tear down the side-car. Safe before init or after a failed init. */
    public static void shutdown() {
        if (bridge != null) {
            bridge.destroy();
            bridge = null;
        }
        // Clearing available lets a later init run the full sequence again.
        available = false;
    }

    private static void log() {
        if (available) {
            GalneFenClient.LOG.info("Ray tracing: {}", status);
        } else if (status.startsWith("unavailable")) {
            GalneFenClient.LOG.info("Ray tracing {}", status);
        } else {
            GalneFenClient.LOG.info("Ray tracing unavailable: {}", status);
        }
    }
}
