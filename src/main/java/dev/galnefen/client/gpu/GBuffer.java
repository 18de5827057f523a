package dev.galnefen.client.gpu;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import dev.galnefen.client.rt.RtUpscale;

import java.util.ArrayList;
import java.util.List;

import org.joml.Vector4f;

public final class GBuffer implements AutoCloseable {

    /**
     * These values are passed as the usage argument to createTexture.
     */
    public static final int USAGE_RT = 12;
    public static final int USAGE_RT_COPYABLE = 14;

    /** Shadow atlas edge length in texels: 2048 or 4096. Override with -Dgalnefen.shadowAtlas (default 4096). */
    public static final int SHADOW_ATLAS_SIZE = atlasSize();

    /**
     * Froxel fog grid: tiles in X/Y and slices in view depth between {@link #RT_FOG_NEAR} and
     * {@link #RT_FOG_FAR}. The volume is a 2D texture with the slices stacked in height, so its
     * height is {@code TILES_H * SLICES}.
     */
    public static final int RT_FOG_TILES_W = 96;
    public static final int RT_FOG_TILES_H = 54;
    public static final int RT_FOG_SLICES = 48;
    public static final float RT_FOG_NEAR = 1.0f;
    public static final float RT_FOG_FAR = 160.0f;
    private static int atlasSize() {
        // Anything up to 2048 selects 2048, everything else 4096.
        return Integer.getInteger("galnefen.shadowAtlas", 4096) <= 2048 ? 2048 : 4096;
    }

    /** Owned texture plus its default view; close() disposes both. */
    public static final class Target implements AutoCloseable {
        public final String name;
        public final GpuFormat format;
        public final GpuTexture texture;
        public final GpuTextureView view;

        Target(String name, GpuFormat format, GpuTexture texture, GpuTextureView view) {
            this.name = name;
            this.format = format;
            this.texture = texture;
            this.view = view;
        }

        public int width() {
            return texture.getWidth(0);
        }

        public int height() {
            return texture.getHeight(0);
        }

        @Override
        public void close() {
            // The view is closed before the texture it was created from.
            view.close();
            texture.close();
        }
    }

    private final List<Target> owned = new ArrayList<>();
    private int width;
    private int height;

    public Target albedo;
    public Target normalMat;
    public Target lightEmis;
    public Target motion;
    public Target depth;
    public Target glassDepth;
    public Target refractOffset;
    public Target sceneHdr;
    public Target sceneHdrAlt;
    public Target volumetric;
    public Target volumetricAccum;
    /** Ping-pong companion to {@link #volumetricAccum}. */
    public Target volumetricHistory;
    public Target cloudsHalf;
    /** Ping-pong companion to {@link #cloudsHalf}. */
    public Target cloudsHalfPrev;
    /** Half-res caustics accumulation target. */
    public Target causticsAccum;
    /** Ping-pong companion to {@link #causticsAccum}, same half-res RGBA16F allocation. */
    public Target causticsHistory;
    /** Half-res caustics target. */
    public Target causticsHalf;
    /** TAA history/current ping-pong pair. */
    public Target taaHistory;
    public Target taaCurrent;
    public Target ao;
    /** Full-res R8 contact shadow. */
    public Target contactShadow;
    /** Present-size RGBA8 scene copy. */
    public Target sceneCopy;
    public Target depthCopy;
    /** Opaque-stage vanilla depth snapshot. */
    public Target vanillaDepthOpaque;
    /** Pre-particle vanilla depth snapshot. */
    public Target vanillaDepthPreParticle;
    public Target sceneHdrCopy;

    /**
     * SSR reuse targets, allocated only when {@link #SSR_REUSE} is on; null otherwise.
     * FP16 formats when {@link #SSR_REUSE_HALF} is on, FP32 otherwise.
     */
    public Target rtMaskFiltered;
    public Target rtIndirectFiltered;
    /** Quarter-res seam targets. */
    public Target seamNear;
    public Target seamFar;
    public Target seamNear2;
    public Target seamFar2;
    
    /**
     * Any value other than the exact string "false", including no property at all, turns reuse on.
     */
    public static final boolean SSR_REUSE = !"false".equals(System.getProperty("galnefen.ssrReuse"));
    /**
     * Half precision can only be on when reuse itself is on.
     */
    public static final boolean SSR_REUSE_HALF = SSR_REUSE
            && !"false".equals(System.getProperty("galnefen.ssrReuseHalf"));
    public Target waterSurface;

    /** Bloom mip chain from half res downward ({@link #BLOOM_MIPS} levels). */
    public final List<Target> bloomMips = new ArrayList<>();

    public static final int BLOOM_MIPS = 5;

    /** Shadow atlas depth target (D32). */
    public Target shadowAtlas;
    /** Shadow tint companion to {@link #shadowAtlas}, same size. */
    public Target shadowTint;

    /** RT shadow mask (RG8_UNORM). */
    public Target rtShadow;
    /** RT shadow accumulation / history ping-pong pair. */
    public Target rtShadowAccum;
    public Target rtShadowHistory;
    /** RT indirect accumulation / history ping-pong pair. */
    public Target rtIndirectAccum;
    public Target rtIndirectHistory;
    /** Only allocated while {@link RtUpscale#enabled()}; null otherwise. */
    public Target upscaleSource;
    public Target reflectRequest;
    public Target rtReflection;
    public Target rtIndirect;
    /** Froxel fog volume (RG8_UNORM); slice z owns rows [z*TILES_H .. (z+1)*TILES_H). */
    public Target rtFogVolume;

    /** Auto-exposure luminance reduction sizes. */
    public static final int LUM_SEED_SIZE = 64;
    public static final int LUM_MID_SIZE = 8;
    
    public Target causticEye;
    public Target lumSeed;
    public Target lumMid;
    public Target lumFinal;
    /** Auto-exposure ping-pong pair (1x1). */
    public Target exposureA;
    public Target exposureB;

    /**
     * {@code width/height} is the internal render size; {@code presentW/presentH} the present size
     * it is upscaled into (equal in native mode).
     */
    private int presentW, presentH;

    /**
     * This is the internal render size, which is 0 before the first valid resize and after
     * close().
     */
    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    public int presentWidth() {
        return presentW;
    }

    public int presentHeight() {
        return presentH;
    }

    /** Native path: present == internal == {@code width x height}. */
    public void resize(int width, int height) {
        resize(width, height, width, height);
    }

    /**
     * {@code width x height} is the internal render size, {@code presentW x presentH} the present
     * size. No-op when both pairs are unchanged and the targets exist, or when any size is not positive.
     */
    public void resize(int width, int height, int presentW, int presentH) {
        // Both size pairs must match and albedo must exist to skip. After close() or a dispose the
        // fields are null, so a call with the same sizes still reallocates everything.
        if (width == this.width && height == this.height
                && presentW == this.presentW && presentH == this.presentH && albedo != null) {
            return;
        }
        // This check comes after the equality test. With a non-positive size the existing targets,
        // sizes and exposure stay exactly as they were.
        if (width <= 0 || height <= 0 || presentW <= 0 || presentH <= 0) {
            return;
        }
        // Lift exposureA/B out across the dispose so a resize keeps the current exposure.
        // Opt-out: -Dgalnefen.exposure.keepOnResize=false.
        Target keptA = null, keptB = null;
        // Both exposure targets must be present to be kept. Taking them out of owned is what stops
        // disposeTargets from closing them. They are 1x1, so they do not depend on the new render
        // size.
        if (KEEP_EXPOSURE_ON_RESIZE && exposureA != null && exposureB != null) {
            keptA = exposureA;
            keptB = exposureB;
            owned.remove(keptA);
            owned.remove(keptB);
        }
        // This also nulls exposureA/B and every other field, so the kept targets survive only
        // through keptA/keptB.
        disposeTargets();
        this.width = width;
        this.height = height;
        this.presentW = presentW;
        this.presentH = presentH;

        GpuDevice device = RenderSystem.getDevice();
        GpuFormat depthFormat = GalneFenCaps.get().depthFormat();

        albedo       = alloc(device, "galnefen/gb0_albedo",   GpuFormat.RGBA8_UNORM,  width, height, USAGE_RT);
        normalMat    = alloc(device, "galnefen/gb1_normal",   GpuFormat.RGBA16_FLOAT, width, height, USAGE_RT);
        lightEmis    = alloc(device, "galnefen/gb2_light",    GpuFormat.RGBA8_UNORM,  width, height, USAGE_RT);
        motion       = alloc(device, "galnefen/gb3_motion",   GpuFormat.RG16_FLOAT,   width, height, USAGE_RT);
        glassDepth   = alloc(device, "galnefen/glass_depth",  GpuFormat.RG16_FLOAT,   width, height, 13);
        refractOffset = alloc(device, "galnefen/refract_offset", GpuFormat.RG16_FLOAT, width, height, 13);
        depth        = alloc(device, "galnefen/depth",        depthFormat,          width, height, USAGE_RT_COPYABLE);
        sceneHdr     = alloc(device, "galnefen/scene_hdr",    GpuFormat.RGBA16_FLOAT, width, height, USAGE_RT_COPYABLE);
        sceneHdrAlt  = alloc(device, "galnefen/scene_hdr_alt", GpuFormat.RGBA16_FLOAT, width, height, USAGE_RT_COPYABLE);
        taaHistory   = alloc(device, "galnefen/taa_history",  GpuFormat.RGBA16_FLOAT, width, height, 13);
        taaCurrent   = alloc(device, "galnefen/taa_current",  GpuFormat.RGBA16_FLOAT, width, height, 13);
        // Integer halving rounds down, e.g. 1921x1081 gives 960x540. Math.max keeps a 1x1 minimum
        // for sizes of 1.
        int aoW = Math.max(1, width / 2);
        int aoH = Math.max(1, height / 2);
        ao           = alloc(device, "galnefen/ao",           GpuFormat.R8_UNORM,     aoW,   aoH,    13);
        contactShadow = alloc(device, "galnefen/contact_shadow", GpuFormat.R8_UNORM, width, height, 13);
        depthCopy    = alloc(device, "galnefen/depth_copy",   depthFormat,            width, height, 13);
        vanillaDepthOpaque   = alloc(device, "galnefen/vanilla_depth_opaque",   depthFormat, width, height, 13);
        vanillaDepthPreParticle = alloc(device, "galnefen/vanilla_depth_pre_particle", depthFormat, width, height, 13);
        sceneHdrCopy = alloc(device, "galnefen/scene_hdr_copy", GpuFormat.RGBA16_FLOAT, width, height, 13);

        // SSR reuse targets, only allocated when SSR_REUSE is on. FP16 unless
        // -Dgalnefen.ssrReuseHalf=false selects FP32.
        if (SSR_REUSE) {
            rtMaskFiltered = alloc(device, "galnefen/rt_mask_filtered",
                    SSR_REUSE_HALF ? GpuFormat.RG16_FLOAT : GpuFormat.RG32_FLOAT, width, height, USAGE_RT);
            rtIndirectFiltered = alloc(device, "galnefen/rt_indirect_filtered",
                    SSR_REUSE_HALF ? GpuFormat.RGBA16_FLOAT : GpuFormat.RGBA32_FLOAT, width, height, USAGE_RT);
        }
        waterSurface = alloc(device, "galnefen/water_surface", GpuFormat.RGBA32_FLOAT, width, height, 13);
        // Sized to the present resolution, not the internal one.
        sceneCopy    = alloc(device, "galnefen/scene_copy",   GpuFormat.RGBA8_UNORM,  presentW, presentH, 13);

        // Half-res volumetric targets; the accum/history pair starts cleared.
        int halfW = Math.max(1, width / 2);
        int halfH = Math.max(1, height / 2);
        volumetricAccum = alloc(device, "galnefen/volumetric_accum", GpuFormat.RGBA16_FLOAT, halfW, halfH, 13);
        volumetricHistory = alloc(device, "galnefen/volumetric_history", GpuFormat.RGBA16_FLOAT, halfW, halfH, 13);
        // Each clear creates its own encoder. The fresh targets are cleared so the first frame
        // does not read undefined history.
        device.createCommandEncoder().clearColorTexture(volumetricAccum.texture, new Vector4f(0, 0, 0, 0));
        device.createCommandEncoder().clearColorTexture(volumetricHistory.texture, new Vector4f(0, 0, 0, 0));
        volumetric = alloc(device, "galnefen/volumetric_half", GpuFormat.RGBA16_FLOAT, halfW, halfH, 13);

        // For example, 1920x1080 gives 480x270.
        int quarterW = Math.max(1, width / 4);
        int quarterH = Math.max(1, height / 4);
        seamNear      = alloc(device, "galnefen/seam_near",      GpuFormat.RGBA16_FLOAT, quarterW, quarterH, USAGE_RT);
        seamFar       = alloc(device, "galnefen/seam_far",       GpuFormat.RGBA16_FLOAT, quarterW, quarterH, USAGE_RT);
        seamNear2     = alloc(device, "galnefen/seam_near2",     GpuFormat.RGBA16_FLOAT, quarterW, quarterH, USAGE_RT);
        seamFar2      = alloc(device, "galnefen/seam_far2",      GpuFormat.RGBA16_FLOAT, quarterW, quarterH, USAGE_RT);
        
        // Cloud targets are divided by -Dgalnefen.cloudRes (default 1, at least 1).
        int cloudRes = Math.max(1, Integer.getInteger("galnefen.cloudRes", 1));
        int cloudW = Math.max(1, width / cloudRes);
        int cloudH = Math.max(1, height / cloudRes);
        cloudsHalf      = alloc(device, "galnefen/clouds_half",      GpuFormat.RGBA16_FLOAT, cloudW, cloudH, 13);
        cloudsHalfPrev  = alloc(device, "galnefen/clouds_half_prev", GpuFormat.RGBA16_FLOAT, cloudW, cloudH, 13);
        // The cloud pair starts with alpha 1, unlike the volumetric and caustics pairs, which
        // start at all zeros.
        device.createCommandEncoder().clearColorTexture(cloudsHalf.texture, new Vector4f(0, 0, 0, 1));
        device.createCommandEncoder().clearColorTexture(cloudsHalfPrev.texture, new Vector4f(0, 0, 0, 1));

        causticsHalf = alloc(device, "galnefen/caustics_half", GpuFormat.RGBA16_FLOAT, halfW, halfH, 13);
        causticsAccum = alloc(device, "galnefen/caustics_accum", GpuFormat.RGBA16_FLOAT, halfW, halfH, 13);
        causticsHistory = alloc(device, "galnefen/caustics_history", GpuFormat.RGBA16_FLOAT, halfW, halfH, 13);
        device.createCommandEncoder().clearColorTexture(causticsAccum.texture, new Vector4f(0, 0, 0, 0));
        device.createCommandEncoder().clearColorTexture(causticsHistory.texture, new Vector4f(0, 0, 0, 0));

        // Bloom mip chain: half res and BLOOM_MIPS - 1 further halvings.
        bloomMips.clear();
        for (int i = 0; i < BLOOM_MIPS; ++i) {
            // Each level halves the previous one. A width of 1920 gives 960, 480, 240, 120 and 60,
            // and the minimum is 1 texel.
            int mipW = Math.max(1, width >> (i + 1));
            int mipH = Math.max(1, height >> (i + 1));
            bloomMips.add(alloc(device, "galnefen/bloom_" + i, GpuFormat.RGBA16_FLOAT, mipW, mipH, 13));
        }

        shadowAtlas = alloc(device, "galnefen/shadow_atlas", GpuFormat.D32_FLOAT, SHADOW_ATLAS_SIZE, SHADOW_ATLAS_SIZE, 13);
        shadowTint = alloc(device, "galnefen/shadow_tint", GpuFormat.RGBA8_UNORM, SHADOW_ATLAS_SIZE, SHADOW_ATLAS_SIZE, 13);
        rtShadow     = alloc(device, "galnefen/rt_shadow",     GpuFormat.RG8_UNORM,    width, height, 13);
        rtShadowAccum = alloc(device, "galnefen/rt_shadow_accum", GpuFormat.RGBA16_FLOAT, width, height, 13);
        rtShadowHistory = alloc(device, "galnefen/rt_shadow_history", GpuFormat.RGBA16_FLOAT, width, height, 13);
        rtIndirectAccum = alloc(device, "galnefen/rt_indirect_accum", GpuFormat.RGBA16_FLOAT, width, height, 13);
        rtIndirectHistory = alloc(device, "galnefen/rt_indirect_history", GpuFormat.RGBA16_FLOAT, width, height, 13);
        // The upscale source is only allocated while the upscale path is enabled.
        upscaleSource = RtUpscale.enabled()
                ? alloc(device, "galnefen/upscale_source", GpuFormat.RGBA16_FLOAT, width, height, USAGE_RT_COPYABLE)
                : null;
        rtIndirect = alloc(device, "galnefen/rt_indirect", GpuFormat.RGBA16_FLOAT, width, height, 13);
        // Shadow targets start unoccluded (white), indirect targets start empty.
        device.createCommandEncoder().clearColorTexture(rtShadow.texture, new Vector4f(1, 1, 1, 1));
        device.createCommandEncoder().clearColorTexture(rtShadowAccum.texture, new Vector4f(1, 1, 1, 1));
        device.createCommandEncoder().clearColorTexture(rtShadowHistory.texture, new Vector4f(1, 1, 1, 1));
        device.createCommandEncoder().clearColorTexture(rtIndirectAccum.texture, new Vector4f(0, 0, 0, 0));
        device.createCommandEncoder().clearColorTexture(rtIndirectHistory.texture, new Vector4f(0, 0, 0, 0));
        device.createCommandEncoder().clearColorTexture(rtIndirect.texture, new Vector4f(0, 0, 0, 0));
        reflectRequest = alloc(device, "galnefen/reflect_request", GpuFormat.RGBA16_FLOAT, width, height, USAGE_RT);
        rtReflection = alloc(device, "galnefen/rt_reflection", GpuFormat.RGBA16_FLOAT, width, height, 13);
        device.createCommandEncoder().clearColorTexture(rtReflection.texture, new Vector4f(0, 0, 0, 0));
        // All fog slices stacked in height; cleared to white.
        rtFogVolume = alloc(device, "galnefen/rt_fog_volume", GpuFormat.RG8_UNORM, RT_FOG_TILES_W,
                RT_FOG_TILES_H * RT_FOG_SLICES, 13);
        // Clearing to white matches the shadow targets' unoccluded start.
        device.createCommandEncoder().clearColorTexture(rtFogVolume.texture, new Vector4f(1, 1, 1, 1));

        causticEye = alloc(device, "galnefen/caustic_eye", GpuFormat.RGBA32_FLOAT, 6, 1, USAGE_RT);
        lumSeed = alloc(device, "galnefen/lum_seed", GpuFormat.RGBA16_FLOAT, LUM_SEED_SIZE, LUM_SEED_SIZE, 13);
        lumMid = alloc(device, "galnefen/lum_mid", GpuFormat.RGBA16_FLOAT, LUM_MID_SIZE, LUM_MID_SIZE, USAGE_RT);
        lumFinal = alloc(device, "galnefen/lum_final", GpuFormat.RGBA16_FLOAT, 1, 1, USAGE_RT_COPYABLE);
        // This early return skips the fresh exposure allocation and clear below, so it has to stay
        // the last step. Anything allocated after it would be missed on the kept path.
        if (keptA != null) {
            exposureA = keptA;
            exposureB = keptB;
            // Back into the owned list (disposeTargets already ran above).
            owned.add(keptA);
            owned.add(keptB);
            return;
        }
        // Fresh exposure targets start cleared to 0.
        exposureA = alloc(device, "galnefen/exposure_a", GpuFormat.RGBA16_FLOAT, 1, 1, 15);
        exposureB = alloc(device, "galnefen/exposure_b", GpuFormat.RGBA16_FLOAT, 1, 1, 15);
        // One encoder clears both fresh exposure targets. The kept path never reaches this, so
        // kept exposure values are not reset.
        CommandEncoder exposureClear = device.createCommandEncoder();
        exposureClear.clearColorTexture(exposureA.texture, new Vector4f(0, 0, 0, 0));
        exposureClear.clearColorTexture(exposureB.texture, new Vector4f(0, 0, 0, 0));
    }

    /** Exposure targets survive resizes; -Dgalnefen.exposure.keepOnResize=false reallocates them instead. */
    private static final boolean KEEP_EXPOSURE_ON_RESIZE = !"false".equals(System.getProperty("galnefen.exposure.keepOnResize"));
    public Target vanillaColorOpaque;

    /** Clears both exposure targets back to 0. */
    public void resetExposure() {
        GpuDevice device = RenderSystem.getDevice();
        if (exposureA != null) {
            device.createCommandEncoder().clearColorTexture(exposureA.texture, new Vector4f(0, 0, 0, 0));
        }
        if (exposureB != null) {
            device.createCommandEncoder().clearColorTexture(exposureB.texture, new Vector4f(0, 0, 0, 0));
        }
    }

    /** Clears the RT shadow, RT indirect and volumetric temporal histories. */
    public void resetTemporalHistory() {
        // A single encoder clears all six targets. Null checks let this run before the first
        // resize or after close().
        CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
        Vector4f unoccluded = new Vector4f(1, 1, 1, 1);
        Vector4f empty = new Vector4f(0, 0, 0, 0);
        // Shadow targets reset to white and indirect and volumetric targets to zero, matching
        // their clears in resize().
        if (rtShadowAccum != null) {
            encoder.clearColorTexture(rtShadowAccum.texture, unoccluded);
        }
        if (rtShadowHistory != null) {
            encoder.clearColorTexture(rtShadowHistory.texture, unoccluded);
        }
        if (rtIndirectAccum != null) {
            encoder.clearColorTexture(rtIndirectAccum.texture, empty);
        }
        if (rtIndirectHistory != null) {
            encoder.clearColorTexture(rtIndirectHistory.texture, empty);
        }
        if (volumetricAccum != null) {
            encoder.clearColorTexture(volumetricAccum.texture, empty);
        }
        if (volumetricHistory != null) {
            encoder.clearColorTexture(volumetricHistory.texture, empty);
        }
    }

    /** Swaps history and accum for both the RT shadow and the RT indirect pair. */
    public void swapRtShadow() {
        // This swaps the RT indirect pair as well, so callers must not swap that pair separately
        // in the same frame.
        Target tmp = rtShadowHistory;
        rtShadowHistory = rtShadowAccum;
        rtShadowAccum = tmp;
        Target tmpFI = rtIndirectHistory;
        rtIndirectHistory = rtIndirectAccum;
        rtIndirectAccum = tmpFI;
    }

    /** Swaps the caustics history/accum pair. */
    public void swapCaustics() {
        Target tmp = causticsHistory;
        causticsHistory = causticsAccum;
        causticsAccum = tmp;
    }

    /** Swaps the volumetric history/accum pair. */
    public void swapVolumetric() {
        Target tmp = volumetricHistory;
        volumetricHistory = volumetricAccum;
        volumetricAccum = tmp;
    }

    /** Flips the auto-exposure ping-pong pair. */
    public void swapExposure() {
        Target tmp = exposureA;
        exposureA = exposureB;
        exposureB = tmp;
    }

    /**
     * Makes sure the opaque-color snapshot matches the given texture's size and format,
     * reallocating it when it doesn't. Returns false only when no texture is given.
     */
    public boolean fitVanillaColorOpaque(com.mojang.renderpearl.api.textures.GpuTexture mainColor) {
        if (mainColor == null) {
            return false;
        }
        int w = mainColor.getWidth(0);
        int h = mainColor.getHeight(0);
        // The format is compared as well, so a same-sized source with a different format still
        // reallocates.
        if (vanillaColorOpaque != null && vanillaColorOpaque.width() == w && vanillaColorOpaque.height() == h
                && vanillaColorOpaque.format == mainColor.getFormat()) {
            return true;
        }
        if (vanillaColorOpaque != null) {
            // It is removed from owned before closing so it is never closed a second time and is
            // no longer counted in estimatedBytes().
            owned.remove(vanillaColorOpaque);
            // A failure while closing is swallowed so that the replacement is still allocated.
            try {
                vanillaColorOpaque.close();
            } catch (RuntimeException ignored) {
            }
        }
        // The snapshot takes the format of the given texture, not a fixed one.
        vanillaColorOpaque = alloc(RenderSystem.getDevice(), "galnefen/vanilla_color_opaque",
                mainColor.getFormat(), w, h, 13);
        return true;
    }

    /**
     * When on, {@link #fitVanillaSnapshots} reallocates the depth snapshots at the requested size.
     * Disable with -Dgalnefen.snapshotAtSourceSize=false.
     */
    public static final boolean SNAPSHOT_AT_SOURCE_SIZE =
            !"false".equals(System.getProperty("galnefen.snapshotAtSourceSize"));

    /**
     * Ensure both vanilla depth snapshots match the given size, reallocating them with their
     * current format when {@link #SNAPSHOT_AT_SOURCE_SIZE} is on.
     *
     * @return true when both snapshots are present and match the size
     */
    public boolean fitVanillaSnapshots(int width, int height) {
        // Missing snapshots or non-positive sizes always return false without touching anything.
        if (vanillaDepthOpaque == null || vanillaDepthPreParticle == null || width <= 0 || height <= 0) {
            return false;
        }
        if (vanillaDepthOpaque.width() == width && vanillaDepthOpaque.height() == height
                && vanillaDepthPreParticle.width() == width && vanillaDepthPreParticle.height() == height) {
            return true;
        }
        // With the flag off, snapshots of the wrong size are left in place and the caller gets
        // false.
        if (!SNAPSHOT_AT_SOURCE_SIZE) {
            return false;
        }
        GpuDevice dev = RenderSystem.getDevice();
        // The format is read before the old targets are closed and then reused for both
        // replacements.
        GpuFormat depthFmt = vanillaDepthOpaque.format;
        for (Target stale : new Target[] {vanillaDepthOpaque, vanillaDepthPreParticle}) {
            // Each stale snapshot leaves owned before it is closed, just as in
            // fitVanillaColorOpaque.
            owned.remove(stale);
            try {
                stale.close();
            } catch (RuntimeException ignored) {
            }
        }
        vanillaDepthOpaque = alloc(dev, "galnefen/vanilla_depth_opaque", depthFmt, width, height, 13);
        vanillaDepthPreParticle = alloc(dev, "galnefen/vanilla_depth_pre_particle", depthFmt, width, height, 13);
        return true;
    }

    /** Creates a single-mip texture plus its view and registers it as owned. */
    private Target alloc(GpuDevice device, String name, GpuFormat format, int width, int height, int usage) {
        // The two trailing 1s make the texture single-mip with a single layer. The usage value is
        // passed through unchanged.
        GpuTexture texture = device.createTexture(name, usage, format, width, height, 1, 1);
        GpuTextureView view = device.createTextureView(texture);
        Target target = new Target(name, format, texture, view);
        // Everything allocated here is released by disposeTargets(), which walks owned.
        owned.add(target);
        return target;
    }


    /** Swap the current/history pair in place (history becomes next frame's current). */
    public void swapTaa() {
        Target tmp = taaHistory;
        taaHistory = taaCurrent;
        taaCurrent = tmp;
    }

    /** Swaps the cloud ping-pong pair. */
    public void swapClouds() {
        Target tmp = cloudsHalf;
        cloudsHalf = cloudsHalfPrev;
        cloudsHalfPrev = tmp;
    }

    /** Swaps the scene HDR ping-pong pair. */
    public void swapScene() {
        Target tmp = sceneHdr;
        sceneHdr = sceneHdrAlt;
        sceneHdrAlt = tmp;
    }

    /** Rough byte size of the owned targets (width * height * block size). */
    public long estimatedBytes() {
        long total = 0;
        for (Target target : owned) {
            // Casting to long before multiplying keeps the product in long arithmetic, e.g. 8192 *
            // 8192 * 16 = 1,073,741,824 bytes.
            total += (long) target.width() * target.height() * target.format.blockSize();
        }
        return total;
    }

    /** Snapshot of all owned targets. */
    public List<Target> targets() {
        // This is a copy, so later resizes or swaps are not reflected in a list already returned.
        return List.copyOf(owned);
    }

    private void disposeTargets() {
        for (Target target : owned) {
            // A failing close is swallowed so the remaining targets are still released.
            try {
                target.close();
            } catch (RuntimeException ignored) {
            }
        }
        owned.clear();
        // Nulling the fields is what the null checks in the reset methods and the albedo test in
        // resize() depend on.
        refractOffset = null; glassDepth = null; depth = null; motion = null; lightEmis = null; normalMat = null; albedo = null;
        seamFar2 = null; seamNear2 = null; seamFar = null; seamNear = null; taaCurrent = null; taaHistory = null;
        causticsHistory = null; causticsAccum = null; causticsHalf = null; cloudsHalfPrev = null; cloudsHalf = null;
        volumetric = null; sceneHdrAlt = null; sceneHdr = null; volumetricHistory = null;
        volumetricAccum = null; sceneHdrCopy = null; depthCopy = null; sceneCopy = null; shadowTint = null;
        shadowAtlas = null; contactShadow = null; ao = null; rtIndirectFiltered = null; rtMaskFiltered = null;
        vanillaColorOpaque = null; vanillaDepthPreParticle = null; vanillaDepthOpaque = null; waterSurface = null;
        causticEye = null; exposureB = null; exposureA = null; lumFinal = null; lumMid = null; lumSeed = null;
        upscaleSource = null; rtShadowHistory = null; rtShadowAccum = null; rtShadow = null; rtReflection = null; reflectRequest = null;
        rtIndirectHistory = null; rtIndirectAccum = null; rtIndirect = null;
        bloomMips.clear();
    }

    @Override
    public void close() {
        disposeTargets();
        // Only the internal size is zeroed; presentW/presentH keep their last values.
        width = 0;
        height = 0;
    }
}
