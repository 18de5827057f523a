package dev.galnefen.client.gpu;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.vertex.VertexFormat;

/**
 * Render pipelines and the shader define settings for the sky, wind, surface,
 * ocean and atmosphere pipelines.
 */
public final class GalneFenPipelines {

    /** Vertex format for LOD geometry. */
    public static final VertexFormat LOD_VERTEX = VertexFormat.builder(0)
            .addAttribute("Position", GpuFormat.RGB32_FLOAT)
            .addAttribute("Color", GpuFormat.RGBA8_UNORM)
            .addAttribute("Normal", GpuFormat.RGBA8_SNORM)
            .addAttribute("UV0", GpuFormat.RGBA16_UNORM)
            .addAttribute("Extra", GpuFormat.RGBA8_UNORM)
            .build();

    /**
     * The pipeline fields start null and are non-final, so they must be assigned before any render
     * code reads them.
     */
    public static RenderPipeline TERRAIN_CUTOUT;

    public static RenderPipeline ENTITY_GBUFFER;

    /** Emissive variant of {@link #ENTITY_GBUFFER}. */
    public static RenderPipeline ENTITY_GBUFFER_EMISSIVE;

    public static RenderPipeline LIGHTNING_GBUFFER;

    public static RenderPipeline PORTAL_GBUFFER;

    public static RenderPipeline WATER_MASK_DEPTH;

    public static RenderPipeline ENTITY_GBUFFER_GLINT_SPECIAL;
    public static RenderPipeline ENTITY_GBUFFER_GLINT;
    public static RenderPipeline ENTITY_GBUFFER_BLOCK;
    public static RenderPipeline ENTITY_GBUFFER_BLOCK_TRANSLUCENT;
    public static RenderPipeline ENTITY_GBUFFER_DECAL;
    public static RenderPipeline ENTITY_GBUFFER_DITHER;

    /** Sky lightmap gamma, used for baked AO when the gamma match is on. */
    private static final float SKY_LIGHTMAP_GAMMA = 1.6f;

    /** LabPBR companion samplers for a pipeline (0 none, 1 terrain, 2 entity). */
    private static final int LABPBR_SAMPLERS_NONE = 0;
    /**
     * These codes are stored as plain ints, so a pipeline's sampler set is fixed by the number it
     * uses; renumbering them changes which companion samplers every user gets.
     */
    private static final int LABPBR_SAMPLERS_TERRAIN = 1;
    private static final int LABPBR_SAMPLERS_ENTITY = 2;

    /** Whether the LabPBR maps have been built. */
    private static volatile boolean labpbrMapsBuilt = false;

    /**
     * All members are static, so this class is never instantiated.
     */
    private GalneFenPipelines() {}

    /** Sky defines: stars, aurora, sun and moon. */
    private static RenderPipeline.Builder sky(RenderPipeline.Builder builder) {
        // Integer defines are made with an (int) cast, which truncates instead of rounding, so a
        // toggle tuned to 0.9 becomes 0 and is off. The float defines pass the tuned value through
        // unchanged.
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
        // The four strengths rise from calm (0.3) through breeze, rain and thunder (1.5) by
        // default, and the shader is expected to choose among them by weather.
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
        // Values above 0.5 count as on, so a fractional tune value such as 0.6 enables the mask
        // and 0.5 itself does not.
        return tune("causticRecvMask", 1f) > 0.5f;
    }

    /** Baked-AO dimming mode. */
    private static int dimBakedAo() {
        // The float is truncated toward zero, so 1.9 gives mode 1 and -0.5 gives mode 0.
        return (int) tune("dimBakedAo", 1f);
    }

    /** Sky gamma for baked AO: the sky lightmap gamma when {@code bakedAoGammaMatch}
     *  is on, 2.2 otherwise. */
    private static float bakedAoSkyGamma() {
        // The same 0.5 threshold as the other toggles applies, and with the default of 1 the sky
        // gamma is 1.6 rather than 2.2.
        return tune("bakedAoGammaMatch", 1f) > 0.5f ? SKY_LIGHTMAP_GAMMA : 2.2f;
    }

    /** Per-vertex AO pow: an explicit positive {@code lodAoPow} wins, otherwise it
     *  follows {@code bakedAoGammaMatch}. */
    private static float lodAoPow() {
        // The default of -1 is never positive, so when no lodAoPow is set the result falls through
        // to the gamma-match choice below; a tuned value of 0 or less also falls through.
        float p = tune("lodAoPow", -1f);
        if (p > 0f) return p;
        // These pows are close to the reciprocals of the two gammas, 1/1.6 = 0.625 and 1/2.2 ≈
        // 0.4545, so per-vertex AO follows the same curve as bakedAoSkyGamma.
        return tune("bakedAoGammaMatch", 1f) > 0.5f ? 0.625f : 0.4545f;
    }

    /** Surface defines: baked AO, POM, materials, foliage and emissive. */
    private static RenderPipeline.Builder surface(RenderPipeline.Builder builder) {
        // These defines are read once, when the builder is set up, so tune changes only reach the
        // shader after the pipeline has been rebuilt.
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
        return builder
                .withShaderDefine("ATMO_SUNSET_GLOW", (int) tune("sunsetGlow", 1f))
                .withShaderDefine("ATMO_SUNSET_GAIN", tune("sunsetGain", 0.55f))
                .withShaderDefine("ATMO_SKY_SUN", (int) tune("skySun", 1f))
                .withShaderDefine("VT_SKY_BIOME_TINT", (int) tune("skyBiomeTint", 85f));
    }

}
