/*
 * Loads a native ray tracing library through the Java foreign function and memory API, binds its
 * exported functions to method handles, and wraps each one in a Java method that returns false, 0,
 * -1 or null on failure instead of throwing. The static get() method finds the library, builds the
 * single bridge and checks it with a probe call; it looks first at a system property, then at
 * working-directory build paths, and last at a copy extracted from the mod jar. createContext must
 * then succeed before the other native calls do anything, because every method gated on ctx
 * returns its neutral value while ctx is NULL. All native argument memory comes from one shared
 * arena: grow-only arrays, a shared error buffer, a shared status slot and a reusable float
 * scratch. Failure messages go into lastError.
 */
package dev.galnefen.client.rt;

import dev.galnefen.client.GalneFenClient;

import java.io.IOException;
import java.io.InputStream;
import java.lang.foreign.AddressLayout;
import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SymbolLookup;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Locale;

import net.fabricmc.loader.api.FabricLoader;

import org.jspecify.annotations.Nullable;

/**
 * Java bridge to the native {@code libvrt} library through the foreign function API.
 */
public final class VrtBridge {
    /**
     * Short aliases for the C int64, int32 and pointer layouts, which keep the long descriptor
     * lists below readable; each descriptor must match the native signature argument for argument,
     * and invokeExact also needs the exact Java types at every call site.
     */
    private static final Linker LINKER = Linker.nativeLinker();
    private static final ValueLayout.OfLong L = ValueLayout.JAVA_LONG;
    private static final ValueLayout.OfInt I = ValueLayout.JAVA_INT;
    private static final AddressLayout P = ValueLayout.ADDRESS;

    /**
     * Singleton state guarded by the synchronized get(). attempted is set before any loading work,
     * so a failed load is not retried and later callers get the same null.
     */
    private static VrtBridge instance;
    private static boolean attempted;

    /**
     * One shared arena backs the symbol lookup and every argument segment allocated below; closing
     * it unloads the library and invalidates them all, which get() does when the probe fails.
     */
    private final Arena arena;
    /**
     * Required handles: the constructor throws if any of these symbols is absent, and get() turns
     * that into a null bridge.
     */
    private final MethodHandle create, destroy, selftest, caps, blasBuild, blasFree, blasBytes;
    private final MethodHandle tlasBuild, encodeShadow, lastStatus, noop, queueDistinct;
    private final MethodHandle setCutoutAtlas, selftestCutout, blasCompact, blasBuildOwned;
    private final MethodHandle encodeReflect, reflectStatus, encodeFog, fogStatus;
    private final MethodHandle mfxAvailable, mfxCreate, mfxDestroy, mfxEncode, mfxStatus;
    /**
     * Optional handles resolved with lib.find; each stays null when the symbol is absent and its
     * wrapper checks for null before calling.
     */
    private final @Nullable MethodHandle setQueueMax, blasBuildOwnedBatch, ownedStats;
    private final @Nullable MethodHandle setOption;  // nullable: older libvrt
    private final @Nullable MethodHandle setShadowAux; // nullable: older libvrt
    private final @Nullable MethodHandle minMacOs;  // nullable: older libvrt
    private final @Nullable MethodHandle tlasStats; // nullable: older libvrt

    /** Minimum macOS version, as a {@code "major.minor"} string. */
    public static final String MIN_MACOS = "13.0";

    /** Packs a {@code "major.minor[.patch]"} string into {@code major*10000+minor*100}. 0 if unparseable. */
    public static int encodeMacOs(@Nullable String version) {
        if (version == null) return 0;
        // The input is trimmed and split on literal dots. "13.0" gives major 13 and minor 0, so
        // 130000; "14.2.1" gives 140200 because any patch part is dropped; a bare "13" takes minor
        // 0.
        String[] p = version.trim().split("\\.");
        try {
            int major = Integer.parseInt(p[0]);
            int minor = p.length > 1 ? Integer.parseInt(p[1]) : 0;
            return major * 10000 + minor * 100;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Inverse of {@link #encodeMacOs}: {@code 260000} -> {@code "26.0"}. */
    public static String decodeMacOs(int encoded) {
        // Integer division splits the fields back out: 140200 / 10000 is 14 and 140200 / 100 % 100
        // is 2, giving "14.2". No patch level was stored, so none comes back.
        return encoded / 10000 + "." + encoded / 100 % 100;
    }

    /** The macOS version the JVM is running on, from {@code os.version}, or 0 off macOS / unparseable. */
    public static int runningMacOs() {
        // A missing os.name falls back to "", which fails the prefix test, so any non-Mac system
        // returns 0 and 0 can be read as unknown, as with builtForMacOs.
        if (!System.getProperty("os.name", "").startsWith("Mac")) return 0;
        return encodeMacOs(System.getProperty("os.version"));
    }

    /** The macOS version libvrt was built for, or 0 if the symbol is absent or the call fails. */
    public int builtForMacOs() {
        if (minMacOs == null) return 0;
        try {
            return (int) minMacOs.invokeExact();
        } catch (Throwable t) {
            return 0;
        }
    }

    // NULL until createContext succeeds; every call that needs it no-ops
    // (returning a false/neutral value) while it is still NULL.
    private MemorySegment ctx = MemorySegment.NULL;

    /**
     * Raw MTLDevice address recorded by createContext; mfxCreate reads it, so createContext must
     * run before any MetalFX instance is made.
     */
    private long deviceHandle;
    /**
     * Message from the most recent failing call, copied from a native error buffer or from a
     * Throwable. It is overwritten on each failure and never cleared on success.
     */
    private String lastError = "";
    /**
     * Line from vrt_caps, filled by createContext. It stays empty when that call reports 0, and
     * then hardwareRt is false and deviceName is "".
     */
    private String capsLine = "";

    /**
     * True when {@link #capsLine} reports hardware ray tracing ({@code hwrt=1}).
     */
    public boolean hardwareRt() {
        // Only a trailing hwrt=1 counts: "GPU|hwrt=1" is true, while "GPU|hwrt=0" or an empty line
        // is false.
        return capsLine.endsWith("hwrt=1");
    }

    /** The GPU name token from {@link #capsLine} (everything before the first {@code '|'}). */
    public String deviceName() {
        // For "GPU|hwrt=1" bar is 3 and the result is "GPU"; without a bar, including the empty
        // line before caps are read, the whole line is returned.
        int bar = capsLine.indexOf('|');
        return bar < 0 ? capsLine : capsLine.substring(0, bar);
    }

    /**
     * Reused f64 out-slot for the milliseconds value of the status calls.
     */
    private final MemorySegment statusMsSegment;

    /**
     * Required handles like the others; both return a C double, so their descriptors use
     * JAVA_DOUBLE rather than the aliases.
     */
    private final MethodHandle tlasMillis, blasMillis;

    /** Shared per-call error message slot. */
    private final MemorySegment errSeg;

    private VrtBridge(SymbolLookup lib, Arena arena) {
        this.arena = arena;
        // One 8-byte double slot shared by the four status calls. Each call reads it straight
        // after its own native call, before another status call can overwrite it.
        this.statusMsSegment = arena.allocate(ValueLayout.JAVA_DOUBLE);
        // Each descriptor lists the return layout first and then the arguments. vrt_create returns
        // a context pointer and takes the device, the metallib bytes, their count, an error buffer
        // and its size.
        create = down(lib, "vrt_create", FunctionDescriptor.of(P, P, P, L, P, I));
        destroy = downVoid(lib, "vrt_destroy", FunctionDescriptor.ofVoid(P));
        selftest = down(lib, "vrt_selftest", FunctionDescriptor.of(I, P, P, I));
        caps = down(lib, "vrt_caps", FunctionDescriptor.of(I, P, P, I));
        // Of the three P slots after the int argument, blasBuild always passes NULL.
        blasBuild = down(lib, "vrt_blas_build",
                FunctionDescriptor.of(I, P, P, P, P, I, P, P, P, P, P, P, I, P, I));
        blasFree = down(lib, "vrt_blas_free", FunctionDescriptor.of(I, P, P, I));
        blasBytes = down(lib, "vrt_blas_bytes", FunctionDescriptor.of(L, P));
        tlasBuild = down(lib, "vrt_tlas_build",
                FunctionDescriptor.of(I, P, P, P, I, P, I));
        encodeShadow = down(lib, "vrt_encode_shadow",
                FunctionDescriptor.of(I, P, P, P, P, L, P, L, I, I, P, I, P, L, L, P, I));
        lastStatus = down(lib, "vrt_last_status", FunctionDescriptor.of(I, P, P));
        noop = down(lib, "vrt_noop", FunctionDescriptor.of(L, L));
        queueDistinct = down(lib, "vrt_queue_is_distinct", FunctionDescriptor.of(I, P, P));
        setCutoutAtlas = down(lib, "vrt_set_cutout_atlas", FunctionDescriptor.of(I, P, P));
        selftestCutout = down(lib, "vrt_selftest_cutout", FunctionDescriptor.of(I, P, P, I));
        blasCompact = down(lib, "vrt_blas_compact", FunctionDescriptor.of(I, P, I));
        // Optional: stays null when the library lacks it.
        blasBuildOwned = lib.find("vrt_blas_build_owned")
                        .map(s -> LINKER.downcallHandle(s,
                                FunctionDescriptor.of(I, P, L, P, I, L, P, I, P, I)))
                        .orElse(null);
        encodeReflect = down(lib, "vrt_encode_reflect",
                FunctionDescriptor.of(I, P, P, P, P, L, I, I, P, I, P, L, L, P, I));
        reflectStatus = down(lib, "vrt_reflect_status",
                FunctionDescriptor.of(I, P, P));
        encodeFog = down(lib, "vrt_encode_fog",
                FunctionDescriptor.of(I, P, P, L, I, I, I, P, I, P, L, L, P, I));
        fogStatus = down(lib, "vrt_fog_status",
                FunctionDescriptor.of(I, P, P));
        tlasMillis = down(lib, "vrt_tlas_millis", FunctionDescriptor.of(ValueLayout.JAVA_DOUBLE, P));
        blasMillis = down(lib, "vrt_blas_millis", FunctionDescriptor.of(ValueLayout.JAVA_DOUBLE, P));
        // MetalFX entry points.
        mfxAvailable = down(lib, "vrt_mfx_available", FunctionDescriptor.of(I, P));
        mfxCreate = down(lib, "vrt_mfx_create",
                FunctionDescriptor.of(P, P, I, I, I, I, I, I, I, I, I, P, I));
        mfxDestroy = down(lib, "vrt_mfx_destroy", FunctionDescriptor.ofVoid(P));
        mfxEncode = down(lib, "vrt_mfx_encode",
                FunctionDescriptor.of(I, P, P, P, P, P, P,
                        ValueLayout.JAVA_FLOAT, ValueLayout.JAVA_FLOAT,
                        ValueLayout.JAVA_FLOAT, ValueLayout.JAVA_FLOAT,
                        I, ValueLayout.JAVA_FLOAT,
                        P, L, L, P, I));
        mfxStatus = down(lib, "vrt_mfx_status", FunctionDescriptor.of(I, P, P));
        // Optional entry points: an older libvrt lacks them and each handle stays null.
        setQueueMax = lib.find("vrt_set_queue_max")
                        .map(s -> LINKER.downcallHandle(s, FunctionDescriptor.ofVoid(I)))
                        .orElse(null);
        blasBuildOwnedBatch = lib.find("vrt_blas_build_owned_batch")
                        .map(s -> LINKER.downcallHandle(s,
                                FunctionDescriptor.of(I, P, I, P, P, P, I, P, P, P, I)))
                        .orElse(null);
        ownedStats = lib.find("vrt_owned_stats")
                        .map(s -> LINKER.downcallHandle(s, FunctionDescriptor.of(I, P, P)))
                        .orElse(null);
        setOption = lib.find("vrt_set_option")
                        .map(s -> LINKER.downcallHandle(s, FunctionDescriptor.of(I, P, I, I)))
                        .orElse(null);
        setShadowAux = lib.find("vrt_set_shadow_aux")
                        .map(s -> LINKER.downcallHandle(s, FunctionDescriptor.of(I, P, P)))
                        .orElse(null);
        // builtForMacOs() falls back to 0 (unknown) when this one is absent.
        minMacOs = lib.find("vrt_min_macos")
                        .map(s -> LINKER.downcallHandle(s, FunctionDescriptor.of(I)))
                        .orElse(null);
        tlasStats = lib.find("vrt_tlas_stats")
                        .map(s -> LINKER.downcallHandle(s, FunctionDescriptor.of(I, P, P)))
                        .orElse(null);
        // 512-byte error buffer shared by most calls; each of those calls passes 512 as its size,
        // so resizing this allocation means changing those literals too.
        errSeg = arena.allocate(512);
    }

    /** Grow-only scratch for the encode param array; every encode call copies it into here. */
    private MemorySegment paramsSeg = MemorySegment.NULL;
    /**
     * Capacity of paramsSeg, counted in floats.
     */
    private int paramsCap;

    private MemorySegment params(float[] p) {
        // Grows to at least 64 floats: a first call with 20 floats allocates 64, and a later one
        // with 100 allocates exactly 100. The previous block is not released; it stays allocated
        // until the arena closes.
        if (p.length > paramsCap) {
            paramsCap = Math.max(64, p.length);
            paramsSeg = arena.allocate(ValueLayout.JAVA_FLOAT, paramsCap);
        }
        // The segment may be longer than p, so callers pass p.length alongside it and the native
        // side reads only the copied prefix.
        MemorySegment.copy(p, 0, paramsSeg, ValueLayout.JAVA_FLOAT, 0, p.length);
        return paramsSeg;
    }

    /**
     * Throws IllegalStateException naming the absent symbol; used only for required entry points.
     */
    private static MethodHandle down(SymbolLookup lib, String name, FunctionDescriptor fd) {
        return LINKER.downcallHandle(lib.find(name).orElseThrow(() ->
                new IllegalStateException("libvrt is missing " + name)), fd);
    }

    // same as down(); used for the void-returning functions
    private static MethodHandle downVoid(SymbolLookup lib, String name, FunctionDescriptor fd) {
        // Delegates unchanged, because downcallHandle takes a void return from
        // FunctionDescriptor.ofVoid.
        return down(lib, name, fd);
    }

    /**
     * Loads the dylib once. Returns {@code null} when it is absent or fails the
     * no-op probe.
     */
    public static synchronized VrtBridge get() {
        // After the first attempt the cached result comes back without touching the file system
        // again; this is null if that attempt failed.
        if (attempted) return instance;
        attempted = true;

        Path lib = locate();
        // null covers both a missing file and a failed jar extraction.
        if (lib == null) {
            GalneFenClient.LOG.info(
                    "Ray tracing: libvrt.dylib not found; build it with ./native/build.sh");
            return null;
        }
        try {
            // A shared arena lets the segments it allocates be used from any thread, and the
            // library lookup ties the loaded library's lifetime to this arena.
            Arena arena = Arena.ofShared();
            SymbolLookup symbols = SymbolLookup.libraryLookup(lib, arena);
            VrtBridge bridge = new VrtBridge(symbols, arena);
            // vrt_noop is expected to return its argument plus one, so 41 must come back as 42;
            // any other value means the library does not behave as this bridge assumes.
            long probe = (long) bridge.noop.invokeExact(41L);
            if (probe != 42L) {
                GalneFenClient.LOG.warn(
                        "Ray tracing: load probe returned {} (expected 42); refusing to use this library", probe);
                // Closing the arena unloads the library and frees the segments the constructor
                // allocated.
                arena.close();
                return null;
            }
            instance = bridge;
            GalneFenClient.LOG.info("Ray tracing: loaded {}", lib);
            return instance;
        } catch (Throwable t) {
            GalneFenClient.LOG.warn("Ray tracing: could not load {}: {}", lib, t.toString());
            return null;
        }
    }

    private static Path locate() {
        // A set override wins outright: if its file is missing the result is null, and the build
        // paths and the jar are not tried.
        String override = System.getProperty("galnefen.rt.libpath");
        if (override != null) {
            Path p = Path.of(override);
            return Files.isRegularFile(p) ? p : null;
        }
        // Relative paths resolve against the working directory, which covers runs from the project
        // root, from one level below it and from a run directory.
        for (String candidate : new String[] {
                "native/build/libvrt.dylib",
                "../native/build/libvrt.dylib",
                "run/native/libvrt.dylib"}) {
            Path p = Path.of(candidate).toAbsolutePath().normalize();
            if (Files.isRegularFile(p)) return p;
        }
        // Last resort: copy the library bundled in the mod jar into the cache directory.
        return extractFromJar("libvrt.dylib");
    }

    /**
     * Cache directory for natives extracted from the jar, keyed by the mod's
     * friendly version string ("dev" when the mod container is absent).
     */
    private static Path nativeCacheDir() {
        FabricLoader loader = FabricLoader.getInstance();
        String version = loader.getModContainer("galnefen")
                .map(c -> c.getMetadata().getVersion().getFriendlyString())
                .orElse("dev");
        // One directory per mod version, so a different version extracts beside the library
        // another version wrote rather than over it.
        return loader.getGameDir().resolve("galnefen").resolve("native").resolve(version);
    }

    private static @Nullable Path extractFromJar(String name) {
        String resourceName = "/assets/galnefen/native/" + name;
        // try-with-resources accepts a null resource and simply does not close it, so the null
        // check below can run inside the block.
        try (InputStream stream = VrtBridge.class.getResourceAsStream(resourceName)) {
            if (stream == null) {
                GalneFenClient.LOG.info(
                        "Ray tracing: {} is not packaged in this build", name);
                return null;
            }
            // The whole resource is read into memory so it can be compared with the cached copy
            // byte for byte.
            byte[] bytes = stream.readAllBytes();
            Path dir = nativeCacheDir();
            Path target = dir.resolve(name);
            // The cached file is reused only if its size and then every byte match; the size test
            // avoids reading a file that cannot match.
            if (Files.isRegularFile(target)
                    && Files.size(target) == bytes.length
                    && Arrays.equals(Files.readAllBytes(target), bytes)) {
                return target;
            }
            Files.createDirectories(dir);
            // Writing to a .tmp sibling and then moving it into place means the target name never
            // holds a half-written file that a later run would load.
            Path tmp = dir.resolve(name + ".tmp");
            Files.write(tmp, bytes);
            Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
            GalneFenClient.LOG.info("Ray tracing: extracted {} ({} bytes) to {}",
                    name, bytes.length, target);
            return target;
        } catch (IOException | RuntimeException e) {
            GalneFenClient.LOG.warn("Ray tracing: could not extract {}: {}", name, e.toString());
            return null;
        }
    }

    /** Finds the pre-compiled {@code vrt.metallib}. */
    private static Path locateMetallib() {
        // Same lookup order as locate(): a property override with no fallback, then the three
        // working-directory paths, then the jar copy.
        String override = System.getProperty("galnefen.rt.metallib");
        if (override != null) {
            Path p = Path.of(override);
            return Files.isRegularFile(p) ? p : null;
        }
        for (String candidate : new String[] {
                "native/build/vrt.metallib",
                "../native/build/vrt.metallib",
                "run/native/vrt.metallib"}) {
            Path p = Path.of(candidate).toAbsolutePath().normalize();
            if (Files.isRegularFile(p)) return p;
        }
        Path extracted = extractFromJar("vrt.metallib");
        if (extracted != null) return extracted;
        return null;
    }

    /** Creates the native context for the given MTLDevice pointer. */
    public boolean createContext(long mtlDevicePtr) {
        // Recorded before any check, so mfxCreate can use the device even if context creation
        // below fails.
        deviceHandle = mtlDevicePtr;
        Path metallib = locateMetallib();
        if (metallib == null) {
            GalneFenClient.LOG.warn("Ray tracing: vrt.metallib not found next to libvrt.dylib");
            lastError = "vrt.metallib not found next to libvrt.dylib";
            return false;
        }
        try {
            // The metallib bytes are copied into native memory from the shared arena, and this
            // block is not released when the call returns.
            byte[] src = Files.readAllBytes(metallib);
            Arena a = arena;
            MemorySegment srcSeg = a.allocate(src.length);
            MemorySegment.copy(src, 0, srcSeg, ValueLayout.JAVA_BYTE, 0, src.length);
            MemorySegment err = a.allocate(512);
            // Queue bound, applied before the context is created.
            if (setQueueMax != null) {
                // Defaults to 256 unless -Dgalnefen.rt.queueMax gives an integer.
                // vrt_set_queue_max takes no context argument, which is why it can run before
                // vrt_create.
                int queueMax = Integer.getInteger("galnefen.rt.queueMax", 256);
                setQueueMax.invokeExact(queueMax);
            }
            MemorySegment newCtx = (MemorySegment) create.invokeExact(
                    (MemorySegment) MemorySegment.ofAddress(mtlDevicePtr), srcSeg, (long) src.length, err, 512);
            // On failure vrt_create returns NULL and leaves a NUL-terminated message in err.
            if (newCtx.equals(MemorySegment.NULL)) {
                lastError = cstr(err);
                GalneFenClient.LOG.warn("Ray tracing: vrt_create failed: {}", lastError);
                return false;
            }
            // ctx is assigned only on success, so every gated method keeps returning its neutral
            // value after a failed create.
            ctx = newCtx;

            // Residency cache and compact queue, both on unless disabled by property.
            if (setOption != null) {
                // Both options default to true. parseBoolean accepts only "true" in any case, so a
                // value such as yes turns an option off.
                boolean residency = Boolean.parseBoolean(
                        System.getProperty("galnefen.rt.residencyCache", "true"));
                boolean compact = Boolean.parseBoolean(
                        System.getProperty("galnefen.rt.compactQueue", "true"));
                // A result of 0 from vrt_set_option means the option was refused; the context
                // stays usable, and the code only logs a warning.
                int r = (int) setOption.invokeExact(ctx, OPT_RESIDENCY_CACHE, residency ? 1 : 0);
                int c = (int) setOption.invokeExact(ctx, OPT_COMPACT_QUEUE, compact ? 1 : 0);
                if (r == 0 || c == 0) {
                    GalneFenClient.LOG.warn(
                            "Ray tracing: vrt_set_option refused an option ({}, {})", r, c);
                }
                // Tiling is opt-in via -Dgalnefen.rt.tile=true; the TLAS reuse
                // mode comes from tlasReuseMode().
                int tile = (int) setOption.invokeExact(ctx, OPT_TILE,
                        Boolean.getBoolean("galnefen.rt.tile") ? 1 : 0);
                // tlasReuseMode yields 0, 1 or 2; the default "keep" sends 1.
                int reuse = (int) setOption.invokeExact(ctx, OPT_TLAS_REUSE, (int) tlasReuseMode());
                if (tile == 0 || reuse == 0) {
                    GalneFenClient.LOG.warn(
                            "Ray tracing: libvrt predates the 2026-09-23 options (tile {}, tlasReuse {}); rebuild it with native/build.sh", tile, reuse);
                }
            }

            MemorySegment out = a.allocate(256);
            // A positive result means out holds the capability line; otherwise capsLine keeps its
            // previous value.
            if ((int) caps.invokeExact(ctx, out, 256) > 0) {
                capsLine = cstr(out);
                GalneFenClient.LOG.info("Ray tracing device: {}", capsLine);
            }
            // Warn only (not fail) when the library lacks the optional entry points.
            if (setQueueMax == null || blasBuildOwnedBatch == null
                    || ownedStats == null || setOption == null) {
                GalneFenClient.LOG.warn(
                        "Ray tracing: libvrt lacks the 2026-09-22 entry points "
                                + "(queueMax {}, ownedBatch {}, ownedStats {}, options {}); "
                                + "rebuild it with native/build.sh",
                        setQueueMax != null, blasBuildOwnedBatch != null,
                        ownedStats != null, setOption != null);
            }
            return true;
        } catch (Throwable t) {
            GalneFenClient.LOG.warn("Ray tracing: createContext threw: {}", t.toString());
            // Failures from reading the metallib or from any native call in this method land here.
            lastError = t.toString();
            return false;
        }
    }

    /** True when libvrt reports its queue as distinct from the given MTLCommandQueue. */
    public boolean queueIsDistinct(long mtlCommandQueuePtr) {
        // Without a context it answers false, the same answer as a native 0 or a thrown call.
        if (ctx.equals(MemorySegment.NULL)) return false;
        try {
            return (int) queueDistinct.invokeExact(ctx,
                    (MemorySegment) MemorySegment.ofAddress(mtlCommandQueuePtr)) != 0;
        } catch (Throwable t) {
            return false;
        }
    }

    /** Runs the native self-test; returns {@code PASS: ...} or {@code FAIL: ...}. */
    public String selfTest() {
        if (ctx.equals(MemorySegment.NULL)) return "no context";
        try {
            MemorySegment out = arena.allocate(256);
            // A nonzero rc is a pass, and out holds the native description either way. Each call
            // allocates a fresh 256-byte buffer from the shared arena.
            int rc = (int) selftest.invokeExact(ctx, out, 256);
            return (rc != 0 ? "PASS: " : "FAIL: ") + cstr(out);
        } catch (Throwable t) {
            return "FAIL: " + t;
        }
    }

    public String lastError() {
        return lastError;
    }

    /** True when libvrt reports MetalFX as available for this device. */
    public boolean mfxAvailable(long mtlDevicePtr) {
        try {
            // Needs only the device address, so unlike most wrappers it works without a context.
            return (int) mfxAvailable.invokeExact(
                    (MemorySegment) MemorySegment.ofAddress(mtlDevicePtr)) != 0;
        } catch (Throwable t) {
            lastError = t.toString();
            return false;
        }
    }

    /**
     * Creates a MetalFX instance on the device recorded by {@link #createContext}.
     * Returns its pointer (0 = failed — lastError has why).
     */
    public long mfxCreate(int stripW, int stripH, int W, int H, int radius,
                          int quality, int noise, int scale,
                          boolean hrView) {
        // deviceHandle is 0 until createContext has run.
        if (deviceHandle == 0L) {
            lastError = "no MTLDevice recorded";
            return 0L;
        }
        // The confined arena frees err when the try ends, and cstr copies the message into a Java
        // String before that happens.
        try (Arena call = Arena.ofConfined()) {
            MemorySegment err = call.allocate(512);
            MemorySegment p = (MemorySegment) mfxCreate.invokeExact(
                    (MemorySegment) MemorySegment.ofAddress(deviceHandle),
                    stripW, stripH, W, H, radius, quality, noise, scale,
                    hrView ? 1 : 0, err, 512);
            if (p.equals(MemorySegment.NULL)) {
                lastError = cstr(err);
                return 0L;
            }
            // The raw address goes to the caller, who owns the instance and hands it back to
            // mfxDestroy; 0 signals failure.
            return p.address();
        } catch (Throwable t) {
            lastError = t.toString();
            return 0L;
        }
    }

    public void mfxDestroy(long mfxPtr) {
        // 0 is mfxCreate's failure value, so passing it back is a no-op; native errors are
        // swallowed.
        if (mfxPtr == 0L) return;
        try {
            mfxDestroy.invokeExact((MemorySegment) MemorySegment.ofAddress(mfxPtr));
        } catch (Throwable ignored) {}
    }

    /** Encodes one MetalFX pass with the given instance. */
    public boolean mfxEncode(long mfxPtr, long strip0, long strip1, long strip2, long depth,
                             float rxOff, float ryOff, float stripUvW, float stripUvH,
                             boolean fp16, float fallbackBlend, long motion,
                             long dest, long destViewPos) {
        if (ctx.equals(MemorySegment.NULL) || mfxPtr == 0L) return false;
        try {
            MemorySegment err = errSeg;
            // The first six arguments are typed as pointers, while motion may be 0 and is then
            // mapped to NULL; dest and destViewPos go through as plain 64-bit integers, matching
            // the L, L slots.
            int rc = (int) mfxEncode.invokeExact(ctx,
                    MemorySegment.ofAddress(mfxPtr),
                    MemorySegment.ofAddress(strip0), MemorySegment.ofAddress(strip1),
                    MemorySegment.ofAddress(strip2), MemorySegment.ofAddress(depth),
                    rxOff, ryOff, stripUvW, stripUvH,
                    fp16 ? 1 : 0, fallbackBlend,
                    motion == 0L ? MemorySegment.NULL : MemorySegment.ofAddress(motion),
                    dest, destViewPos, err, 512);
            // A nonzero return is success; otherwise the shared errSeg holds the reason.
            if (rc != 0) return true;
            lastError = cstr(err);
            return false;
        } catch (Throwable t) {
            lastError = t.toString();
            return false;
        }
    }

    /**
     * Status code of the MetalFX pass, or -1 without a context; {@code maxMs[0]}
     * receives the milliseconds value libvrt reports.
     */
    public int mfxStatus(double[] maxMs) {
        if (ctx.equals(MemorySegment.NULL)) return -1;
        try {
            MemorySegment msOut = statusMsSegment;
            int r = (int) mfxStatus.invokeExact(ctx, msOut);
            // maxMs is optional: a null or empty array skips the copy, and only the status is
            // returned.
            if (maxMs != null && maxMs.length > 0) {
                maxMs[0] = msOut.get(ValueLayout.JAVA_DOUBLE, 0);
            }
            return r;
        } catch (Throwable t) {
            return -1;
        }
    }

    /**
     * Grow-only argument arrays for {@link #blasBuild}.
     */
    private MemorySegment bSlots = MemorySegment.NULL, bVb = MemorySegment.NULL,
            bVo = MemorySegment.NULL, bVc = MemorySegment.NULL,
            bTc = MemorySegment.NULL, bOp = MemorySegment.NULL;
    private int bCap;

    public boolean blasBuild(long[] slots, long[] vb, long[] vo, int poolU32,
                             long[] vc, long[] tc, int[] op, int n) {
        // Without a context or with nothing to build it returns false, unlike blasFree, which
        // treats both cases as success.
        if (ctx.equals(MemorySegment.NULL) || n <= 0) return false;
        try {
            if (n > bCap) {
                // Capacity adds a quarter plus 64 spare: n = 100 gives 100 + 25 + 64 = 189, so
                // batches that grow a little reuse the same six segments.
                int cap = n + n / 4 + 64;
                bSlots = arena.allocate(L, cap);
                bVb = arena.allocate(L, cap);
                bVo = arena.allocate(L, cap);
                bVc = arena.allocate(L, cap);
                bTc = arena.allocate(L, cap);
                bOp = arena.allocate(I, cap);
                bCap = cap;
            }
            // Each array must hold at least n entries; a shorter one makes copy throw
            // IndexOutOfBoundsException, which the catch turns into false with lastError set.
            MemorySegment.copy(slots, 0, bSlots, L, 0, n);
            MemorySegment.copy(vb, 0, bVb, L, 0, n);
            MemorySegment.copy(vo, 0, bVo, L, 0, n);
            MemorySegment.copy(vc, 0, bVc, L, 0, n);
            MemorySegment.copy(tc, 0, bTc, L, 0, n);
            MemorySegment.copy(op, 0, bOp, I, 0, n);
            MemorySegment err = errSeg;
            int rc = (int) blasBuild.invokeExact(ctx, bSlots, bVb, bVo, poolU32,
                    bVc, MemorySegment.NULL, MemorySegment.NULL, MemorySegment.NULL,
                    bTc, bOp, n, err, 512);
            if (rc != 0) return true;
            lastError = cstr(err);
            return false;
        } catch (Throwable t) {
            lastError = t.toString();
            return false;
        }
    }

    /** Asks libvrt to compact BLASes; returns the native result (0 without a context or on error). */
    public int blasCompact(int minReclaim) {
        if (ctx.equals(MemorySegment.NULL)) return 0;
        try {
            return (int) blasCompact.invokeExact(ctx, minReclaim);
        } catch (Throwable t) {
            lastError = t.toString();
            return 0;
        }
    }

    /** Grow-only slot array for {@link #blasFree}. */
    private MemorySegment fSlots = MemorySegment.NULL;
    private int fCap;

    public boolean blasFree(long[] slots, int n) {
        // No context or no slots means nothing to free, and this is reported as success.
        if (ctx.equals(MemorySegment.NULL) || n <= 0) return true;
        try {
            if (n > fCap) {
                // Same growth rule as blasBuild: n = 8 gives 8 + 2 + 64 = 74 slots.
                fCap = n + n / 4 + 64;
                fSlots = arena.allocate(L, fCap);
            }
            MemorySegment.copy(slots, 0, fSlots, L, 0, n);
            // This native call takes no message buffer, so lastError changes only when the call
            // throws.
            return (int) blasFree.invokeExact(ctx, fSlots, n) != 0;
        } catch (Throwable t) {
            lastError = t.toString();
            return false;
        }
    }

    /** Grow-only slot and 12-float transform segments for {@link #tlasBuild}. */
    private MemorySegment tlasSlotsSeg = MemorySegment.NULL;
    private MemorySegment tlasXfSeg = MemorySegment.NULL;
    private MemorySegment tlasErrSeg = MemorySegment.NULL;
    private int tlasSegCap;

    /** Default for {@code galnefen.rt.tlasReuse}. */
    static final String TLAS_REUSE_DEFAULT = "keep";

    /** Builds the TLAS from pool slots and their transforms (12 floats each). */
    public boolean tlasBuild(long[] slots, float[] xf12, int count) {
        if (ctx.equals(MemorySegment.NULL) || count <= 0) return false;
        try {
            if (count > tlasSegCap) {
                // count = 10 gives 76 slot entries and 76 × 12 = 912 floats. Both segments are
                // resized together, so their capacities stay in step.
                int cap = count + count / 4 + 64;
                tlasSlotsSeg = arena.allocate(L, cap);
                tlasXfSeg = arena.allocate(ValueLayout.JAVA_FLOAT, (long) cap * 12);
                // The TLAS build has its own 512-byte error buffer, allocated once on the first
                // grow and kept across later grows.
                if (tlasErrSeg.equals(MemorySegment.NULL)) tlasErrSeg = arena.allocate(512);
                tlasSegCap = cap;
            }
            MemorySegment.copy(slots, 0, tlasSlotsSeg, L, 0, count);
            // xf12 must hold count × 12 floats: one 12-float transform per slot, in the same order
            // as slots.
            MemorySegment.copy(xf12, 0, tlasXfSeg, ValueLayout.JAVA_FLOAT, 0, count * 12);
            MemorySegment err = tlasErrSeg;
            // rc nonzero is success; otherwise tlasErrSeg holds the native reason.
            int rc = (int) tlasBuild.invokeExact(ctx, tlasSlotsSeg, tlasXfSeg, count, err, 512);
            if (rc != 0) return true;
            lastError = cstr(err);
            return false;
        } catch (Throwable t) {
            lastError = t.toString();
            return false;
        }
    }

    /**
     * @param binsBuf bins buffer address, or 0 for none
     * @param depthTex depth texture address, or 0 for none
     */
    public boolean encodeShadow(long quadVb, long ubo, long instanceBuf, long dest,
                                long binsBuf, long binsBytes,
                                int mode, int destFormat, float[] params, long depthTex,
                                long aux, long auxBytes) {
        if (ctx.equals(MemorySegment.NULL)) return false;
        try {
            MemorySegment err = errSeg;
            // quadVb, ubo and instanceBuf are wrapped as pointers even when zero, which gives
            // NULL. binsBuf and depthTex are mapped to NULL explicitly, while dest and aux pass
            // through as raw 64-bit values.
            int rc = (int) encodeShadow.invokeExact(ctx,
                    MemorySegment.ofAddress(quadVb), MemorySegment.ofAddress(ubo),
                    MemorySegment.ofAddress(instanceBuf), dest,
                    binsBuf == 0L ? MemorySegment.NULL : MemorySegment.ofAddress(binsBuf),
                    binsBytes, mode, destFormat, params(params), params.length,
                    depthTex == 0L ? MemorySegment.NULL : MemorySegment.ofAddress(depthTex),
                    aux, auxBytes, err, 512);
            if (rc != 0) return true;
            lastError = cstr(err);
            return false;
        } catch (Throwable t) {
            lastError = t.toString();
            return false;
        }
    }

    /** Sets the shadow aux resource, or clears it with 0. */
    public boolean setShadowAux(long auxMap) {
        // null when the loaded libvrt lacks vrt_set_shadow_aux
        if (ctx.equals(MemorySegment.NULL) || setShadowAux == null) return false;
        try {
            // ofAddress(0) would also give NULL, so the ternary only makes the clear case
            // explicit.
            MemorySegment map = auxMap == 0L ? MemorySegment.NULL : MemorySegment.ofAddress(auxMap);
            return (int) setShadowAux.invokeExact(ctx, map) != 0;
        } catch (Throwable t) {
            lastError = t.toString();
            return false;
        }
    }

    // vrt_set_cutout_atlas: binds the cutout atlas texture; 0 unbinds.
    public boolean setCutoutAtlas(long matTexAddr) {
        if (ctx.equals(MemorySegment.NULL)) return false;
        try {
            MemorySegment tex = matTexAddr == 0L
                    ? MemorySegment.NULL : MemorySegment.ofAddress(matTexAddr);
            return (int) setCutoutAtlas.invokeExact(ctx, tex) != 0;
        } catch (Throwable t) {
            lastError = t.toString();
            return false;
        }
    }

    /**
     * vrt_blas_build_owned — builds one owned BLAS keyed by {@code key} from the
     * vertex buffer. Fails with lastError set when the library lacks the entry point.
     */
    public boolean blasBuildOwned(long key, ByteBuffer vertSrc, int vertBytes,
                                  int texCount, long matTexAddr, int cls) {
        if (ctx.equals(MemorySegment.NULL)) return false;
        // The handle is optional, and its absence is reported through lastError rather than by an
        // exception.
        if (blasBuildOwned == null) {
            lastError = "libvrt has no vrt_blas_build_owned; rebuild native/";
            return false;
        }
        try {
            // ofBuffer covers the bytes from the buffer's position to its limit. A downcall
            // accepts only native segments as addresses, so vertSrc must be a direct buffer; a
            // heap buffer makes invokeExact throw into the catch.
            MemorySegment vbuf = MemorySegment.ofBuffer(vertSrc);
            // A zero address becomes a null pointer, because ofAddress(0) equals
            // MemorySegment.NULL.
            MemorySegment tex = MemorySegment.ofAddress(matTexAddr);
            MemorySegment err = errSeg;
            // texCount is widened to long to match the L slot in the descriptor.
            int rc = (int) blasBuildOwned.invokeExact(ctx, key, vbuf, vertBytes,
                    (long) texCount, tex, cls, err, 512);
            if (rc != 0) return true;
            lastError = cstr(err);
            return false;
        } catch (Throwable t) {
            lastError = t.toString();
            return false;
        }
    }

    /** Grow-only batch segments for {@link #blasBuildOwnedBatch}. */
    private MemorySegment oIds = MemorySegment.NULL, oPtrs = MemorySegment.NULL,
            oCounts = MemorySegment.NULL, oTex = MemorySegment.NULL,
            oMasks = MemorySegment.NULL;
    private int oCap;

    /** True when the loaded dylib exports the batched build and a context exists. */
    public boolean hasOwnedBatch() {
        // Both conditions are needed: a batch call would fail on either a missing symbol or a
        // missing context.
        return blasBuildOwnedBatch != null && !ctx.equals(MemorySegment.NULL);
    }

    /**
     * vrt_blas_build_owned_batch — n owned BLAS builds in one native call.
     *
     * @return true if the call succeeded, or if {@code n} is 0
     */
    public boolean blasBuildOwnedBatch(long[] keys, ByteBuffer[] vertSrc, int[] vertBytes,
                                       int texCount, long[] matTexAddr, int[] masks,
                                       int n) {
        // With no context or n ≤ 0 the result is n == 0: an empty batch succeeds, while a
        // non-empty batch without a context, or a negative n, fails.
        if (ctx.equals(MemorySegment.NULL) || n <= 0) return n == 0;
        if (blasBuildOwnedBatch == null) {
            lastError = "libvrt has no vrt_blas_build_owned_batch; rebuild native/";
            return false;
        }
        try {
            if (n > oCap) {
                // Smaller headroom than the other buffers: n = 40 gives 56 entries.
                int cap = n + 16;
                oIds = arena.allocate(L, cap);
                oPtrs = arena.allocate(P, cap);
                oCounts = arena.allocate(L, cap);
                oTex = arena.allocate(P, cap);
                oMasks = arena.allocate(I, cap);
                oCap = cap;
            }
            // Each index packs one build: key, vertex pointer, byte count, texture pointer and
            // mask. Every array needs at least n entries, and each buffer must be direct, as in
            // blasBuildOwned.
            for (int i = 0; i < n; i++) {
                oIds.setAtIndex(L, i, keys[i]);
                oPtrs.setAtIndex(P, i, MemorySegment.ofBuffer(vertSrc[i]));
                oCounts.setAtIndex(L, i, (long) vertBytes[i]);
                oTex.setAtIndex(P, i, MemorySegment.ofAddress(matTexAddr[i]));
                oMasks.setAtIndex(I, i, masks[i]);
            }
            MemorySegment err = errSeg;
            // texCount is one value shared by every build in the batch.
            int rc = (int) blasBuildOwnedBatch.invokeExact(ctx, n, oIds, oPtrs,
                    oCounts, texCount, oTex, oMasks, err, 512);
            if (rc != 0) return true;
            lastError = cstr(err);
            return false;
        } catch (Throwable t) {
            lastError = t.toString();
            return false;
        }
    }

    /** {@code galnefen.rt.tlasReuse}: refit/2 -> 2; keep/1/true -> 1; anything else -> 0. */
    static int tlasReuseMode() {
        // Locale.ROOT lowercasing makes "REFIT" map to 2 on any default locale; the default "keep"
        // gives 1, and a value such as "false" or "0" gives 0.
        String v = System.getProperty("galnefen.rt.tlasReuse", TLAS_REUSE_DEFAULT)
                .toLowerCase(Locale.ROOT);
        return switch (v) {
            case "refit", "2" -> 2;
            case "keep", "1", "true" -> 1;
            default -> 0;
        };
    }

    /**
     * Three TLAS counters reported by libvrt.
     * Null without a context, when the loaded dylib lacks the entry, or when the call fails.
     */
    public long @Nullable [] tlasStats() {
        if (ctx.equals(MemorySegment.NULL) || tlasStats == null) return null;
        try {
            // The three-long output segment is allocated on first use and reused after that.
            if (tlasStatsSeg.equals(MemorySegment.NULL)) tlasStatsSeg = arena.allocate(L, 3);
            // A nonzero return means the counters were written; they are copied into a fresh array
            // so the caller never holds the native slot.
            return (int) tlasStats.invokeExact(ctx, tlasStatsSeg) != 0
                    ? new long[] { tlasStatsSeg.getAtIndex(L, 0),
                            tlasStatsSeg.getAtIndex(L, 1),
                            tlasStatsSeg.getAtIndex(L, 2) }
                    : null;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Lazily allocated output for tlasStats, kept apart from statsSeg.
     */
    private MemorySegment tlasStatsSeg = MemorySegment.NULL;

    /** Three owned-BLAS counters reported by libvrt, or null when unavailable. */
    public long @Nullable [] ownedStats() {
        if (ctx.equals(MemorySegment.NULL) || ownedStats == null) return null;
        try {
            // Allocated once, on the first call that has both a context and the symbol.
            if (statsSeg.equals(MemorySegment.NULL)) statsSeg = arena.allocate(L, 3);
            // A native 0 means no counters are available, and it is returned as null.
            if ((int) ownedStats.invokeExact(ctx, statsSeg) == 0) return null;
            return new long[] { statsSeg.getAtIndex(L, 0), statsSeg.getAtIndex(L, 1),
                    statsSeg.getAtIndex(L, 2) };
        } catch (Throwable t) {
            return null;
        }
    }

    private MemorySegment statsSeg = MemorySegment.NULL;

    /** vrt_selftest_cutout: runs the cutout self-test; returns {@code PASS: ...} or {@code FAIL: ...}. */
    public String selfTestCutout() {
        // Unlike selfTest, this case already carries the FAIL prefix.
        if (ctx.equals(MemorySegment.NULL)) return "FAIL: no context";
        // The confined arena frees out when the try ends, after cstr has copied the text.
        try (Arena call = Arena.ofConfined()) {
            MemorySegment out = call.allocate(256);
            int rc = (int) selftestCutout.invokeExact(ctx, out, 256);
            return (rc != 0 ? "PASS: " : "FAIL: ") + cstr(out);
        } catch (Throwable t) {
            return "FAIL: " + t;
        }
    }

    /**
     * @param aux aux buffer address, or 0 for none
     */
    public boolean encodeReflect(long quadVb, long ubo, long instanceBuf,
                                 long dest, int mode, int destFormat,
                                 float[] params, long aux, long auxBytes,
                                 long fcormSlots) {
        if (ctx.equals(MemorySegment.NULL)) return false;
        try {
            MemorySegment err = errSeg;
            // Pointer arguments are mapped as in encodeShadow, and fcormSlots passes through as a
            // raw 64-bit value.
            int rc = (int) encodeReflect.invokeExact(ctx,
                    MemorySegment.ofAddress(quadVb), MemorySegment.ofAddress(ubo),
                    MemorySegment.ofAddress(instanceBuf),
                    dest, mode, destFormat, params(params), params.length,
                    aux == 0L ? MemorySegment.NULL : MemorySegment.ofAddress(aux),
                    auxBytes, fcormSlots, err, 512);
            if (rc != 0) return true;
            lastError = cstr(err);
            return false;
        } catch (Throwable t) {
            lastError = t.toString();
            return false;
        }
    }

    /**
     * @param aux aux buffer address, or 0 for none
     */
    public boolean encodeFog(long quadVb, long ubo, int destFormat, int cloudRenderMode,
                             int isSky, float[] params, long aux, long auxBytes,
                             long chunkHeaders) {
        if (ctx.equals(MemorySegment.NULL)) return false;
        try {
            MemorySegment err = errSeg;
            // Only quadVb is wrapped as a pointer; ubo and chunkHeaders pass as raw 64-bit values,
            // matching the descriptor.
            int rc = (int) encodeFog.invokeExact(ctx,
                    MemorySegment.ofAddress(quadVb), ubo,
                    destFormat, cloudRenderMode, isSky, params(params), params.length,
                    aux == 0L ? MemorySegment.NULL : MemorySegment.ofAddress(aux),
                    auxBytes, chunkHeaders, err, 512);
            if (rc != 0) return true;
            lastError = cstr(err);
            return false;
        } catch (Throwable t) {
            lastError = t.toString();
            return false;
        }
    }

    /**
     * Milliseconds libvrt reports for the last TLAS ({@code tlasMillis}) or
     * BLAS ({@code blasMillis}) build; 0 without a context or on error.
     */
    public double tlasMillis() {
        if (ctx.equals(MemorySegment.NULL)) return 0;
        try {
            // The double cast matches the JAVA_DOUBLE return that invokeExact requires.
            return (double) tlasMillis.invokeExact(ctx);
        } catch (Throwable t) {
            return 0;
        }
    }

    public double blasMillis() {
        if (ctx.equals(MemorySegment.NULL)) return 0;
        try {
            return (double) blasMillis.invokeExact(ctx);
        } catch (Throwable t) {
            return 0;
        }
    }

    /** Status code of the fog pass, or -1 without a context; {@code maxMs[0]} receives the reported milliseconds. */
    public int fogStatus(double[] maxMs) {
        if (ctx.equals(MemorySegment.NULL)) return -1;
        try {
            MemorySegment msOut = statusMsSegment;
            // Shares statusMsSegment with the other status calls.
            int r = (int) fogStatus.invokeExact(ctx, msOut);
            if (maxMs != null && maxMs.length > 0) {
                maxMs[0] = msOut.get(ValueLayout.JAVA_DOUBLE, 0);
            }
            return r;
        } catch (Throwable t) {
            return -1;
        }
    }

    /** Status code of the reflection pass, or -1 without a context; {@code maxMs[0]} receives the reported milliseconds. */
    public int reflectStatus(double[] maxMs) {
        if (ctx.equals(MemorySegment.NULL)) return -1;
        try {
            MemorySegment msOut = statusMsSegment;
            // Shares statusMsSegment with the other status calls.
            int r = (int) reflectStatus.invokeExact(ctx, msOut);
            if (maxMs != null && maxMs.length > 0) {
                maxMs[0] = msOut.get(ValueLayout.JAVA_DOUBLE, 0);
            }
            return r;
        } catch (Throwable t) {
            return -1;
        }
    }

    /** Bytes held by BLASes, as reported by libvrt. */
    public long blasBytes() {
        if (ctx.equals(MemorySegment.NULL)) return 0L;
        try {
            // Without a context or on a thrown call this reports 0 bytes.
            return (long) blasBytes.invokeExact(ctx);
        } catch (Throwable t) {
            return 0L;
        }
    }

    /**
     * Status code of the last shadow pass, or -1 without a context; {@code maxMs[0]}
     * receives the reported milliseconds.
     */
    public int lastStatus(double[] maxMs) {
        if (ctx.equals(MemorySegment.NULL)) return -1;
        try {
            MemorySegment msOut = statusMsSegment;
            // Shares statusMsSegment with the other status calls.
            int r = (int) lastStatus.invokeExact(ctx, msOut);
            if (maxMs != null && maxMs.length > 0) {
                maxMs[0] = msOut.get(ValueLayout.JAVA_DOUBLE, 0);
            }
            return r;
        } catch (Throwable t) {
            return -1;
        }
    }

    public void destroy() {
        // No context means nothing to release.
        if (ctx.equals(MemorySegment.NULL)) return;
        try {
            destroy.invokeExact(ctx);
        } catch (Throwable ignored) {
        }
        // Cleared even if the native call throws, so a second destroy is a no-op and every gated
        // method returns its neutral value until createContext succeeds again. The arena and the
        // library stay loaded.
        ctx = MemorySegment.NULL;
    }

    private static String cstr(MemorySegment seg) {
        // Reads a NUL-terminated string from offset 0, decoded as UTF-8, the charset
        // MemorySegment.getString uses by default.
        return seg.getString(0);
    }

    /** Option ids for {@code vrt_set_option(ctx, option, value)}. */
    private static final int OPT_RESIDENCY_CACHE = 1;
    /**
     * These ids are sent through setOption in createContext and must match the option ids libvrt
     * accepts.
     */
    private static final int OPT_COMPACT_QUEUE = 2;
    private static final int OPT_TILE = 3;
    private static final int OPT_TLAS_REUSE = 4;        // value from tlasReuseMode(): 0, 1 or 2
}
