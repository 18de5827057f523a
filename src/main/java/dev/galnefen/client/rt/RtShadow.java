/*
 * Drives ray-traced key-light visibility, indirect light, reflections and volumetric fog through a
 * native bridge that runs on Metal, synchronised with the Vulkan renderer by shared timeline
 * semaphores. Each frame, prepareGeometry updates the acceleration structure and encodes the fog,
 * trace encodes the shadow and indirect pass after the G-buffer geometry, and traceReflections
 * encodes the reflection pass. collectTrace and collectReflections then wait on the timeline and
 * copy the exported buffers into G-buffer textures, so each collect must follow its encode within
 * the frame. A static failure latch switches the shadow path off for the session, while fog and
 * reflections each keep their own latch on the instance. Encodes share one pattern: Vulkan signals
 * an odd value 2n+1, the bridge waits on it and signals 2n+2, and collect waits for that even
 * value.
 */
package dev.galnefen.client.rt;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.mojang.renderpearl.backend.api.CommandEncoderBackend;
import com.mojang.renderpearl.backend.vulkan.VulkanCommandEncoder;

import dev.galnefen.client.GalneFenClient;
import dev.galnefen.client.gpu.GBuffer;
import dev.galnefen.client.gpu.GpuTimer;
import dev.galnefen.client.gpu.NacreRenderer;
import dev.galnefen.client.gpu.PipelineStatus;
import dev.galnefen.client.gpu.GalneFenPipelines;
import dev.galnefen.client.mixin.CommandEncoderAccessor;
import dev.galnefen.client.uniform.FrameUniforms;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.network.chat.Component;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/// Ray-traced sun/moon visibility through libvrt: the render-path glue. The geometry half
/// lives in [RtGeometry]; this class owns the frame resources, encodes the traces, collects
/// their results into the G-buffer and folds the bridge status into the stats line.
public final class RtShadow {
    /// The switch, `true` by default; `-Dgalnefen.rt.shadow=false` keeps the shadow maps.
    private static final boolean REQUESTED = !"false".equals(System.getProperty("galnefen.rt.shadow"));

    /// VK_PIPELINE_STAGE_2_ALL_COMMANDS_BIT, the stage mask of every semaphore wait/signal.
    private static final long ALL_COMMANDS = 65536L;

    /**
     * Reports only the property switch; enabled() additionally requires no latched failure and an
     * available bridge.
     */
    public static boolean requested() { return REQUESTED; }

    // --- Live tuning, read once from system properties and handed to the kernel. ---
    private static final float SUN_RADIUS =
            Float.parseFloat(System.getProperty("galnefen.rt.sunRadius", "0.0093"));
    /**
     * Written to shadow parameter slot 25 and reflection slot 23. A malformed value makes
     * Float.parseFloat throw during class initialisation, so every tuning float here must parse.
     */
    private static final float NORMAL_BIAS =
            Float.parseFloat(System.getProperty("galnefen.rt.normalBias", "0.03"));
    /**
     * Read from the skyRadius property; fills shadow slot 26 and fog slot 28.
     */
    private static final float SKY_RAY_DISTANCE =
            Float.parseFloat(System.getProperty("galnefen.rt.skyRadius", "24"));
    /**
     * Length cap for shadow rays (slot 24) and fog rays (fog slot 23); reflections use
     * REFLECT_RAY_MAX instead.
     */
    private static final float RAY_MAX = Float.parseFloat(System.getProperty("galnefen.rt.rayMax", "1024"));
    /**
     * Integer.getInteger falls back to 2 when the property is unset or not an integer. Values of 2
     * or more also make ensureResources export the subsurface target, and fillParams maps the mode
     * into slot 35.
     */
    private static final int BACK_MODE = Integer.getInteger("galnefen.rt.backMode", 2);
    /**
     * Sent as slot 42 of the shadow parameter block.
     */
    private static final float LEAF_RANGE = Float.parseFloat(System.getProperty("galnefen.rt.leafRange", "48"));
    /**
     * Any value other than the exact string "false" keeps this on; sent as 1 or 0 in slot 43.
     */
    private static final boolean LEAF_FAR_OPAQUE =
            !"false".equals(System.getProperty("galnefen.rt.leafFarOpaque"));
    /**
     * Sent as a 1/0 flag next to the four face-shade factors, in shadow slot 37 and reflection
     * slot 32.
     */
    private static final boolean SHADE_DIVIDE = !"false".equals(System.getProperty("galnefen.rt.shadeDivide"));
    /// Dimensions without a key light skip the key-light rays.
    private static final boolean DIM_SKIP = !"false".equals(System.getProperty("galnefen.rt.dimSkip"));
    /**
     * Consumed by keyRadiance: when off, both keyFade and moonLight are treated as 1.
     */
    private static final boolean KEY_LEVELS = !"false".equals(System.getProperty("galnefen.rt.keyLevels"));
    /**
     * Consumed by skyAmbientFor, which adds a fixed ambient for dimension ids above 2.5.
     */
    private static final boolean END_AMBIENT = !"false".equals(System.getProperty("galnefen.rt.endAmbient"));

    /// Sky ray rate: "2", "auto" (2 only without hardware RT), anything else 1.
    private static final String SKY_RATE = System.getProperty("galnefen.rt.skyRate", "2");
    /**
     * Static, so it survives shutdown; rewritten by each fillParams and shown by tlasStats. Reads
     * 2 until the first trace fills the parameters.
     */
    private static int skyRateUsed = 2;

    /**
     * Maps the property to a rate, then drops to 1 unless both denoise pipelines are usable. For
     * example "auto" on a bridge without hardware RT gives 2, but still 1 if RT_DENOISE_GI is
     * unusable.
     */
    private static int skyRate() {
        // Locale.ROOT keeps "AUTO" matching regardless of the default locale.
        int rate = switch (SKY_RATE.toLowerCase(Locale.ROOT)) {
            case "2" -> 2;
            // A null bridge also yields 1, since the && short-circuits before hardwareRt() is
            // called.
            case "auto" -> RtSystem.bridge() != null && !RtSystem.bridge().hardwareRt() ? 2 : 1;
            default -> 1;
        };
        // Only a rate of 2 reaches the denoise check; any other value is already 1.
        if (rate < 2) return 1;
        // The reduced rate relies on both denoise passes.
        return PipelineStatus.usable(GalneFenPipelines.RT_DENOISE)
                && PipelineStatus.usable(GalneFenPipelines.RT_DENOISE_GI) ? 2 : 1;
    }

    /// Clamp on the traced indirect light. -Dgalnefen.rt.giClamp.
    private static final float GI_CLAMP =
            Float.parseFloat(System.getProperty("galnefen.rt.giClamp", "3.0"));

    /// Whether alpha-tested (CUTOUT) casters are traced: true once the block atlas was
    /// handed to the kernel.
    public static boolean cutoutActive() { return enabled() && instance != null && instance.cutoutActive; }

    /// The reflection family's own switch, `true` by default; it only runs while cutout
    /// casters are traced.
    private static final boolean REFLECT_REQUESTED = !"false".equals(System.getProperty("galnefen.rt.reflect"));

    /// Per-reflection-ray length cap. -Dgalnefen.rt.reflectMax.
    private static final float REFLECT_RAY_MAX =
            Float.parseFloat(System.getProperty("galnefen.rt.reflectMax", "512"));

    /**
     * cutoutActive() confirms instance is non-null before instance.reflectFailed is read, so the
     * order of these checks matters.
     */
    public static boolean reflectionsActive() {
        return REFLECT_REQUESTED && cutoutActive() && !instance.reflectFailed;
    }

    /// The fog family's own switch, `true` by default; it only runs while cutout casters
    /// are traced.
    private static final boolean FOG_REQUESTED = !"false".equals(System.getProperty("galnefen.rt.fog"));

    /// Ray counts handed to the fog kernel. -Dgalnefen.rt.fogRays /
    /// -Dgalnefen.rt.fogSkyRays.
    private static final int FOG_RAYS = Integer.getInteger("galnefen.rt.fogRays", 2);
    /**
     * Sent in fog slot 27; FOG_RAYS goes in slot 22.
     */
    private static final int FOG_SKY_RAYS = Integer.getInteger("galnefen.rt.fogSkyRays", 2);
    /// Sends a frame counter of 0 to the fog kernel instead of the live one.
    private static final boolean FOG_JITTER_FREEZE = Boolean.getBoolean("galnefen.rt.fogJitterFreeze");

    /**
     * Same ordering as reflectionsActive: the null check inside cutoutActive() guards
     * instance.fogFailed.
     */
    public static boolean fogActive() {
        return FOG_REQUESTED && cutoutActive() && !instance.fogFailed;
    }

    /**
     * The failure part is the static latch set by fail() and cleared only by clearFailure().
     */
    public static boolean enabled() {
        return REQUESTED && !failed && RtSystem.available();
    }

    /**
     * Created lazily by get() and dropped by shutdown(); the static failure fields below outlive
     * it.
     */
    private static RtShadow instance;
    /**
     * Static, so a failure persists across shutdown() and a fresh instance from get().
     */
    private static boolean failed;
    /**
     * Empty while healthy; failureReason() returns it only while failed is set.
     */
    private static String failure = "";
    /**
     * Lazy creation with no locking, so callers are expected on one thread. statsLine uses it and
     * can create the instance.
     */
    public static RtShadow get() { return instance == null ? (instance = new RtShadow()) : instance; }

    /**
     * Releases GPU buffers and timelines; a later get() builds a fresh instance with empty
     * resources.
     */
    public static void shutdown() {
        if (instance != null) {
            instance.release();
            instance = null;
        }
    }

    /// When set (the default), a render-data reset also forgets the predecessor geometry.
    private static final boolean FORGET_ON_RESET =
            !"false".equals(System.getProperty("galnefen.rt.forgetOnReset"));

    /// Drops the exported buffers and restarts the settle count; `failed` is not cleared.
    public static void onLevelRenderDataReset() {
        // Drops the Metal views of exported buffers tied to the old render data.
        MetalBufferExport.invalidate();
        // Zeroing this makes castersSettled() report false for the next SETTLE_FRAMES enabled
        // prepareGeometry calls.
        framesSinceReset = 0;
        // Skipped when no instance exists yet, since there is no geometry to forget.
        if (FORGET_ON_RESET && instance != null) instance.geometry.forgetPredecessors();
    }

    /// Re-arms the trace after a failure.
    public static void clearFailure() {
        // No-op when healthy, so staleCleared is reset only after a real failure.
        if (!failed) return;
        failed = false;
        failure = "";
        // Re-arms the one-shot target clear in trace() for the next failure.
        if (instance != null) instance.staleCleared = false;
    }

    /// The failure reason, or null when healthy.
    public static String failureReason() { return failed ? failure : null; }

    /// Casters settled = few sections still pending compared to those seen. Hysteretic:
    /// becoming settled needs at most 10% pending, staying settled allows up to 25%.
    /// False before SETTLE_FRAMES frames since the last reset and before the first TLAS.
    /// -Dgalnefen.rt.settleGate=false always reports settled.
    private static final boolean SETTLE_GATE = !"false".equals(System.getProperty("galnefen.rt.settleGate"));
    /**
     * Compared with framesSinceReset, which only advances while enabled() holds.
     */
    private static final int SETTLE_FRAMES = Integer.getInteger("galnefen.rt.settleFrames", 30);
    private static int framesSinceReset;
    /**
     * The previous result picks which threshold applies next, giving the hysteresis.
     */
    private static boolean settled;
    /// When set, stopped or idle RT writes neutral values into its targets instead of
    /// leaving stale results behind.
    private static final boolean FOG_RESET = !"false".equals(System.getProperty("galnefen.rt.fogReset"));

    /**
     * With seen=100, an unsettled state becomes settled at pending ≤ 10 (pending*10 ≤ seen), and a
     * settled state stays settled up to pending 25 (pending*4 ≤ seen). At pending=20 the answer
     * therefore depends on the previous state.
     */
    public static boolean castersSettled() {
        if (!SETTLE_GATE) return true;
        RtShadow inst = instance;
        if (inst == null || !inst.haveTlas || framesSinceReset < SETTLE_FRAMES) {
            settled = false;
            return false;
        }
        RtGeometry geom = inst.geometry;
        int seen = geom.statSeen;
        // No sections seen also resets the hysteresis, so a later first sample uses the strict 10%
        // threshold.
        if (seen <= 0) return settled = false;
        settled = settled ? geom.statPending * 4 <= seen : geom.statPending * 10 <= seen;
        return settled;
    }

    /**
     * Set by clearAfterStop and cleared by trace() once RT runs again, so the neutral clear
     * happens once per stop.
     */
    private static boolean stoppedCleared;

    /// Once per stop: writes the neutral values (unshadowed, no indirect, clear fog) into
    /// the RT targets and restarts the temporal history.
    public static void clearAfterStop(GBuffer gbuffer) {
        // Returns before latching stoppedCleared, so a call without targets does not use up the
        // one-shot clear.
        if (!FOG_RESET || gbuffer == null || gbuffer.rtShadow == null) return;
        if (stoppedCleared) return;
        stoppedCleared = true;
        var encoder = RenderSystem.getDevice().createCommandEncoder();
        // White means unshadowed in the mask and clear fog in the fog volume; indirect is cleared
        // to zero.
        encoder.clearColorTexture(gbuffer.rtShadow.texture, new org.joml.Vector4f(1f, 1f, 1f, 1f));
        if (gbuffer.rtIndirect != null) {
            encoder.clearColorTexture(gbuffer.rtIndirect.texture, new org.joml.Vector4f(0f, 0f, 0f, 0f));
        }
        if (gbuffer.rtFogVolume != null) {
            encoder.clearColorTexture(gbuffer.rtFogVolume.texture, new org.joml.Vector4f(1f, 1f, 1f, 1f));
        }
        // Restarting history keeps the temporal filters from blending the cleared values with
        // stale frames.
        gbuffer.resetTemporalHistory();
    }

    /**
     * Owns the acceleration-structure state; its update() result decides haveTlas, and its stat
     * fields feed statsLine.
     */
    private final RtGeometry geometry = new RtGeometry();

    // --- Frame resources: the mask/indirect are our buffers (exported to Metal), the
    // depth/normal are the G-buffer's own textures (1:1 pixels with the mask). ---
    private MetalSync.Timeline timeline;
    /**
     * Shared by the shadow and reflection encodes on the same timeline. Starting at 0, a shadow
     * encode takes n=1 (wait 3, signal 4) and a following reflection takes n=2 (wait 5, signal 6),
     * so timeline values keep rising.
     */
    private long serial;
    /**
     * Two bytes per pixel at maskW×maskH; reallocated together with indirect when the G-buffer
     * size changes.
     */
    private GpuBuffer mask;
    /**
     * Metal handle and heap offset from MetalBufferExport, passed to the bridge with each encode.
     */
    private long maskMtl;
    private long maskOffset;
    /**
     * Size the mask and indirect buffers were built for; updated only after both exports succeed.
     */
    private int maskW;
    private int maskH;
    /**
     * Eight bytes per pixel; written by the trace only when a G-buffer indirect target exists.
     */
    private GpuBuffer indirect;
    private long indirectMtl;
    private long indirectOffset;
    /**
     * Identity of the last exported depth texture; a different object triggers a fresh export in
     * ensureResources.
     */
    private GpuTexture depthTexture;
    private GpuTexture normalTexture;
    /**
     * Latched even when the export fails, so a failed atlas is not retried until the texture
     * object changes.
     */
    private GpuTexture atlasTexture;
    private long depthMtl;
    private long normalMtl;
    /**
     * True only after setCutoutAtlas succeeded; gates the reflection and fog families through
     * cutoutActive().
     */
    private boolean cutoutActive;
    private GpuTexture auxTexture;
    /**
     * Whether the subsurface target reached the kernel; selects 2 or 1 for back mode in
     * fillParams.
     */
    private boolean auxBound;
    /**
     * Camera position minus its floor per axis, in [0,1); sent in slots 16 to 18.
     */
    private float camFracX;
    private float camFracY;
    private float camFracZ;

    // --- Reflection resources: our buffer exported to Metal like the mask; the water
    // surface and reflection request textures are the G-buffer's, exported for the kernel. ---
    private GpuBuffer reflectBuffer;
    /**
     * Metal handle and heap offset of reflectBuffer, refreshed whenever the buffer is reallocated.
     */
    private long reflectMtl;
    private long reflectOffset;
    private int reflectW;
    private int reflectH;
    /**
     * Last exported water-surface and request textures; compared by identity to decide re-export.
     */
    private GpuTexture surfaceTexture;
    private GpuTexture requestTexture;
    private long surfaceMtl;
    private long requestMtl;
    /**
     * Latched by failReflect; only reflections stop, the shadow trace continues. No method here
     * resets it.
     */
    private boolean reflectFailed;
    private String reflectFailure = "";
    /**
     * Forty-float block laid out in traceReflections; slots it does not write keep their earlier
     * values.
     */
    private final float[] reflectParams = new float[40];
    /**
     * -1 until collectReflections reads a status from the bridge.
     */
    private int lastReflectStatus = -1;
    private double lastReflectMs;
    private long reflectFrames;

    // --- Fog resources: a fixed-size buffer exported to Metal, copied into the G-buffer's
    // fog volume at collect. ---
    private GpuBuffer fogBuffer;
    /**
     * Metal handle and offset of the fixed-size fog buffer, exported once when the buffer is
     * created.
     */
    private long fogMtl;
    private long fogOffset;
    /**
     * Latched by failFog; only fog stops, and collectFog then clears the volume to white once.
     */
    private boolean fogFailed;
    private String fogFailure = "";
    /**
     * Thirty-two-float block laid out in encodeFogEarly.
     */
    private final float[] fogParams = new float[32];

    /// Scratch for the bridge's status read-back (GPU milliseconds).
    private final double[] statusMs = new double[1];
    /**
     * -1 until collectFog reads a fog status from the bridge.
     */
    private int lastFogStatus = -1;
    private double lastFogMs;
    private long fogFrames;

    /**
     * Stops only the fog family; the shadow path and its static failure latch are untouched.
     */
    private void failFog(String reason) {
        fogFailed = true;
        fogFailure = reason;
        GalneFenClient.LOG.warn("Ray-traced fog visibility disabled: {}", reason);
    }

    /**
     * Stops only reflections; shadows and fog keep running.
     */
    private void failReflect(String reason) {
        reflectFailed = true;
        reflectFailure = reason;
        GalneFenClient.LOG.warn("Ray-traced reflections disabled: {}", reason);
    }

    /// The shadow kernel's parameter block; the layout is written by [#fillParams].
    private final float[] params = new float[48];
    /**
     * Scratch matrix shared by fillParams, traceReflections and encodeFogEarly; each one
     * overwrites it before copying it out.
     */
    private final Matrix4f invViewProj = new Matrix4f();
    /**
     * Shared clear colour; passed to clears and never modified.
     */
    private final Vector4f white = new Vector4f(1, 1, 1, 1);

    /**
     * Set only by prepareGeometry; trace and traceReflections clear their targets instead of
     * encoding while it is false.
     */
    private boolean haveTlas;

    // --- Perf read-back (written at collect). ---
    private double lastGpuMs;
    /**
     * -1 until collectTrace reads the bridge status after a completed copy.
     */
    private int lastStatus = -1;
    private long tracedFrames;
    /**
     * Makes the first committed trace log once per instance.
     */
    private boolean loggedFirst;

    /// Whether the targets were already cleared after the current failure.
    private boolean staleCleared;

    /**
     * Instances come only from get(), which keeps a single shared one.
     */
    private RtShadow() {}

    // --- Host frame (before the main pass) ---

    public void prepareGeometry(LevelRenderer lr, double camX, double camY, double camZ,
            Vector3f sunDir, FrameUniforms.Frame frame) {
        if (!enabled()) return;
        // Counts only enabled frames, so the settle window measures frames actually traced.
        framesSinceReset++;
        // The camera's fractional block offset, handed to the kernel in fillParams.
        camFracX = (float) (camX - Math.floor(camX));
        camFracY = (float) (camY - Math.floor(camY));
        camFracZ = (float) (camZ - Math.floor(camZ));
        // In a dimension without a key light the geometry update receives a zero vertical key
        // component.
        float keyY = DIM_SKIP && keyLightScale(frame) == 0F ? 0F : sunDir.y;
        // A throw from the geometry path disables RT like a bridge failure.
        try {
            // If update throws, haveTlas keeps its previous value, but fail() latches failed, so
            // enabled() stops the later passes.
            haveTlas = geometry.update(RtSystem.bridge(), lr, camX,
                    camY, camZ, sunDir.x, keyY, sunDir.z);
        } catch (RuntimeException | LinkageError t) {
            fail("geometry update threw: " + t, t);
        }
        // The fog is encoded as soon as the TLAS is current.
        pendingFogSignal = 0;
        // pendingFogSignal was zeroed just above, so a frame that skips the fog encode leaves
        // collectFog nothing to wait on, and it clears the volume to white instead.
        if (haveTlas) {
            // The fog encode's CPU time is reported separately under "rt-fog".
            long enter = System.nanoTime();
            encodeFogEarly(frame);
            GpuTimer.addCpuActive("rt-fog", System.nanoTime() - enter);
        }
    }

    // --- After the G-buffer geometry, before lighting ---

    public void trace(GBuffer gbuffer, FrameUniforms.Frame frame, GpuTextureView blockTex) {
        // Runs even while disabled, so the targets left by the last successful trace are replaced
        // once per failure; clearFailure re-arms it.
        if (failed && !staleCleared && gbuffer.rtShadow != null) {
            // Once per failure: unshadowed, no indirect, and the temporal history restarts.
            staleCleared = true;
            var enc = RenderSystem.getDevice().createCommandEncoder();
            enc.clearColorTexture(gbuffer.rtShadow.texture, white);
            if (gbuffer.rtIndirect != null) {
                enc.clearColorTexture(gbuffer.rtIndirect.texture, new Vector4f(0, 0, 0, 0));
            }
            gbuffer.resetTemporalHistory();
        }
        // After the stale clear the method needs RT enabled and both the shadow and depth targets
        // present.
        if (!enabled() || gbuffer.rtShadow == null || gbuffer.depth == null) return;
        // Running again: re-arm the stop clear.
        stoppedCleared = false;
        VrtBridge b = RtSystem.bridge();
        var encoder = RenderSystem.getDevice().createCommandEncoder();
        try {
            // The atlas is checked before the TLAS gate.
            updateAtlas(b, blockTex);
            // Even without a TLAS the targets are reset, so lighting never reads results from an
            // older world state.
            if (!haveTlas) {
                // No TLAS yet: unshadowed, no indirect.
                encoder.clearColorTexture(gbuffer.rtShadow.texture, white);
                if (gbuffer.rtIndirect != null) {
                    encoder.clearColorTexture(gbuffer.rtIndirect.texture, new Vector4f(0, 0, 0, 0));
                }
                return;
            }
            // Allocates or re-exports buffers and textures for the current size; any export
            // failure has already called fail().
            if (!ensureResources(gbuffer)) return;
            int w = gbuffer.width();
            int h = gbuffer.height();
            // Fills the parameter block before encoding, since the bridge receives the array with
            // this call.
            fillParams(frame);
            // The bridge waits for waitValue on the shared timeline and signals signalValue
            // once the trace is done.
            CommandEncoderBackend backend = ((CommandEncoderAccessor) encoder).galnefen$backend();
            // The timeline handshake needs Vulkan semaphore calls, so another backend disables RT.
            if (!(backend instanceof VulkanCommandEncoder vk)) {
                fail("command encoder backend is " + backend.getClass().getName() + ", not Vulkan", null);
                return;
            }
            // Increments the shared serial; see the field for the value sequence.
            long n = ++serial;
            long waitValue = 2 * n + 1;
            long signalValue = 2 * n + 2;
            // The Vulkan side signals waitValue after the work recorded so far, and the bridge
            // waits on it before reading depth and normal.
            vk.signalSemaphore(timeline.vkSemaphore(), waitValue, ALL_COMMANDS);
            // With an indirect target bound, the trace writes the indirect light as well.
            boolean gi = gbuffer.rtIndirect != null;
            // When gi is false, a zero handle and offset tell the bridge that there is no indirect
            // output.
            if (!b.encodeShadow(depthMtl, normalMtl, maskMtl, maskOffset,
                    gi ? indirectMtl : 0, gi ? indirectOffset : 0,
                    w, h, params, timeline.mtlSharedEvent(), waitValue, signalValue)) {
                // A rejected encode is fatal for the session; lastError supplies the reason.
                fail("vrt_encode_shadow: " + b.lastError(), null);
                return;
            }
            // Collected in collectTrace.
            pendingShadowSignal = signalValue;
            // Size and GI flag are stored so collectTrace can skip the copy if the G-buffer was
            // resized in between.
            pendingShadowGi = gi;
            pendingShadowW = w;
            pendingShadowH = h;
            if (!loggedFirst) {
                loggedFirst = true;
                GalneFenClient.LOG.info(
                        "Ray-traced shadows: first trace committed ({}x{}, {} instances, {} slots)",
                        w, h, geometry.statInstances, geometry.statSlots);
            }
        } catch (RuntimeException | LinkageError t) {
            // Any runtime or linkage error from the bridge latches the failure instead of
            // propagating into the render loop.
            fail("trace threw: " + t, t);
        }
    }

    // --- Block-atlas export for the cutout casters ---

    private void updateAtlas(VrtBridge b, GpuTextureView blockTex) {
        // Nothing to export without cutout support in the runtime or without a block texture this
        // frame.
        if (!RtSystem.cutoutAvailable() || blockTex == null) return;
        GpuTexture tex = blockTex.texture();
        // Compared by object identity, so a rebuilt atlas with the same size is exported again.
        if (tex == atlasTexture) return; // unchanged: the export stays bound
        var shared = MetalSync.exportTexture(tex);
        // A zero handle skips setCutoutAtlas through the short-circuit and counts as failure.
        if (shared != 0 && b.setCutoutAtlas(shared)) {
            atlasTexture = tex;
            cutoutActive = true;
            // Tells the geometry side to include cutout casters in what it builds.
            geometry.cutoutEnabled = true;
            GalneFenClient.LOG.info("Ray-traced shadows: block atlas {}x{} exported; CUTOUT casters now traced",
                    tex.getWidth(0), tex.getHeight(0));
            return;
        }
        // Export failed: latch the texture so it isn't retried until the atlas changes;
        // CUTOUT casters stay on the cascade.
        atlasTexture = tex;
        // Both flags fall back to false, which also disables reflections and fog through
        // cutoutActive().
        cutoutActive = false;
        geometry.cutoutEnabled = false;
        GalneFenClient.LOG.warn("Ray-traced shadows: block atlas export failed ({}); CUTOUT stays on the cascade",
                b.lastError());
    }

    // --- Collect: wait for the trace and copy its buffers into the G-buffer ---
    private long pendingShadowSignal;
    /**
     * Recorded by trace() for the matching collect.
     */
    private boolean pendingShadowGi;
    private int pendingShadowW;
    private int pendingShadowH;

    /**
     * Waits for the shadow trace signalled in trace(), copies the mask (and the indirect light, if
     * traced) into the G-buffer, then handles the fog.
     */
    public void collectTrace(GBuffer gbuffer) {
        var encoder = RenderSystem.getDevice().createCommandEncoder();
        // A non-Vulkan encoder returns before any pending signal is read or cleared.
        if (!(((CommandEncoderAccessor) encoder).galnefen$backend()
                instanceof VulkanCommandEncoder vk)) return;
        try {
            long wait = pendingShadowSignal;
            // Cleared before the checks so each signal is waited on at most once.
            pendingShadowSignal = 0;
            // The copy needs an unchanged G-buffer size, because the buffers were written at the
            // recorded width and height.
            if (wait != 0 && !failed && gbuffer.rtShadow != null && mask != null
                    && pendingShadowW == gbuffer.width() && pendingShadowH == gbuffer.height()) {
                int w = pendingShadowW;
                int h = pendingShadowH;
                // The copies are ordered after the Metal trace signals completion.
                vk.waitSemaphore(timeline.vkSemaphore(), wait, ALL_COMMANDS);
                int timer = timerBegin(encoder, "rt_copy");
                // Reads w×h texels from the start of the mask buffer into the shadow target.
                encoder.copyBufferToTexture(mask.slice(), 0, 0, w, h,
                        gbuffer.rtShadow.texture, 0, 0, w, h, 0, 0);
                if (pendingShadowGi && gbuffer.rtIndirect != null && indirect != null) {
                    encoder.copyBufferToTexture(indirect.slice(), 0, 0, w, h,
                            gbuffer.rtIndirect.texture, 0, 0, w, h, 0, 0);
                }
                timerEnd(encoder, timer);
                tracedFrames++;
                // lastStatus also writes the GPU milliseconds into statusMs[0], which is read
                // right after.
                lastStatus = RtSystem.bridge().lastStatus(statusMs);
                lastGpuMs = statusMs[0];
            } else if (wait != 0 && !failed && timeline != null) {
                // Nothing to copy (resized or target gone): still wait for the signal.
                vk.waitSemaphore(timeline.vkSemaphore(), wait, ALL_COMMANDS);
            }
            // Runs whether or not the shadow copy happened; collectFog catches its own errors and
            // disables only fog.
            collectFog(gbuffer, encoder, vk);
        } catch (RuntimeException | LinkageError t) {
            fail("trace collect threw: " + t, t);
        }
    }

    /**
     * Returns -1 when no renderer exists; timerEnd ignores the handle in that case.
     */
    private static int timerBegin(CommandEncoder enc, String l) {
        NacreRenderer r = GalneFenClient.renderer();
        return r == null ? -1 : r.timer().begin(enc, l);
    }

    private static void timerEnd(CommandEncoder enc, int h) {
        NacreRenderer r = GalneFenClient.renderer();
        if (r != null) r.timer().end(enc, h);
    }

    /**
     * Copies a finished fog trace into the fog volume, or clears the volume to white once when no
     * fresh fog exists.
     */
    private void collectFog(GBuffer gbuffer, CommandEncoder encoder, VulkanCommandEncoder vk) {
        if (pendingFogSignal != 0 && !fogFailed && gbuffer.rtFogVolume != null) {
            // Cleared because the volume is about to hold traced data, so a later frame without
            // fog clears it again.
            fogVolumeWhite = false;
            try {
                // The grid is 96 wide with 54×48 = 2592 rows, matching encodeFogEarly; the buffer
                // holds 2×96×2592 = 497,664 bytes.
                final int fogW = 96;
                final int fogRows = 54 * 48;
                // Waits on the fog's own timeline, separate from the shadow and reflection one.
                vk.waitSemaphore(fogTimeline.vkSemaphore(), pendingFogSignal, ALL_COMMANDS);
                pendingFogSignal = 0;
                encoder.copyBufferToTexture(fogBuffer.slice(), 0, 0, fogW, fogRows,
                        gbuffer.rtFogVolume.texture, 0, 0, fogW, fogRows, 0, 0);
                fogFrames++;
                // fogStatus fills statusMs[0] with the fog GPU time.
                lastFogStatus = RtSystem.bridge().fogStatus(statusMs);
                lastFogMs = statusMs[0];
            } catch (RuntimeException | LinkageError t) {
                failFog("fog collect threw: " + t);
            }
            return;
        }
        // No fresh fog: clear the volume to white once.
        if (FOG_RESET && gbuffer.rtFogVolume != null && !fogVolumeWhite) {
            // The flag below limits the clear to once until traced fog is copied in again.
            encoder.clearColorTexture(gbuffer.rtFogVolume.texture, white);
            fogVolumeWhite = true;
        }
    }

    // --- Reflection family ---
    private long pendingReflectSignal;
    private int pendingReflectW;
    private int pendingReflectH;

    /**
     * Waits for the reflection trace and copies its buffer into the reflection target when the
     * size still matches.
     */
    public void collectReflections(GBuffer gbuffer) {
        long wait = pendingReflectSignal;
        pendingReflectSignal = 0;
        // Returns before creating an encoder when nothing is pending or reflections have failed.
        if (wait == 0 || reflectFailed || timeline == null) return;
        var encoder = RenderSystem.getDevice().createCommandEncoder();
        if (!(((CommandEncoderAccessor) encoder).galnefen$backend()
                instanceof VulkanCommandEncoder vk)) return;
        try {
            // Waits before the size check, so the signal is consumed even when the copy is
            // skipped.
            vk.waitSemaphore(timeline.vkSemaphore(), wait, ALL_COMMANDS);
            int w = pendingReflectW;
            int h = pendingReflectH;
            // A resize since the encode makes the buffer layout invalid for the target, so the
            // copy is skipped.
            if (gbuffer.rtReflection == null || reflectBuffer == null
                    || w != gbuffer.width() || h != gbuffer.height()) return;
            int timer = timerBegin(encoder, "rt_reflect_copy");
            encoder.copyBufferToTexture(reflectBuffer.slice(), 0, 0, w, h,
                    gbuffer.rtReflection.texture, 0, 0, w, h, 0, 0);
            timerEnd(encoder, timer);
            reflectFrames++;
            // reflectStatus places the GPU milliseconds in statusMs[0].
            lastReflectStatus = RtSystem.bridge().reflectStatus(statusMs);
            lastReflectMs = statusMs[0];
        } catch (RuntimeException | LinkageError t) {
            failReflect("reflection collect threw: " + t);
        }
    }

    /**
     * Exports the buffers and textures it needs, fills the reflection parameters and encodes the
     * reflection trace on the shared timeline.
     */
    public void traceReflections(GBuffer gbuffer, FrameUniforms.Frame frame) {
        if (!reflectionsActive() || gbuffer.rtReflection == null || gbuffer.waterSurface == null
                || gbuffer.reflectRequest == null) return;
        VrtBridge b = RtSystem.bridge();
        var encoder = RenderSystem.getDevice().createCommandEncoder();
        try {
            // The timeline is created by ensureResources, so reflections wait for at least one
            // shadow trace to get past the TLAS gate.
            if (!haveTlas || timeline == null) {
                encoder.clearColorTexture(gbuffer.rtReflection.texture, new Vector4f(0, 0, 0, 0));
                return;
            }
            int w = gbuffer.width();
            int h = gbuffer.height();
            // Eight bytes per pixel, so 1920×1080 needs 16,588,800 bytes; the old buffer is closed
            // before it is replaced.
            if (reflectBuffer == null || reflectW != w || reflectH != h) {
                if (reflectBuffer != null) reflectBuffer.close();
                reflectBuffer = RenderSystem.getDevice().createBuffer(
                        () -> "galnefen/rt_reflect_buf", 24, (long) w * h * 8L);
                var ex = MetalBufferExport.export(reflectBuffer);
                // An export failure stops reflections only, leaving shadows running.
                if (!ex.valid()) { failReflect("reflection buffer could not be exported"); return; }
                reflectMtl = ex.mtlBuffer();
                reflectOffset = ex.heapOffset();
                reflectW = w;
                reflectH = h;
            }
            // The two textures are re-exported only when the G-buffer hands out a different
            // texture object.
            if (gbuffer.waterSurface.texture != surfaceTexture) {
                surfaceTexture = gbuffer.waterSurface.texture;
                surfaceMtl = MetalSync.exportTexture(surfaceTexture);
                if (surfaceMtl == 0) { failReflect("water surface texture could not be exported"); return; }
            }
            if (gbuffer.reflectRequest.texture != requestTexture) {
                requestTexture = gbuffer.reflectRequest.texture;
                requestMtl = MetalSync.exportTexture(requestTexture);
                if (requestMtl == 0) { failReflect("reflection request texture could not be exported"); return; }
            }
            // Inverse view times inverse projection; JOML's get writes it column-major into slots
            // 0 to 15.
            invViewProj.set(frame.invView).mul(frame.invProjection);
            invViewProj.get(reflectParams, 0);
            var lightDir = frame.sunIsKey ? frame.sunDirection : frame.moonDirection;
            reflectParams[16] = lightDir.x;
            reflectParams[17] = lightDir.y;
            reflectParams[18] = lightDir.z;
            reflectParams[19] = REFLECT_RAY_MAX;
            // Key radiance goes to slots 20 to 22, scaled to zero in dimensions without a key
            // light.
            keyRadiance(frame, keyLightScale(frame), reflectParams, 20);
            reflectParams[23] = NORMAL_BIAS;
            // Sky ambient goes to slots 24 to 26.
            skyAmbientFor(frame, reflectParams, 24);
            reflectParams[27] = frame.frameCounter;
            reflectParams[28] = 0F;
            // Unlike the static switches, this debug value is read from the system properties on
            // every call.
            reflectParams[30] = Integer.getInteger("galnefen.tune.rtReflectDebug", 0);
            reflectParams[29] = 0.02F;
            reflectParams[32] = SHADE_DIVIDE ? 1F : 0F;
            reflectParams[33] = frame.shadeDown;
            reflectParams[34] = frame.shadeUp;
            reflectParams[35] = frame.shadeNorthSouth;
            reflectParams[36] = frame.shadeWestEast;
            // Emission is on when the tuning value exceeds 0.5; with the default emissiveRadiance
            // of 12 the slot gets 0.78×12 = 9.36.
            reflectParams[37] = GalneFenPipelines.tuneHost("rtReflectEmission", 1F) > 0.5F
                    ? 0.78F * GalneFenPipelines.tuneHost("emissiveRadiance", 12F) : 0F;
            if (!(((CommandEncoderAccessor) encoder).galnefen$backend() instanceof VulkanCommandEncoder vk)) {
                failReflect("encoder backend is not Vulkan");
                return;
            }
            // Uses the same serial and timeline as trace(), so its values follow the shadow pass
            // of the same frame.
            long n = ++serial;
            long waitValue = 2 * n + 1;
            long signalValue = 2 * n + 2;
            vk.signalSemaphore(timeline.vkSemaphore(), waitValue, ALL_COMMANDS);
            if (!b.encodeReflect(surfaceMtl, requestMtl, reflectMtl, reflectOffset, w, h,
                    reflectParams, timeline.mtlSharedEvent(), waitValue, signalValue)) {
                failReflect("vrt_encode_reflect: " + b.lastError());
                return;
            }
            // Stored for collectReflections, which checks the size against the G-buffer again.
            pendingReflectSignal = signalValue;
            pendingReflectW = w;
            pendingReflectH = h;
        } catch (RuntimeException | LinkageError t) {
            failReflect("reflection trace threw: " + t);
        }
    }

    // --- Fog family, encoded from prepareGeometry ---

    private void encodeFogEarly(FrameUniforms.Frame frame) {
        // Encodes the fog trace right after the geometry update. It fills the fog parameters and
        // signals on a separate timeline, which collectFog later waits on.
        if (!fogActive()) return;
        var b = RtSystem.bridge();
        // The fog timeline is created lazily on first use and is independent of the shadow
        // timeline.
        if (fogTimeline == null) {
            fogTimeline = MetalSync.createTimeline();
            if (!fogTimeline.valid()) { failFog("no fog timeline semaphore"); return; }
        }
        try {
            final int fogW = 96;
            final int fogH = 54;
            final int fogDepth = 48;
            final int fogRows = fogH * fogDepth;
            // Allocated once at its fixed size and never resized, because the grid does not depend
            // on the screen.
            if (fogBuffer == null) {
                fogBuffer = RenderSystem.getDevice().createBuffer(
                        () -> "galnefen/rt_fog_buf", 24, 2L * fogW * fogRows);
                var ex = MetalBufferExport.export(fogBuffer);
                if (!ex.valid()) { failFog("fog buffer could not be exported"); return; }
                fogMtl = ex.mtlBuffer();
                fogOffset = ex.heapOffset();
            }
            // Same inverse view-projection as the other passes, into fog slots 0 to 15.
            invViewProj.set(frame.invView).mul(frame.invProjection);
            invViewProj.get(fogParams, 0);
            var lightDir = frame.sunIsKey ? frame.sunDirection : frame.moonDirection;
            fogParams[16] = lightDir.x;
            fogParams[17] = lightDir.y;
            fogParams[18] = lightDir.z;
            // Overrides the real light direction so the kernel gets a fixed vector when there is
            // no key light.
            if (DIM_SKIP && keyLightScale(frame) == 0F) {
                // No key light in this dimension: the key direction points straight down.
                fogParams[16] = 0F;
                fogParams[17] = -1F;
                fogParams[18] = 0F;
            }
            fogParams[19] = 1F;
            fogParams[20] = 160f;
            // Freezing sends 0 instead of the live frame counter.
            fogParams[21] = FOG_JITTER_FREEZE ? 0f : frame.frameCounter;
            fogParams[22] = FOG_RAYS;
            fogParams[23] = RAY_MAX;
            fogParams[24] = fogW;
            fogParams[25] = fogH;
            fogParams[26] = fogDepth;
            fogParams[27] = FOG_SKY_RAYS;
            fogParams[28] = SKY_RAY_DISTANCE;
            var enc = ((CommandEncoderAccessor)
                    RenderSystem.getDevice().createCommandEncoder()).galnefen$backend();
            // A non-Vulkan backend returns without failing fog; pendingFogSignal stays 0, so
            // collectFog clears the volume to white.
            if (!(enc instanceof VulkanCommandEncoder vk)) return;
            // The fog keeps its own serial, giving the same 2n+1 / 2n+2 pattern on its own
            // timeline.
            long n = ++fogSerial;
            long waitValue = 2 * n + 1;
            long signalValue = 2 * n + 2;
            vk.signalSemaphore(fogTimeline.vkSemaphore(), waitValue, ALL_COMMANDS);
            if (!b.encodeFog(fogMtl, fogOffset, fogW, fogH, fogDepth, fogParams,
                    fogTimeline.mtlSharedEvent(), waitValue, signalValue)) {
                failFog("vrt_encode_fog: " + b.lastError());
                return;
            }
            // Picked up by collectFog during collectTrace.
            pendingFogSignal = signalValue;
        } catch (RuntimeException | LinkageError t) {
            failFog("fog trace threw: " + t);
        }
    }

    private long pendingFogSignal;
    private boolean fogVolumeWhite;
    private long fogSerial;
    private MetalSync.Timeline fogTimeline;

    /**
     * Returns false after calling fail() when any required export fails; otherwise all handles
     * match the current G-buffer.
     */
    private boolean ensureResources(GBuffer gbuffer) {
        // The timeline created here is also the one traceReflections and collectReflections use.
        if (timeline == null) {
            timeline = MetalSync.createTimeline();
            if (!timeline.valid()) {
                fail("no shared timeline semaphore", null);
                return false;
            }
        }
        int w = gbuffer.width();
        int h = gbuffer.height();
        // The mask and indirect buffers are rebuilt together, so both always match the same size.
        if (mask == null || maskW != w || maskH != h) {
            if (mask != null) mask.close();
            // Two bytes per pixel: 1920×1080 gives 4,147,200 bytes, while the indirect buffer
            // below takes 8 bytes per pixel.
            mask = RenderSystem.getDevice().createBuffer(
                    () -> "galnefen/rt_shadow_mask", 24, 2L * w * h);
            var ex = MetalBufferExport.export(mask);
            if (!ex.valid()) {
                fail("mask buffer could not be exported", null);
                return false;
            }
            maskMtl = ex.mtlBuffer();
            maskOffset = ex.heapOffset();
            if (indirect != null) indirect.close();
            indirect = RenderSystem.getDevice().createBuffer(
                    () -> "galnefen/rt_indirect", 24, 8L * w * h);
            var exIndirect = MetalBufferExport.export(indirect);
            if (!exIndirect.valid()) {
                fail("indirect buffer could not be exported", null);
                return false;
            }
            indirectMtl = exIndirect.mtlBuffer();
            indirectOffset = exIndirect.heapOffset();
            maskW = w;
            maskH = h;
        }
        // Re-exported only when the G-buffer swaps the texture object, for example after a resize.
        if (gbuffer.depth.texture != depthTexture) {
            depthTexture = gbuffer.depth.texture;
            depthMtl = MetalSync.exportTexture(depthTexture);
            if (depthMtl == 0) {
                fail("depth texture could not be exported", null);
                return false;
            }
        }
        // Same identity check for the normal/material target.
        if (gbuffer.normalMat.texture != normalTexture) {
            normalTexture = gbuffer.normalMat.texture;
            normalMtl = MetalSync.exportTexture(normalTexture);
            if (normalMtl == 0) {
                fail("normal texture could not be exported", null);
                return false;
            }
        }
        // Back mode 2 also hands the subsurface target to the kernel.
        if (BACK_MODE >= 2 && gbuffer.lightEmis != null && gbuffer.lightEmis.texture != auxTexture) {
            // Recorded before the export, so a failed handoff is not retried until the target
            // changes.
            auxTexture = gbuffer.lightEmis.texture;
            long shared = MetalSync.exportTexture(auxTexture);
            // Failure here is not fatal: the warning is logged and fillParams falls back to back
            // mode 1.
            auxBound = shared != 0 && RtSystem.bridge().setShadowAux(shared);
            if (!auxBound) {
                GalneFenClient.LOG.warn("Ray-traced shadows: the subsurface target could not be handed to the kernel ({}); back-lit foliage keeps the geometric test only",
                        RtSystem.bridge().lastError());
            }
        }
        return true;
    }

    /**
     * Layout: 0-15 inverse view-projection, 16-18 camera fraction, 19 sun radius, 20-22 key
     * direction, 23 frame counter, 24-26 ray max, bias and sky distance, 27-29 key radiance, 30-32
     * sky ambient, 33-46 clamp, tuning and flags.
     */
    private void fillParams(FrameUniforms.Frame frame) {
        invViewProj.set(frame.invView).mul(frame.invProjection);
        invViewProj.get(params, 0);
        params[16] = camFracX;
        params[17] = camFracY;
        params[18] = camFracZ;
        params[19] = SUN_RADIUS;
        var lightDir = frame.sunIsKey ? frame.sunDirection : frame.moonDirection;
        params[20] = lightDir.x;
        params[21] = lightDir.y;
        params[22] = lightDir.z;
        params[23] = frame.frameCounter;
        params[24] = RAY_MAX;
        params[25] = NORMAL_BIAS;
        params[26] = SKY_RAY_DISTANCE;
        float keyScale = keyLightScale(frame);
        keyRadiance(frame, keyScale, params, 27);
        skyAmbientFor(frame, params, 30);
        params[33] = GI_CLAMP;
        params[34] = GalneFenPipelines.tuneHost("rtWaveOffset", 1F);
        // BACK_MODE 2 gives 2 with the aux bound or 1 without; 1 stays 1; a negative mode is
        // clamped to 0.
        params[35] = BACK_MODE >= 2 ? (auxBound ? 2F : 1F) : Math.max(BACK_MODE, 0);
        // Flags the skipped key-light rays when the dimension has no key light.
        params[36] = DIM_SKIP && keyScale == 0F ? 1F : 0F;
        params[37] = SHADE_DIVIDE ? 1F : 0F;
        params[38] = frame.shadeDown;
        params[39] = frame.shadeUp;
        params[40] = frame.shadeNorthSouth;
        params[41] = frame.shadeWestEast;
        params[42] = LEAF_RANGE;
        params[43] = LEAF_FAR_OPAQUE ? 1F : 0F;
        params[44] = GalneFenPipelines.tuneHost("foliageThinFace", 1F) > 0.5F ? 1F : 0F;
        // Re-evaluated each trace, so pipeline usability changes take effect on the next frame.
        skyRateUsed = skyRate();
        params[45] = skyRateUsed;
        params[46] = 0F;
    }

    /// Writes the key light's radiance (sun, or a fixed moon colour) scaled by `scale` into
    /// `out` at `at`.
    private static void keyRadiance(FrameUniforms.Frame frame, float scale, float[] out, int at) {
        // With KEY_LEVELS off the fade is fixed at 1.
        float fade = KEY_LEVELS ? frame.keyFade : 1F;
        // The sun path scales its radiance by the intensity; the moon path uses a fixed colour
        // scaled by moonLight.
        if (frame.sunIsKey) {
            out[at] = frame.sunRadiance.x * frame.sunIntensity * scale * fade;
            out[at + 1] = frame.sunRadiance.y * frame.sunIntensity * scale * fade;
            out[at + 2] = frame.sunRadiance.z * frame.sunIntensity * scale * fade;
        } else {
            // With scale 0 (no key light) every channel becomes 0.
            float moon = scale * fade * (KEY_LEVELS ? frame.moonLight : 1F);
            out[at] = 0.122499995F * moon;
            out[at + 1] = 0.147F * moon;
            out[at + 2] = 0.217F * moon;
        }
    }

    /**
     * Copies the frame's sky ambient into out[at..at+2] and adds a fixed lift for high dimension
     * ids.
     */
    private static void skyAmbientFor(FrameUniforms.Frame frame, float[] out, int at) {
        out[at] = frame.skyAmbient.x;
        out[at + 1] = frame.skyAmbient.y;
        out[at + 2] = frame.skyAmbient.z;
        // Extra ambient for dimension ids above 2.5.
        if (END_AMBIENT && frame.dimensionId > 2.5F) {
            out[at] += 0.4F;
            out[at + 1] += 0.385F;
            out[at + 2] += 0.475F;
        }
    }

    /// 0 for dimension ids from 1.5 up (no key light), else 1.
    private static float keyLightScale(FrameUniforms.Frame frame) {
        // dimensionId 0 or 1 gives 1; 1.5 or 2 gives 0, which zeroes the key radiance and enables
        // the key-ray skip.
        return frame.dimensionId >= 1.5F ? 0F : 1F;
    }

    /**
     * Checks the switch, the failure latch and availability in that order before touching the
     * instance. Calling get() here can create the instance just for the stats.
     */
    public static String statsLine() {
        if (!REQUESTED) return "rt-shadow: off";
        if (failed) return "rt-shadow: FAILED (" + failure + ")";
        if (!RtSystem.available()) return "rt-shadow: unavailable (" + RtSystem.status() + ")";
        RtShadow shadow = get();
        RtGeometry geom = shadow.geometry;
        return String.format("rt-shadow: sections=%d instances=%d (cutout %d) slots=%d pending=%d builtThisFrame=%d traced=%d lastStatus=%d gpu=%.3fms blas=%dKB compacted=%d cutout=%s reflect=%s",
                geom.statSeen, geom.statInstances, geom.statCutoutInstances, geom.statSlots,
                geom.statPending, geom.statBuiltThisFrame, shadow.tracedFrames, shadow.lastStatus, shadow.lastGpuMs,
                RtSystem.bridge() == null ? 0L : RtSystem.bridge().blasBytes() / 1024L,
                geom.statCompacted, shadow.cutoutActive ? "on" : "off",
                shadow.reflectFailed ? "FAILED(" + shadow.reflectFailure + ")"
                        : String.format("frames=%d status=%d gpu=%.3fms", shadow.reflectFrames,
                                shadow.lastReflectStatus, shadow.lastReflectMs))
                + String.format(" predecessors=%d walks-skipped=%d cpu-update=%.3fms cpu-tlas=%.3fms gpu-tlas=%.3fms gpu-blas-last=%.3fms",
                        geom.statPredecessors, geom.statWalksSkipped, geom.statUpdateMs, geom.statTlasMs,
                        RtSystem.bridge() == null ? 0.0 : RtSystem.bridge().tlasMillis(),
                        RtSystem.bridge() == null ? 0.0 : RtSystem.bridge().blasMillis())
                + (shadow.fogFailed
                        ? " fog=FAILED(" + shadow.fogFailure + ")"
                        : String.format(" fog=frames=%d status=%d gpu=%.3fms", shadow.fogFrames,
                                shadow.lastFogStatus, shadow.lastFogMs))
                + String.format(" reflectMeshes=player:%d entities:%d vertices=%d",
                        PlayerReflection.statMeshes, EntityReflection.statMeshes, EntityReflection.statVertices)
                + ownedStats(geom) + tlasStats();
    }

    private static String tlasStats() {
        // When the bridge exists, the first three entries are the built, refit and kept counts.
        long[] stats = RtSystem.bridge() == null ? null : RtSystem.bridge().tlasStats();
        return String.format(" skyRate=%d tlas=%s", skyRateUsed,
                stats == null ? "n/a"
                        : String.format("built:%d refit:%d kept:%d", stats[0], stats[1], stats[2]));
    }

    private static String ownedStats(RtGeometry geom) {
        long[] stats = RtSystem.bridge() == null ? null : RtSystem.bridge().ownedStats();
        // Reports per-mesh when batching is off in RtGeometry, or when the bridge returns no batch
        // stats.
        return String.format(" cpu-owned=%.3fms owned=%s", geom.statOwnedMs,
                !RtGeometry.BATCH_OWNED ? "per-mesh"
                        : stats == null ? "per-mesh(no batch in libvrt)"
                        : String.format("batch alloc:%d reuse:%d waits:%d", stats[0], stats[1], stats[2]));
    }

    /// Disables RT for the session (until clearFailure) and, unless
    /// -Dgalnefen.failureNotice=false, shows a toast.
    private static void fail(String reason, Throwable t) {
        // Static, so it stops the shadow path on every instance until clearFailure(); trace() then
        // clears the targets once.
        failed = true;
        failure = reason;
        if (t != null) {
            GalneFenClient.LOG.warn("Ray-traced shadows disabled: {}", reason, t);
        } else {
            GalneFenClient.LOG.warn("Ray-traced shadows disabled: {}", reason);
        }
        // The toast appears unless the property is exactly "false".
        if (!"false".equals(System.getProperty("galnefen.failureNotice"))) {
            try {
                SystemToast.addOrUpdate(Minecraft.getInstance().gui.toastManager(),
                        SystemToast.SystemToastId.PACK_LOAD_FAILURE, Component.literal("Ray-traced shadows stopped"),
                        Component.literal("Using shadow maps instead. Apply in the settings retries."));
            } catch (RuntimeException e) {
                // A toast failure is logged at debug level and swallowed, so fail() itself does
                // not throw into the render path.
                GalneFenClient.LOG.debug("RT failure notice not shown: {}", e.toString());
            }
        }
    }

    // --- Shutdown ---

    private void release() {
        // Exceptions from the geometry teardown are ignored, so the buffers below are still
        // closed.
        try { geometry.clear(RtSystem.bridge()); }
        catch (RuntimeException ignored) { /* teardown already underway */ }
        if (mask != null) { mask.close(); mask = null; }
        if (indirect != null) { indirect.close(); indirect = null; }
        if (reflectBuffer != null) { reflectBuffer.close(); reflectBuffer = null; }
        if (fogBuffer != null) { fogBuffer.close(); fogBuffer = null; }
        MetalSync.destroy(timeline);
        timeline = null;
        // Guarded because the fog timeline exists only after a fog encode.
        if (fogTimeline != null) MetalSync.destroy(fogTimeline);
        fogTimeline = null;
        // Zeroed with the timeline gone, so no wait references a destroyed fog timeline.
        pendingFogSignal = 0;
    }
}
