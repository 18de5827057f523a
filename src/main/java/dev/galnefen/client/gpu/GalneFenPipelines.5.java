package dev.galnefen.client.gpu;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class GalneFenPipelines {
    public static RenderPipeline SSAO;
    public static RenderPipeline SSAO_DEPTH;
    public static RenderPipeline SCREENSPACE_SHADOW;
    public static RenderPipeline POST_VANILLA;
    public static RenderPipeline LIGHTING;
    public static RenderPipeline VOLUMETRIC;
    public static RenderPipeline VOLUMETRIC_COOL;
    public static RenderPipeline SSR;
    public static RenderPipeline BLOOM_DOWN;
    public static RenderPipeline BLOOM_UP;
    public static RenderPipeline BLOOM_UP_FOLD;
    public static RenderPipeline TAA;
    public static RenderPipeline RT_DENOISE;
    public static RenderPipeline RT_DENOISE_GI;
    public static RenderPipeline RT_DENOISE_PAIR;
    public static RenderPipeline RT_DENOISE_DEPTH;
    public static RenderPipeline VOLUMETRIC_DENOISE;
    public static RenderPipeline VOLUMETRIC_APPLY;
    public static RenderPipeline FINAL_COMPOSITE;
    public static RenderPipeline FINAL_COMPOSITE_HDR;
    public static RenderPipeline FINAL_COMPOSITE_SCALED;
    public static RenderPipeline BOB_WARP;
    public static RenderPipeline LUM_SEED;
    public static RenderPipeline LUM_REDUCE;
    public static RenderPipeline LUM_ADAPT;
    public static RenderPipeline LUM_ADAPT_FOLD;
    public static RenderPipeline HAND_METER;
    public static RenderPipeline HAND_TONE;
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
    public static RenderPipeline WATER_RT_RESOLVE;
    public static RenderPipeline WATER_RT_RESOLVE_CAUSTIC;
    public static RenderPipeline WATER_RT_HITPREP;
    public static RenderPipeline WATER_CAUSTICS;
    public static RenderPipeline WATER_CAUSTIC_EYE;
    public static RenderPipeline CLOUDS;
    public static RenderPipeline CLOUD_MERGE;
    public static RenderPipeline HYBRID;
    public static RenderPipeline PARTICLE_DEPTH;
    public static RenderPipeline PARTICLE_DEPTH_ONLY;
    public static RenderPipeline PARTICLE_DEPTH_MOTION;

    public static final RenderPipeline[] SHADOW_TRANSLUCENT = new RenderPipeline[4];
    public static final RenderPipeline[] SHADOW_SOLID = new RenderPipeline[4];
    public static final RenderPipeline[] SHADOW_CUTOUT = new RenderPipeline[4];
    public static final RenderPipeline[] SHADOW_ENTITY = new RenderPipeline[4];
    public static final RenderPipeline[] SHADOW_ENTITY_GLINT_SPECIAL = new RenderPipeline[4];
    public static final RenderPipeline[] SHADOW_ENTITY_BLOCK = new RenderPipeline[4];
    public static RenderPipeline WATER;
    public static RenderPipeline WATER_NODEPTH;
    public static RenderPipeline WATER_BEHIND;
    public static RenderPipeline TERRAIN_SOLID;
    public static RenderPipeline LOD_TERRAIN;
    public static RenderPipeline LOD_TERRAIN_CUTOUT;
    public static RenderPipeline LOD_TERRAIN_SOLID;
    public static RenderPipeline TERRAIN_CUTOUT;
    public static RenderPipeline ENTITY_GBUFFER;
    public static RenderPipeline ENTITY_GBUFFER_EMISSIVE;
    public static RenderPipeline LIGHTNING_GBUFFER;
    public static RenderPipeline PORTAL_GBUFFER;
    public static RenderPipeline WATER_MASK_DEPTH;
    public static RenderPipeline ENTITY_GBUFFER_GLINT_SPECIAL;
    public static RenderPipeline ENTITY_GBUFFER_GLINT;
    public static RenderPipeline ENTITY_GBUFFER_BLOCK;

    private static int generation = 0;
    // Set with -Drockstarshaders.lod.coreFatal=true
    private static final boolean LOD_CORE_FATAL;

    static {
        // rebuild() runs before LOD_CORE_FATAL is assigned, so any read of that flag during
        // rebuild() sees the default false.
        rebuild();
        // Boolean.getBoolean is true only when the system property equals "true", ignoring case. A
        // missing property gives false.
        LOD_CORE_FATAL = Boolean.getBoolean("galnefen.lod.coreFatal");
    }

    /**
     * The counter is only read here. It starts at 0.
     */
    public static int generation() { return generation; }

    /**
     * For every static pipeline field, swaps in the freshly built pipeline
     * with the same location when its defines, shaders and bind group
     * layouts match; returns the old pipelines that had no such match.
     */
    public static List<RenderPipeline> keepUnchanged(
        Map<String, RenderPipeline> fresh,
        Set<RenderPipeline> cached
    ) {
        // Null fields and null array slots never reach this list, so it holds only existing
        // pipelines that found no equal fresh one.
        List<RenderPipeline> replaced = new ArrayList<>();
        try {
            for (Field f : GalneFenPipelines.class.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers())) continue;
                if (f.getType() == RenderPipeline.class) {
                    // A final field cannot be reassigned here, so a final single pipeline is
                    // neither swapped nor reported as replaced.
                    if (Modifier.isFinal(f.getModifiers())) continue;
                    RenderPipeline old = (RenderPipeline) f.get(null);
                    RenderPipeline keep = sameAs(old, fresh, cached);
                    // On a match the field now points at the fresh instance. Without a match the
                    // field keeps the old pipeline, and that pipeline is also reported as
                    // replaced.
                    if (keep != null) f.set(null, keep);
                    else if (old != null) replaced.add(old);
                } else if (f.getType() == RenderPipeline[].class) {
                    RenderPipeline[] arr = (RenderPipeline[]) f.get(null);
                    if (arr == null) continue;
                    for (int i = 0; i < arr.length; i++) {
                        RenderPipeline keep = sameAs(arr[i], fresh, cached);
                        if (keep != null) arr[i] = keep;
                        else if (arr[i] != null) replaced.add(arr[i]);
                    }
                }
            }
        } catch (IllegalAccessException e) {
            // Reflection access failing aborts the whole pass. Fields already swapped stay
            // swapped.
            throw new IllegalStateException("could not compare pipelines for an in-place apply", e);
        }
        return replaced;
    }

    private static RenderPipeline sameAs(
        RenderPipeline old,
        Map<String, RenderPipeline> fresh,
        Set<RenderPipeline> cached
    ) {
        if (old == null) return null;
        // Matching is by location string, so two pipelines that share a location resolve to the
        // same fresh entry.
        RenderPipeline match = fresh.get(old.getLocation().toString());
        // A fresh pipeline counts only if it is also in the cached set; a fresh pipeline outside
        // that set is never swapped in, even when its defines, shaders and layouts are identical.
        if (match == null || !cached.contains(match)) return null;
        // All three of defines, shaders and bind group layouts must compare equal; any one
        // difference puts the old pipeline on the replaced list instead.
        return match.getShaderDefines().equals(old.getShaderDefines())
            && match.getShaders().equals(old.getShaders())
            && match.getBindGroupLayouts().equals(old.getBindGroupLayouts())
            ? match : null;
    }

    /**
     * A new array is built on every call, so callers may change it freely.
     */
    public static RenderPipeline[] core() {
        // The flag decides whether the two LOD terrain pipelines join the core list. It is fixed
        // once the class has loaded.
        if (!LOD_CORE_FATAL) {
            // LOD pipelines are left out of the core list unless coreFatal is set.
            return new RenderPipeline[] {
                    TERRAIN_SOLID, TERRAIN_CUTOUT,
                    LIGHTING, HYBRID, FINAL_COMPOSITE
            };
        }
        return new RenderPipeline[] {
                TERRAIN_SOLID, TERRAIN_CUTOUT,
                LOD_TERRAIN, LOD_TERRAIN_CUTOUT,
                LIGHTING, HYBRID, FINAL_COMPOSITE
        };
    }

    public static RenderPipeline[] all() {
        // List.of throws NullPointerException on a null element. Every pipeline named here must
        // therefore be set before all() is called.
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
        // Collections.addAll and add accept nulls, so unset slots in the shadow arrays and the
        // pipelines added one at a time pass through as nulls.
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
        Collections.addAll(list, new RenderPipeline[] { PARTICLE_DEPTH_ONLY, RT_DENOISE_PAIR, RT_DENOISE_DEPTH });
        Collections.addAll(list, new RenderPipeline[] { PARTICLE_DEPTH_MOTION });
        Collections.addAll(list, new RenderPipeline[] { LUM_ADAPT_FOLD, BLOOM_UP_FOLD });
        // Pipelines reachable from more than one field appear once per field, so duplicates are
        // possible. With 4-slot shadow arrays, the six arrays add 24 entries.
        return list.toArray(new RenderPipeline[0]);
    }
}
