package dev.galnefen.client.gpu;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import java.util.Optional;

public final class GalneFenPipelines {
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
        // The helper wrappers are applied innermost first: sky, then atmo, cloud, shadowRes,
        // uwMedium and uwScatter. Every tuned value is read once here, when the builder is made,
        // so later tune changes take effect only on a rebuild.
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
        // The eye-exposure variant writes unblended into an RGBA32_FLOAT target and reads through
        // CAUSTICS_EYE_READ. It never sets VT_CAUSTIC_RECV_MASK, so that define stays unset for
        // this variant whatever causticRecvMask() returns.
        if (eye) return b
                .withLocation(id("pipeline/galnefen_water_caustic_eye"))
                .withBindGroupLayout(GalneFenBindGroups.CAUSTICS_EYE_READ)
                .withColorTargetState(0, new ColorTargetState(Optional.empty(), GpuFormat.RGBA32_FLOAT, 15));
        // The additive variant blends into an RGBA16_FLOAT target. causticRecvMask() is read
        // twice, once for the define and once for the layout, so both reads must agree or the
        // shader and bind group layout will not match.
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
        // VT_LIGHT_EXTRA_OUT is always emitted, as 0 or 1, so the shader sees it defined in both
        // cases. Targets 3 to 5 are added only when SSR reuse is on.
        RenderPipeline.Builder pipeline = builder.withShaderDefine("VT_LIGHT_EXTRA_OUT", GBuffer.SSR_REUSE ? 1 : 0);
        if (!GBuffer.SSR_REUSE) return pipeline;
        // Half mode narrows targets 4 and 5 to 16-bit floats: RG16 for target 4 and RGBA16 for
        // target 5, instead of the 32-bit formats. Readers of these targets must follow the same
        // SSR_REUSE_HALF choice.
        return pipeline.withShaderDefine("VT_SSR_REUSE_HALF", GBuffer.SSR_REUSE_HALF ? 1 : 0)
                .withColorTargetState(3, new ColorTargetState(Optional.empty(), GpuFormat.RGBA16_FLOAT, 15))
                .withColorTargetState(4, new ColorTargetState(Optional.empty(), GBuffer.SSR_REUSE_HALF ? GpuFormat.RG16_FLOAT : GpuFormat.RG32_FLOAT, 15))
                .withColorTargetState(5, new ColorTargetState(Optional.empty(), GBuffer.SSR_REUSE_HALF ? GpuFormat.RGBA16_FLOAT : GpuFormat.RGBA32_FLOAT, 15));
    }

    /** One separable ripple-field blur pass along {@code axis}; {@code recenter} is passed
     * to the shader as RIPPLE_RECENTER. */
    private static RenderPipeline rippleBlur(String name, int axis, int recenter) {
        // This value is read once per built pipeline, so the X and Y passes each read it
        // separately. If the tuned value changes between the two builds, the passes can disagree.
        int fused = (int) tune("rippleBlurFused", 1);
        // Only the axis-0 build records whether the fused mode was built. The ripple field relies
        // on this flag to match the pipelines actually built, so the X pass must be built whenever
        // the flag needs to be current.
        if (axis == 0) WaterRippleField.blurFusedBuilt = fused != 0;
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

}
