package dev.galnefen.client.gpu;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class GalneFenPipelines {
    /**
     * Volatile so that a thread reading labpbrMapsBuilt() sees the value written by the most
     * recent pipeline build.
     */
    private static volatile boolean labpbrMapsBuilt;

    private static RenderPipeline.Builder cloud(RenderPipeline.Builder b) {
        // Integer defines are cast from float and truncate toward zero, so 34.9 becomes 34. A
        // toggle tuned to 0.5 becomes 0 and is off. CLOUD_WEATHER_SCALE divides the tuned value
        // down: the default 1.0 gives 1.0 × 0.001 / 3 ≈ 0.000333.
        return b.withShaderDefine("CLOUD_COVERAGE", tune("cloudCoverage", 0.42F)).withShaderDefine("CLOUD_WEATHER_SCALE", tune("cloudWeather", 1.0F) * 0.001F / 3.0F).withShaderDefine("CIRRUS_COVERAGE", tune("cirrusCoverage", 0.44F)).withShaderDefine("CIRRUS_DENSITY", tune("cirrusDensity", 0.09F)).withShaderDefine("CLOUD_AMBIENT", tune("cloudAmbient", 1.0F)).withShaderDefine("CLOUD_SUNSET_DEEPEN", tune("cloudSunsetDeepen", 1.6F)).withShaderDefine("CLOUD_VOXEL_PUFF_PCT", (int)tune("cloudPuff", 34.0F)).withShaderDefine("CLOUD_VOXEL_ROUND_PCT", (int)tune("cloudRound", 48.0F)).withShaderDefine("CLOUD_VOXEL_LOBE_PCT", (int)tune("cloudLobe", 22.0F)).withShaderDefine("CLOUD_VOXEL_LOBE_FREQ", tune("cloudLobeFreq", 1.9F)).withShaderDefine("CLOUD_VOXEL_SMOOTH", (int)tune("cloudSmooth", 1.0F)).withShaderDefine("CLOUD_VOXEL_SMOOTH_W", tune("cloudSmoothW", 0.5F)).withShaderDefine("CLOUD_VOXEL_SMOOTH_LEVEL", tune("cloudSmoothLevel", 0.5F)).withShaderDefine("CLOUD_VOXEL_PILLOW", tune("cloudPillow", 0.55F)).withShaderDefine("CLOUD_VOXEL_PILLOW_BASE", tune("cloudPillowBase", 0.0F)).withShaderDefine("CLOUD_VOXEL_HARD", (int)tune("cloudHard", 1.0F)).withShaderDefine("CLOUD_SHADOWS", (int)tune("cloudShadows", 0.0F)).withShaderDefine("CLOUD_SHADOW_MIN", tune("cloudShadowMin", 0.35F)).withShaderDefine("CLOUD_SHADOW_SOFT", (int)tune("cloudShadowSoft", 1.0F)).withShaderDefine("CLOUD_SHADOW_STORM", tune("cloudShadowStorm", 0.05F)).withShaderDefine("CLOUD_HARD_LEVELS", (int)tune("cloudHardLevels", 3.0F)).withShaderDefine("CLOUD_HARD_LEVEL_GAIN", tune("cloudHardLevelGain", 7.0F)).withShaderDefine("CLOUD_HARD_GROW", tune("cloudHardGrow", 0.02F)).withShaderDefine("VT_CLOUD_COLUMN_OD", (int)tune("cloudColumnOd", 1.0F)).withShaderDefine("CLOUD_HARD_ROUND", tune("cloudHardRound", 3.0F)).withShaderDefine("CLOUD_HARD_EDGE", tune("cloudHardEdge", 1.2F)).withShaderDefine("CLOUD_HARD_OD_MUL", tune("cloudHardOd", 1.0F)).withShaderDefine("CLOUD_HARD_SURFACE", (int)tune("cloudHardSurface", 0.0F)).withShaderDefine("CLOUD_HARD_LOBE", tune("cloudHardLobe", 0.0F)).withShaderDefine("CLOUD_HARD_LOBE_FREQ", tune("cloudHardLobeFreq", 0.11F)).withShaderDefine("CLOUD_VOXEL_LOBE_OCT", (int)tune("cloudLobeOct", 2.0F)).withShaderDefine("CLOUD_VOXEL", (int)tune("voxelClouds", 1.0F)).withShaderDefine("CLOUD_VOXEL_OD", tune("cloudOpacity", 9.0F)).withShaderDefine("CLOUD_VOXEL_BILLOW_ON", (int)tune("cloudBillowOn", 1.0F)).withShaderDefine("CLOUD_VOXEL_BILLOW", tune("cloudBillow", 0.35F)).withShaderDefine("CLOUD_VOXEL_OCT0_PCT", (int)tune("cloudOct0", 68.0F)).withShaderDefine("CLOUD_VOXEL_OCT1_PCT", (int)tune("cloudOct1", 24.0F)).withShaderDefine("CLOUD_VOXEL_OCT2_PCT", (int)tune("cloudOct2", 8.0F)).withShaderDefine("CLOUD_VOXEL_BLOB", tune("cloudBlob", 6.0F)).withShaderDefine("CLOUD_VOXEL_SOFT", tune("cloudSoft", 9.0F)).withShaderDefine("CLOUD_VOXEL_THICK_BLOCKS", tune("cloudThick", 24.0F)).withShaderDefine("CLOUD_HORIZON_FRINGE", tune("cloudHorizonFringe", 0.026F));
    }

    private static RenderPipeline.Builder shadowRes(RenderPipeline.Builder b) {
        // The atlas size is passed as a float define even though it is a texture size.
        return b.withShaderDefine("SHADOW_ATLAS_RES", (float)GBuffer.SHADOW_ATLAS_SIZE).withShaderDefine("VT_CASCADE_RES_FROM_ATLAS", (int)tune("cascadeResFromAtlas", 1.0F)).withShaderDefine("VT_SHADOW_PANCAKE", (int)tune("shadowPancake", 1.0F));
    }

    private static RenderPipeline.Builder lightingPair(RenderPipeline.Builder b) {
        // The LABPBR and LABPBR_MAPS values here come from the same helpers that labpbr() uses, so
        // lighting and material passes agree, provided they are built under the same settings.
        return b.withShaderDefine("VT_ENTITY_RT_MASK", (int)tune("entityRtMask", 1.0F)).withShaderDefine("VT_FAR_WATER_DECK", (int)tune("farWaterDeck", 1.0F)).withShaderDefine("VT_FAR_WATER_GROUND", (int)tune("farWaterGround", 1.0F)).withShaderDefine("WATER_REFLECT_GROUND_PCT", (int)tune("waterReflectGround", 0.0F)).withShaderDefine("WATER_REFLECT_CLOUDS", (int)tune("waterClouds", 1.0F)).withShaderDefine("VT_AMBIENT_V2", (int)tune("ambientModel", 1.0F)).withShaderDefine("VT_GI_CONF_RAMP", tune("giConfRamp", 8.0F)).withShaderDefine("VT_AO_EMIT_PEAK", tune("aoEmitPeak", 0.78F)).withShaderDefine("VT_DIM_BAKED_AO", dimBakedAo()).withShaderDefine("VT_CLOUD_INDIRECT", (int)tune("cloudIndirect", 1.0F)).withShaderDefine("VT_CLOUD_SHADOW_MOON", (int)tune("cloudShadowMoon", 1.0F)).withShaderDefine("AMBIENT_AO_STRENGTH", tune("aoStrength", 1.0F)).withShaderDefine("VT_UW_BOUNCE", (int)tune("uwBounce", 1.0F)).withShaderDefine("VT_RT_FILTER_PAIR", (int)tune("rtFilterPair", 1.0F)).withShaderDefine("VT_DECK_ROUGH_SKIP", (int)tune("deckRoughSkip", 1.0F)).withShaderDefine("VT_SSR_DIM_ENV", (int)tune("ssrDimEnv", 1.0F)).withShaderDefine("VT_SSR_IN_LIGHTING", ssrInLighting()).withShaderDefine("LABPBR", labpbrOn()).withShaderDefine("LABPBR_MAPS", labpbrMaps());
    }

    /**
     * kind 0 adds only defines and no bind group. kind 1 reads terrain maps, and any other nonzero
     * kind reads entity maps. A bind group is added only while maps are wanted.
     */
    private static RenderPipeline.Builder labpbr(RenderPipeline.Builder b, int kind) {
        RenderPipeline.Builder t = b.withShaderDefine("LABPBR", labpbrOn()).withShaderDefine("LABPBR_MAPS", labpbrMaps()).withShaderDefine("LABPBR_NORMAL_STRENGTH", tune("labpbrNormal", 1.0F)).withShaderDefine("LABPBR_POM", (int)tune("labpbrPom", 1.0F)).withShaderDefine("LABPBR_POM_DEPTH", tune("labpbrPomDepth", 0.25F)).withShaderDefine("LABPBR_POM_STEPS", (int)tune("labpbrPomSteps", 32.0F)).withShaderDefine("LABPBR_EMISSION", tune("labpbrEmission", 1.0F)).withShaderDefine("LABPBR_METALS", (int)tune("labpbrMetals", 1.0F)).withShaderDefine("LABPBR_SSS", tune("labpbrSss", 0.3F)).withShaderDefine("LABPBR_WET_SATURATION", tune("labpbrWetSaturation", 0.35F)).withShaderDefine("LABPBR_DERIVED_EMISSION", (int)tune("labpbrDerivedEmission", 1.0F));
        // labpbrMaps() runs here a second time after the define above, so it records the flag
        // again.
        if (kind != 0 && labpbrMaps() != 0) {
            return kind == 1 ? t.withBindGroupLayout(GalneFenBindGroups.LABPBR_TERRAIN_READ) : t.withBindGroupLayout(GalneFenBindGroups.LABPBR_ENTITY_READ);
        } else {
            return t;
        }
    }

    private static int labpbrOn() {
        // Any nonzero value turns LabPBR on, including negative values.
        return tune("labpbr", 1.0F) != 0.0F ? 1 : 0;
    }

    /**
     * Every call records its result in labpbrMapsBuilt, so the flag reflects the most recent
     * pipeline that was built, not the current settings. Each define and bind-group choice that
     * calls this method updates it.
     */
    private static int labpbrMaps() {
        boolean on = labpbrMapsWanted();
        labpbrMapsBuilt = on;
        return on ? 1 : 0;
    }

    /**
     * Recomputes the answer from current settings without touching labpbrMapsBuilt. Comparing it
     * with labpbrMapsBuilt() shows whether built pipelines are stale.
     */
    public static boolean labpbrMapsWanted() {
        return labpbrOn() != 0 && LabPbrMaps.present();
    }

    public static boolean labpbrMapsBuilt() {
        return labpbrMapsBuilt;
    }

    /**
     * Only kind 0 can enable glass PBR, and it needs the maps too. Calling labpbrMaps() also
     * updates labpbrMapsBuilt as a side effect.
     */
    private static int glassPbr(int kind) {
        return kind == 0 && labpbrMaps() != 0 && tune("glassPbr", 1.0F) != 0.0F ? 1 : 0;
    }

    private static int ssrInLighting() {
        // The id is lowercased but the disabled names are not, so a name with capital letters
        // never matches. Any substring counts, so a short name such as "ssr" disables it.
        String path = id("pipeline/galnefen_ssr").toString().toLowerCase(Locale.ROOT);
        boolean disabled = PipelineStatus.disabledNames().stream().anyMatch(path::contains);
        // All three conditions must hold. GBuffer.SSR_REUSE is read at build time, so changing it
        // later has no effect until the pipelines are rebuilt.
        return GBuffer.SSR_REUSE && !disabled && tune("ssrInLighting", 1.0F) != 0.0F ? 1 : 0;
    }

    private static RenderPipeline.Builder postLook(RenderPipeline.Builder b) {
        // The single "lensFovClamp" setting drives both VT_LENS_FOV_CLAMP and VT_WX_FOV_CLAMP, so
        // the two always match.
        return b.withShaderDefine("VT_LENS_STEADY", (int)tune("lensSteady", 1.0F)).withShaderDefine("VT_BOB_MIN_DIST", tune("bobMinDist", 4.0F)).withShaderDefine("VT_PURKINJE", (int)tune("purkinje", 1.0F)).withShaderDefine("VT_PURKINJE_STRENGTH", tune("purkinjeStrength", 0.7F)).withShaderDefine("VT_PURKINJE_GATE", (int)tune("purkinjeGate", 1.0F)).withShaderDefine("VT_CA", (int)tune("chromaticAberration", 1.0F)).withShaderDefine("VT_CA_STRENGTH", tune("caStrength", 0.8F)).withShaderDefine("VT_VIGNETTE_STRENGTH", tune("vignetteStrength", 0.35F)).withShaderDefine("VT_FLARE", (int)tune("flare", 1.0F)).withShaderDefine("VT_FLARE_STRENGTH", tune("flareStrength", 0.055F)).withShaderDefine("VT_FLARE_DIM_GATE", (int)tune("flareDimGate", 1.0F)).withShaderDefine("VT_FLARE_CLOUD_GATE", (int)tune("flareCloudGate", 1.0F)).withShaderDefine("SHARPEN_STRENGTH", tune("sharpen", 0.24F)).withShaderDefine("VT_SATURATION", tune("saturation", 1.0F)).withShaderDefine("VT_LENS_FOV_CLAMP", (int)tune("lensFovClamp", 1.0F)).withShaderDefine("VT_WX_FOV_CLAMP", (int)tune("lensFovClamp", 1.0F)).withShaderDefine("VT_WX_EYE_SOFT", (int)tune("rainEyeSoft", 1.0F)).withShaderDefine("VT_WX_LENS", (int)tune("lensRain", 1.0F)).withShaderDefine("VT_WX_SCENE_LIT", (int)tune("precipSceneLit", 1.0F)).withShaderDefine("VT_DOF_STRENGTH", tune("dofStrength", 1.0F)).withShaderDefine("VT_RING_FADE", (int)tune("ringFade", 1.0F)).withShaderDefine("VT_RING_FADE_WIDTH", tune("ringFadeWidth", 0.1F)).withShaderDefine("VT_GRADE_RING_SKY", (int)tune("gradeRingSky", 1.0F)).withShaderDefine("VT_GRADE_SKY_DAY_GATE", (int)tune("gradeSkyDayGate", 1.0F)).withShaderDefine("VT_GRADE_SAFE_OPS", (int)tune("gradeSafeOps", 1.0F)).withShaderDefine("EXPOSURE_KEY", tune("exposureKey", 0.14F)).withShaderDefine("EXPOSURE_DARK_EV", tune("darkEv", -7.0F)).withShaderDefine("EXPOSURE_NIGHT_KEY_SCALE", tune("nightKey", 0.07F)).withShaderDefine("EXPOSURE_CAVE_KEY_SCALE", tune("caveKey", 0.34F)).withShaderDefine("EXPOSURE_NETHER_KEY_SCALE", tune("netherKey", 0.22F)).withShaderDefine("EXPOSURE_MAX", tune("exposureMax", 14.0F)).withShaderDefine("EXPOSURE_VANILLA_BRIGHTNESS", (int)tune("vanillaBrightness", 1.0F)).withShaderDefine("EXPOSURE_BRIGHTNESS_STOPS", tune("brightnessStops", 1.0F));
    }

    // Copies the numeric defines and the flags of another pipeline onto the builder.
    private static RenderPipeline.Builder copyDefines(RenderPipeline.Builder b, RenderPipeline vanilla) {
        for (Map.Entry en : (Set<Map.Entry>) (Set) vanilla.getShaderDefines().values().entrySet()) {
            // Trimmed because surrounding whitespace would fail both the pattern and the parse.
            String v = ((String)en.getValue()).trim();

            try {
                // The integer test runs first so that "3" stays an int define and is not turned
                // into 3.0. An integer too large for int matches this pattern, but parseInt
                // throws, so that define is skipped rather than copied as a float.
                if (v.matches("-?\\d+")) {
                    b.withShaderDefine((String)en.getKey(), Integer.parseInt(v));
                } else {
                    // Covers decimals and exponents such as "1.5" or "1e3". Text that is not a
                    // number throws and is skipped.
                    b.withShaderDefine((String)en.getKey(), Float.parseFloat(v));
                }
            } catch (NumberFormatException ignored) {
                // non-numeric values are skipped
            }
        }

        // Flags carry no value and are copied as they are, after the numeric defines.
        for (String flag : (Set<String>) (Set) vanilla.getShaderDefines().flags()) {
            b.withShaderDefine(flag);
        }

        return b;
    }
}
