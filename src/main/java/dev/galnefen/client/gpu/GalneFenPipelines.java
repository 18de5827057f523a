/*
 * Builds the renderer's GPU render pipelines into public static fields. Small builder steps each
 * add one group of shader defines, bind group layouts or colour targets, and each pipeline is
 * composed from them. Most define values come from tune(), which reads the galnefen.tune.<key>
 * system property or falls back to the given default, and records that default and the generation
 * it was read in so clashing defaults can be reported. rebuild() runs once during class
 * initialisation and can run again to rebuild everything from the current properties, raising the
 * generation when it finishes. keepUnchanged() then walks the fields by reflection and swaps in
 * freshly built pipelines whose location, defines, shaders and layouts match the old ones. core()
 * and all() return arrays of the built pipelines.
 */
package dev.galnefen.client.gpu;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.pipeline.BlendFactor;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.CompareOp;
import com.mojang.renderpearl.api.pipeline.DepthStencilState;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.vertex.VertexFormat;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.resources.Identifier;

/**
 * Builds the render pipelines used by the shaders.
 * Render pipelines and the shader define settings for the sky, wind, surface,
 * ocean and atmosphere pipelines.
 */
public final class GalneFenPipelines {
  // Fullscreen base: one triangle list, no culling, composite/fullscreen vertex shader.
    private static final RenderPipeline.Snippet FULLSCREEN =
            RenderPipeline.builder()
                    .withBindGroupLayout(GalneFenBindGroups.FRAME)
                    .withVertexShader(id("composite/fullscreen"))
                    .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
                    .withCull(false)
                    .buildSnippet();

    /** Underwater caustics pass. {@code eye} builds the eye-exposure variant
     * (CAUSTIC_EYE_PASS = 1) instead of the additive caustics pass. */
    private static RenderPipeline.Builder causticsBase(boolean eye) {
        // The define steps run innermost first: sky, atmo, cloud, shadowRes, uwMedium and
        // uwScatter on a FULLSCREEN builder, then the caustic defines below. Several keys here,
        // such as waterOctaves, animDaySeconds, oceanWindRefract, flowCorrLen and waterWaveHeight,
        // are also read by ocean() with the same defaults, so reading both in one rebuild records
        // no conflict; a changed default has to change in both places. Two defaults follow other
        // tunes: WATER_SPRAY takes the waterWhite value and WATER_CAUSTIC_OCTAVES takes
        // waterOctaves, so with neither property set WATER_CAUSTIC_OCTAVES is 5.
        var b = uwScatter(uwMedium(shadowRes(cloud(atmo(sky(RenderPipeline.builder(FULLSCREEN)))))))
                .withFragmentShader(id("deferred/water_caustics"))
                .withShaderDefine("VT_DIM_BAKED_AO", dimBakedAo())
                .withShaderDefine("CLOUD_NOISE_TEXTURE", (int) tune("cloudNoiseTex", 1))
                .withShaderDefine("VT_ANIM_DAY_SECONDS", tune("animDaySeconds", 1200f))
                .withShaderDefine("OCEAN_LADDER_N", (int) tune("waterOctaves", 5))
                .withShaderDefine("OCEAN_SHOAL", (int) tune("oceanShoal", 1))
                .withShaderDefine("OCEAN_LONG_WAVES", tune("oceanLongWaves", 0f))
                .withShaderDefine("VT_OCEAN_LONG_ON", tune("oceanLongWaves", 0f) != 0f ? 1 : 0)
                .withShaderDefine("VT_OCEAN_CONST_LADDER", (int) tune("oceanConstLadder", 1))
                .withShaderDefine("WATER_WAVE_SHADOW_STEPS", (int) tune("waterWaveShadowSteps", 5))
                .withShaderDefine("WATER_WAVE_SHADOW_FIELD", (int) tune("waterWaveShadowField", 1))
                .withShaderDefine("OCEAN_WIND_REFRACT_RUNGS", (int) tune("oceanWindRefract", 2))
                .withShaderDefine("OCEAN_WIND_LONG_GAIN", tune("oceanWindLongGain", 0.35f))
                .withShaderDefine("OCEAN_REFRACT", (int) tune("oceanRefract", 1))
                .withShaderDefine("WATER_COLUMN_SMOOTH", (int) tune("waterColumnSmooth", 0))
                .withShaderDefine("WATER_COLUMN_RISER", tune("waterColumnRiser", 1f))
                .withShaderDefine("OCEAN_LADDER_TRIPLETS", (int) tune("oceanTriplets", 1))
                .withShaderDefine("OCEAN_TRIPLET_FROM", (int) tune("oceanTripletFrom", 3))
                .withShaderDefine("OCEAN_DETAIL_RUNGS", (int) tune("waterDetailRungs", 2))
                .withShaderDefine("OCEAN_DETAIL_GAIN", tune("waterDetailGain", 0.8f))
                .withShaderDefine("OCEAN_DETAIL_TIME", tune("waterDetailTime", 0.3f))
                .withShaderDefine("OCEAN_DETAIL_SHALLOW", tune("waterDetailShallow", 1.5f))
                .withShaderDefine("OCEAN_DETAIL_TRIPLETS", (int) tune("waterDetailTriplets", 0))
                .withShaderDefine("WATER_FLOW_SPEED", tune("waterFlowSpeed", 1.4f))
                .withShaderDefine("VT_FLOW_WRAP_FIX", (int) tune("flowWrapFix", 1))
                .withShaderDefine("VT_FLOW_CORR", (int) tune("flowCorr", 1))
                .withShaderDefine("OCEAN_FLOW_CORR_LEN_CM", (int) tune("flowCorrLen", 30))
                .withShaderDefine("WATER_CAUSTIC_GAIN", tune("causticGain", 1.0f))
                .withShaderDefine("WATER_CAUSTIC_SUN_LO", tune("causticSunLo", 0.12f))
                .withShaderDefine("WATER_CAUSTIC_SUN_HI", tune("causticSunHi", 0.42f))
                .withShaderDefine("UNDERWATER_GODRAY_STRENGTH", tune("godrayStrength", 3f))
                .withShaderDefine("WATER_SUNPATH_ABSORB", tune("waterSunpathAbsorb", 0f))
                .withShaderDefine("WATER_AMBIENT_TINT", tune("waterAmbientTint", 0.80f))
                .withShaderDefine("WATER_LOD_DEEPEN", tune("waterLodDeepen", 0f))
                .withShaderDefine("WATER_LOD_DEEPEN_RAMP", tune("waterLodDeepenRamp", 128f))
                .withShaderDefine("WATER_LOD_CROSSFADE", tune("waterLodCrossfade", 160f))
                .withShaderDefine("WATER_RIPPLE_ON", (int) tune("rippleOn", 1))
                .withShaderDefine("WATER_RIPPLE_WINDOW_CELLS", tune("rippleWindowCells", 80f))
                .withShaderDefine("RIPPLE_CEDE_ACTIVE", (int) tune("rippleCedeActive", 1))
                .withShaderDefine("OCEAN_SIM_CEDE_LO", tune("oceanSimCedeLo", 1.0f))
                .withShaderDefine("OCEAN_SIM_CEDE_HI", tune("oceanSimCedeHi", 2.6f))
                .withShaderDefine("OCEAN_DETAIL_DAY_LOCK", (int) tune("waterDetailDayLock", 1))
                .withShaderDefine("CAUSTIC_ALPHA_MARK", (int) tune("causticAlphaMark", 1))
                .withShaderDefine("CAUSTIC_DIM_KEY_GATE", (int) tune("causticDimKeyGate", 1))
                .withShaderDefine("WATER_FETCH_RAW_GRAD", (int) tune("fetchRawGrad", 1))
                .withShaderDefine("WATER_ICE_CAP", (int) tune("waterIceCap", 1))
                .withShaderDefine("WATER_CAUSTIC_RIPPLE", (int) tune("causticRipple", 1))
                .withShaderDefine("WATER_CAUSTIC_DEBUG", (int) tune("causticDebug", 0))
                .withShaderDefine("WATER_CAUSTIC_VIEW_SIGMA", tune("causticViewSigma", 0.05f))
                .withShaderDefine("WATER_CAUSTIC_SOFTEN", tune("causticSoften", 0.45f))
                .withShaderDefine("WATER_CAUSTIC_DAMP_ALL", (int) tune("causticDampAll", 1))
                .withShaderDefine("WATER_SPRAY", (int) tune("waterSpray", tune("waterWhite", 0f)))
                .withShaderDefine("WATER_SPRAY_STRENGTH_PCT", (int) tune("waterSprayStrength", 25f))
                .withShaderDefine("WATER_SPRAY_DENSITY", tune("waterSprayDensity", 0.03f))
                .withShaderDefine("WATER_SPRAY_MAX_DROP", tune("waterSprayMaxDrop", 4f))
                .withShaderDefine("WATER_SPRAY_HEIGHT", tune("waterSprayHeight", 1.2f))
                .withShaderDefine("WATER_SPRAY_LIFT", tune("waterSprayLift", 2.0f))
                .withShaderDefine("WATER_SPRAY_TOP", tune("waterSprayTop", 1.5f))
                .withShaderDefine("WATER_SPRAY_DROPS", (int) tune("sprayDrops", 1))
                .withShaderDefine("WATER_SPRAY_DROP_SPEED", tune("sprayDropSpeed", 4.0f))
                .withShaderDefine("WATER_SPRAY_DROP_CELL", tune("sprayDropCell", 0.45f))
                .withShaderDefine("WATER_SPRAY_DROP_RATE", tune("sprayDropRate", 3.0f))
                .withShaderDefine("WATER_SPRAY_DROP_FRAC", tune("sprayDropFrac", 0.22f))
                .withShaderDefine("WATER_SPRAY_DROP_SIZE", tune("sprayDropSize", 0.10f))
                .withShaderDefine("WATER_SPRAY_DROP_DENSITY", tune("sprayDropDensity", 0.6f))
                .withShaderDefine("UNDERWATER_GODRAY_STEPS", (int) tune("godraySteps", 2))
                .withShaderDefine("UNDERWATER_GODRAY_DITHER", (int) tune("godrayDither", 1))
                .withShaderDefine("UNDERWATER_GODRAY_CELL", tune("godrayCell", 0.60f))
                .withShaderDefine("WATER_CAUSTIC_OCTAVES", (int) tune("causticOctaves", tune("waterOctaves", 5)))
                .withShaderDefine("WATER_WAVE_HEIGHT", tune("waterWaveHeight", 0.055f))
                .withShaderDefine("WATER_SHORE_DYNAMICS", (int) tune("waterShore", 1))
                .withShaderDefine("WATER_SURF_BED", (int) tune("waterSurfBed", 1))
                .withShaderDefine("WATER_SURF_K", tune("surfK", 3.1f))
                .withShaderDefine("WATER_SURF_PERIOD", tune("surfPeriod", 4.0f))
                .withShaderDefine("WATER_SURF_AMP", tune("surfAmp", 0.045f))
                .withShaderDefine("WATER_SURF_WANDER", tune("surfWander", 1.35f))
                .withShaderDefine("WATER_SURF_WANDER_CYCLE", tune("surfWanderCycle", 3.0f))
                .withShaderDefine("WATER_SURF_WANDER_SEED", tune("surfWanderSeed", 37.0f))
                .withShaderDefine("WATER_SURF_DIR", tune("surfDir", 1.0f))
                .withShaderDefine("CAUSTIC_EYE_PASS", eye ? 1 : 0);
        // The eye variant gets its own location, the CAUSTICS_EYE_READ layout and an unblended
        // RGBA32_FLOAT target. It returns before VT_CAUSTIC_RECV_MASK is set, so the receiver-mask
        // tune has no effect on this pipeline.
        if (eye) return b
                .withLocation(id("pipeline/galnefen_water_caustic_eye"))
                .withBindGroupLayout(GalneFenBindGroups.CAUSTICS_EYE_READ)
                .withColorTargetState(0, new ColorTargetState(Optional.empty(), GpuFormat.RGBA32_FLOAT, 15));
        // The additive branch calls causticRecvMask() twice, once for the define and once for the
        // layout. Both calls read the same property within one build, so the define and the bound
        // layout agree. The RGBA16_FLOAT target blends additively onto its contents.
        // WATER_CAUSTICS_HALF starts from this branch and then sets its own location and an
        // unblended slot-0 target.
        return b
                .withLocation(id("pipeline/galnefen_water_caustics"))
                .withShaderDefine("VT_CAUSTIC_RECV_MASK", causticRecvMask() ? 1 : 0)
                .withBindGroupLayout(causticRecvMask()
                        ? GalneFenBindGroups.CAUSTICS_READ_RECV
                        : GalneFenBindGroups.CAUSTICS_READ)
                .withColorTargetState(0, new ColorTargetState(Optional.of(BlendFunction.ADDITIVE), GpuFormat.RGBA16_FLOAT, 15));
    }

    /** Adds lighting's optional RT3/RT4/RT5 SSR-reuse outputs for SSR consumers. */
    private static RenderPipeline.Builder lightingForSsr(RenderPipeline.Builder builder) {
        // VT_LIGHT_EXTRA_OUT is always defined, as 1 or 0, so the shader can test it whether or
        // not the extra outputs exist.
        RenderPipeline.Builder pipeline = builder.withShaderDefine("VT_LIGHT_EXTRA_OUT", GBuffer.SSR_REUSE ? 1 : 0);
        // With SSR reuse off, the pipeline keeps only the targets its caller set; slots 3 to 5 are
        // added only below.
        if (!GBuffer.SSR_REUSE) return pipeline;
        // Slot 3 is RGBA16_FLOAT either way. The half flag narrows slot 4 from RG32_FLOAT to
        // RG16_FLOAT and slot 5 from RGBA32_FLOAT to RGBA16_FLOAT, and the same flag reaches the
        // shader as VT_SSR_REUSE_HALF.
        return pipeline.withShaderDefine("VT_SSR_REUSE_HALF", GBuffer.SSR_REUSE_HALF ? 1 : 0)
                .withColorTargetState(3, new ColorTargetState(Optional.empty(), GpuFormat.RGBA16_FLOAT, 15))
                .withColorTargetState(4, new ColorTargetState(Optional.empty(), GBuffer.SSR_REUSE_HALF ? GpuFormat.RG16_FLOAT : GpuFormat.RG32_FLOAT, 15))
                .withColorTargetState(5, new ColorTargetState(Optional.empty(), GBuffer.SSR_REUSE_HALF ? GpuFormat.RGBA16_FLOAT : GpuFormat.RGBA32_FLOAT, 15));
    }

    /** One separable ripple-field blur pass along {@code axis}; {@code recenter} is passed
     * to the shader as RIPPLE_RECENTER. */
    private static RenderPipeline rippleBlur(String name, int axis, int recenter) {
        // Read separately by each of the three blur builds. All three run in one rebuild, so they
        // see the same property and default.
        int fused = (int) tune("rippleBlurFused", 1);
        // Only the axis-0 builds publish the flag. Both X pipelines write the same value and the Y
        // build leaves the field alone, so WaterRippleField.blurFusedBuilt reports how the X
        // passes of the latest rebuild were built.
        if (axis == 0) WaterRippleField.blurFusedBuilt = fused != 0;
        // RIPPLE_RECENTER is 1 only for WATER_RIPPLE_BLUR_X; the X-step and Y passes get 0. The
        // target follows WaterRippleField.BLUR_RG16: two channels when it is set, four otherwise.
        return RenderPipeline.builder(FULLSCREEN)
                .withLocation(id(name))
                .withFragmentShader(id("deferred/water_ripple_blur"))
                .withShaderDefine("RIPPLE_BLUR_AXIS", axis)
                .withShaderDefine("RIPPLE_RECENTER", recenter)
                .withShaderDefine("RIPPLE_DISP_SIGMA", tune("rippleDispSigma", 2.3f))
                .withShaderDefine("RIPPLE_BLUR_FUSED", fused)
                // Only the unfused X pass uses the X read layout; every other pass uses the Y layout.
                .withBindGroupLayout(axis == 0 && fused == 0
                        ? GalneFenBindGroups.RIPPLE_BLUR_X_READ
                        : GalneFenBindGroups.RIPPLE_BLUR_Y_READ)
                .withColorTargetState(0, new ColorTargetState(Optional.empty(), WaterRippleField.BLUR_RG16 ? GpuFormat.RG16_FLOAT : GpuFormat.RGBA16_FLOAT, 15))
                .build();
    }

  // Builds the water-ripple step pipeline; recenter is passed as RIPPLE_RECENTER.
  // Both colour targets are RGBA16_FLOAT.
  private static RenderPipeline.Builder rippleBase(String name, int recenter) {
    // Every define comes from a tune except RIPPLE_RECENTER and RIPPLE_STIR_N, which comes from
    // WaterRippleField. Worked numbers: waterPlungeOutflow 120 gives RIPPLE_PLUNGE_OUTFLOW_SPEED
    // 1.2. RIPPLE_FLOW_GAIN is 0 unless waterFlowBumpAll is 0 or below, when it is 0.05, and an
    // explicit rippleFlowGain overrides both. For RIPPLE_FREEZE, Integer.getInteger falls back to
    // 1 when a property is unset or not an integer: burst 4 with stride unset or 1 gives default
    // 1, while burst 4 with stride 2, or no burst at all, gives 0. rippleFreeze overrides either
    // default.
    return RenderPipeline.builder(FULLSCREEN)
        .withLocation(id(name))
        .withShaderDefine("RIPPLE_RECENTER", recenter)
        .withFragmentShader(id("deferred/water_ripple"))
        .withShaderDefine("RIPPLE_STIR_N", WaterRippleField.STIR_N)
        .withShaderDefine("RIPPLE_SPEED", tune("rippleSpeed", 1.5f))
        .withShaderDefine("RIPPLE_TAU", tune("rippleDamp", 6.0f))
        .withShaderDefine("RIPPLE_TAU_SHALLOW", tune("rippleDampShallow", 0.4f))
        .withShaderDefine("RIPPLE_TAU_DEPTH", tune("rippleDampDepth", 1.0f))
        .withShaderDefine("RIPPLE_SMOOTH", tune("rippleSmooth", 0.002f))
        .withShaderDefine("RIPPLE_MAX_SLOPE", tune("rippleMaxSlope", 0.18f))
        .withShaderDefine("RIPPLE_MAX_H", tune("rippleMaxH", 0.16f))
        .withShaderDefine("RIPPLE_MASK_SMOOTH", (int) tune("rippleMaskSmooth", 1.0f))
        .withShaderDefine("RIPPLE_HULL_RATE", tune("rippleHull", 60.0f))
        // the knob is a percentage
        .withShaderDefine("RIPPLE_PLUNGE_OUTFLOW_SPEED", tune("waterPlungeOutflow", 120.0f) * 0.01f)
        .withShaderDefine("RIPPLE_MAX_V", tune("rippleMaxV", 1.2f))
        .withShaderDefine("RIPPLE_STIR_GAIN", tune("rippleStir", 1.2f))
        .withShaderDefine("RIPPLE_PLUNGE_GAIN", tune("ripplePlunge", 2.0f))
        .withShaderDefine("RIPPLE_RAIN_GAIN", tune("rippleRainGain", 0.12f))
        .withShaderDefine("RIPPLE_FLOW_SPEED", tune("rippleFlowSpeed", 1.4f))
        // defaults to 0 while waterFlowBumpAll is on, otherwise 0.05
        .withShaderDefine("RIPPLE_FLOW_GAIN",
            tune("rippleFlowGain", tune("waterFlowBumpAll", 1.0f) > 0.0f ? 0.0f : 0.05f))
        .withShaderDefine("VT_RIPPLE_STENCIL", tune("rippleStencil", 1.0f))
        .withShaderDefine("RIPPLE_RAIN", (int) tune("rippleRain", 0.0f))
        .withShaderDefine("RIPPLE_FOAM_TAU", tune("rippleFoamTau", 3.5f))
        .withShaderDefine("RIPPLE_FOAM_PLUNGE", tune("rippleFoamPlunge", 0.5f))
        .withShaderDefine("RIPPLE_FOAM_BREAK", tune("rippleFoamBreak", 1.5f))
        .withShaderDefine("RIPPLE_FOAM_BREAK_SLOPE", tune("rippleFoamBreakSlope", 0.18f))
        .withShaderDefine("RIPPLE_FOAM_STIR", tune("rippleFoamStir", 0.6f))
        .withShaderDefine("VT_RAIN_GUST_SCALE", tune("rainGustScale", 48.0f))
        .withShaderDefine("VT_RAIN_GUST_SPEED", tune("rainGustSpeed", 9.0f))
        .withShaderDefine("VT_RAIN_GUST_DEPTH", tune("rainGustDepth", 0.55f))
        .withShaderDefine("RIPPLE_MASK", (int) tune("rippleMask", 1.0f))
        .withShaderDefine("RIPPLE_KICKS", (int) tune("rippleKicks", 1.0f))
        .withShaderDefine("RIPPLE_DEBUG_KICK", (int) tune("rippleDebugKick", 0.0f))
        .withShaderDefine("RIPPLE_KICK_RATE", tune("rippleKickRate", 90.0f))
        .withShaderDefine("RIPPLE_KICK_GAIN", tune("rippleKickGain", 0.06f))
        .withShaderDefine("RIPPLE_KICK_FOAM", tune("rippleKickFoam", 0.008f))
        .withShaderDefine("RIPPLE_KICK_SIGMA", tune("rippleKickSigma", 2.5f))
        .withShaderDefine("RIPPLE_KICK_CLEAN", (int) tune("rippleKickClean", 1.0f))
        .withShaderDefine("RIPPLE_KICK_PERIOD", tune("rippleKickPeriod", 0.55f))
        .withShaderDefine("RIPPLE_KICK_CLEAN_SIGMA", tune("rippleKickCleanSigma", 0.22f))
        .withShaderDefine("RIPPLE_WAKE_KICKS", (int) tune("rippleWakeKicks", 1.0f))
        .withShaderDefine("RIPPLE_WAKE_GAIN", tune("rippleWakeGain", 0.03f))
        .withShaderDefine("RIPPLE_ENTRY", (int) tune("rippleEntry", 1.0f))
        .withShaderDefine("RIPPLE_ENTRY_GAIN", tune("rippleEntryGain", 4.0f))
        .withShaderDefine("RIPPLE_SOURCE_GAIN", tune("rippleSourceGain", 12.0f))
        .withShaderDefine("RIPPLE_WAKE_FOAM", tune("rippleWakeFoam", 0.02f))
        .withShaderDefine("RIPPLE_WAKE_RATE", tune("rippleWakeRate", 3.0f))
        .withShaderDefine("RIPPLE_POOL_CURRENT", tune("ripplePoolCurrent", 0.12f))
        .withShaderDefine("RIPPLE_FOAM_DIFFUSE", tune("rippleFoamDiffuse", 0.1f))
        .withShaderDefine("RIPPLE_DISP_SHARP", tune("rippleDispSharp", 0.21f))
        // frozen by default when the autopilot bursts frames with a stride of at most 1
        .withShaderDefine("RIPPLE_FREEZE",
            (int) tune("rippleFreeze", Integer.getInteger("galnefen.autopilot.burst", 1) > 1
                && Integer.getInteger("galnefen.autopilot.burstStride", 1) <= 1 ? 1.0f
                : 0.0f))
        .withBindGroupLayout(GalneFenBindGroups.RIPPLE_STEP_READ)
        .withColorTargetState(0, new ColorTargetState(Optional.empty(), GpuFormat.RGBA16_FLOAT, 15))
        .withColorTargetState(1, new ColorTargetState(Optional.empty(), GpuFormat.RGBA16_FLOAT, 15));
  }

  // Shadow depth: less-or-equal test with depth writes.
  private static final DepthStencilState SHADOW_DEPTH =
      new DepthStencilState(CompareOp.LESS_THAN_OR_EQUAL, true, 2.5f, 1.25f);

  // Shadow pipeline for one cascade; the colour target is bound with an empty write mask.
  private static RenderPipeline.Builder shadowBase(int cascade) {
    // Starts from a bare builder, not a snippet, so it names its four layouts itself; shadowRes is
    // applied first to add the atlas-size define. The tint chroma bounds are defined for every
    // solid, cutout and translucent terrain caster alike. Callers add the location, SHADOW_KIND
    // and any sampler layout, blend or depth override for each cascade.
    return shadowRes(RenderPipeline.builder())
        .withBindGroupLayout(GalneFenBindGroups.FRAME)
        .withBindGroupLayout(BindGroupLayouts.GLOBALS)
        .withBindGroupLayout(BindGroupLayouts.CHUNK_SECTION)
        .withBindGroupLayout(BindGroupLayouts.TERRAIN_INFO)
        .withVertexShader(id("gbuffers/shadow"))
        .withFragmentShader(id("gbuffers/shadow"))
        .withShaderDefine("CASCADE", cascade)
        .withShaderDefine("VT_TINT_CHROMA_LO", tintChromaLo())
        .withShaderDefine("VT_LEAF_SPRITE_WAVE", (int) tune("leafSpriteWave", 1.0f))
        .withShaderDefine("VT_TINT_CHROMA_HI", tintChromaHi())
        .withVertexBinding(0, DefaultVertexFormat.BLOCK)
        .withPrimitiveTopology(PrimitiveTopology.QUADS)
        .withCull(false)
        .withDepthStencilState(SHADOW_DEPTH)
        .withColorTargetState(0, new ColorTargetState(Optional.empty(), GpuFormat.RGBA8_UNORM, 0));
  }

  /**
   * Translucent terrain casters, one per cascade. rebuild fills each one with SHADOW_TINT_DEPTH
   * and MULTIPLY blending into an RGBA8_UNORM target. The array object is final and never
   * replaced; rebuild and keepUnchanged overwrite its elements in place.
   */
  public static final RenderPipeline[] SHADOW_TRANSLUCENT = new RenderPipeline[4];
  // Less-or-equal depth test without depth writes.
  private static final DepthStencilState SHADOW_TINT_DEPTH =
      new DepthStencilState(CompareOp.LESS_THAN_OR_EQUAL, false);
  // Multiplies the destination colour by the source colour.
  private static final BlendFunction MULTIPLY =
      new BlendFunction(BlendFactor.DST_COLOR, BlendFactor.ZERO);

  // One pipeline per shadow cascade.
  public static final RenderPipeline[] SHADOW_SOLID = new RenderPipeline[4];
  /**
   * Alpha-tested terrain casters per cascade. They differ from SHADOW_SOLID by binding SAMPLER0
   * and by SHADOW_KIND 1.
   */
  public static final RenderPipeline[] SHADOW_CUTOUT = new RenderPipeline[4];
  /**
   * Entity casters per cascade, built by shadowEntity with the ENTITY vertex format.
   */
  public static final RenderPipeline[] SHADOW_ENTITY = new RenderPipeline[4];
  /**
   * Same as SHADOW_ENTITY but with the ENTITY_GLINT_SPECIAL vertex format.
   */
  public static final RenderPipeline[] SHADOW_ENTITY_GLINT_SPECIAL = new RenderPipeline[4];
  /**
   * Same as SHADOW_ENTITY but with the BLOCK vertex format. rebuild fills all six shadow arrays in
   * one loop bounded by SHADOW_SOLID.length, so every array must keep that length or the loop
   * indexes past its end.
   */
  public static final RenderPipeline[] SHADOW_ENTITY_BLOCK = new RenderPipeline[4];

  // G-buffer base: four colour targets and a greater-or-equal depth test with writes.
  private static final RenderPipeline.Snippet GBUFFER_MRT = RenderPipeline.builder()
      .withBindGroupLayout(GalneFenBindGroups.FRAME)
      .withBindGroupLayout(BindGroupLayouts.GLOBALS)
      .withBindGroupLayout(BindGroupLayouts.FOG)
      .withBindGroupLayout(BindGroupLayouts.PROJECTION)
      .withBindGroupLayout(BindGroupLayouts.CHUNK_SECTION)
      .withBindGroupLayout(BindGroupLayouts.TERRAIN_INFO)
      .withBindGroupLayout(BindGroupLayouts.SAMPLER0_SAMPLER2)
      .withVertexBinding(0, DefaultVertexFormat.BLOCK)
      .withPrimitiveTopology(PrimitiveTopology.QUADS)
      .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, true))
      .withColorTargetState(0, new ColorTargetState(Optional.empty(), GpuFormat.RGBA8_UNORM, 15))
      .withColorTargetState(1, new ColorTargetState(Optional.empty(), GpuFormat.RGBA16_FLOAT, 15))
      .withColorTargetState(2, new ColorTargetState(Optional.empty(), GpuFormat.RGBA8_UNORM, 15))
      .withColorTargetState(3, new ColorTargetState(Optional.empty(), GpuFormat.RG16_FLOAT, 15))
      .buildSnippet();

  /**
   * Translucent water over the lit scene, with the G-buffer depth test that writes depth. These
   * fields are reassigned by rebuild and may be swapped by keepUnchanged, so a reference held
   * elsewhere can go stale after either call.
   */
  public static RenderPipeline WATER;
  /**
   * The water pipeline under its own location, with depthRead: it tests depth but does not write
   * it.
   */
  public static RenderPipeline WATER_NODEPTH;
  /**
   * Water seen from behind: WATER_BEHIND 1, no culling, and read-only depth.
   */
  public static RenderPipeline WATER_BEHIND;
  /**
   * Opaque terrain with TERRAIN_CUTOUT 0.
   */
  public static RenderPipeline TERRAIN_SOLID;
  /**
   * Extended-distance terrain with LOD_KIND 0. The two other LOD pipelines copy its defines, so it
   * has to be built before them.
   */
  public static RenderPipeline LOD_TERRAIN;
  /**
   * LOD_KIND 1 variant of LOD_TERRAIN, with the same defines otherwise.
   */
  public static RenderPipeline LOD_TERRAIN_CUTOUT;
  /**
   * LOD_KIND 2 variant of LOD_TERRAIN. It is listed by all() but appears in neither array core()
   * returns.
   */
  public static RenderPipeline LOD_TERRAIN_SOLID;

    /** Vertex format for LOD geometry. */
    public static final VertexFormat LOD_VERTEX = VertexFormat.builder(0)
            .addAttribute("Position", GpuFormat.RGB32_FLOAT)
            .addAttribute("Color", GpuFormat.RGBA8_UNORM)
            .addAttribute("Normal", GpuFormat.RGBA8_SNORM)
            .addAttribute("UV0", GpuFormat.RGBA16_UNORM)
            .addAttribute("Extra", GpuFormat.RGBA8_UNORM)
            .build();

    /**
     * Terrain with TERRAIN_CUTOUT 1, which alpha-tests the atlas; built by the same chain as
     * TERRAIN_SOLID.
     */
    public static RenderPipeline TERRAIN_CUTOUT;

    /**
     * Entity route 0, ENTITY vertices, textured.
     */
    public static RenderPipeline ENTITY_GBUFFER;

    /** Emissive variant of {@link #ENTITY_GBUFFER}. */
    public static RenderPipeline ENTITY_GBUFFER_EMISSIVE;

    /**
     * Route 7 with POSITION_COLOR vertices and untextured, so it has no SAMPLER0 layout and none
     * of the LabPBR defines or layouts.
     */
    public static RenderPipeline LIGHTNING_GBUFFER;

    /**
     * Route 9 with POSITION vertices, untextured like LIGHTNING_GBUFFER.
     */
    public static RenderPipeline PORTAL_GBUFFER;

    /**
     * Writes depth for water geometry with POSITION vertices. Its only colour target has write
     * mask 0, like the shadow casters' target.
     */
    public static RenderPipeline WATER_MASK_DEPTH;

    /**
     * Route 2 with ENTITY_GLINT_SPECIAL vertices; the GlintSampler layout is added after the
     * LabPBR ones.
     */
    public static RenderPipeline ENTITY_GBUFFER_GLINT_SPECIAL;
    /**
     * Route 1 with ENTITY vertices plus the GlintSampler layout.
     */
    public static RenderPipeline ENTITY_GBUFFER_GLINT;
    /**
     * Route 3 with BLOCK vertices.
     */
    public static RenderPipeline ENTITY_GBUFFER_BLOCK;
    /**
     * Route 4 with BLOCK vertices; it differs from the block route only in location and route
     * number.
     */
    public static RenderPipeline ENTITY_GBUFFER_BLOCK_TRANSLUCENT;
    /**
     * Route 5: tests depth without writing it and blends target 0 translucently into RGBA8_UNORM.
     */
    public static RenderPipeline ENTITY_GBUFFER_DECAL;
    /**
     * Route 8 with ENTITY vertices and no extra layout.
     */
    public static RenderPipeline ENTITY_GBUFFER_DITHER;

    /** Sky lightmap gamma, used for baked AO when the gamma match is on. */
    private static final float SKY_LIGHTMAP_GAMMA = 1.6f;

    /** LabPBR companion samplers for a pipeline (0 none, 1 terrain, 2 entity). */
    private static final int LABPBR_SAMPLERS_NONE = 0;
    /**
     * As the kind argument of labpbr(), 1 adds LABPBR_TERRAIN_READ when the maps are on.
     */
    private static final int LABPBR_SAMPLERS_TERRAIN = 1;
    /**
     * Any other non-zero kind, here 2, adds LABPBR_ENTITY_READ instead.
     */
    private static final int LABPBR_SAMPLERS_ENTITY = 2;

    /**
     * Whether the LabPBR maps have been built.
     * Volatile so that a thread reading labpbrMapsBuilt() sees the value written by the most
     * recent pipeline build.
     */
    private static volatile boolean labpbrMapsBuilt = false;

    /**
     * No instances. All state is static and is first built during class initialisation.
     */
    private GalneFenPipelines() {}

    // ---- Tunes: the galnefen.tune.<key> system properties that GalneFenConfig writes ----

    /** The default each tune was last read with (the builder registry), sorted by key. */
    private static final Map<String, Float> TUNE_DEFAULTS = new ConcurrentSkipListMap<>();
    /** The generation each tune was last read in. */
    private static final Map<String, Integer> TUNE_SEEN = new ConcurrentHashMap<>();
    /**
     * Entries take the form "key (old and new)", e.g. "waterOctaves (5.0 and 4.0)"; as a set, an
     * identical entry is kept once. Nothing clears these three collections, so keys and conflicts
     * from earlier generations stay listed.
     */
    private static final Set<String> TUNE_CONFLICTS = ConcurrentHashMap.newKeySet();

    /** Whether the water RT resolve was built to read the hit record WATER_RT_HITPREP writes. */
    public static boolean waterRtHitRecordBuilt;

    /**
     * The tune {@code galnefen.tune.<key>}, else {@code def}, which is recorded as the key's default.
     * Two defaults in one generation are a conflict; a default that follows another tune (waterSpray
     * follows waterWhite) may still move from one build to the next.
     */
    private static float tune(String key, float def) {
        // put returns the generation stored for the key last time, or null on the very first read
        // of the key.
        Integer seen = TUNE_SEEN.put(key, generation);
        // The stored default is overwritten even when it conflicts, so tuneDefaults() always shows
        // the latest one.
        Float was = TUNE_DEFAULTS.put(key, def);
        // Both boxed values are unboxed for these comparisons, so only a numeric difference
        // counts. A conflict also needs an earlier read of the key in this same generation:
        // waterOctaves read with 5 in one rebuild and 4 in the next is not flagged, but 5 and 4
        // within one rebuild adds "waterOctaves (5.0 and 4.0)".
        if (was != null && was != def && seen != null && seen == generation)
            TUNE_CONFLICTS.add(key + " (" + was + " and " + def + ")");
        // The recorded default plays no part in the result; a parseable property always wins over
        // def.
        return tuneValue(key, def);
    }

    /** {@link #tune} for the host-side readers, which read it live, every frame. */
    public static float tuneHost(String key, float def) {
        // Host reads are recorded exactly like build reads. generation rises only at the end of
        // rebuild, so a host read between rebuilds counts in the same generation as the next
        // rebuild's reads. A host default that differs from a pipeline's default for the same key
        // is then reported as a conflict.
        return tune(key, def);
    }

    /** The tune's current value: its property, else its recorded default (0 when none). */
    public static float tuneValue(String key) {
        // A key that tune has never seen falls back to 0 unless its property is set.
        return tuneValue(key, TUNE_DEFAULTS.getOrDefault(key, 0f));
    }

    /** The tune's property, else {@code def}; records nothing. Unparseable text reads as {@code def}. */
    public static float tuneValue(String key, float def) {
        // The property is read afresh on every call, so a change shows up at the next read.
        // Pipelines only pick it up when they are rebuilt.
        String v = System.getProperty("galnefen.tune." + key);
        if (v == null) return def;
        // Surrounding whitespace is trimmed first, so " 2.5 " reads as 2.5. Text such as "on"
        // throws, and the method returns def.
        try { return Float.parseFloat(v.trim()); }
        catch (NumberFormatException e) { return def; }
    }

    /** The recorded defaults by key, live and read-only. */
    public static Map<String, Float> tuneDefaults() {
        // A view, not a copy: later tune calls show through, and iteration follows key order
        // because the backing map is a skip-list map.
        return Collections.unmodifiableMap(TUNE_DEFAULTS);
    }

    /** The keys recorded with two different defaults, each with both. */
    public static Iterable<String> tuneConflicts() {
        // A snapshot copy that does not change while the caller iterates. Its order follows the
        // hash set and is not sorted.
        return List.copyOf(TUNE_CONFLICTS);
    }

    /** A shader or pipeline location in the galnefen namespace. */
    private static Identifier id(String path) {
        // Every shader and pipeline location in this class goes through here, so all of them share
        // the galnefen namespace.
        return Identifier.fromNamespaceAndPath("galnefen", path);
    }

    /** Whether caustics take the pooled path: WATER_CAUSTICS_HALF, CAUSTIC_DENOISE, then CAUSTIC_APPLY. */
    public static boolean causticsHalfOn() { return tune("causticsHalf", 1f) > 0.5f; }

    /** Whether pooled caustics are folded into the water RT resolve when it runs. */
    public static boolean causticInResolveOn() { return tune("causticInResolve", 1f) > 0.5f; }

    /** Whether the water seam between LOD and vanilla terrain is blended. */
    public static boolean seamOn() { return tune("waterSeam", 1f) > 0.5f; }

    /** Whether frames at or below zero heat use VOLUMETRIC_COOL. */
    public static boolean volumetricCoolOn() { return tune("vlCool", 1f) > 0.5f; }

    /** Chroma of a translucent caster below which it does not tint the shadow. */
    private static float tintChromaLo() { return tune("tintChromaLo", 0.05f); }

    /** Chroma of a translucent caster above which it tints the shadow fully. */
    private static float tintChromaHi() { return tune("tintChromaHi", 0.25f); }

    /** Underwater medium: absorption per metre of each channel, and turbidity. */
    private static RenderPipeline.Builder uwMedium(RenderPipeline.Builder b) {
        // Adds defines only and leaves the caller's layouts and targets untouched. Used by
        // causticsBase, water() and VOLUMETRIC.
        return b.withShaderDefine("UW_ABSORB_R", tune("uwAbsorbR", 0.45f))
                .withShaderDefine("UW_ABSORB_G", tune("uwAbsorbG", 0.07f))
                .withShaderDefine("UW_ABSORB_B", tune("uwAbsorbB", 0.03f))
                .withShaderDefine("UW_TURBIDITY", tune("uwTurbidity", 0.04f));
    }

    /** Underwater in-scattering: the phase function's forward lobe and its gain. */
    private static RenderPipeline.Builder uwScatter(RenderPipeline.Builder b) {
        // Used together with uwMedium by causticsBase and VOLUMETRIC. water() takes uwMedium
        // without this step.
        return b.withShaderDefine("UW_PHASE_G", tune("uwPhaseG", 0.75f))
                .withShaderDefine("UW_SCATTER_GAIN", tune("uwScatterGain", 1f));
    }

    /** Reflection defines: screen traces on water and glass, their length, and the metal mirrors. */
    private static RenderPipeline.Builder reflect(RenderPipeline.Builder b) {
        // Applied to water(), LIGHTING, SSR and WATER_RT_RESOLVE. All four read the same keys with
        // the same defaults, so they get identical reflection settings.
        return b.withShaderDefine("VT_WATER_SSR", (int) tune("waterSsr", 1f))
                .withShaderDefine("VT_GLASS_REFLECT", (int) tune("glassReflect", 1f))
                .withShaderDefine("VT_GLASS_SSR", (int) tune("glassSsr", 1f))
                .withShaderDefine("SSR_COARSE_STEPS", (int) tune("ssrCoarseSteps", 28f))
                .withShaderDefine("VT_METAL_ROUGH_GOLD", tune("metalRoughGold", 0.07f))
                .withShaderDefine("VT_METAL_ROUGH_IRON", tune("metalRoughIron", 0.10f))
                .withShaderDefine("VT_METAL_DETAIL_LO", tune("metalDetailLo", 0.82f));
    }

    /** Waving foliage and sea grass, for the terrain and its shadows alike. */
    private static RenderPipeline.Builder foliage(RenderPipeline.Builder b) {
        // wind() is applied first, so terrain and every solid, cutout and translucent shadow
        // cascade get the same wind values as well as these two flags.
        return wind(b).withShaderDefine("VT_WAVE", (int) tune("wave", 1f))
                .withShaderDefine("VT_SEAGRASS", (int) tune("seagrass", 1f));
    }

    /**
     * Each fullscreen pass starts from FULLSCREEN, so it carries the FRAME layout, the fullscreen
     * vertex shader, triangle topology and no culling.
     */
    private static RenderPipeline.Builder fs() {
        return RenderPipeline.builder(FULLSCREEN);
    }

    private static ColorTargetState target(GpuFormat format) {
        // null becomes Optional.empty() in the overload below, which gives an unblended target.
        return target(format, null);
    }

    private static ColorTargetState target(GpuFormat format, BlendFunction blend) {
        // Write mask 15, the mask every colour target in this class uses except the ones declared
        // with 0.
        return new ColorTargetState(Optional.ofNullable(blend), format, 15);
    }

    /**
     * A fullscreen pass at pipeline/galnefen_{@code name}: fragment shader {@code shader}, the
     * textures NacreRenderer binds for it after the layouts already on {@code b}, and one unblended
     * target ({@code null}: none).
     */
    private static RenderPipeline.Builder pass(RenderPipeline.Builder b, String name, String shader,
            GpuFormat format, String... reads) {
        // The sampler layout goes after every layout already on b. Layouts added later, as
        // resolve() and the bloom and composite builds do, come after it.
        b.withLocation(id("pipeline/galnefen_" + name)).withFragmentShader(id(shader))
                .withBindGroupLayout(GalneFenBindGroups.samplers(reads));
        // A null format adds no colour target and leaves that to the caller. CAUSTIC_APPLY,
        // BLOOM_UP, BLOOM_UP_FOLD and HAND_TONE add a blended one, PARTICLE_DEPTH adds one with
        // write mask 0, and PARTICLE_DEPTH_ONLY has none at all.
        return format == null ? b : b.withColorTargetState(0, target(format));
    }

    /** A G-buffer pass pipeline at pipeline/galnefen_{@code name}, with the textures its pass binds
     *  besides the atlas and the lightmap. */
    private static RenderPipeline.Builder geometry(String name, String shader, String... reads) {
        // GBUFFER_MRT supplies seven layouts, the BLOCK vertex format, quads, the depth test and
        // four targets. The pass's own samplers are added after those layouts.
        return RenderPipeline.builder(GBUFFER_MRT).withLocation(id("pipeline/galnefen_" + name))
                .withVertexShader(id(shader)).withFragmentShader(id(shader))
                .withBindGroupLayout(GalneFenBindGroups.samplers(reads));
    }

    /** GBUFFER_MRT's targets and depth test for a G-buffer pass pipeline that binds its own groups. */
    private static RenderPipeline.Builder mrt(RenderPipeline.Builder b, String name, String shader, VertexFormat format) {
        // Repeats GBUFFER_MRT's four targets and depth test but none of its layouts, so the caller
        // picks the layouts and the vertex format. A change to the G-buffer targets has to be made
        // both here and in GBUFFER_MRT.
        return b.withLocation(id("pipeline/galnefen_" + name))
                .withVertexShader(id(shader))
                .withFragmentShader(id(shader))
                .withVertexBinding(0, format)
                .withPrimitiveTopology(PrimitiveTopology.QUADS)
                .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, true))
                .withColorTargetState(0, target(GpuFormat.RGBA8_UNORM))
                .withColorTargetState(1, target(GpuFormat.RGBA16_FLOAT))
                .withColorTargetState(2, target(GpuFormat.RGBA8_UNORM))
                .withColorTargetState(3, target(GpuFormat.RG16_FLOAT));
    }

    /** Opaque terrain; {@code cutout} alpha-tests the atlas. */
    private static RenderPipeline.Builder terrain(String name, int cutout) {
        // Wrapping order, innermost first: geometry with six sampler reads, then foliage (wind and
        // waves), surface, and labpbr with the terrain kind, then the terrain-only flags below.
        // cutout is passed straight through as TERRAIN_CUTOUT, 0 or 1.
        return labpbr(surface(foliage(geometry(name, "gbuffers/terrain", "BlockLightGrid", "FetchMap",
                "BlockClassGrid", "GrassSurface", "RainHeightSampler", "MaterialSprites"))), LABPBR_SAMPLERS_TERRAIN)
                .withShaderDefine("TERRAIN_CUTOUT", cutout)
                .withShaderDefine("VT_WETNESS", (int) tune("wetness", 1f))
                .withShaderDefine("VT_RAIN_SPLASH", (int) tune("rainSplash", 1f))
                .withShaderDefine("VT_POM", (int) tune("pom", 0f))
                .withShaderDefine("VT_NATURAL_TEXTURES", (int) tune("naturalTextures", 0f))
                .withShaderDefine("VT_BETTER_GRASS", (int) tune("betterGrass", 1f))
                .withShaderDefine("VT_SNOW_LEAVES", (int) tune("snowLeaves", 1f));
    }

    /** Translucent terrain over the lit scene: scene, water surface, reflection request, motion,
     *  glass depth and refraction offset (NacreRenderer.renderWater). */
    private static RenderPipeline.Builder water(String name) {
        // Wrapping order, innermost first: geometry with fourteen sampler reads, then uwMedium,
        // shadowRes, atmo, sky, ocean, reflect, and labpbr with the terrain kind. Slots 0, 1, 2, 4
        // and 5 are set here; slot 3 is the RG16_FLOAT target from GBUFFER_MRT. WATER_BEHIND is 0
        // here, and only the behind variant sets 1 afterwards.
        return labpbr(reflect(ocean(sky(atmo(shadowRes(uwMedium(geometry(name, "gbuffers/water", "SceneColor",
                "DepthSampler", "ShadowAtlas", "ShadowTint", "RtFogVolume", "GBuffer1", "FetchMap", "RippleMap",
                "RippleFoam", "RippleMask", "NoiseSampler", "RippleDepth", "CloudEnv", "BlockClassGrid"))))))),
                LABPBR_SAMPLERS_TERRAIN)
                .withShaderDefine("WATER_BEHIND", 0)
                .withShaderDefine("VT_WATER_SHEET", (int) tune("waterSheet", 1f))
                .withShaderDefine("WATER_PARALLAX_STEPS", (int) tune("waterParallax", 0f))
                .withShaderDefine("WATER_WHITE", (int) tune("waterWhite", 0f))
                .withShaderDefine("WATER_FOAM_PCT", (int) tune("waterFoam", 25f))
                .withColorTargetState(0, target(GpuFormat.RGBA16_FLOAT, BlendFunction.TRANSLUCENT))
                .withColorTargetState(1, target(GpuFormat.RGBA32_FLOAT))
                .withColorTargetState(2, target(GpuFormat.RGBA16_FLOAT))
                .withColorTargetState(4, target(GpuFormat.RG16_FLOAT))
                .withColorTargetState(5, target(GpuFormat.RG16_FLOAT));
    }

    /** The water RT resolve; a built hit record adds the HitRecord texture after the others. */
    private static RenderPipeline.Builder resolve(RenderPipeline.Builder b, String name, int hit) {
        // Ten reads in a fixed order, then WATER_RT_HIT_RECORD, which is 0 or whatever integer the
        // caller read from the tune.
        pass(b, name, "deferred/water_rt_resolve", GpuFormat.RGBA16_FLOAT, "ReflectRequest", "RtReflection",
                "WaterSurface", "GBuffer0", "GBuffer1", "GBuffer2", "NoiseSampler", "SceneSnapshot", "SnapshotDepth",
                "CloudEnv").withShaderDefine("WATER_RT_HIT_RECORD", hit);
        // With a hit record, the HitRecord layout follows the ten-sampler layout, so its group
        // index comes after theirs. With 0, nothing is added.
        return hit == 0 ? b : b.withBindGroupLayout(GalneFenBindGroups.samplers("HitRecord"));
    }

    /** An entity G-buffer pipeline for a route of NacreRenderer.entityGbufferRoute: the terrain's
     *  targets and depth, fed per draw with Projection, DynamicTransforms and, when textured, Sampler0
     *  and its LabPBR maps. */
    private static RenderPipeline.Builder entity(String name, int route, VertexFormat format, boolean textured) {
        // Starts from a bare builder with four layouts and lets mrt add the G-buffer targets,
        // quads and depth test. Culling is off, so both faces of entity geometry are rasterised.
        var b = mrt(RenderPipeline.builder()
                .withBindGroupLayout(GalneFenBindGroups.FRAME)
                .withBindGroupLayout(BindGroupLayouts.GLOBALS)
                .withBindGroupLayout(BindGroupLayouts.PROJECTION)
                .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS), name, "gbuffers/entity", format)
                .withShaderDefine("ENTITY_ROUTE", route)
                .withCull(false);
        // Only textured routes get SAMPLER0 and the LabPBR step. Untextured ones (lightning and
        // portal) skip labpbr entirely, so they carry no LABPBR defines.
        return textured ? labpbr(b.withBindGroupLayout(BindGroupLayouts.SAMPLER0), LABPBR_SAMPLERS_ENTITY) : b;
    }

    /** An entity caster for one cascade, like shadowBase but fed per draw with DynamicTransforms and Sampler0. */
    private static RenderPipeline shadowEntity(String name, int cascade, VertexFormat format) {
        // The location is the name, an underscore and the cascade: shadow_entity_block with
        // cascade 2 gives pipeline/galnefen_shadow_entity_block_2. Unlike the terrain casters, it
        // gets no foliage, wind or tint-chroma defines.
        return shadowRes(RenderPipeline.builder())
                .withLocation(id("pipeline/galnefen_" + name + "_" + cascade))
                .withBindGroupLayout(GalneFenBindGroups.FRAME)
                .withBindGroupLayout(BindGroupLayouts.GLOBALS)
                .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
                .withBindGroupLayout(BindGroupLayouts.SAMPLER0)
                .withVertexShader(id("gbuffers/shadow_entity"))
                .withFragmentShader(id("gbuffers/shadow_entity"))
                .withShaderDefine("CASCADE", cascade)
                .withVertexBinding(0, format)
                .withPrimitiveTopology(PrimitiveTopology.QUADS)
                .withCull(false)
                .withDepthStencilState(SHADOW_DEPTH)
                .withColorTargetState(0, new ColorTargetState(Optional.empty(), GpuFormat.RGBA8_UNORM, 0))
                .build();
    }

    /** Sky defines: stars, aurora, sun and moon. */
    private static RenderPipeline.Builder sky(RenderPipeline.Builder builder) {
        // Defines cast with (int) truncate toward zero here and throughout: a property of 0.9
        // turns a flag off and 1.9 gives 1. The boolean helpers such as causticRecvMask() instead
        // test > 0.5, so they read 0.9 as on.
        return builder
                .withShaderDefine("SKY_STARS", (int) tune("stars", 1f))
                .withShaderDefine("SKY_STAR_BRIGHTNESS", tune("starBrightness", 0.2f))
                .withShaderDefine("SKY_MILKYWAY_BRIGHTNESS", tune("milkyWay", 0.022f))
                .withShaderDefine("SKY_NEBULA_BRIGHTNESS", tune("nebulae", 0f))
                .withShaderDefine("SKY_AURORA", (int) tune("aurora", 1f))
                .withShaderDefine("SKY_AURORA_BRIGHTNESS", tune("auroraBrightness", 0.3f))
                .withShaderDefine("SKY_AURORA_TEMP_WARM", tune("auroraTempWarm", 0.45f))
                .withShaderDefine("SKY_AURORA_LEGACY", (int) tune("auroraLegacy", 0f))
                .withShaderDefine("SKY_AURORA_CURTAIN", (int) tune("auroraCurtain", 1f))
                .withShaderDefine("SKY_AURORA_ARC_GATE", tune("auroraArcGate", 0f))
                .withShaderDefine("SKY_AURORA_RAY_FREQ", tune("auroraRayFreq", 14f))
                .withShaderDefine("SKY_AURORA_RAY_CONTRAST", tune("auroraRayContrast", 1.1f))
                .withShaderDefine("SKY_AURORA_FADE", tune("auroraFade", 3.4f))
                .withShaderDefine("SKY_AURORA_RED", tune("auroraRed", 0.35f))
                .withShaderDefine("SKY_SUN_SQUARE", (int) tune("squareSun", 1f))
                .withShaderDefine("SKY_SUN_SQUARE_HALF", tune("sunSize", 0.15f))
                .withShaderDefine("SKY_MOONGLOW", tune("moonGlow", 5f))
                .withShaderDefine("SKY_MOONGLOW_RAIN", tune("moonGlowRain", 0.7f))
                .withShaderDefine("VT_VANILLA_CELESTIAL", (int) tune("vanillaCelestial", 1f));
    }

    /** Wind defines. */
    private static RenderPipeline.Builder wind(RenderPipeline.Builder builder) {
        // Reached only through foliage(), so terrain and its shadow casters share these values.
        return builder
                .withShaderDefine("VT_WIND_CALM", tune("windCalm", 0.3f))
                .withShaderDefine("VT_WIND_BREEZE", tune("windBreeze", 1.1f))
                .withShaderDefine("VT_WIND_RAIN", tune("windRain", 1.4f))
                .withShaderDefine("VT_WIND_THUNDER", tune("windThunder", 1.5f))
                .withShaderDefine("VT_WIND_FRONT_SPEED", tune("windFrontSpeed", 12f))
                .withShaderDefine("VT_WIND_FRONT_LENGTH", tune("windFrontLength", 38f))
                .withShaderDefine("VT_WIND_BREATH_SECONDS", tune("windBreath", 70f))
                .withShaderDefine("VT_WAVE_GUST_CAP", tune("waveGustCap", 1.8f))
                .withShaderDefine("VT_WAVE_GUST_PRECAP", (int) tune("waveGustPrecap", 1f))
                .withShaderDefine("VT_WAVE_GATE", (int) tune("waveGate", 1f));
    }

    /** Whether the caustic receiver mask is enabled. */
    public static boolean causticRecvMask() {
        // Reads the property live. If it changes, the result can disagree with the layout the
        // current WATER_CAUSTICS was built with until the next rebuild.
        return tune("causticRecvMask", 1f) > 0.5f;
    }

    /** Baked-AO dimming mode. */
    private static int dimBakedAo() {
        // Shared by causticsBase, surface, lightingPair and LOD_TERRAIN, so all of them get the
        // same VT_DIM_BAKED_AO.
        return (int) tune("dimBakedAo", 1f);
    }

    /** Sky gamma for baked AO: the sky lightmap gamma when {@code bakedAoGammaMatch}
     *  is on, 2.2 otherwise. */
    private static float bakedAoSkyGamma() {
        // With the default of 1 this gives 1.6; a value of 0.5 or below gives 2.2.
        return tune("bakedAoGammaMatch", 1f) > 0.5f ? SKY_LIGHTMAP_GAMMA : 2.2f;
    }

    /** Per-vertex AO pow: an explicit positive {@code lodAoPow} wins, otherwise it
     *  follows {@code bakedAoGammaMatch}. */
    private static float lodAoPow() {
        // -1 is recorded as the default, so an unset property falls through to the gamma rule.
        float p = tune("lodAoPow", -1f);
        // Only a strictly positive value overrides; 0 or a negative value falls through.
        if (p > 0f) return p;
        // The two results equal 1/1.6 and roughly 1/2.2, the reciprocals of the sky gammas
        // bakedAoSkyGamma() picks under the same flag.
        return tune("bakedAoGammaMatch", 1f) > 0.5f ? 0.625f : 0.4545f;
    }

    /** Surface defines: baked AO, POM, materials, foliage and emissive. */
    private static RenderPipeline.Builder surface(RenderPipeline.Builder builder) {
        // Used only by terrain(). Entities and LOD terrain do not get these defines; LOD_TERRAIN
        // sets its two AO defines itself.
        return builder
                .withShaderDefine("VT_BAKED_AO_SKY_GAMMA", bakedAoSkyGamma())
                .withShaderDefine("VT_DIM_BAKED_AO", dimBakedAo())
                .withShaderDefine("VT_POM_V_FIX", (int) tune("pomVFix", 1f))
                .withShaderDefine("VT_POM_FAMILY_FADE", (int) tune("pomFamilyFade", 1f))
                .withShaderDefine("VT_POM_ORE_FADE", tune("pomOreFade", 0.35f))
                .withShaderDefine("VT_POM_SHADOW_GATE", (int) tune("pomShadowGate", 1f))
                .withShaderDefine("VT_BUMP_METAL_CLASS", (int) tune("bumpMetalClass", 1f))
                .withShaderDefine("VT_RELIEF_NORMALS", (int) tune("reliefNormals", 0f))
                .withShaderDefine("VT_POM_REFINE", (int) tune("pomRefine", 5f))
                .withShaderDefine("POM_DEPTH", tune("pomDepth", 0.20f))
                .withShaderDefine("POM_DISTANCE", tune("pomDistance", 24f))
                .withShaderDefine("VT_PROBE_PRECISE", (int) tune("probePrecise", 1f))
                .withShaderDefine("VT_MAT_LUT", (int) tune("matLut", 1f))
                .withShaderDefine("VT_MAT_RAW_CLASS", (int) tune("rawMetal", 1f))
                .withShaderDefine("VT_MAT_COPPER_FAMILY", (int) tune("copperFamily", 1f))
                .withShaderDefine("VT_MAT_GILDED", (int) tune("gildedOre", 1f))
                .withShaderDefine("VT_RAW_METALLIC", tune("rawMetallic", 0.5f))
                .withShaderDefine("VT_RAW_ROUGH", tune("rawRough", 0.45f))
                .withShaderDefine("VT_PATINA_ROUGH", tune("patinaRough", 0.6f))
                .withShaderDefine("VT_PATINA_METAL_ROUGH", tune("patinaMetalRough", 0.2f))
                .withShaderDefine("VT_FOLIAGE_SSS", tune("foliageSss", 0.3f))
                .withShaderDefine("VT_FOLIAGE_NO_OVERLAY", (int) tune("foliageNoOverlay", 1f))
                .withShaderDefine("VT_PUDDLE_LEAVES", (int) tune("puddleLeaves", 1f))
                .withShaderDefine("VT_SNOW_LEAVES_SKY", (int) tune("snowLeavesSky", 1f))
                .withShaderDefine("VT_FOLIAGE_SSS_SKY_POW", tune("foliageSssSkyPow", 0.5f))
                .withShaderDefine("VT_LEAF_IDENTITY", (int) tune("leafIdentity", 1f))
                .withShaderDefine("VT_WAVE_VINE_PIN", (int) tune("waveVinePin", 1f))
                .withShaderDefine("VT_WAVE_VINE_PIN_EDGE", (int) tune("waveVinePinEdge", 1f))
                .withShaderDefine("VT_GLOW_PLANT_FIT", (int) tune("glowPlantFit", 1f))
                .withShaderDefine("VT_OPTI_EMISSIVE_FIX", (int) tune("optiEmissiveFix", 1f))
                .withShaderDefine("VT_WET_EMIT_DRY", (int) tune("wetEmitDry", 1f))
                .withShaderDefine("EMISSIVE_FLICKER", tune("emissiveFlicker", 0.09f))
                .withShaderDefine("VT_SNOW_LEAVES_GATE", (int) tune("snowLeavesGate", 1f))
                .withShaderDefine("VT_CUTOUT_EARLY_ALPHA", (int) tune("cutoutEarlyAlpha", 1f));
    }

    /** Water and ocean wave defines. */
    private static RenderPipeline.Builder ocean(RenderPipeline.Builder builder) {
        // Used only by water(). causticsBase sets many of the same defines itself with the same
        // defaults, but not the AA, glitter, desync, cross-breathe or OCEAN_DAY_LOCK ones.
        return builder
                .withShaderDefine("WATER_WAVE_HEIGHT", tune("waterWaveHeight", 0.055f))
                .withShaderDefine("VT_OCEAN_LONG_ON", tune("oceanLongWaves", 0f) != 0f ? 1 : 0)
                .withShaderDefine("VT_OCEAN_CONST_LADDER", (int) tune("oceanConstLadder", 1f))
                .withShaderDefine("VT_ANIM_DAY_SECONDS", tune("animDaySeconds", 1200f))
                .withShaderDefine("OCEAN_LADDER_N", (int) tune("waterOctaves", 5f))
                .withShaderDefine("OCEAN_SHOAL", (int) tune("oceanShoal", 1f))
                .withShaderDefine("OCEAN_LONG_WAVES", tune("oceanLongWaves", 0f))
                .withShaderDefine("OCEAN_WIND_REFRACT_RUNGS", (int) tune("oceanWindRefract", 2f))
                .withShaderDefine("OCEAN_WIND_LONG_GAIN", tune("oceanWindLongGain", 0.35f))
                .withShaderDefine("OCEAN_REFRACT", (int) tune("oceanRefract", 1f))
                .withShaderDefine("OCEAN_LADDER_TRIPLETS", (int) tune("oceanTriplets", 1f))
                .withShaderDefine("OCEAN_TRIPLET_FROM", (int) tune("oceanTripletFrom", 3f))
                .withShaderDefine("OCEAN_DETAIL_RUNGS", (int) tune("waterDetailRungs", 2f))
                .withShaderDefine("OCEAN_DETAIL_GAIN", tune("waterDetailGain", 0.8f))
                .withShaderDefine("OCEAN_DETAIL_TIME", tune("waterDetailTime", 0.3f))
                .withShaderDefine("OCEAN_DETAIL_SHALLOW", tune("waterDetailShallow", 1.5f))
                .withShaderDefine("OCEAN_DETAIL_TRIPLETS", (int) tune("waterDetailTriplets", 0f))
                .withShaderDefine("OCEAN_AA_GAUSS", (int) tune("oceanAaGauss", 1f))
                .withShaderDefine("OCEAN_AA_SKIP_EPS", tune("oceanAaSkipEps", 0.0004f))
                .withShaderDefine("OCEAN_GLITTER_SLOPE", tune("glitterSlope", 0.025f))
                .withShaderDefine("OCEAN_AA_SHARPNESS", tune("oceanAaSharpness", 2f))
                .withShaderDefine("OCEAN_DAY_LOCK", (int) tune("oceanDayLock", 1f))
                .withShaderDefine("OCEAN_GLITTER_PIXELS", tune("waterGlitterPx", 10f))
                .withShaderDefine("OCEAN_GLITTER_RATE", tune("waterGlitterRate", 26f))
                .withShaderDefine("OCEAN_FLOW_DESYNC_PCT", (int) tune("oceanFlowDesync", 120f))
                .withShaderDefine("OCEAN_FLOW_CORR_LEN_CM", (int) tune("flowCorrLen", 30f))
                .withShaderDefine("OCEAN_FLOW_DESYNC_FREQ_MILLI", (int) tune("oceanFlowDesyncFreq", 12f))
                .withShaderDefine("OCEAN_CROSS_BREATHE_PCT", (int) tune("waterCrossBreathe", 55f))
                .withShaderDefine("OCEAN_SIM_CEDE_LO", tune("oceanSimCedeLo", 1.0f))
                .withShaderDefine("OCEAN_SIM_CEDE_HI", tune("oceanSimCedeHi", 2.6f))
                .withShaderDefine("OCEAN_DETAIL_DAY_LOCK", (int) tune("waterDetailDayLock", 1f));
    }

    /** Sky-atmosphere defines. */
    private static RenderPipeline.Builder atmo(RenderPipeline.Builder builder) {
        // VT_SKY_BIOME_TINT defaults to 85 and is truncated to an integer like the flags.
        return builder
                .withShaderDefine("ATMO_SUNSET_GLOW", (int) tune("sunsetGlow", 1f))
                .withShaderDefine("ATMO_SUNSET_GAIN", tune("sunsetGain", 0.55f))
                .withShaderDefine("ATMO_SKY_SUN", (int) tune("skySun", 1f))
                .withShaderDefine("VT_SKY_BIOME_TINT", (int) tune("skyBiomeTint", 85f));
    }

    private static RenderPipeline.Builder cloud(RenderPipeline.Builder b) {
        // CLOUD_WEATHER_SCALE is scaled down: the default 1.0 gives 1.0 × 0.001 / 3, about
        // 0.000333. The _PCT defines are whole numbers, so a cloudPuff of 34.7 becomes 34.
        return b.withShaderDefine("CLOUD_COVERAGE", tune("cloudCoverage", 0.42F)).withShaderDefine("CLOUD_WEATHER_SCALE", tune("cloudWeather", 1.0F) * 0.001F / 3.0F).withShaderDefine("CIRRUS_COVERAGE", tune("cirrusCoverage", 0.44F)).withShaderDefine("CIRRUS_DENSITY", tune("cirrusDensity", 0.09F)).withShaderDefine("CLOUD_AMBIENT", tune("cloudAmbient", 1.0F)).withShaderDefine("CLOUD_SUNSET_DEEPEN", tune("cloudSunsetDeepen", 1.6F)).withShaderDefine("CLOUD_VOXEL_PUFF_PCT", (int)tune("cloudPuff", 34.0F)).withShaderDefine("CLOUD_VOXEL_ROUND_PCT", (int)tune("cloudRound", 48.0F)).withShaderDefine("CLOUD_VOXEL_LOBE_PCT", (int)tune("cloudLobe", 22.0F)).withShaderDefine("CLOUD_VOXEL_LOBE_FREQ", tune("cloudLobeFreq", 1.9F)).withShaderDefine("CLOUD_VOXEL_SMOOTH", (int)tune("cloudSmooth", 1.0F)).withShaderDefine("CLOUD_VOXEL_SMOOTH_W", tune("cloudSmoothW", 0.5F)).withShaderDefine("CLOUD_VOXEL_SMOOTH_LEVEL", tune("cloudSmoothLevel", 0.5F)).withShaderDefine("CLOUD_VOXEL_PILLOW", tune("cloudPillow", 0.55F)).withShaderDefine("CLOUD_VOXEL_PILLOW_BASE", tune("cloudPillowBase", 0.0F)).withShaderDefine("CLOUD_VOXEL_HARD", (int)tune("cloudHard", 1.0F)).withShaderDefine("CLOUD_SHADOWS", (int)tune("cloudShadows", 0.0F)).withShaderDefine("CLOUD_SHADOW_MIN", tune("cloudShadowMin", 0.35F)).withShaderDefine("CLOUD_SHADOW_SOFT", (int)tune("cloudShadowSoft", 1.0F)).withShaderDefine("CLOUD_SHADOW_STORM", tune("cloudShadowStorm", 0.05F)).withShaderDefine("CLOUD_HARD_LEVELS", (int)tune("cloudHardLevels", 3.0F)).withShaderDefine("CLOUD_HARD_LEVEL_GAIN", tune("cloudHardLevelGain", 7.0F)).withShaderDefine("CLOUD_HARD_GROW", tune("cloudHardGrow", 0.02F)).withShaderDefine("VT_CLOUD_COLUMN_OD", (int)tune("cloudColumnOd", 1.0F)).withShaderDefine("CLOUD_HARD_ROUND", tune("cloudHardRound", 3.0F)).withShaderDefine("CLOUD_HARD_EDGE", tune("cloudHardEdge", 1.2F)).withShaderDefine("CLOUD_HARD_OD_MUL", tune("cloudHardOd", 1.0F)).withShaderDefine("CLOUD_HARD_SURFACE", (int)tune("cloudHardSurface", 0.0F)).withShaderDefine("CLOUD_HARD_LOBE", tune("cloudHardLobe", 0.0F)).withShaderDefine("CLOUD_HARD_LOBE_FREQ", tune("cloudHardLobeFreq", 0.11F)).withShaderDefine("CLOUD_VOXEL_LOBE_OCT", (int)tune("cloudLobeOct", 2.0F)).withShaderDefine("CLOUD_VOXEL", (int)tune("voxelClouds", 1.0F)).withShaderDefine("CLOUD_VOXEL_OD", tune("cloudOpacity", 9.0F)).withShaderDefine("CLOUD_VOXEL_BILLOW_ON", (int)tune("cloudBillowOn", 1.0F)).withShaderDefine("CLOUD_VOXEL_BILLOW", tune("cloudBillow", 0.35F)).withShaderDefine("CLOUD_VOXEL_OCT0_PCT", (int)tune("cloudOct0", 68.0F)).withShaderDefine("CLOUD_VOXEL_OCT1_PCT", (int)tune("cloudOct1", 24.0F)).withShaderDefine("CLOUD_VOXEL_OCT2_PCT", (int)tune("cloudOct2", 8.0F)).withShaderDefine("CLOUD_VOXEL_BLOB", tune("cloudBlob", 6.0F)).withShaderDefine("CLOUD_VOXEL_SOFT", tune("cloudSoft", 9.0F)).withShaderDefine("CLOUD_VOXEL_THICK_BLOCKS", tune("cloudThick", 24.0F)).withShaderDefine("CLOUD_HORIZON_FRINGE", tune("cloudHorizonFringe", 0.026F));
    }

    private static RenderPipeline.Builder shadowRes(RenderPipeline.Builder b) {
        // The atlas size comes from GBuffer at build time, not from a tune, and is passed as a
        // float define.
        return b.withShaderDefine("SHADOW_ATLAS_RES", (float)GBuffer.SHADOW_ATLAS_SIZE).withShaderDefine("VT_CASCADE_RES_FROM_ATLAS", (int)tune("cascadeResFromAtlas", 1.0F)).withShaderDefine("VT_SHADOW_PANCAKE", (int)tune("shadowPancake", 1.0F));
    }

    private static RenderPipeline.Builder lightingPair(RenderPipeline.Builder b) {
        // Shared by LIGHTING and SSR, so both get the same lighting defines. It also sets LABPBR
        // and LABPBR_MAPS, which LIGHTING's labpbr step sets again from the same reads, and it
        // evaluates ssrInLighting().
        return b.withShaderDefine("VT_ENTITY_RT_MASK", (int)tune("entityRtMask", 1.0F)).withShaderDefine("VT_FAR_WATER_DECK", (int)tune("farWaterDeck", 1.0F)).withShaderDefine("VT_FAR_WATER_GROUND", (int)tune("farWaterGround", 1.0F)).withShaderDefine("WATER_REFLECT_GROUND_PCT", (int)tune("waterReflectGround", 0.0F)).withShaderDefine("WATER_REFLECT_CLOUDS", (int)tune("waterClouds", 1.0F)).withShaderDefine("VT_AMBIENT_V2", (int)tune("ambientModel", 1.0F)).withShaderDefine("VT_GI_CONF_RAMP", tune("giConfRamp", 8.0F)).withShaderDefine("VT_AO_EMIT_PEAK", tune("aoEmitPeak", 0.78F)).withShaderDefine("VT_DIM_BAKED_AO", dimBakedAo()).withShaderDefine("VT_CLOUD_INDIRECT", (int)tune("cloudIndirect", 1.0F)).withShaderDefine("VT_CLOUD_SHADOW_MOON", (int)tune("cloudShadowMoon", 1.0F)).withShaderDefine("AMBIENT_AO_STRENGTH", tune("aoStrength", 1.0F)).withShaderDefine("VT_UW_BOUNCE", (int)tune("uwBounce", 1.0F)).withShaderDefine("VT_RT_FILTER_PAIR", (int)tune("rtFilterPair", 1.0F)).withShaderDefine("VT_DECK_ROUGH_SKIP", (int)tune("deckRoughSkip", 1.0F)).withShaderDefine("VT_SSR_DIM_ENV", (int)tune("ssrDimEnv", 1.0F)).withShaderDefine("VT_SSR_IN_LIGHTING", ssrInLighting()).withShaderDefine("LABPBR", labpbrOn()).withShaderDefine("LABPBR_MAPS", labpbrMaps());
    }

    private static RenderPipeline.Builder labpbr(RenderPipeline.Builder b, int kind) {
        // Every caller gets all eleven LabPBR defines. LABPBR_MAPS comes from labpbrMaps(), which
        // also updates labpbrMapsBuilt.
        RenderPipeline.Builder t = b.withShaderDefine("LABPBR", labpbrOn()).withShaderDefine("LABPBR_MAPS", labpbrMaps()).withShaderDefine("LABPBR_NORMAL_STRENGTH", tune("labpbrNormal", 1.0F)).withShaderDefine("LABPBR_POM", (int)tune("labpbrPom", 1.0F)).withShaderDefine("LABPBR_POM_DEPTH", tune("labpbrPomDepth", 0.25F)).withShaderDefine("LABPBR_POM_STEPS", (int)tune("labpbrPomSteps", 32.0F)).withShaderDefine("LABPBR_EMISSION", tune("labpbrEmission", 1.0F)).withShaderDefine("LABPBR_METALS", (int)tune("labpbrMetals", 1.0F)).withShaderDefine("LABPBR_SSS", tune("labpbrSss", 0.3F)).withShaderDefine("LABPBR_WET_SATURATION", tune("labpbrWetSaturation", 0.35F)).withShaderDefine("LABPBR_DERIVED_EMISSION", (int)tune("labpbrDerivedEmission", 1.0F));
        // A sampler layout is added only when a kind is given and the maps are on. With
        // LABPBR_MAPS 0, no pipeline binds the map textures.
        if (kind != 0 && labpbrMaps() != 0) {
            // Kind 1 takes the terrain layout; any other non-zero kind takes the entity layout.
            return kind == 1 ? t.withBindGroupLayout(GalneFenBindGroups.LABPBR_TERRAIN_READ) : t.withBindGroupLayout(GalneFenBindGroups.LABPBR_ENTITY_READ);
        } else {
            // LIGHTING passes kind 0, so it keeps the defines but binds no LabPBR map layout.
            return t;
        }
    }

    private static int labpbrOn() {
        // Any non-zero value, negatives included, turns LabPBR on. Unlike the > 0.5 helpers, 0.3
        // counts as on here.
        return tune("labpbr", 1.0F) != 0.0F ? 1 : 0;
    }

    private static int labpbrMaps() {
        // Each call records its own result, so after a rebuild labpbrMapsBuilt holds what the last
        // call in it found.
        boolean on = labpbrMapsWanted();
        labpbrMapsBuilt = on;
        return on ? 1 : 0;
    }

    public static boolean labpbrMapsWanted() {
        // Tests the same condition as labpbrMaps() without updating labpbrMapsBuilt, so it can
        // differ from labpbrMapsBuilt() after the maps or the property change.
        return labpbrOn() != 0 && LabPbrMaps.present();
    }

    public static boolean labpbrMapsBuilt() {
        return labpbrMapsBuilt;
    }

    private static int glassPbr(int kind) {
        // Returns 1 only for kind 0 with the maps on and glassPbr non-zero. Its only caller,
        // LIGHTING, passes kind 0.
        return kind == 0 && labpbrMaps() != 0 && tune("glassPbr", 1.0F) != 0.0F ? 1 : 0;
    }

    private static int ssrInLighting() {
        // The SSR pipeline's location, lower-cased, is the text the disabled names are searched
        // in.
        String path = id("pipeline/galnefen_ssr").toString().toLowerCase(Locale.ROOT);
        // A disabled name matches when the location contains it, so the full location and a
        // shorter part of it such as galnefen_ssr both count.
        boolean disabled = PipelineStatus.disabledNames().stream().anyMatch(path::contains);
        // All three must hold: SSR reuse is built, the SSR pipeline is not disabled, and the
        // ssrInLighting tune is non-zero.
        return GBuffer.SSR_REUSE && !disabled && tune("ssrInLighting", 1.0F) != 0.0F ? 1 : 0;
    }

    private static RenderPipeline.Builder postLook(RenderPipeline.Builder b) {
        // Applied to LUM_ADAPT and FINAL_COMPOSITE; LUM_ADAPT_FOLD and the HDR and scaled
        // composites get these values only through copyDefines. lensFovClamp is read twice with
        // the same default and drives both VT_LENS_FOV_CLAMP and VT_WX_FOV_CLAMP.
        return b.withShaderDefine("VT_LENS_STEADY", (int)tune("lensSteady", 1.0F)).withShaderDefine("VT_BOB_MIN_DIST", tune("bobMinDist", 4.0F)).withShaderDefine("VT_PURKINJE", (int)tune("purkinje", 1.0F)).withShaderDefine("VT_PURKINJE_STRENGTH", tune("purkinjeStrength", 0.7F)).withShaderDefine("VT_PURKINJE_GATE", (int)tune("purkinjeGate", 1.0F)).withShaderDefine("VT_CA", (int)tune("chromaticAberration", 1.0F)).withShaderDefine("VT_CA_STRENGTH", tune("caStrength", 0.8F)).withShaderDefine("VT_VIGNETTE_STRENGTH", tune("vignetteStrength", 0.35F)).withShaderDefine("VT_FLARE", (int)tune("flare", 1.0F)).withShaderDefine("VT_FLARE_STRENGTH", tune("flareStrength", 0.055F)).withShaderDefine("VT_FLARE_DIM_GATE", (int)tune("flareDimGate", 1.0F)).withShaderDefine("VT_FLARE_CLOUD_GATE", (int)tune("flareCloudGate", 1.0F)).withShaderDefine("SHARPEN_STRENGTH", tune("sharpen", 0.24F)).withShaderDefine("VT_SATURATION", tune("saturation", 1.0F)).withShaderDefine("VT_LENS_FOV_CLAMP", (int)tune("lensFovClamp", 1.0F)).withShaderDefine("VT_WX_FOV_CLAMP", (int)tune("lensFovClamp", 1.0F)).withShaderDefine("VT_WX_EYE_SOFT", (int)tune("rainEyeSoft", 1.0F)).withShaderDefine("VT_WX_LENS", (int)tune("lensRain", 1.0F)).withShaderDefine("VT_WX_SCENE_LIT", (int)tune("precipSceneLit", 1.0F)).withShaderDefine("VT_DOF_STRENGTH", tune("dofStrength", 1.0F)).withShaderDefine("VT_RING_FADE", (int)tune("ringFade", 1.0F)).withShaderDefine("VT_RING_FADE_WIDTH", tune("ringFadeWidth", 0.1F)).withShaderDefine("VT_GRADE_RING_SKY", (int)tune("gradeRingSky", 1.0F)).withShaderDefine("VT_GRADE_SKY_DAY_GATE", (int)tune("gradeSkyDayGate", 1.0F)).withShaderDefine("VT_GRADE_SAFE_OPS", (int)tune("gradeSafeOps", 1.0F)).withShaderDefine("EXPOSURE_KEY", tune("exposureKey", 0.14F)).withShaderDefine("EXPOSURE_DARK_EV", tune("darkEv", -7.0F)).withShaderDefine("EXPOSURE_NIGHT_KEY_SCALE", tune("nightKey", 0.07F)).withShaderDefine("EXPOSURE_CAVE_KEY_SCALE", tune("caveKey", 0.34F)).withShaderDefine("EXPOSURE_NETHER_KEY_SCALE", tune("netherKey", 0.22F)).withShaderDefine("EXPOSURE_MAX", tune("exposureMax", 14.0F)).withShaderDefine("EXPOSURE_VANILLA_BRIGHTNESS", (int)tune("vanillaBrightness", 1.0F)).withShaderDefine("EXPOSURE_BRIGHTNESS_STOPS", tune("brightnessStops", 1.0F));
    }

    // Copies the numeric defines and the flags of another pipeline onto the builder.
    private static RenderPipeline.Builder copyDefines(RenderPipeline.Builder b, RenderPipeline vanilla) {
        // Reads the other pipeline's define map through raw types. Each key and value is cast to
        // String, so a non-string entry throws ClassCastException.
        for (Map.Entry en : (Set<Map.Entry>) (Set) vanilla.getShaderDefines().values().entrySet()) {
            // Values are trimmed before they are classified, so " 5 " is taken as the integer 5.
            String v = ((String)en.getValue()).trim();

            try {
                // An optional minus sign followed only by digits is an integer: "-3" becomes int
                // -3, while "0.055" and "1e3" go to parseFloat.
                if (v.matches("-?\\d+")) {
                    // Digit strings beyond the int range, such as "3000000000", throw here and are
                    // skipped rather than copied as floats.
                    b.withShaderDefine((String)en.getKey(), Integer.parseInt(v));
                } else {
                    // Text that is neither, such as "abc", throws and is skipped. The copy keeps
                    // the value the base was built with and reads no tune again, so the variant
                    // cannot drift from its base.
                    b.withShaderDefine((String)en.getKey(), Float.parseFloat(v));
                }
            } catch (NumberFormatException ignored) {
                // non-numeric values are skipped
            }
        }

        // Flags, which carry no value, are copied by name.
        for (String flag : (Set<String>) (Set) vanilla.getShaderDefines().flags()) {
            b.withShaderDefine(flag);
        }

        // Callers then set their distinguishing define, such as LOD_KIND or CLOUD_FOLD. The base
        // must already be built, because copying from a null field throws NullPointerException;
        // rebuild therefore keeps each base above its variants.
        return b;
    }

    /**
     * Fullscreen and post pipelines assigned in rebuild. Like the fields above, they are public,
     * static and non-final, which keepUnchanged needs in order to swap them; it skips a final
     * RenderPipeline field.
     */
    public static RenderPipeline SSAO;
    /**
     * SSAO_DEPTH_ONLY 1 with only the depth sampler; GTAO_STEPS is copied from SSAO.
     */
    public static RenderPipeline SSAO_DEPTH;
    public static RenderPipeline SCREENSPACE_SHADOW;
    /**
     * Post pass over a vanilla frame: scene colour, AO and depth into RGBA8_UNORM.
     */
    public static RenderPipeline POST_VANILLA;
    /**
     * Deferred lighting, with targets 1 and 2 and, when SSR reuse is on, targets 3 to 5.
     */
    public static RenderPipeline LIGHTING;
    public static RenderPipeline VOLUMETRIC;
    /**
     * VOLUMETRIC's defines copied, with VT_VL_COOL 1.
     */
    public static RenderPipeline VOLUMETRIC_COOL;
    public static RenderPipeline SSR;
    public static RenderPipeline BLOOM_DOWN;
    public static RenderPipeline BLOOM_UP;
    /**
     * Bloom upsample that also reads LowSampler; BLOOM_UP_FOLD 1.
     */
    public static RenderPipeline BLOOM_UP_FOLD;
    public static RenderPipeline TAA;
    public static RenderPipeline RT_DENOISE;
    public static RenderPipeline RT_DENOISE_GI;
    /**
     * Shadow and GI denoised together: two extra GI samplers and a second HDR target.
     */
    public static RenderPipeline RT_DENOISE_PAIR;
    /**
     * RT_DENOISE plus DENOISE_PREV_DEPTH 1.
     */
    public static RenderPipeline RT_DENOISE_DEPTH;
    public static RenderPipeline VOLUMETRIC_DENOISE;
    public static RenderPipeline VOLUMETRIC_APPLY;
    public static RenderPipeline FINAL_COMPOSITE;
    public static RenderPipeline FINAL_COMPOSITE_HDR;
    /**
     * Final composite into RGBA8_UNORM with VT_FINAL_SCALED 1; the other defines are copied from
     * FINAL_COMPOSITE.
     */
    public static RenderPipeline FINAL_COMPOSITE_SCALED;
    public static RenderPipeline BOB_WARP;
    public static RenderPipeline LUM_SEED;
    public static RenderPipeline LUM_REDUCE;
    public static RenderPipeline LUM_ADAPT;
    public static RenderPipeline LUM_ADAPT_FOLD;
    public static RenderPipeline HAND_METER;
    public static RenderPipeline HAND_TONE;
    /**
     * Ripple step with RIPPLE_RECENTER 1; WATER_RIPPLE_STEP is the same build with 0.
     */
    public static RenderPipeline WATER_RIPPLE;
    public static RenderPipeline WATER_RIPPLE_STEP;
    public static RenderPipeline CLOUD_ENV;
    public static RenderPipeline CUSTOM_SKY;
    public static RenderPipeline UPSCALE;
    public static RenderPipeline WATER_CAUSTICS_HALF;
    public static RenderPipeline CAUSTIC_APPLY;
    public static RenderPipeline CAUSTIC_DENOISE;
    public static RenderPipeline WATER_SEAM;
    public static RenderPipeline WATER_SEAM_PREP;
    public static RenderPipeline WATER_SEAM_BLUR_H;
    public static RenderPipeline WATER_SEAM_BLUR_V;
    public static RenderPipeline WATER_RIPPLE_BLUR_X;
    public static RenderPipeline WATER_RIPPLE_BLUR_X_STEP;
    public static RenderPipeline WATER_RIPPLE_BLUR_Y;
    public static RenderPipeline CLOUDS_FOLD;
    public static RenderPipeline CLOUDS_FOLD_COPY;
    /**
     * Water RT resolve without caustics, CAUSTIC_IN_RESOLVE 0.
     */
    public static RenderPipeline WATER_RT_RESOLVE;
    /**
     * Resolve with CAUSTIC_IN_RESOLVE 1 and the CausticHalf, DepthSampler and RefractOffset layout
     * added last.
     */
    public static RenderPipeline WATER_RT_RESOLVE_CAUSTIC;
    public static RenderPipeline WATER_RT_HITPREP;
    /**
     * Additive caustics at full resolution, CAUSTIC_HALF 0.
     */
    public static RenderPipeline WATER_CAUSTICS;
    public static RenderPipeline WATER_CAUSTIC_EYE;
    public static RenderPipeline CLOUDS;
    public static RenderPipeline CLOUD_MERGE;
    public static RenderPipeline HYBRID;
    /**
     * Writes particle depth with a colour target of write mask 0.
     */
    public static RenderPipeline PARTICLE_DEPTH;
    public static RenderPipeline PARTICLE_DEPTH_ONLY;
    public static RenderPipeline PARTICLE_DEPTH_MOTION;

    /**
     * Number of completed rebuilds. It is 0 only while the first rebuild runs in the static
     * initialiser; tune() records reads against the current value.
     */
    private static int generation = 0;
    // Set with -Dgalnefen.lod.coreFatal=true
    private static final boolean LOD_CORE_FATAL;

    static {
        // Runs before LOD_CORE_FATAL is assigned, which rebuild does not read. generation, the
        // tune maps, the shadow arrays and the snippets are declared earlier in the class, so they
        // are already initialised here.
        rebuild();
        // Boolean.getBoolean is true only when the property text equals "true", ignoring case.
        LOD_CORE_FATAL = Boolean.getBoolean("galnefen.lod.coreFatal");
    }

    /**
     * Any caller runs after class initialisation has finished the first rebuild, so it sees at
     * least 1.
     */
    public static int generation() { return generation; }

    /**
     * Builds every pipeline field and the four cascades of each shadow array from the current tunes,
     * leaves labpbrMapsBuilt and waterRtHitRecordBuilt saying what was built, and counts a
     * generation. Each location is pipeline/galnefen_ and the field's name in lower case (and the
     * cascade), one per pipeline, since the soft apply matches pipelines by location. Variants copy
     * their base's defines, so the two always agree.
     */
    public static void rebuild() {
        // hdr is RGBA16_FLOAT and ldr is RGBA8_UNORM; r8 is the single-channel target of the
        // occlusion and contact-shadow passes.
        GpuFormat hdr = GpuFormat.RGBA16_FLOAT, ldr = GpuFormat.RGBA8_UNORM, r8 = GpuFormat.R8_UNORM;
        // Greater-or-equal, the same compare GBUFFER_MRT uses; the shadow casters test
        // less-or-equal instead.
        DepthStencilState depthWrite = new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, true);
        // Same test without depth writes, used by the decal route and the two water variants.
        DepthStencilState depthRead = new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false);
        // Read by CtmRegistry on a pack reload or live by LevelRendererMixin, not by a shader:
        // recorded so their defaults are known before those readers run.
        tune("ctmGlass", 1f);
        // The return values are discarded; only the recording matters.
        tune("ctmSandstone", 1f);
        tune("fogOpacity", 0.1f);

        // G-buffer fill: terrain, the extended distance (LodRenderer draws it inside that pass,
        // binding the frame and the atlas: fading near the vanilla edge, solid beyond the fade, and
        // cutout), entities, and the water mask.
        TERRAIN_SOLID = terrain("terrain_solid", 0).build();
        // Same chain as TERRAIN_SOLID, so every define except TERRAIN_CUTOUT matches it.
        TERRAIN_CUTOUT = terrain("terrain_cutout", 1).build();
        // LOD geometry binds only FRAME and SAMPLER0 and uses LOD_VERTEX. It skips surface(), so
        // it gets its AO defines directly; lodAoPow() and bakedAoSkyGamma() follow the same
        // bakedAoGammaMatch flag.
        LOD_TERRAIN = mrt(RenderPipeline.builder().withBindGroupLayout(GalneFenBindGroups.FRAME)
                .withBindGroupLayout(BindGroupLayouts.SAMPLER0), "lod_terrain", "gbuffers/lod_terrain", LOD_VERTEX)
                .withShaderDefine("LOD_KIND", 0)
                .withShaderDefine("VT_LOD_AO_POW", lodAoPow())
                .withShaderDefine("VT_BAKED_AO_SKY_GAMMA", bakedAoSkyGamma())
                .withShaderDefine("VT_DIM_BAKED_AO", dimBakedAo()).build();
        // Built from LOD_TERRAIN's defines, so any tune change reaches the three LOD pipelines
        // together.
        LOD_TERRAIN_CUTOUT = copyDefines(mrt(RenderPipeline.builder().withBindGroupLayout(GalneFenBindGroups.FRAME)
                .withBindGroupLayout(BindGroupLayouts.SAMPLER0), "lod_terrain_cutout", "gbuffers/lod_terrain", LOD_VERTEX),
                LOD_TERRAIN).withShaderDefine("LOD_KIND", 1).build();
        // Same construction as the cutout variant, with LOD_KIND 2.
        LOD_TERRAIN_SOLID = copyDefines(mrt(RenderPipeline.builder().withBindGroupLayout(GalneFenBindGroups.FRAME)
                .withBindGroupLayout(BindGroupLayouts.SAMPLER0), "lod_terrain_solid", "gbuffers/lod_terrain", LOD_VERTEX),
                LOD_TERRAIN).withShaderDefine("LOD_KIND", 2).build();
        // Routes 0 to 9 each get one pipeline below. Besides the route number, they differ only in
        // vertex format, texturing and the extras added after entity().
        ENTITY_GBUFFER = entity("entity_gbuffer", 0, DefaultVertexFormat.ENTITY, true).build();
        // The glint routes add the GlintSampler layout after the LabPBR layout.
        ENTITY_GBUFFER_GLINT = entity("entity_gbuffer_glint", 1, DefaultVertexFormat.ENTITY, true)
                .withBindGroupLayout(GalneFenBindGroups.samplers("GlintSampler")).build();
        ENTITY_GBUFFER_GLINT_SPECIAL = entity("entity_gbuffer_glint_special", 2, DefaultVertexFormat.ENTITY_GLINT_SPECIAL, true)
                .withBindGroupLayout(GalneFenBindGroups.samplers("GlintSampler")).build();
        ENTITY_GBUFFER_BLOCK = entity("entity_gbuffer_block", 3, DefaultVertexFormat.BLOCK, true).build();
        ENTITY_GBUFFER_BLOCK_TRANSLUCENT = entity("entity_gbuffer_block_translucent", 4, DefaultVertexFormat.BLOCK, true).build();
        // The decal route overrides the depth state with depthRead and target 0 with translucent
        // RGBA8_UNORM blending.
        ENTITY_GBUFFER_DECAL = entity("entity_gbuffer_decal", 5, DefaultVertexFormat.ENTITY, true)
                .withDepthStencilState(depthRead).withColorTargetState(0, target(ldr, BlendFunction.TRANSLUCENT)).build();
        ENTITY_GBUFFER_EMISSIVE = entity("entity_gbuffer_emissive", 6, DefaultVertexFormat.ENTITY, true).build();
        // Untextured: POSITION_COLOR vertices, with no sampler or LabPBR layout.
        LIGHTNING_GBUFFER = entity("lightning_gbuffer", 7, DefaultVertexFormat.POSITION_COLOR, false).build();
        ENTITY_GBUFFER_DITHER = entity("entity_gbuffer_dither", 8, DefaultVertexFormat.ENTITY, true).build();
        PORTAL_GBUFFER = entity("portal_gbuffer", 9, DefaultVertexFormat.POSITION, false).build();
        // Built from scratch: only PROJECTION and DYNAMIC_TRANSFORMS layouts, no FRAME,
        // depthWrite, and one HDR target with write mask 0.
        WATER_MASK_DEPTH = RenderPipeline.builder().withLocation(id("pipeline/galnefen_water_mask_depth"))
                .withBindGroupLayout(BindGroupLayouts.PROJECTION).withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
                .withVertexShader(id("gbuffers/water_mask")).withFragmentShader(id("gbuffers/water_mask"))
                .withVertexBinding(0, DefaultVertexFormat.POSITION).withPrimitiveTopology(PrimitiveTopology.QUADS)
                .withDepthStencilState(depthWrite)
                .withColorTargetState(0, new ColorTargetState(Optional.empty(), hdr, 0)).build();

        // Shadow atlas: terrain casters per layer, translucent tint casters and entity casters.
        for (int c = 0; c < SHADOW_SOLID.length; c++) {
            // Each cascade c gets its own location ending in c. SHADOW_KIND 0: solid casters bind
            // no SAMPLER0.
            SHADOW_SOLID[c] = foliage(shadowBase(c)).withLocation(id("pipeline/galnefen_shadow_solid_" + c))
                    .withShaderDefine("SHADOW_KIND", 0).build();
            // Cutout casters add SAMPLER0 after the terrain layouts.
            SHADOW_CUTOUT[c] = foliage(shadowBase(c)).withLocation(id("pipeline/galnefen_shadow_cutout_" + c))
                    .withBindGroupLayout(BindGroupLayouts.SAMPLER0).withShaderDefine("SHADOW_KIND", 1).build();
            // Translucent casters test depth without writing it and multiply into the target: a
            // caster colour of 0.5 over a stored 0.8 leaves 0.4.
            SHADOW_TRANSLUCENT[c] = foliage(shadowBase(c)).withLocation(id("pipeline/galnefen_shadow_translucent_" + c))
                    .withBindGroupLayout(BindGroupLayouts.SAMPLER0).withShaderDefine("SHADOW_KIND", 2)
                    .withDepthStencilState(SHADOW_TINT_DEPTH).withColorTargetState(0, target(ldr, MULTIPLY)).build();
            // The three entity caster arrays share one shader and differ only in name and vertex
            // format.
            SHADOW_ENTITY[c] = shadowEntity("shadow_entity", c, DefaultVertexFormat.ENTITY);
            SHADOW_ENTITY_GLINT_SPECIAL[c] = shadowEntity("shadow_entity_glint_special", c, DefaultVertexFormat.ENTITY_GLINT_SPECIAL);
            SHADOW_ENTITY_BLOCK[c] = shadowEntity("shadow_entity_block", c, DefaultVertexFormat.BLOCK);
        }

        // Screen-space occlusion, contact shadows, and the post pass over a vanilla frame.
        SSAO = pass(fs(), "ssao", "deferred/ssao", r8, "GBuffer1", "DepthSampler")
                .withShaderDefine("GTAO_STEPS", (int) tune("gtaoSteps", 8f)).withShaderDefine("SSAO_DEPTH_ONLY", 0).build();
        // Copies GTAO_STEPS and SSAO_DEPTH_ONLY 0 from SSAO, then sets SSAO_DEPTH_ONLY 1.
        SSAO_DEPTH = copyDefines(pass(fs(), "ssao_depth", "deferred/ssao", r8, "DepthSampler"), SSAO)
                .withShaderDefine("SSAO_DEPTH_ONLY", 1).build();
        // Contact shadows: SSS_STEPS from the sssSteps tune, default 16, into r8.
        SCREENSPACE_SHADOW = pass(fs(), "screenspace_shadow", "deferred/screenspace_shadow", r8, "GBuffer1", "DepthSampler")
                .withShaderDefine("SSS_STEPS", (int) tune("sssSteps", 16f)).build();
        // AMBIENT_AO_STRENGTH reads aoStrength with default 1, the same default lightingPair uses.
        POST_VANILLA = pass(fs(), "post_vanilla", "composite/post_vanilla", ldr, "SceneColor", "AoSampler", "DepthSampler")
                .withShaderDefine("AMBIENT_AO_STRENGTH", tune("aoStrength", 1f)).build();

        // Denoisers: ray-traced shadow and GI (apart or as a pair), volumetrics and caustics.
        String[] denoise = {"NoisySampler", "HistorySampler", "MotionSampler", "DepthSampler", "PrevDepthSampler"};
        // All single denoisers share deferred/denoise and the five-sampler list; DENOISE_KIND is 0
        // for RT_DENOISE, 1 for GI, 2 for volumetrics and 3 for caustics.
        RT_DENOISE = pass(fs(), "rt_denoise", "deferred/denoise", hdr, denoise).withShaderDefine("DENOISE_KIND", 0).build();
        // Same as RT_DENOISE plus DENOISE_PREV_DEPTH 1.
        RT_DENOISE_DEPTH = pass(fs(), "rt_denoise_depth", "deferred/denoise", hdr, denoise)
                .withShaderDefine("DENOISE_KIND", 0).withShaderDefine("DENOISE_PREV_DEPTH", 1).build();
        RT_DENOISE_GI = pass(fs(), "rt_denoise_gi", "deferred/denoise", hdr, denoise).withShaderDefine("DENOISE_KIND", 1).build();
        // Adds NoisyGiSampler and HistoryGiSampler after the five common samplers, DENOISE_PAIR 1,
        // and an HDR second target.
        RT_DENOISE_PAIR = pass(fs(), "rt_denoise_pair", "deferred/denoise", hdr, "NoisySampler", "HistorySampler",
                "MotionSampler", "DepthSampler", "PrevDepthSampler", "NoisyGiSampler", "HistoryGiSampler")
                .withShaderDefine("DENOISE_KIND", 0).withShaderDefine("DENOISE_PAIR", 1)
                .withColorTargetState(1, target(hdr)).build();
        // Adds WaterSurface after the common samplers.
        VOLUMETRIC_DENOISE = pass(fs(), "volumetric_denoise", "deferred/denoise", hdr, "NoisySampler", "HistorySampler",
                "MotionSampler", "DepthSampler", "PrevDepthSampler", "WaterSurface").withShaderDefine("DENOISE_KIND", 2).build();
        // Same samplers as the volumetric denoiser, with DENOISE_KIND 3.
        CAUSTIC_DENOISE = pass(fs(), "caustic_denoise", "deferred/denoise", hdr, "NoisySampler", "HistorySampler",
                "MotionSampler", "DepthSampler", "PrevDepthSampler", "WaterSurface").withShaderDefine("DENOISE_KIND", 3).build();

        // Deferred lighting into the scene, the reflection request and the water surface, and SSR.
        LIGHTING = lightingForSsr(labpbr(pass(lightingPair(reflect(shadowRes(cloud(atmo(sky(fs())))))), "lighting",
                "deferred/lighting", hdr, "GBuffer0", "GBuffer1", "GBuffer2", "DepthSampler", "ShadowAtlas",
                "ShadowTint", "AoSampler", "NoiseSampler", "RtShadowSampler", "RtIndirectSampler",
                "ContactShadowSampler", "BlockLightGrid", "CloudEnv", "FetchMap", "CelestialAtlas", "LodShadowSampler"),
                LABPBR_SAMPLERS_NONE)
                .withShaderDefine("VT_GLASS_PBR", glassPbr(LABPBR_SAMPLERS_NONE))
                .withColorTargetState(1, target(hdr))
                .withColorTargetState(2, target(GpuFormat.RGBA32_FLOAT))).build();
        // SSR gets LIGHTING's sky, atmo, cloud, reflect and lightingPair defines, but not
        // shadowRes or labpbr.
        SSR = pass(lightingPair(reflect(cloud(atmo(sky(fs()))))), "ssr", "deferred/ssr", hdr, "GBuffer0", "GBuffer1",
                "GBuffer2", "DepthSampler", "SceneColor", "AoSampler", "RtShadowSampler", "RtIndirectSampler",
                "ReflectRequest", "NoiseSampler", "CloudEnv", "RtMaskFiltered", "RtIndirectFiltered").build();

        // Sky, clouds and the composite with vanilla's colour and depth.
        CLOUDS = pass(cloud(atmo(sky(fs()))), "clouds", "deferred/clouds", hdr, "DepthSampler", "NoiseSampler",
                "CloudHistory")
                .withShaderDefine("CLOUD_STEPS", (int) tune("cloudSteps", 96f))
                .withShaderDefine("CLOUD_LIGHT_STEPS", (int) tune("cloudLightSteps", 4f))
                .withShaderDefine("CLOUD_FOLD", 0).build();
        // The fold variants read SceneColor as well and add a second HDR target, and the copy
        // variant a third.
        String[] fold = {"DepthSampler", "NoiseSampler", "CloudHistory", "SceneColor"};
        // Cloud defines arrive only through the copy from CLOUDS; CLOUD_FOLD is then set to 1.
        CLOUDS_FOLD = copyDefines(pass(fs(), "clouds_fold", "deferred/clouds", hdr, fold), CLOUDS)
                .withShaderDefine("CLOUD_FOLD", 1).withColorTargetState(1, target(hdr)).build();
        CLOUDS_FOLD_COPY = copyDefines(pass(fs(), "clouds_fold_copy", "deferred/clouds", hdr, fold), CLOUDS)
                .withShaderDefine("CLOUD_FOLD", 2).withColorTargetState(1, target(hdr))
                .withColorTargetState(2, target(hdr)).build();
        // Merges the cloud layer over the scene; it takes no cloud defines.
        CLOUD_MERGE = pass(fs(), "cloud_merge", "deferred/cloud_merge", hdr, "SceneColor", "CloudSampler", "DepthSampler").build();
        // CLOUD_ENV takes CLOUDS' defines, CLOUD_FOLD 0 included, and reads only the noise
        // sampler.
        CLOUD_ENV = copyDefines(pass(fs(), "cloud_env", "deferred/cloud_env", hdr, "NoiseSampler"), CLOUDS).build();
        // Sky defines only, for the sky layers and celestial atlas.
        CUSTOM_SKY = pass(sky(fs()), "custom_sky", "deferred/custom_sky", hdr, "SceneColor", "DepthSampler",
                "SkyLayers", "CelestialAtlas").build();
        // Eight samplers combining deferred and vanilla colour and depth into one HDR target.
        HYBRID = pass(fs(), "hybrid", "composite/hybrid", hdr, "SceneColor", "DeferredColor", "DepthSampler",
                "VanillaDepth", "VanillaDepthPreParticle", "VanillaDepthLive", "ExposureSampler", "VanillaColorOpaque").build();
        // The particles' depth into the G-buffer depth: beside a masked sceneHdrAlt, alone, or with their motion.
        PARTICLE_DEPTH = pass(fs(), "particle_depth", "deferred/particle_depth", null, "VanillaDepthPreParticle",
                "VanillaDepthLive").withDepthStencilState(depthWrite).withShaderDefine("PARTICLE_MOTION", 0)
                .withColorTargetState(0, new ColorTargetState(Optional.empty(), hdr, 0)).build();
        // Same as PARTICLE_DEPTH with no colour target at all.
        PARTICLE_DEPTH_ONLY = pass(fs(), "particle_depth_only", "deferred/particle_depth", null,
                "VanillaDepthPreParticle", "VanillaDepthLive").withDepthStencilState(depthWrite)
                .withShaderDefine("PARTICLE_MOTION", 0).build();
        // Writes depth and an RG16_FLOAT target with PARTICLE_MOTION 1.
        PARTICLE_DEPTH_MOTION = pass(fs(), "particle_depth_motion", "deferred/particle_depth", GpuFormat.RG16_FLOAT,
                "VanillaDepthPreParticle", "VanillaDepthLive").withDepthStencilState(depthWrite)
                .withShaderDefine("PARTICLE_MOTION", 1).build();

        // Water: the ripple field, the translucent pass, caustics, the RT resolve and the seam.
        WATER_RIPPLE = rippleBase("pipeline/galnefen_water_ripple", 1).build();
        // Step variant with RIPPLE_RECENTER 0; all other ripple defines match WATER_RIPPLE.
        WATER_RIPPLE_STEP = rippleBase("pipeline/galnefen_water_ripple_step", 0).build();
        // Axis 0 with recentering; the only blur with RIPPLE_RECENTER 1.
        WATER_RIPPLE_BLUR_X = rippleBlur("pipeline/galnefen_water_ripple_blur_x", 0, 1);
        // Axis 0 without recentering.
        WATER_RIPPLE_BLUR_X_STEP = rippleBlur("pipeline/galnefen_water_ripple_blur_x_step", 0, 0);
        // Axis 1, which always uses the Y read layout.
        WATER_RIPPLE_BLUR_Y = rippleBlur("pipeline/galnefen_water_ripple_blur_y", 1, 0);
        // Each water build calls water() anew and re-reads its tunes with the same defaults.
        WATER = water("water").build();
        // Tests depth without writing it.
        WATER_NODEPTH = water("water_nodepth").withDepthStencilState(depthRead).build();
        // WATER_BEHIND is set to 1 after water() set it to 0; culling is off and depth is
        // read-only.
        WATER_BEHIND = water("water_behind").withShaderDefine("WATER_BEHIND", 1).withCull(false)
                .withDepthStencilState(depthRead).build();
        // The three caustics builds each call causticsBase() anew, re-reading all its tunes with
        // the same defaults.
        WATER_CAUSTICS = causticsBase(false).withShaderDefine("CAUSTIC_HALF", 0).build();
        // Takes its own location and overrides slot 0 with an unblended HDR target; CAUSTIC_HALF
        // 1.
        WATER_CAUSTICS_HALF = causticsBase(false).withLocation(id("pipeline/galnefen_water_caustics_half"))
                .withShaderDefine("CAUSTIC_HALF", 1).withColorTargetState(0, target(hdr)).build();
        // The eye variant keeps the location and target causticsBase() gave it and adds no
        // CAUSTIC_HALF define.
        WATER_CAUSTIC_EYE = causticsBase(true).build();
        // Adds pooled caustics onto an HDR target through additive blending.
        CAUSTIC_APPLY = pass(fs(), "caustic_apply", "deferred/caustic_apply", null, "CausticHalf", "DepthSampler",
                "RefractOffset").withColorTargetState(0, target(hdr, BlendFunction.ADDITIVE)).build();
        // Read once, so both resolve pipelines and waterRtHitRecordBuilt follow the same value
        // even if the property changes during the build.
        int hit = (int) tune("waterRtHitRecord", 1f);
        // Reads the reflection request, the traced reflection, the water surface and the snapshot
        // colour and depth.
        WATER_RT_HITPREP = pass(fs(), "water_rt_hitprep", "deferred/water_rt_hitprep", hdr, "ReflectRequest",
                "RtReflection", "WaterSurface", "SceneSnapshot", "SnapshotDepth").build();
        // Sky, atmo and reflect defines, plus the hit-record layout when hit is non-zero.
        WATER_RT_RESOLVE = resolve(reflect(atmo(sky(fs()))), "water_rt_resolve", hit)
                .withShaderDefine("CAUSTIC_IN_RESOLVE", 0).build();
        // Starts from a bare fullscreen builder and copies WATER_RT_RESOLVE's defines, including
        // WATER_RT_HIT_RECORD, then sets CAUSTIC_IN_RESOLVE 1 and adds the caustic samplers after
        // every other layout.
        WATER_RT_RESOLVE_CAUSTIC = copyDefines(resolve(fs(), "water_rt_resolve_caustic", hit), WATER_RT_RESOLVE)
                .withShaderDefine("CAUSTIC_IN_RESOLVE", 1)
                .withBindGroupLayout(GalneFenBindGroups.samplers("CausticHalf", "DepthSampler", "RefractOffset")).build();
        // Set from the same hit value the resolves were built with.
        waterRtHitRecordBuilt = hit != 0;
        // SEAM_PASS 0 to 3. The prep pass writes two HDR targets, the H and V blurs read InA and
        // InB and write two, and the final pass reads SeamNear and SeamFar and writes one.
        WATER_SEAM_PREP = pass(fs(), "water_seam_prep", "deferred/water_seam", hdr, "SceneColor", "NormalMat",
                "DepthSampler", "BedDepthSampler").withShaderDefine("SEAM_PASS", 0).withColorTargetState(1, target(hdr)).build();
        // Horizontal blur, SEAM_PASS 1.
        WATER_SEAM_BLUR_H = pass(fs(), "water_seam_blur_h", "deferred/water_seam", hdr, "InA", "InB")
                .withShaderDefine("SEAM_PASS", 1).withColorTargetState(1, target(hdr)).build();
        // Vertical blur, SEAM_PASS 2.
        WATER_SEAM_BLUR_V = pass(fs(), "water_seam_blur_v", "deferred/water_seam", hdr, "InA", "InB")
                .withShaderDefine("SEAM_PASS", 2).withColorTargetState(1, target(hdr)).build();
        // Final seam pass, SEAM_PASS 3, with six samplers.
        WATER_SEAM = pass(fs(), "water_seam", "deferred/water_seam", hdr, "SceneColor", "NormalMat", "SeamNear",
                "SeamFar", "DepthSampler", "BedDepthSampler").withShaderDefine("SEAM_PASS", 3).build();

        // Volumetric light, its cool-weather variant and its application.
        String[] volumetric = {"DepthSampler", "ShadowAtlas", "ShadowTint", "RtFogVolume", "NoiseSampler",
                "BlockLightGrid", "WaterSurface", "LodShadowSampler", "RainHeightSampler"};
        // Wrapping order, innermost first: atmo, cloud, shadowRes, uwMedium and uwScatter, then
        // the VL defines. It has no sky step.
        VOLUMETRIC = pass(uwScatter(uwMedium(shadowRes(cloud(atmo(fs()))))), "volumetric", "deferred/volumetric", hdr, volumetric)
                .withShaderDefine("VL_STEPS", (int) tune("vlSteps", 32f))
                .withShaderDefine("VL_MAX_DIST", tune("vlMaxDist", 224f))
                .withShaderDefine("VL_SHAFT_GAIN", tune("shaftGain", 3f))
                .withShaderDefine("VL_MOON_SHAFT", tune("moonShaft", 1.4f))
                .withShaderDefine("VT_VL_COOL", 0).build();
        // Gets every define from VOLUMETRIC, then sets VT_VL_COOL 1.
        VOLUMETRIC_COOL = copyDefines(pass(fs(), "volumetric_cool", "deferred/volumetric", hdr, volumetric), VOLUMETRIC)
                .withShaderDefine("VT_VL_COOL", 1).build();
        // Applies the volumetric result and clouds over the scene colour.
        VOLUMETRIC_APPLY = pass(fs(), "volumetric_apply", "deferred/volumetric_apply", hdr, "SceneColor",
                "VolumetricSampler", "DepthSampler", "CloudSampler").build();

        // Anti-aliasing, exposure, bloom, the final image, and the passes after it.
        TAA = pass(fs(), "taa", "composite/taa", hdr, "CurrentSampler", "HistorySampler", "MotionSampler",
                "DepthSampler", "WaterSurfaceSampler", "ReflectRequestSampler", "RtReflectionSampler",
                "PrevDepthSampler").build();
        // Seeds luminance from scene colour, depth and the previous exposure.
        LUM_SEED = pass(fs(), "lum_seed", "composite/lum_seed", hdr, "SceneColor", "DepthSampler",
                "PrevExposureSampler").build();
        // One reduction step reading InSampler.
        LUM_REDUCE = pass(fs(), "lum_reduce", "composite/lum_reduce", hdr, "InSampler").build();
        // Takes postLook's defines plus the exposure compensation and adapt speed; LUM_ADAPT_FOLD
        // 0.
        LUM_ADAPT = pass(postLook(fs()), "lum_adapt", "composite/lum_adapt", hdr, "LumSampler", "PrevExposureSampler")
                .withShaderDefine("EXPOSURE_COMP", tune("exposureComp", 0f))
                .withShaderDefine("EXPOSURE_ADAPT_SPEED", tune("adaptSpeed", 1f))
                .withShaderDefine("LUM_ADAPT_FOLD", 0).build();
        // Copies LUM_ADAPT, sets LUM_ADAPT_FOLD 1 and adds a second HDR target.
        LUM_ADAPT_FOLD = copyDefines(pass(fs(), "lum_adapt_fold", "composite/lum_adapt", hdr, "LumSampler",
                "PrevExposureSampler"), LUM_ADAPT).withShaderDefine("LUM_ADAPT_FOLD", 1)
                .withColorTargetState(1, target(hdr)).build();
        // The bloom passes add the BloomConfig buffer layout before their samplers.
        BLOOM_DOWN = pass(fs().withBindGroupLayout(GalneFenBindGroups.buffers("BloomConfig")), "bloom_down",
                "composite/bloom_down", hdr, "InSampler", "ExposureSampler").build();
        // No target from pass(); the HDR target blends additively.
        BLOOM_UP = pass(fs().withBindGroupLayout(GalneFenBindGroups.buffers("BloomConfig")), "bloom_up",
                "composite/bloom_up", null, "InSampler").withShaderDefine("BLOOM_UP_FOLD", 0)
                .withColorTargetState(0, target(hdr, BlendFunction.ADDITIVE)).build();
        // Same as BLOOM_UP with the extra LowSampler and BLOOM_UP_FOLD 1.
        BLOOM_UP_FOLD = pass(fs().withBindGroupLayout(GalneFenBindGroups.buffers("BloomConfig")), "bloom_up_fold",
                "composite/bloom_up", null, "InSampler", "LowSampler").withShaderDefine("BLOOM_UP_FOLD", 1)
                .withColorTargetState(0, target(hdr, BlendFunction.ADDITIVE)).build();
        // Shared sampler list for the three final composites, so their layouts match.
        String[] composite = {"SceneColor", "BloomSampler", "VolumetricSampler", "DepthSampler", "ExposureSampler",
                "BedDepthSampler", "RainHeightSampler", "NormalMat", "CloudSampler"};
        // BobWarp buffer layout, then postLook and the composite defines; VT_FINAL_HDR and
        // VT_FINAL_SCALED are 0, and the variants set one of them to 1.
        FINAL_COMPOSITE = pass(postLook(fs().withBindGroupLayout(GalneFenBindGroups.buffers("BobWarp"))),
                "final_composite", "composite/final", ldr, composite)
                .withShaderDefine("BLOOM_STRENGTH", tune("bloomStrength", 0.07f))
                .withShaderDefine("VT_DOF", (int) tune("dof", 0f))
                .withShaderDefine("VT_DOF_TAPS", (int) tune("dofTaps", 12f))
                .withShaderDefine("VT_GRAIN", (int) tune("grain", 0f))
                .withShaderDefine("VT_WEATHER", (int) tune("weather", 1f))
                .withShaderDefine("VT_RAIN_STREAK_PCT", (int) tune("rainStreaks", 50f))
                .withShaderDefine("VT_FINAL_HDR", 0)
                .withShaderDefine("VT_FINAL_SCALED", 0).build();
        // HDR feeds the MetalFX upscaler; scaled leaves the sharpening to UPSCALE.
        FINAL_COMPOSITE_HDR = copyDefines(pass(fs().withBindGroupLayout(GalneFenBindGroups.buffers("BobWarp")),
                "final_composite_hdr", "composite/final", hdr, composite), FINAL_COMPOSITE)
                .withShaderDefine("VT_FINAL_HDR", 1).build();
        // Copies FINAL_COMPOSITE and writes RGBA8_UNORM with VT_FINAL_SCALED 1.
        FINAL_COMPOSITE_SCALED = copyDefines(pass(fs().withBindGroupLayout(GalneFenBindGroups.buffers("BobWarp")),
                "final_composite_scaled", "composite/final", ldr, composite), FINAL_COMPOSITE)
                .withShaderDefine("VT_FINAL_SCALED", 1).build();
        // RenderScale's upscale binds no frame uniforms.
        UPSCALE = pass(RenderPipeline.builder().withVertexShader(id("composite/fullscreen")).withCull(false)
                .withPrimitiveTopology(PrimitiveTopology.TRIANGLES), "upscale", "composite/upscale", ldr, "InSampler")
                .withShaderDefine("UPSCALE_SHARPEN", tune("upscaleSharpen", 0.35f)).build();
        // Needs the BobWarp buffer as well as colour, depth and GlassDepth.
        BOB_WARP = pass(fs().withBindGroupLayout(GalneFenBindGroups.buffers("BobWarp")), "bob_warp",
                "composite/bob_warp", ldr, "SceneColor", "DepthSampler", "GlassDepth").build();
        // Meters the hand region from frame colour, albedo and depth into HDR.
        HAND_METER = pass(fs(), "hand_meter", "composite/hand_meter", hdr, "FrameColor", "AlbedoSampler",
                "DepthSampler").build();
        // The tone pass multiplies the frame by the metered ratio where the hand is.
        HAND_TONE = pass(fs(), "hand_tone", "composite/hand_tone", null, "HandMeter", "HandDepth")
                .withColorTargetState(0, target(ldr, MULTIPLY)).build();
        // Reached only when every build above has returned. If one throws, the fields already
        // assigned keep their new pipelines and the generation does not change.
        generation++;
    }

    /**
     * For every static pipeline field, swaps in the freshly built pipeline
     * with the same location when its defines, shaders and bind group
     * layouts match; returns the old pipelines that had no such match.
     */
    public static List<RenderPipeline> keepUnchanged(
        Map<String, RenderPipeline> fresh,
        Set<RenderPipeline> cached
    ) {
        // Old pipelines with no acceptable fresh match, in the order the fields are visited.
        List<RenderPipeline> replaced = new ArrayList<>();
        try {
            // getDeclaredFields returns fields in no particular order, so the returned list has no
            // fixed order either.
            for (Field f : GalneFenPipelines.class.getDeclaredFields()) {
                // Static fields only; the class has no instance fields.
                if (!Modifier.isStatic(f.getModifiers())) continue;
                if (f.getType() == RenderPipeline.class) {
                    // A final field cannot be set, so it is skipped. The shadow arrays are final
                    // fields, but their elements are replaced in place below.
                    if (Modifier.isFinal(f.getModifiers())) continue;
                    RenderPipeline old = (RenderPipeline) f.get(null);
                    RenderPipeline keep = sameAs(old, fresh, cached);
                    // On a match, the field takes the fresh pipeline object in place of the old
                    // one; a null field adds nothing.
                    if (keep != null) f.set(null, keep);
                    else if (old != null) replaced.add(old);
                } else if (f.getType() == RenderPipeline[].class) {
                    // The array object stays; only its slots change.
                    RenderPipeline[] arr = (RenderPipeline[]) f.get(null);
                    if (arr == null) continue;
                    for (int i = 0; i < arr.length; i++) {
                        // Each cascade is matched on its own, by its own location.
                        RenderPipeline keep = sameAs(arr[i], fresh, cached);
                        if (keep != null) arr[i] = keep;
                        else if (arr[i] != null) replaced.add(arr[i]);
                    }
                }
            }
        } catch (IllegalAccessException e) {
            // Rethrown unchecked, with the original exception as its cause.
            throw new IllegalStateException("could not compare pipelines for an in-place apply", e);
        }
        return replaced;
    }

    private static RenderPipeline sameAs(
        RenderPipeline old,
        Map<String, RenderPipeline> fresh,
        Set<RenderPipeline> cached
    ) {
        // A null field has nothing to compare, so the caller adds nothing for it.
        if (old == null) return null;
        // Looked up by the location's string form, which is why every pipeline location has to be
        // unique.
        RenderPipeline match = fresh.get(old.getLocation().toString());
        // A fresh pipeline counts only if the cached set also contains it.
        if (match == null || !cached.contains(match)) return null;
        // The comparison covers defines, shaders and bind group layouts only; colour targets,
        // blending, depth state, topology and vertex format are not compared.
        return match.getShaderDefines().equals(old.getShaderDefines())
            && match.getShaders().equals(old.getShaders())
            && match.getBindGroupLayouts().equals(old.getBindGroupLayouts())
            ? match : null;
    }

    public static RenderPipeline[] core() {
        // When the property is unset, the list has five pipelines.
        if (!LOD_CORE_FATAL) {
            // LOD pipelines are left out of the core list unless coreFatal is set.
            return new RenderPipeline[] {
                    TERRAIN_SOLID, TERRAIN_CUTOUT,
                    LIGHTING, HYBRID, FINAL_COMPOSITE
            };
        }
        // With coreFatal the list has seven: LOD_TERRAIN and LOD_TERRAIN_CUTOUT join, but
        // LOD_TERRAIN_SOLID is left out even here.
        return new RenderPipeline[] {
                TERRAIN_SOLID, TERRAIN_CUTOUT,
                LOD_TERRAIN, LOD_TERRAIN_CUTOUT,
                LIGHTING, HYBRID, FINAL_COMPOSITE
        };
    }

    public static RenderPipeline[] all() {
        // List.of rejects null elements, so this throws NullPointerException if any of these 62
        // fields is null; after a completed rebuild, none is.
        List<RenderPipeline> list = new ArrayList<>(List.of(
                SSAO, SSAO_DEPTH, SCREENSPACE_SHADOW, POST_VANILLA,
                HYBRID, PARTICLE_DEPTH, LIGHTING, VOLUMETRIC, SSR,
                CLOUDS, CLOUD_MERGE, BLOOM_DOWN, BLOOM_UP,
                TAA, FINAL_COMPOSITE, FINAL_COMPOSITE_HDR, FINAL_COMPOSITE_SCALED,
                BOB_WARP, VOLUMETRIC_APPLY, VOLUMETRIC_DENOISE,
                RT_DENOISE, RT_DENOISE_GI,
                LUM_SEED, LUM_REDUCE, LUM_ADAPT,
                HAND_METER, HAND_TONE,
                WATER_RT_RESOLVE, WATER_CAUSTICS, WATER_CAUSTIC_EYE,
                WATER_RIPPLE,
                ENTITY_GBUFFER, ENTITY_GBUFFER_EMISSIVE, LIGHTNING_GBUFFER,
                WATER_RIPPLE_STEP, WATER_RIPPLE_BLUR_X,
                WATER_RIPPLE_BLUR_X_STEP, WATER_RIPPLE_BLUR_Y,
                CLOUD_ENV, CUSTOM_SKY,
                UPSCALE,
                WATER_CAUSTICS_HALF, CAUSTIC_APPLY, CAUSTIC_DENOISE, WATER_RT_RESOLVE_CAUSTIC,
                WATER_RT_HITPREP,
                WATER_SEAM, WATER_SEAM_PREP, WATER_SEAM_BLUR_H, WATER_SEAM_BLUR_V,
                CLOUDS_FOLD, CLOUDS_FOLD_COPY, VOLUMETRIC_COOL,
                TERRAIN_SOLID, TERRAIN_CUTOUT, LOD_TERRAIN, LOD_TERRAIN_CUTOUT, WATER, WATER_BEHIND, WATER_NODEPTH,
                LOD_TERRAIN_SOLID, WATER_MASK_DEPTH
        ));
        // The shadow arrays are added element by element through an ArrayList, which accepts null
        // entries.
        Collections.addAll(list, SHADOW_ENTITY);
        list.add(ENTITY_GBUFFER_GLINT);
        list.add(ENTITY_GBUFFER_GLINT_SPECIAL);
        list.add(ENTITY_GBUFFER_BLOCK);
        list.add(ENTITY_GBUFFER_BLOCK_TRANSLUCENT);
        list.add(ENTITY_GBUFFER_DECAL);
        list.add(ENTITY_GBUFFER_DITHER);
        list.add(PORTAL_GBUFFER);
        Collections.addAll(list, SHADOW_ENTITY_GLINT_SPECIAL);
        Collections.addAll(list, SHADOW_ENTITY_BLOCK);
        Collections.addAll(list, SHADOW_SOLID);
        Collections.addAll(list, SHADOW_CUTOUT);
        Collections.addAll(list, SHADOW_TRANSLUCENT);
        // The last six single pipelines are added through small arrays after the shadow cascades.
        Collections.addAll(list, new RenderPipeline[] { PARTICLE_DEPTH_ONLY, RT_DENOISE_PAIR, RT_DENOISE_DEPTH });
        Collections.addAll(list, new RenderPipeline[] { PARTICLE_DEPTH_MOTION });
        Collections.addAll(list, new RenderPipeline[] { LUM_ADAPT_FOLD, BLOOM_UP_FOLD });
        // 99 entries in all: the 75 named pipeline fields plus 4 cascades from each of the 6
        // shadow arrays.
        return list.toArray(new RenderPipeline[0]);
    }

}
