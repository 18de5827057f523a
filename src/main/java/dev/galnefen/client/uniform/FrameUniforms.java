package dev.galnefen.client.uniform;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Per-frame std140 uniform block: packed on the CPU once per frame and written into a single
 * GpuBuffer whose slice callers bind as the frame block.
 *
 * <p>Field layout MUST match the GLSL {@code layout(std140) uniform FrameBlock} exactly.
 */
public final class FrameUniforms implements AutoCloseable {

    /** Number of mat4 at the start of the block. */
    public static final int MAT4_COUNT = 9;
    /** Dynamic-light capacity (vec4 pairs of position and colour). */
    public static final int DYN_LIGHTS = 8;
    /** No-wave sprite vec4 count. */
    public static final int NO_WAVE_SPRITES = 4;
    /** Natural-sprite vec4 count. */
    public static final int NATURAL_SPRITES = 16;
    /** Sky layer count (one vec4 each for layer and axis). */
    public static final int SKY_LAYERS = 8;
    /// Per-consumer sprite vec4 counts.
    public static final int GLASS_SPRITES = 2;
    public static final int LEAF_SPRITES = 16;
    /** Total std140 vec4 count following the matrices. */
    public static final int VEC4_COUNT = 107;

    /**
     * (107 + 36) * 16 = 2288 bytes. Both staging buffers and every GPU buffer use this size, so it
     * must grow with any field added in upload().
     */
    public static final int SIZE_BYTES = VEC4_COUNT * 16 + MAT4_COUNT * 64; // (107+36)*16 = 2288

    private final GpuBuffer buffer;
    private final ByteBuffer staging;

    public FrameUniforms() {
        // Usage flags 136 must stay the same as the ripple-step buffers, which receive the same
        // block.
        this.buffer = RenderSystem.getDevice().createBuffer(
                () -> "galnefen/frame_ubo",
                136, // usage flags
                SIZE_BYTES);
        // Native order so the bytes match what the GPU reads.
        this.staging = ByteBuffer.allocateDirect(SIZE_BYTES).order(ByteOrder.nativeOrder());
    }

    @Override
    public void close() {
        // Step buffers are nulled after closing, so a second close() skips them.
        for (int i = 0; i < stepBuffers.length; i++) {
            if (stepBuffers[i] != null) { stepBuffers[i].close(); stepBuffers[i] = null; }
        }
        buffer.close();
    }

    /** The GPU buffer holding the frame block. */
    public GpuBuffer buffer() {
        return buffer;
    }

    /**
     * CPU-side frame inputs, assembled by the caller once per frame and uploaded in one shot.
     * Mutable + reused so the per-frame assembly allocates nothing.
     */
    public static final class Frame {
        public final Matrix4f projection = new Matrix4f();
        public final Matrix4f invProjection = new Matrix4f();
        public final Matrix4f view = new Matrix4f();
        public final Matrix4f invView = new Matrix4f();
        /** Previous frame's view-projection. */
        public final Matrix4f prevViewProj = new Matrix4f();
        public final Matrix4f[] shadow = {
                new Matrix4f(), new Matrix4f(), new Matrix4f(), new Matrix4f() };
        /**
         * Four splits, one per shadow cascade, uploaded as a single vec4.
         */
        public float[] cascadeSplits = { 16f, 48f, 128f, 320f };

        public Vector3f sunDirection = new Vector3f(0, 1, 0);
        /** Whether the key light is the sun (uploaded as 1) or the moon (0). */
        public boolean sunIsKey = true;
        public Vector3f moonDirection = new Vector3f(0, -1, 0);
        public Vector3f sunRadiance = new Vector3f(1.0f, 0.94f, 0.84f);
        public float sunIntensity = 2.6f;
        public Vector3f skyAmbient = new Vector3f(0.30f, 0.45f, 0.78f);
        public float turbidity = 2.0f;
        public Vector3f fogColor = new Vector3f(0.62f, 0.72f, 0.86f);
        public float fogDensity = 0.0007f;
        public Vector3f cameraPosition = new Vector3f();
        /** Camera world position in double precision; {@link #upload} makes x/z relative to the
         *  {@link FarOrigin} before converting to f32. */
        public double eyeX, eyeY, eyeZ;
        public float nearPlane = 0.05f;
        public float farPlane = 1000f;
        public float screenWidth = 1, screenHeight = 1;
        public float worldTime = 0, frameDelta = 0, frameCounter = 0, frameSeconds = 1f / 60f;
        public float rain = 0, thunder = 0, wetness = 0;
        public float biomeTemperature = 0.7f;
        public boolean underwater = false;
        /** Participating-medium selector. */
        public float medium = 0f;
        public final float[] effectParams = new float[4];
        public final float[] effectFog = new float[4];
        public float eyeBrightness = 1.0f;
        /** Global exposure scalar. */
        public float exposure = 0.55f;
        /** Tangent of half the render fov. */
        public float fovTangent = 0.7f;
        /** TAA sub-pixel jitter of this frame and of the previous frame. */
        public float jitterX = 0, jitterY = 0;
        /**
         * The previous frame's jitter goes into the same vec4 as the current one. It is read as a
         * history value, so the caller copies it over from the last frame.
         */
        public float prevJitterX = 0, prevJitterY = 0;
        /** Directional shade multipliers (down/up/north-south/west-east). */
        public float shadeDown = 0.5f, shadeUp = 1.0f, shadeNorthSouth = 0.8f, shadeWestEast = 0.6f;
        /** Moon phase index, uploaded as {@code (moonPhase + 1) / 8}. */
        public int moonPhase = 0;
        public float heat = 0;
        public float stir = 0;
        public float prevWorldTime = 0;
        public float vanillaRadiusBlocks = 0;
        public float waterCeilingRise = 0;
        /// Water ripple cell origin, cell size and count.
        public float rippleOriginX = 0, rippleOriginZ = 0, rippleCell = 0;
        public float rippleN = 0;
        public float ripplePrevX = 0, ripplePrevZ = 0;
        /// rippleTime is the lane patched per step by {@link #uploadRippleStep}.
        public float rippleStep = 0, rippleTime = 0;
        public float rtReflect = 0;
        public float animClock = 0, prevAnimClock = 0;
        /// Dimension selector, see {@link #classifyDimension}: 1 = overworld, 2 = nether, 3 = end.
        public float dimensionId = 0;
        public float lightGridX = 0, lightGridY = 0, lightGridZ = 0, lightGridCell = 0;
        public float heatY = 0, heatX = 0, heatZ = 0, heatSpread = 0;
        /// Per-cascade shadow texel size in world units.
        public final float[] shadowTexelWorldSize = { 0.05f, 0.1f, 0.25f, 0.6f };
        /// Dynamic lights, one vec4 each for position and colour.
        public final float[] dynLightPos = new float[DYN_LIGHTS * 4];
        public final float[] dynLightCol = new float[DYN_LIGHTS * 4];
        public final float[] noWave = new float[NO_WAVE_SPRITES * 4];
        public final float[] celestialSun = new float[4];
        public final float[] celestialMoon = new float[4];
        public final float[] blockClassOrigin = new float[4];
        public final float[] grassTopSprite = new float[4];
        public final float[] naturalSprites = new float[NATURAL_SPRITES * 4];
        public final float[] rainHeightOrigin = new float[4];
        public final float[] lodParams = new float[4];
        public final float[] lodShadowOrigin = new float[4];
        public final float[] climateParams = new float[4];
        public final float[] skyLayer = new float[SKY_LAYERS * 4];
        public final float[] skyLayerAxis = new float[SKY_LAYERS * 4];
        public final float[] grassSurfaceOrigin = new float[4];
        public float skySunIntensity = 2.6f;
        public float moonLight = 1.0f;
        public float keyFade = 1.0f;
        public float starBrightness = 1.0f;
        public float auroraClimate = 0f;
        public float skyTurn = 0f;
        public final float[] endFlash = new float[4];
        public final float[] skyBiome = new float[4];
        public final float[] wxEye = new float[4];
        public final float[] glassSprites = new float[GLASS_SPRITES * 4];
        public final float[] leafSprites = new float[LEAF_SPRITES * 4];
    }

    /** Classifies the level's dimension: 1 = overworld (also for a null level or an unknown type),
     *  2 = nether, 3 = end. Other dimensions are classified by their skybox when
     *  {@code DIMENSION_BY_SKYBOX} is on, otherwise as overworld. */
    public static float classifyDimension(net.minecraft.world.level.Level level) {
        if (level == null) return 1f;
        net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> key = level.dimension();
        if (key == net.minecraft.world.level.Level.NETHER) return 2f;
        if (key == net.minecraft.world.level.Level.END) return 3f;
        // An unknown dimension falls back to overworld unless DIMENSION_BY_SKYBOX is on. The
        // vanilla three keys never reach the skybox lookup.
        if (key == net.minecraft.world.level.Level.OVERWORLD || !DIMENSION_BY_SKYBOX) return 1f;
        try {
            // NONE maps to nether (2) and END to end (3). Any failure to read the skybox also
            // yields 1.
            return switch (level.dimensionType().skybox()) {
                case END -> 3f;
                case NONE -> 2f;
                default -> 1f; // any other skybox -> overworld
            };
        } catch (RuntimeException | LinkageError e) {
            return 1f; // unknown type → treat as overworld
        }
    }

    /**
     * A static field initialised after its first textual use is fine here, because it holds no
     * reference to the method above.
     */
    private static final boolean DIMENSION_BY_SKYBOX = !"false".equals(System.getProperty("galnefen.dimensionBySkybox"));

    private static void putMatrix(ByteBuffer buffer, Matrix4f matrix) {
        // This absolute get leaves the buffer position unchanged, so the 64 bytes of a mat4 are
        // skipped by hand. Without that step the next write would overwrite the matrix.
        matrix.get(buffer.position(), buffer);
        buffer.position(buffer.position() + 64);
    }

    private static void putVec4(ByteBuffer buffer, float x, float y, float z, float w) {
        buffer.putFloat(x).putFloat(y).putFloat(z).putFloat(w);
    }

    /** Pack the frame into the std140 staging buffer and write it to the GPU buffer; returns its slice. */
    public GpuBufferSlice upload(Frame frame) {
        // Packing is strictly positional. Reordering, adding or removing any put below shifts
        // every later field and desyncs the GLSL block.
        staging.clear();
        // mat4 block
        putMatrix(staging, frame.projection);
        putMatrix(staging, frame.invProjection);
        putMatrix(staging, frame.view);
        putMatrix(staging, frame.invView);
        putMatrix(staging, frame.prevViewProj);
        // Exactly four cascade matrices. Together with the five above they make MAT4_COUNT = 9.
        for (int i = 0; i < 4; i++) {
            putMatrix(staging, frame.shadow[i]);
        }

        putVec4(staging, frame.cascadeSplits[0], frame.cascadeSplits[1],
                frame.cascadeSplits[2], frame.cascadeSplits[3]);
        putVec4(staging, frame.sunDirection.x, frame.sunDirection.y, frame.sunDirection.z,
                frame.sunIsKey ? 1f : 0f);
        // Moon phase rides .w as (phase + 1) / 8.
        putVec4(staging, frame.moonDirection.x, frame.moonDirection.y, frame.moonDirection.z,
                (frame.moonPhase + 1f) / 8f);
        putVec4(staging, frame.sunRadiance.x, frame.sunRadiance.y, frame.sunRadiance.z,
                frame.sunIntensity);
        putVec4(staging, frame.skyAmbient.x, frame.skyAmbient.y, frame.skyAmbient.z, frame.turbidity);
        putVec4(staging, frame.fogColor.x, frame.fogColor.y, frame.fogColor.z, frame.fogDensity);

        // Eye position with x/z relative to the far origin, near plane in .w.
        putVec4(staging, FarOrigin.relX(frame.eyeX), (float) frame.eyeY, FarOrigin.relZ(frame.eyeZ),
                frame.nearPlane);
        // The reciprocals clamp the size to at least 1 so a zero-sized window cannot produce an
        // infinity.
        putVec4(staging, frame.screenWidth, frame.screenHeight,
                1f / Math.max(frame.screenWidth, 1f), 1f / Math.max(frame.screenHeight, 1f));
        putVec4(staging, frame.worldTime, frame.frameSeconds, frame.frameCounter, frame.farPlane);

        putVec4(staging, frame.rain, frame.thunder, frame.wetness, frame.biomeTemperature);
        putVec4(staging, frame.medium, frame.eyeBrightness, frame.exposure, frame.fovTangent);
        // TAA jitter: this frame in xy, previous frame in zw.
        putVec4(staging, frame.jitterX, frame.jitterY, frame.prevJitterX, frame.prevJitterY);
        putVec4(staging, frame.shadeDown, frame.shadeUp, frame.shadeNorthSouth, frame.shadeWestEast);
        putVec4(staging, frame.shadowTexelWorldSize[0], frame.shadowTexelWorldSize[1],
                frame.shadowTexelWorldSize[2], frame.shadowTexelWorldSize[3]);
        putVec4(staging, frame.heat, frame.stir, frame.waterCeilingRise, frame.vanillaRadiusBlocks);
        putVec4(staging, frame.rippleOriginX, frame.rippleOriginZ, frame.rippleCell, frame.rippleN);
        // Recorded before the putVec4 that follows, so +12 lands on its fourth float (rippleTime).
        // It must stay directly above that put.
        rippleTimeOffset = staging.position() + 12; // .w (rippleTime) byte offset, for per-step patch
        putVec4(staging, frame.ripplePrevX, frame.ripplePrevZ, frame.rippleStep, frame.rippleTime);
        putVec4(staging, frame.rtReflect, frame.animClock, frame.prevAnimClock, frame.dimensionId);
        putVec4(staging, frame.lightGridX, frame.lightGridY, frame.lightGridZ, frame.lightGridCell);
        putVec4(staging, frame.heatY, frame.heatX, frame.heatZ, frame.heatSpread);
        // Every array slot is uploaded, whether or not it holds a light; unused slots carry
        // whatever the caller left in them.
        for (int i = 0; i < DYN_LIGHTS; i++) putVec4(staging,
                frame.dynLightPos[i * 4], frame.dynLightPos[i * 4 + 1], frame.dynLightPos[i * 4 + 2], frame.dynLightPos[i * 4 + 3]);
        for (int i = 0; i < DYN_LIGHTS; i++) putVec4(staging,
                frame.dynLightCol[i * 4], frame.dynLightCol[i * 4 + 1], frame.dynLightCol[i * 4 + 2], frame.dynLightCol[i * 4 + 3]);
        for (int i = 0; i < NO_WAVE_SPRITES; i++) putVec4(staging,
                frame.noWave[i * 4], frame.noWave[i * 4 + 1], frame.noWave[i * 4 + 2], frame.noWave[i * 4 + 3]);
        putVec4(staging, frame.celestialSun[0], frame.celestialSun[1], frame.celestialSun[2], frame.celestialSun[3]);
        putVec4(staging, frame.celestialMoon[0], frame.celestialMoon[1], frame.celestialMoon[2], frame.celestialMoon[3]);
        putVec4(staging, frame.blockClassOrigin[0], frame.blockClassOrigin[1], frame.blockClassOrigin[2], frame.blockClassOrigin[3]);
        putVec4(staging, frame.grassTopSprite[0], frame.grassTopSprite[1], frame.grassTopSprite[2], frame.grassTopSprite[3]);
        for (int i = 0; i < NATURAL_SPRITES; i++) {
            putVec4(staging, frame.naturalSprites[i * 4], frame.naturalSprites[i * 4 + 1],
                    frame.naturalSprites[i * 4 + 2], frame.naturalSprites[i * 4 + 3]);
        }
        putVec4(staging, frame.rainHeightOrigin[0], frame.rainHeightOrigin[1], frame.rainHeightOrigin[2], frame.rainHeightOrigin[3]);
        putVec4(staging, frame.lodParams[0], frame.lodParams[1], frame.lodParams[2], frame.lodParams[3]);
        putVec4(staging, frame.lodShadowOrigin[0], frame.lodShadowOrigin[1], frame.lodShadowOrigin[2], frame.lodShadowOrigin[3]);
        putVec4(staging, frame.climateParams[0], frame.climateParams[1], frame.climateParams[2], frame.climateParams[3]);
        for (int i = 0; i < SKY_LAYERS; i++) putVec4(staging,
                frame.skyLayer[i * 4], frame.skyLayer[i * 4 + 1], frame.skyLayer[i * 4 + 2], frame.skyLayer[i * 4 + 3]);
        for (int i = 0; i < SKY_LAYERS; i++) putVec4(staging,
                frame.skyLayerAxis[i * 4], frame.skyLayerAxis[i * 4 + 1], frame.skyLayerAxis[i * 4 + 2], frame.skyLayerAxis[i * 4 + 3]);
        putVec4(staging, frame.grassSurfaceOrigin[0], frame.grassSurfaceOrigin[1], frame.grassSurfaceOrigin[2], frame.grassSurfaceOrigin[3]);
        putVec4(staging, frame.effectParams[0], frame.effectParams[1], frame.effectParams[2], frame.effectParams[3]);
        putVec4(staging, frame.effectFog[0], frame.effectFog[1], frame.effectFog[2], frame.effectFog[3]);
        // The constant 1f fills the unused w lane so each vec4 stays a full 16 bytes.
        putVec4(staging, frame.skySunIntensity, frame.moonLight, frame.keyFade, 1f);
        putVec4(staging, frame.starBrightness, frame.auroraClimate, frame.skyTurn, 1f);
        putVec4(staging, frame.endFlash[0], frame.endFlash[1], frame.endFlash[2], frame.endFlash[3]);
        putVec4(staging, frame.skyBiome[0], frame.skyBiome[1], frame.skyBiome[2], frame.skyBiome[3]);
        putVec4(staging, frame.wxEye[0], frame.wxEye[1], frame.wxEye[2], frame.wxEye[3]);
        for (int i = 0; i < GLASS_SPRITES; i++) {
            putVec4(staging, frame.glassSprites[i * 4], frame.glassSprites[i * 4 + 1],
                    frame.glassSprites[i * 4 + 2], frame.glassSprites[i * 4 + 3]);
        }
        for (int i = 0; i < LEAF_SPRITES; i++) {
            putVec4(staging, frame.leafSprites[i * 4], frame.leafSprites[i * 4 + 1],
                    frame.leafSprites[i * 4 + 2], frame.leafSprites[i * 4 + 3]);
        }
        // Far origin (x, z).
        putVec4(staging, (float) FarOrigin.x(), (float) FarOrigin.z(), 0f, 1f);

        // After flip the limit equals the bytes written, which matches SIZE_BYTES only if the vec4
        // count above equals VEC4_COUNT.
        staging.flip();
        RenderSystem.getDevice().createCommandEncoder().writeToBuffer(buffer.slice(), staging);
        return buffer.slice();
    }

    /// Byte offset of rippleTime in the last uploaded block; -1 until the first upload.
    private int rippleTimeOffset = -1;
    /// One buffer per ripple sub-step slot, created lazily.
    private final GpuBuffer[] stepBuffers = new GpuBuffer[16];
    private final ByteBuffer stepStaging = ByteBuffer.allocateDirect(SIZE_BYTES).order(ByteOrder.nativeOrder());

    /// Copies the last uploaded block with rippleTime replaced into the given slot's buffer and returns
    /// its slice. Before the first upload or for an out-of-range slot, returns the main slice unchanged.
    public GpuBufferSlice uploadRippleStep(int slot, float rippleTime) {
        // Before the first upload the offset is -1, and slots outside 0..15 fall through. In both
        // cases the main slice is returned without rippleTime patched.
        if (rippleTimeOffset >= 0 && slot >= 0 && slot < stepBuffers.length) {
            if (stepBuffers[slot] == null) {
                stepBuffers[slot] = RenderSystem.getDevice()
                        .createBuffer(() -> "galnefen/frame_ubo_ripple_step_" + slot, 136, SIZE_BYTES);
            }
            stepStaging.clear();
            // This copies the whole block from the main staging buffer, so it reflects the most
            // recent upload(). Call it after upload() in the same frame.
            stepStaging.put(staging.duplicate().position(0).limit(SIZE_BYTES));
            // The absolute put patches only the rippleTime lane and leaves the position at
            // SIZE_BYTES, so the flip below uploads the full block.
            stepStaging.putFloat(rippleTimeOffset, rippleTime);
            stepStaging.flip();
            RenderSystem.getDevice().createCommandEncoder().writeToBuffer(stepBuffers[slot].slice(), stepStaging);
            return stepBuffers[slot].slice();
        }
        return buffer.slice();
    }
}
