package dev.galnefen.client.gpu;

import com.mojang.renderpearl.api.pipeline.BindGroupLayout;
import com.mojang.renderpearl.api.pipeline.BindGroupLayout.UniformDescription;
import java.util.Arrays;

/**
 * GalneFen's own bind group layouts, beside vanilla's BindGroupLayouts. Each lists the buffers or
 * sampled textures its users bind, in the order NacreRenderer and LabPbrMaps bind them.
 */
public final class GalneFenBindGroups {
    /** The per-frame uniform block every GalneFen pass binds first. */
    public static final BindGroupLayout FRAME = buffers("GalneFenFrame");

    /** The eye-exposure caustics pass: the additive pass's inputs without CausticEye, which it writes. */
    public static final BindGroupLayout CAUSTICS_EYE_READ = samplers("GBuffer0", "GBuffer1", "GBuffer2",
            "DepthSampler", "ShadowAtlas", "ShadowTint", "RtFogVolume", "WaterSurface", "FetchMap", "RippleMap",
            "NoiseSampler");
    /** The additive caustics pass, full or half resolution. */
    public static final BindGroupLayout CAUSTICS_READ = samplers("GBuffer0", "GBuffer1", "GBuffer2",
            "DepthSampler", "ShadowAtlas", "ShadowTint", "RtFogVolume", "WaterSurface", "FetchMap", "RippleMap",
            "NoiseSampler", "CausticEye");
    /** CAUSTICS_READ with the receiver mask's inputs appended (NacreRenderer.withCausticRecv). */
    public static final BindGroupLayout CAUSTICS_READ_RECV = samplers("GBuffer0", "GBuffer1", "GBuffer2",
            "DepthSampler", "ShadowAtlas", "ShadowTint", "RtFogVolume", "WaterSurface", "FetchMap", "RippleMap",
            "NoiseSampler", "CausticEye", "ContactShadowSampler", "RtShadowSampler");

    /** One ripple simulation step. */
    public static final BindGroupLayout RIPPLE_STEP_READ = samplers("RippleHistory", "RippleFoamHistory",
            "RippleMask", "FetchMap", "RippleStir", "RippleSource", "RippleDepth", "RippleBlur");
    /** The unfused ripple blur along X: height and foam as separate sources. */
    public static final BindGroupLayout RIPPLE_BLUR_X_READ = samplers("BlurSource", "WetSource");
    /** The blur along Y, and the fused blur along X. */
    public static final BindGroupLayout RIPPLE_BLUR_Y_READ = samplers("BlurSource");

    /** LabPBR maps of the block atlas (LabPbrMaps.bindTerrain). */
    public static final BindGroupLayout LABPBR_TERRAIN_READ = samplers("NormalAtlas", "SpecularAtlas");
    /** LabPBR maps of an entity texture (LabPbrMaps.bindEntity). */
    public static final BindGroupLayout LABPBR_ENTITY_READ = samplers("NormalSampler", "SpecularSampler");

    /**
     * Holds constants only; it is never instantiated.
     */
    private GalneFenBindGroups() {}

    /** A layout of uniform buffers, in bind order. */
    static BindGroupLayout buffers(String... names) {
        // Each name becomes one uniform-buffer entry in the given order. That order must match the
        // order the users bind in, or bindings land on the wrong slots.
        return BindGroupLayout.of(Arrays.stream(names).map(UniformDescription::buffer).toArray(UniformDescription[]::new));
    }

    /** A layout of sampled textures, in bind order. */
    static BindGroupLayout samplers(String... names) {
        // Each name becomes one sampled-texture entry in order. CAUSTICS_READ and
        // CAUSTICS_READ_RECV only append to the shorter lists, so the shared entries keep their
        // positions.
        return BindGroupLayout.of(Arrays.stream(names).map(UniformDescription::sampler).toArray(UniformDescription[]::new));
    }
}
