package dev.galnefen.client.gpu;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.commands.RenderPassDescriptor;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import dev.galnefen.client.GalneFenClient;
import dev.galnefen.client.lod.LodRenderer;
import dev.galnefen.client.rt.RtShadow;
import dev.galnefen.client.rt.RtSystem;
import dev.galnefen.client.rt.RtUpscale;
import dev.galnefen.client.uniform.FrameUniforms;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.OptionalDouble;

import org.jspecify.annotations.Nullable;

public final class NacreRenderer implements AutoCloseable {

	private final GBuffer gbuffer = new GBuffer();
	private final BlockLightGrid lightGrid = new BlockLightGrid();
	// Rain heightmap, sampled by the volumetric and final composite passes.
	private final RainHeightMap rainHeight = new RainHeightMap();
	private final FrameUniforms.Frame frame = new FrameUniforms.Frame();

	private final GpuTimer timer;

	private @Nullable GpuSampler linearClamp;
	private @Nullable GpuSampler nearestClamp;

	// gbuffer pass ran this frame and later passes may read it.
	private boolean gbufferValid;
	// shadow depth pass ran this frame and later passes may read it.
	private boolean shadowsValid;

	// Skip contact shadows outside the overworld.
	private static final boolean CONTACT_DIM_SKIP = !"false".equals(System.getProperty("galnefen.contact.dimSkip"));
	private @Nullable GpuTexture contactClearedTex;
	// GTAO cleared texture
	private @Nullable GpuTexture aoClearedTex;
	// Clear static fallback targets only when their texture changes, not every frame.
	private static final boolean IDENTITY_LATCH = !"false".equals(System.getProperty("galnefen.identityLatch", "true"));
	private @Nullable GpuTexture atlasClearedTex;
	private @Nullable GpuTexture tintClearedTex;

	// Last cloudsHalf texture cleared while clouds are off.
	private @Nullable GpuTexture cloudsClearedTex;

	private final WaterFetchMap waterFetchMap = new WaterFetchMap();
	// Ripple field sampled by the water caustic passes.
	private final WaterRippleField ripple = new WaterRippleField();

	private RtUpscale upscale;
	private boolean upscaleReasonLogged;
	// Presentation size for the upscaler.
	private int presentW;
	private int presentH;

	// Two matrices staged for the BobWarp uniform buffer.
	private final java.nio.ByteBuffer bobWarpStaging =
		java.nio.ByteBuffer.allocateDirect(128).order(java.nio.ByteOrder.nativeOrder());
	private final org.joml.Matrix4f bobWarpScratch = new org.joml.Matrix4f();
	private com.mojang.renderpearl.api.buffers.GpuBuffer bobWarpBuffer;
	// Extra uniform buffer bound to the final composite pass.
	private String extraUboName;
	private GpuBufferSlice extraUboSlice;

	public record TextureBinding(String name, GpuTextureView view, boolean linear) {
	}

	// Run the luminance reduction every N frames.
	private static final int LUM_METER_EVERY = Integer.getInteger("galnefen.exposure.meterEvery", 2);
	// Fold the last luminance reduction into the adapt pass.
	private static final boolean LUM_FOLD = Boolean.getBoolean("galnefen.lumFold");
	// Fold the lowest bloom upsample into the next one. Default off.
	private static final boolean BLOOM_FOLD = Boolean.getBoolean("galnefen.bloomFold");
	private int lumMeterFrame;
	// Exposure A holds a valid metered value.
	private boolean lumMetered;

	// Denoise RT shadow and GI in one pass.
	private static final boolean RT_DENOISE_MERGE = !"false".equals(System.getProperty("galnefen.rtDenoiseMerge", "true"));

	private static final boolean RT_DENOISE_DEPTH_ONLY = !"false".equals(System.getProperty("galnefen.rtDenoiseDepthOnly"));

	// Sample the main color target directly instead of a scene copy.
	private static final boolean HYBRID_DIRECT = !"false".equals(System.getProperty("galnefen.hybridDirect", "true"));

	// Particle depth pass without a color attachment.
	private static final boolean PARTICLE_DEPTH_ONLY = !"false".equals(System.getProperty("galnefen.particleDepth.depthOnly", "true"));
	private static final boolean PARTICLE_MOTION = !"false".equals(System.getProperty("galnefen.particleMotion", "true"));

	// Render all shadow casters into the atlas in one pass.
	private static final boolean SHADOW_MERGE = !"false".equals(System.getProperty("galnefen.shadowMerge"));
	private @Nullable PendingShadow pendingShadow;
	private boolean entityReplayOpaqueDepth;
	private int hybridFrames;
	// A vanilla opaque color snapshot was taken this frame.
	private boolean vanillaColorOpaqueValid;
	private boolean vanillaDepthLateFromParticles;
	private boolean vanillaDepthSnapshotValid;
	private boolean vanillaDepthLateValid;
	// Water was drawn this frame.
	private boolean waterDrawnThisFrame;
	// Caustic source folded into the water RT resolve.
	private @Nullable GpuTextureView causticFusedSource;
	// Glass depth was written this frame.
	private boolean glassDepthThisFrame;
	// Run RT collection and the water preparation earlier in the frame.
	private static final boolean RT_SCHEDULE_EARLY = !"old".equalsIgnoreCase(System.getProperty("galnefen.rtSchedule", "early"));
	// Skip clouds when the vanilla cloud option is off.
	private static final boolean VANILLA_CLOUDS_OFF = !"false".equals(System.getProperty("galnefen.vanillaCloudsOff", "true"));
	private boolean sceneCopyByClouds;

	// Clear fully overwritten attachments on load.
	public static final boolean CLEAR_OVERWRITTEN = Boolean.getBoolean("galnefen.tbdr.clearOverwritten");
	// Skip the bloom chain when bloom strength is zero.
	private static final boolean BLOOM_SKIP_AT_ZERO = !"false".equals(System.getProperty("galnefen.bloomSkipAtZero", "true"));

	private void renderHybridInner(
			GpuTexture mainTexture,
			GpuTextureView sceneView,
			GpuTextureView vanillaDepthView,
			int width,
			int height
	) {
		// GBuffer must have run this frame
		if (!gbufferValid || gbuffer.sceneCopy == null) {
			return;
		}
		final GpuBufferSlice slice = uploadFrame();
		com.mojang.renderpearl.api.commands.CommandEncoder enc =
				com.mojang.blaze3d.systems.RenderSystem.getDevice().createCommandEncoder();

		// Clear the shadow atlas and tint when no shadow pass ran.
		if (!shadowsValid) {
			// The latch compares texture identity, so a resized or recreated atlas or tint is
			// cleared once and then left alone until shadows run again; with IDENTITY_LATCH off
			// the clear repeats every shadowless frame.
			if (!IDENTITY_LATCH || atlasClearedTex != gbuffer.shadowAtlas.texture || tintClearedTex != gbuffer.shadowTint.texture) {
				// Depth 1.0 is the far plane, so a cleared atlas reads as fully lit, and the white
				// tint leaves light colour unchanged.
				enc.clearDepthTexture(gbuffer.shadowAtlas.texture, 1.0);
				enc.clearColorTexture(gbuffer.shadowTint.texture, new org.joml.Vector4f(1, 1, 1, 1));
				atlasClearedTex = gbuffer.shadowAtlas.texture;
				tintClearedTex = gbuffer.shadowTint.texture;
			}
		} else {
			// Dropping the latch while shadows are valid forces a fresh clear on the next frame
			// that has no shadow pass, since the atlas now holds real depth.
			atlasClearedTex = null;
			tintClearedTex = null;
		}
		// Copy the main color target when it isn't sampled directly.
		if (!HYBRID_DIRECT) {
			enc.copyTextureToTexture(
					mainTexture,
					gbuffer.sceneCopy.texture,
					0, 0, 0, 0, 0,
					gbuffer.presentWidth(), gbuffer.presentHeight()
			);
		}

		// Shadow passes
		long t = System.nanoTime();
		if (SHADOW_MERGE) {
			renderShadowAtlas(slice);
		} else {
			renderEntityShadows(slice);
			renderTranslucentShadows(slice);
		}
		timer.addCpu("hy-shadows", System.nanoTime() - t);

		// Set to 1 once the ripple steps have run in the early block, so the later water
		// preparation does not run them a second time in the same frame.
		int rPend = 0;
		if (RT_SCHEDULE_EARLY) {
			advanceFetchMap(true);
			fullscreenTo("cloud_env", GalneFenPipelines.CLOUD_ENV, cloudEnv(), 256, 256,
					slice, false, new TextureBinding("NoiseSampler", cloudNoise(), true));
			// Ripple steps only run early when the fetch map has no upload waiting; otherwise they
			// wait until flushUpload has been called below.
			if (!waterFetchMap.uploadPending()) {
				runRippleSteps(slice);
				rPend = 1;
			}
		}
		if (RtShadow.enabled()) {
			com.mojang.renderpearl.api.commands.CommandEncoder trace =
					RenderSystem.getDevice().createCommandEncoder();
			// The GPU timer brackets the CPU-side wait for the trace, so the query measures how
			// long collection stalls the frame.
			int qCollect = timer.begin(trace, "rt_trace_wait");
			long wait = System.nanoTime();
			RtShadow.get().collectTrace(gbuffer);
			timer.addCpu("rt-collect", System.nanoTime() - wait);
			timer.end(trace, qCollect);
		}

		long t1 = System.nanoTime();
		renderEntityGbuffer(slice);
		timer.addCpu("hy-entities", System.nanoTime() - t1);

		// Clear targets whose passes are disabled.
		clearIfDisabled(GalneFenPipelines.SSAO, gbuffer.ao, 1, 1, 1, 1);
		clearIfDisabled(GalneFenPipelines.VOLUMETRIC, gbuffer.volumetric, 0, 0, 0, 1);
		clearIfDisabled(GalneFenPipelines.CLOUDS, gbuffer.cloudsHalf, 0, 0, 0, 1);
		if (!gbuffer.bloomMips.isEmpty()) {
			clearIfDisabled(GalneFenPipelines.BLOOM_DOWN, gbuffer.bloomMips.getFirst(), 0, 0, 0, 1);
		}
		clearIfDisabled(GalneFenPipelines.LUM_SEED, gbuffer.lumSeed, 0, 0, 0, 0);

		// SSAO (GTAO)
		if ((GalneFenPipelines.tuneHost("gtao", 1.0f) != 0.0f)) {
			// Resetting the latch means the AO target is cleared again the next time GTAO turns
			// off, because the pass has overwritten the white fill.
			aoClearedTex = null;
			fullscreen("ssao", GalneFenPipelines.SSAO, gbuffer.ao, slice, true,
					new TextureBinding("GBuffer1", gbuffer.normalMat.view, false),
					new TextureBinding("DepthSampler", gbuffer.depth.view, false)
			);
		} else if (gbuffer.ao != null && aoClearedTex != gbuffer.ao.texture) {
			// Keep AO white while GTAO is off.
			com.mojang.blaze3d.systems.RenderSystem.getDevice().createCommandEncoder()
					.clearColorTexture(gbuffer.ao.texture, new org.joml.Vector4f(1, 1, 1, 1));
			aoClearedTex = gbuffer.ao.texture;
		}
		// Contact shadows
		clearIfDisabled(GalneFenPipelines.SCREENSPACE_SHADOW, gbuffer.contactShadow, 1, 1, 1, 1);
		// Contact shadows draw only when tuned on and, if CONTACT_DIM_SKIP is set, only in the
		// overworld.
		int drawContact = (GalneFenPipelines.tuneHost("contactShadows", 1.0f) != 0)
				&& !(CONTACT_DIM_SKIP && !inOverworld())
				? 1 : 0;
		if (drawContact != 0) {
			contactClearedTex = null;
			fullscreen("screenspace_shadow", GalneFenPipelines.SCREENSPACE_SHADOW, gbuffer.contactShadow, slice,
					true,
					new TextureBinding("GBuffer1", gbuffer.normalMat.view, false),
					new TextureBinding("DepthSampler", gbuffer.depth.view, false)
			);
		} else if (gbuffer.contactShadow != null
				&& contactClearedTex != gbuffer.contactShadow.texture) {
			com.mojang.blaze3d.systems.RenderSystem.getDevice().createCommandEncoder()
					.clearColorTexture(gbuffer.contactShadow.texture,
							new org.joml.Vector4f(1, 1, 1, 1));
			contactClearedTex = gbuffer.contactShadow.texture;
		}

		// RT shadow and GI denoise
		boolean shadowDenoiseOn = PipelineStatus.usable(GalneFenPipelines.RT_DENOISE)
				&& PipelineStatus.usable(GalneFenPipelines.RT_DENOISE_GI)
				&& gbuffer.rtShadowAccum != null && gbuffer.rtShadowHistory != null
				&& gbuffer.rtIndirectAccum != null && gbuffer.rtIndirectHistory != null;
		boolean traceOn = RtShadow.enabled();
		// The merged pass writes shadow and GI in one dispatch through two colour targets, and is
		// only chosen while tracing is on this frame.
		boolean mergeDispatch = shadowDenoiseOn && traceOn
				&& RT_DENOISE_MERGE
				&& PipelineStatus.usable(GalneFenPipelines.RT_DENOISE_PAIR);
		// The depth-only variant applies only when tracing is off, so it is never combined with
		// the merged dispatch.
		boolean usePrevDepth = shadowDenoiseOn && !traceOn && RT_DENOISE_DEPTH_ONLY && PipelineStatus.usable(GalneFenPipelines.RT_DENOISE_DEPTH);
		if (mergeDispatch) {
			fullscreenMrt("rt_denoise", GalneFenPipelines.RT_DENOISE_PAIR,
					gbuffer.rtShadowAccum, List.of(gbuffer.rtIndirectAccum),
					slice, true,
					new TextureBinding("NoisySampler", gbuffer.rtShadow.view, true),
					new TextureBinding("HistorySampler", gbuffer.rtShadowHistory.view, true),
					new TextureBinding("MotionSampler", gbuffer.motion.view, false),
					new TextureBinding("DepthSampler", gbuffer.depth.view, false),
					new TextureBinding("PrevDepthSampler", gbuffer.rtShadowHistory.view, false),
					new TextureBinding("NoisyGiSampler", gbuffer.rtIndirect.view, true),
					new TextureBinding("HistoryGiSampler", gbuffer.rtIndirectHistory.view, true)
			);
		} else if (shadowDenoiseOn) {
			fullscreen("rt_denoise", usePrevDepth ? GalneFenPipelines.RT_DENOISE_DEPTH : GalneFenPipelines.RT_DENOISE,
					gbuffer.rtShadowAccum, slice, true,
					new TextureBinding("NoisySampler", gbuffer.rtShadow.view, true),
					new TextureBinding("HistorySampler", gbuffer.rtShadowHistory.view, true),
					new TextureBinding("MotionSampler", gbuffer.motion.view, false),
					new TextureBinding("DepthSampler", gbuffer.depth.view, false),
					new TextureBinding("PrevDepthSampler", gbuffer.rtShadowHistory.view, false)
			);
			// GI is denoised only while tracing is on; otherwise rtIndirectOut below falls back to
			// the raw target.
			if (RtShadow.enabled()) {
				fullscreen("rt_denoise_gi", GalneFenPipelines.RT_DENOISE_GI,
						gbuffer.rtIndirectAccum, slice, true,
						new TextureBinding("NoisySampler", gbuffer.rtIndirect.view, true),
						new TextureBinding("HistorySampler", gbuffer.rtIndirectHistory.view, true),
						new TextureBinding("MotionSampler", gbuffer.motion.view, false),
						new TextureBinding("DepthSampler", gbuffer.depth.view, false),
						new TextureBinding("PrevDepthSampler", gbuffer.rtShadowHistory.view, false)
				);
			}
		}

		// Deferred lighting, also writing the reflection request and water surface targets.
		GBuffer.Target rtShadowOut = shadowDenoiseOn ? gbuffer.rtShadowAccum : gbuffer.rtShadow;
		GBuffer.Target rtIndirectOut = shadowDenoiseOn && RtShadow.enabled() ? gbuffer.rtIndirectAccum : gbuffer.rtIndirect;

		if (!RT_SCHEDULE_EARLY) {
			fullscreenTo("cloud_env", GalneFenPipelines.CLOUD_ENV, cloudEnv(), 256, 256,
					slice, false, new TextureBinding("NoiseSampler", cloudNoise(), true));
		}

		// With SSR_REUSE the lighting pass also fills sceneHdrCopy and the filtered RT masks,
		// which saves the separate copy SSR would otherwise need.
		List<GBuffer.Target> lightingMrt = GBuffer.SSR_REUSE ? List.of(
				gbuffer.reflectRequest, gbuffer.waterSurface, gbuffer.sceneHdrCopy,
				gbuffer.rtMaskFiltered, gbuffer.rtIndirectFiltered)
				: List.of(gbuffer.reflectRequest, gbuffer.waterSurface);
		fullscreenMrt("lighting", GalneFenPipelines.LIGHTING, gbuffer.sceneHdr, lightingMrt,
				slice, true,
				new TextureBinding("GBuffer0", gbuffer.albedo.view, false),
				new TextureBinding("GBuffer1", gbuffer.normalMat.view, false),
				new TextureBinding("GBuffer2", gbuffer.lightEmis.view, false),
				new TextureBinding("DepthSampler", gbuffer.depth.view, false),
				new TextureBinding("ShadowAtlas", gbuffer.shadowAtlas.view, true),
				new TextureBinding("ShadowTint", gbuffer.shadowTint.view, true),
				new TextureBinding("AoSampler", gbuffer.ao.view, true),
				new TextureBinding("NoiseSampler", cloudNoise(), true),
				new TextureBinding("RtShadowSampler", rtShadowOut.view, true),
				new TextureBinding("RtIndirectSampler", rtIndirectOut.view, true),
				new TextureBinding("ContactShadowSampler", gbuffer.contactShadow.view, true),
				new TextureBinding("BlockLightGrid", lightGrid.view(), true),
				new TextureBinding("CloudEnv", cloudEnv(), true),
				new TextureBinding("FetchMap", waterFetchMap.view(), false),
				new TextureBinding("CelestialAtlas",
						CelestialSprites.view() != null ? CelestialSprites.view() : cloudNoise(), false),
				new TextureBinding("LodShadowSampler", LodRenderer.get().shadowView(), false)
		);

		if (PipelineStatus.usable(GalneFenPipelines.SSR)
				&& gbuffer.sceneHdrCopy != null) {
			// The explicit copy is still needed when lighting didn't run, because then nothing
			// filled sceneHdrCopy this frame.
			if (!GBuffer.SSR_REUSE
					|| !PipelineStatus.usable(GalneFenPipelines.LIGHTING)) {
				int c = timer.begin(enc, "ssr_copy");
				enc.copyTextureToTexture(gbuffer.sceneHdr.texture, gbuffer.sceneHdrCopy.texture,
						0, 0, 0, 0, 0, gbuffer.width(), gbuffer.height());
				timer.end(enc, c);
			}

			fullscreen("ssr", GalneFenPipelines.SSR, gbuffer.sceneHdr,
					slice, false,
					new TextureBinding("GBuffer0", gbuffer.albedo.view, false),
					new TextureBinding("GBuffer1", gbuffer.normalMat.view, false),
					new TextureBinding("GBuffer2", gbuffer.lightEmis.view, false),
					new TextureBinding("DepthSampler", gbuffer.depth.view, false),
					new TextureBinding("SceneColor", gbuffer.sceneHdrCopy.view, true),
					new TextureBinding("AoSampler", gbuffer.ao.view, true),
					new TextureBinding("RtShadowSampler", rtShadowOut.view, true),
					new TextureBinding("RtIndirectSampler", rtIndirectOut.view, true),
					new TextureBinding("ReflectRequest", gbuffer.reflectRequest.view, false),
					new TextureBinding("NoiseSampler", cloudNoise(), true),
					new TextureBinding("CloudEnv", cloudEnv(), true),
					new TextureBinding("RtMaskFiltered", gbuffer.rtMaskFiltered != null
							? gbuffer.rtMaskFiltered.view : rtShadowOut.view, false),
					new TextureBinding("RtIndirectFiltered", gbuffer.rtIndirectFiltered != null
							? gbuffer.rtIndirectFiltered.view : rtIndirectOut.view, false)
			);
		}

		// Composite the deferred scene with vanilla color and depth.
		boolean particleAvail = vanillaDepthLateValid && gbuffer.vanillaDepthPreParticle != null
				&& (!vanillaDepthLateFromParticles || vanillaDepthSnapshotValid);
		GpuTextureView particleStart = particleAvail
				? gbuffer.vanillaDepthPreParticle.view : vanillaDepthView;
		GpuTextureView particleOpaque = (vanillaDepthLateValid && vanillaDepthLateFromParticles
				&& vanillaDepthSnapshotValid && gbuffer.vanillaDepthOpaque != null)
				? gbuffer.vanillaDepthOpaque.view : vanillaDepthView;

		fullscreen("hybrid", GalneFenPipelines.HYBRID, gbuffer.sceneHdrAlt,
				slice, true,
				new TextureBinding("SceneColor", HYBRID_DIRECT ? sceneView : gbuffer.sceneCopy.view, true),
				new TextureBinding("DeferredColor", gbuffer.sceneHdr.view, true),
				new TextureBinding("DepthSampler", gbuffer.depth.view, false),
				new TextureBinding("VanillaDepth",
						vanillaDepthSnapshotValid && gbuffer.vanillaDepthOpaque != null
								? gbuffer.vanillaDepthOpaque.view : vanillaDepthView, false),
				new TextureBinding("VanillaDepthPreParticle", particleStart, false),
				new TextureBinding("VanillaDepthLive", particleOpaque, false),
				new TextureBinding("ExposureSampler", gbuffer.exposureA.view, false),
				new TextureBinding("VanillaColorOpaque",
						vanillaColorOpaqueValid && gbuffer.vanillaColorOpaque != null
								? gbuffer.vanillaColorOpaque.view
								: HYBRID_DIRECT ? sceneView : gbuffer.sceneCopy.view, true)
		);
		// The opaque colour snapshot is valid for one composite only and must be retaken the next
		// frame.
		vanillaColorOpaqueValid = false;
		// swapScene runs only when the pipeline is usable, so a failed pass leaves sceneHdr
		// pointing at the last good output instead of an unwritten target.
		if (PipelineStatus.usable(GalneFenPipelines.HYBRID)) gbuffer.swapScene();

		{
			boolean particleLift = PARTICLE_MOTION && gbuffer.motion != null
					&& PipelineStatus.usable(GalneFenPipelines.PARTICLE_DEPTH_MOTION);
			// Priority is motion output first, then depth-only, then the colour-attached fallback,
			// and the pipeline chosen below follows the same order.
			boolean particleDraw = particleLift
					|| (PARTICLE_DEPTH_ONLY && PipelineStatus.usable(GalneFenPipelines.PARTICLE_DEPTH_ONLY));
			if (particleAvail && (particleDraw
					|| PipelineStatus.usable(GalneFenPipelines.PARTICLE_DEPTH))) {
				RenderPassDescriptor.Builder pb = RenderPassDescriptor.builder(
						() -> "galnefen/particle_depth");
				if (particleLift) {
					pb = pb.withColorAttachment(gbuffer.motion.view, Optional.empty());
				} else if (!particleDraw) {
					pb = pb.withColorAttachment(gbuffer.sceneHdrAlt.view, Optional.empty());
				}
				RenderPassDescriptor pd = pb.withDepthAttachment(gbuffer.depth.view, OptionalDouble.empty())
						.withRenderArea(new RenderPass.RenderArea(0, 0, gbuffer.width(), gbuffer.height()))
						.build();
				int q = timer.begin(enc, "particle_depth");
				try (RenderPass pass = enc.createRenderPass(pd)) {
					pass.setPipeline(com.mojang.blaze3d.systems.RenderSystem.getCompiledPipeline(
							particleLift ? GalneFenPipelines.PARTICLE_DEPTH_MOTION
									: particleDraw ? GalneFenPipelines.PARTICLE_DEPTH_ONLY
											: GalneFenPipelines.PARTICLE_DEPTH));
					pass.setUniform("GalneFenFrame", slice);
					pass.setUniform("VanillaDepthPreParticle", particleStart, nearestClamp());
					pass.setUniform("VanillaDepthLive", particleOpaque, nearestClamp());
					// Three vertices with no buffer draw one full-screen triangle.
					pass.draw(3, 1, 0, 0);
				}
				timer.end(enc, q);
			}
		}
		// Entity replay keeps this frame's snapshot state before the snapshot flags are reset for
		// the next frame.
		entityReplayOpaqueDepth = vanillaDepthSnapshotValid;
		vanillaDepthSnapshotValid = false;
		vanillaDepthLateValid = false;
		vanillaDepthLateFromParticles = false;

		// Clouds only in the overworld, respecting the vanilla cloud option.
		boolean vanillaClouds = inOverworld() && (!VANILLA_CLOUDS_OFF
				|| net.minecraft.client.Minecraft.getInstance().options.getCloudStatus()
				!= net.minecraft.client.CloudStatus.OFF);

		// Custom sky layers
		if (dev.galnefen.client.packs.sky.CustomSky.count() > 0
				&& dev.galnefen.client.packs.sky.CustomSky.view() != null
				&& net.minecraft.client.Minecraft.getInstance().level != null && inOverworld()) {
			fullscreen("custom_sky", GalneFenPipelines.CUSTOM_SKY, gbuffer.sceneHdrAlt,
					slice, true,
					new TextureBinding("SceneColor", gbuffer.sceneHdr.view, false),
					new TextureBinding("DepthSampler", gbuffer.depth.view, false),
					new TextureBinding("SkyLayers", dev.galnefen.client.packs.sky.CustomSky.view(), true),
					new TextureBinding("CelestialAtlas",
							CelestialSprites.view() != null ? CelestialSprites.view() : cloudNoise(),
							false));
			if (PipelineStatus.usable(GalneFenPipelines.CUSTOM_SKY)) gbuffer.swapScene();
		}

		sceneCopyByClouds = false;
		// In the folded path the cloud pass writes both the half-res clouds and the merged scene,
		// so swapScene runs without a usable check and sceneCopyByClouds records whether
		// sceneHdrCopy was also filled.
		if (vanillaClouds && cloudFoldThisFrame()) {
			// Clouds and the scene merge in one pass, optionally also writing the scene copy.
			boolean fold = waterWillCopyScene()
					&& PipelineStatus.usable(GalneFenPipelines.CLOUDS_FOLD_COPY);
			gbuffer.swapClouds();
			List<GpuTextureView> cloudTargets = fold
					? List.of(gbuffer.cloudsHalf.view, gbuffer.sceneHdrAlt.view, gbuffer.sceneHdrCopy.view)
					: List.of(gbuffer.cloudsHalf.view, gbuffer.sceneHdrAlt.view);
			fullscreenTargets("clouds",
					fold ? GalneFenPipelines.CLOUDS_FOLD_COPY : GalneFenPipelines.CLOUDS_FOLD,
					cloudTargets, gbuffer.cloudsHalf.width(),
					gbuffer.cloudsHalf.height(), slice,
					new TextureBinding("DepthSampler", gbuffer.depth.view, false),
					new TextureBinding("NoiseSampler", cloudNoise(), true),
					new TextureBinding("CloudHistory", gbuffer.cloudsHalfPrev.view, true),
					new TextureBinding("SceneColor", gbuffer.sceneHdr.view, true)
			);
			gbuffer.swapScene();
			sceneCopyByClouds = fold;
		} else if (vanillaClouds) {
			if (PipelineStatus.usable(GalneFenPipelines.CLOUDS)) gbuffer.swapClouds();
			fullscreen("clouds", GalneFenPipelines.CLOUDS, gbuffer.cloudsHalf,
					slice, true,
					new TextureBinding("DepthSampler", gbuffer.depth.view, false),
					new TextureBinding("NoiseSampler", cloudNoise(), true),
					new TextureBinding("CloudHistory", gbuffer.cloudsHalfPrev.view, true)
			);
			fullscreen("cloud_merge", GalneFenPipelines.CLOUD_MERGE, gbuffer.sceneHdrAlt,
					slice, true,
					new TextureBinding("SceneColor", gbuffer.sceneHdr.view, true),
					new TextureBinding("CloudSampler", gbuffer.cloudsHalf.view, true),
					new TextureBinding("DepthSampler", gbuffer.depth.view, false)
			);
			if (PipelineStatus.usable(GalneFenPipelines.CLOUD_MERGE)) gbuffer.swapScene();
		} else if (gbuffer.cloudsHalf != null && (!IDENTITY_LATCH || cloudsClearedTex != gbuffer.cloudsHalf.texture)) {
			com.mojang.blaze3d.systems.RenderSystem.getDevice().createCommandEncoder()
					.clearColorTexture(gbuffer.cloudsHalf.texture, new org.joml.Vector4f(0, 0, 0, 1));
			cloudsClearedTex = gbuffer.cloudsHalf.texture;
		}
		// The latch is reset while clouds draw so the next clouds-off frame clears the target
		// again.
		if (vanillaClouds) {
			cloudsClearedTex = null;
		}

		if (!RT_SCHEDULE_EARLY) {
			advanceFetchMap(false);
			runRippleSteps(slice);
		} else {
			// In the early schedule the fetch map was advanced earlier; its upload is only flushed
			// here, before water reads it.
			waterFetchMap.flushUpload();
			if (rPend == 0) {
				runRippleSteps(slice);
			}
		}
		// Reset before renderWater, which sets this flag when water is drawn; later passes switch
		// to depthCopy based on it.
		waterDrawnThisFrame = false;
		// Water
		long t2 = System.nanoTime();
		renderWater(slice);
		timer.addCpu("hy-water", System.nanoTime() - t2);

		// Clear a stale water surface target when lighting didn't run.
		if (gbuffer.waterSurface != null && !PipelineStatus.usable(GalneFenPipelines.LIGHTING)) {
			com.mojang.blaze3d.systems.RenderSystem.getDevice().createCommandEncoder()
					.clearColorTexture(gbuffer.waterSurface.texture,
							new org.joml.Vector4f(0, 0, 0, 0));
		}

		Runnable reflectTraceStep = () -> {
			if (RtShadow.reflectionsActive() && gbuffer.rtReflection != null) {
				long q = System.nanoTime();
				RtShadow.get().traceReflections(gbuffer, frame);
				timer.addCpu("rt-reflect", System.nanoTime() - q);
			}
		};
		// The early schedule traces reflections before volumetrics so the GPU work overlaps; the
		// old schedule traces after.
		if (RT_SCHEDULE_EARLY) reflectTraceStep.run();
		com.mojang.renderpearl.api.pipeline.RenderPipeline vlPipe =
				GalneFenPipelines.VOLUMETRIC;
		// The cool variant is used only when heat is at or below zero and that pipeline was built
		// and is usable.
		if (frame.heat <= 0 && GalneFenPipelines.volumetricCoolOn()
				&& GalneFenPipelines.VOLUMETRIC_COOL != null
				&& PipelineStatus.usable(GalneFenPipelines.VOLUMETRIC_COOL)) {
			vlPipe = GalneFenPipelines.VOLUMETRIC_COOL;
		}

		// Volumetric light
		fullscreen("volumetric", vlPipe, gbuffer.volumetric,
				slice, true,
				new TextureBinding("DepthSampler", waterDrawnThisFrame
						? gbuffer.depthCopy.view : gbuffer.depth.view, false),
				new TextureBinding("ShadowAtlas", gbuffer.shadowAtlas.view, true),
				new TextureBinding("ShadowTint", gbuffer.shadowTint.view, true),
				new TextureBinding("RtFogVolume", gbuffer.rtFogVolume.view, true),
				new TextureBinding("NoiseSampler", cloudNoise(), true),
				new TextureBinding("BlockLightGrid", lightGrid.view(), true),
				new TextureBinding("WaterSurface", gbuffer.waterSurface.view, false),
				new TextureBinding("LodShadowSampler", LodRenderer.get().shadowView(), false),
				new TextureBinding("RainHeightSampler", rainHeight.view(), false)
		);

		if (!RT_SCHEDULE_EARLY) reflectTraceStep.run();

		int rtReflect = RtShadow.reflectionsActive()
				&& gbuffer.rtReflection != null ? 1 : 0;

		Runnable reflectResolve = () -> {
			CommandEncoder reflectEnc = RenderSystem.getDevice().createCommandEncoder();
			int qWait = timer.begin(reflectEnc, "rt_reflect_wait");
			long qc = System.nanoTime();
			RtShadow.get().collectReflections(gbuffer);
			timer.addCpu("rt-reflect-collect", System.nanoTime() - qc);
			timer.end(reflectEnc, qWait);
			// When a hit record is built, sceneHdrAlt is used as scratch for it; it is cleared to
			// zero if the prep pass can't run so the resolve reads no stale scene.
			boolean hitRec = GalneFenPipelines.waterRtHitRecordBuilt
					&& gbuffer.sceneHdrAlt != null;
			if (hitRec) {
				if (PipelineStatus.usable(GalneFenPipelines.WATER_RT_HITPREP)) {
					fullscreen("water_rt_hitprep", GalneFenPipelines.WATER_RT_HITPREP,
							gbuffer.sceneHdrAlt, slice, true,
							new TextureBinding("ReflectRequest", gbuffer.reflectRequest.view, false),
							new TextureBinding("RtReflection", gbuffer.rtReflection.view, false),
							new TextureBinding("WaterSurface", gbuffer.waterSurface.view, false),
							new TextureBinding("SceneSnapshot", gbuffer.sceneHdrCopy.view, false),
							new TextureBinding("SnapshotDepth", gbuffer.depthCopy.view, false)
					);
				} else {
					com.mojang.blaze3d.systems.RenderSystem.getDevice().createCommandEncoder()
							.clearColorTexture(gbuffer.sceneHdrAlt.texture,
									new org.joml.Vector4f(0, 0, 0, 0));
				}
			}
			// The caustic source is consumed once here and cleared so a later frame never resolves
			// with stale caustics.
			GpuTextureView startFolded = causticFusedSource;
			causticFusedSource = null;
			// Capacity 15 covers the ten base bindings plus the optional hit record and three
			// caustic bindings.
			List<TextureBinding> folded = new ArrayList<>(15);
			java.util.Collections.addAll(folded,
					new TextureBinding("ReflectRequest", gbuffer.reflectRequest.view, false),
					new TextureBinding("RtReflection", gbuffer.rtReflection.view, false),
					new TextureBinding("WaterSurface", gbuffer.waterSurface.view, false),
					new TextureBinding("GBuffer0", gbuffer.albedo.view, false),
					new TextureBinding("GBuffer1", gbuffer.normalMat.view, false),
					new TextureBinding("GBuffer2", gbuffer.lightEmis.view, false),
					new TextureBinding("NoiseSampler", cloudNoise(), true),
					new TextureBinding("SceneSnapshot", gbuffer.sceneHdrCopy.view, false),
					new TextureBinding("SnapshotDepth", gbuffer.depthCopy.view, false),
					new TextureBinding("CloudEnv", cloudEnv(), true)
			);
			if (hitRec) {
				folded.add(new TextureBinding("HitRecord", gbuffer.sceneHdrAlt.view, false));
			}
			if (startFolded != null) {
				folded.add(new TextureBinding("CausticHalf", startFolded, true));
				folded.add(new TextureBinding("DepthSampler", causticDepth(), false));
				folded.add(new TextureBinding("RefractOffset", gbuffer.refractOffset.view, false));
			}
			fullscreen("water_rt_resolve", startFolded != null
							? GalneFenPipelines.WATER_RT_RESOLVE_CAUSTIC
							: GalneFenPipelines.WATER_RT_RESOLVE,
					gbuffer.sceneHdr, slice, false,
					folded.toArray(new TextureBinding[0])
			);
		};

		// Water caustics
		boolean startMacro = waterDrawnThisFrame || frame.underwater
				|| waterFetchMap.fallingCells() != 0;
		// Cleared before the caustic branch so the resolve only folds caustics chosen in this
		// frame.
		causticFusedSource = null;
		if (gbuffer.waterSurface != null && startMacro) {
			if (frame.underwater && gbuffer.causticEye != null) {
				fullscreen("water_caustic_eye", GalneFenPipelines.WATER_CAUSTIC_EYE,
						gbuffer.causticEye, slice, true,
						new TextureBinding("GBuffer0", gbuffer.albedo.view, false),
						new TextureBinding("GBuffer1", gbuffer.normalMat.view, false),
						new TextureBinding("GBuffer2", gbuffer.lightEmis.view, false),
						new TextureBinding("DepthSampler", causticDepth(), false),
						new TextureBinding("ShadowAtlas", gbuffer.shadowAtlas.view, true),
						new TextureBinding("ShadowTint", gbuffer.shadowTint.view, true),
						new TextureBinding("RtFogVolume", gbuffer.rtFogVolume.view, true),
						new TextureBinding("WaterSurface", gbuffer.waterSurface.view, false),
						new TextureBinding("FetchMap", waterFetchMap.view(), true),
						new TextureBinding("RippleMap", ripple.readView(), true),
						new TextureBinding("NoiseSampler", cloudNoise(), true)
				);
			}

			boolean pool = GalneFenPipelines.causticsHalfOn() && gbuffer.causticsHalf != null
					&& PipelineStatus.usable(GalneFenPipelines.WATER_CAUSTICS_HALF)
					&& PipelineStatus.usable(GalneFenPipelines.CAUSTIC_APPLY);
			if (pool) {
				fullscreen("water_caustics", GalneFenPipelines.WATER_CAUSTICS_HALF,
						gbuffer.causticsHalf, slice, true,
						withCausticRecv(rtShadowOut.view,
								new TextureBinding("GBuffer0", gbuffer.albedo.view, false),
								new TextureBinding("GBuffer1", gbuffer.normalMat.view, false),
								new TextureBinding("GBuffer2", gbuffer.lightEmis.view, false),
								new TextureBinding("DepthSampler", causticDepth(), false),
								new TextureBinding("ShadowAtlas", gbuffer.shadowAtlas.view, true),
								new TextureBinding("ShadowTint", gbuffer.shadowTint.view, true),
								new TextureBinding("RtFogVolume", gbuffer.rtFogVolume.view, true),
								new TextureBinding("WaterSurface", gbuffer.waterSurface.view, false),
								new TextureBinding("FetchMap", waterFetchMap.view(), true),
								new TextureBinding("RippleMap", ripple.readView(), true),
								new TextureBinding("NoiseSampler", cloudNoise(), true),
								new TextureBinding("CausticEye", gbuffer.causticEye.view, false)
						));
				// With no water this frame the refraction offset would be stale, so it is zeroed
				// before caustic apply reads it.
				if (!waterDrawnThisFrame) {
					com.mojang.blaze3d.systems.RenderSystem.getDevice().createCommandEncoder()
							.clearColorTexture(gbuffer.refractOffset.texture,
									new org.joml.Vector4f(0, 0, 0, 0));
				}

				boolean causticDenoise = PipelineStatus.usable(GalneFenPipelines.CAUSTIC_DENOISE)
						&& gbuffer.causticsAccum != null && gbuffer.causticsHistory != null;
				if (causticDenoise) {
					fullscreen("caustic_denoise", GalneFenPipelines.CAUSTIC_DENOISE,
							gbuffer.causticsAccum, slice, true,
							new TextureBinding("NoisySampler", gbuffer.causticsHalf.view, true),
							new TextureBinding("HistorySampler", gbuffer.causticsHistory.view, true),
							new TextureBinding("MotionSampler", gbuffer.motion.view, false),
							new TextureBinding("DepthSampler", waterDrawnThisFrame
									? gbuffer.depthCopy.view : gbuffer.depth.view, false),
							new TextureBinding("PrevDepthSampler", gbuffer.rtShadowHistory.view, false),
							new TextureBinding("WaterSurface", gbuffer.waterSurface.view, false)
					);
				}

				// Fold caustics into the RT reflection resolve when it runs.
				if (rtReflect != 0
						&& GalneFenPipelines.causticInResolveOn()
						&& PipelineStatus.usable(GalneFenPipelines.WATER_RT_RESOLVE_CAUSTIC)) {
					causticFusedSource = (causticDenoise ? gbuffer.causticsAccum : gbuffer.causticsHalf).view;
				} else {
					fullscreen("caustic_apply", GalneFenPipelines.CAUSTIC_APPLY, gbuffer.sceneHdr,
							slice, false,
							new TextureBinding("CausticHalf", (causticDenoise
											? gbuffer.causticsAccum : gbuffer.causticsHalf).view, true),
							new TextureBinding("DepthSampler", causticDepth(), false),
							new TextureBinding("RefractOffset", gbuffer.refractOffset.view, false)
					);
				}
			} else {
				fullscreen("water_caustics", GalneFenPipelines.WATER_CAUSTICS,
						gbuffer.sceneHdr, slice, false,
						withCausticRecv(rtShadowOut.view,
								new TextureBinding("GBuffer0", gbuffer.albedo.view, false),
								new TextureBinding("GBuffer1", gbuffer.normalMat.view, false),
								new TextureBinding("GBuffer2", gbuffer.lightEmis.view, false),
								new TextureBinding("DepthSampler", causticDepth(), false),
								new TextureBinding("ShadowAtlas", gbuffer.shadowAtlas.view, true),
								new TextureBinding("ShadowTint", gbuffer.shadowTint.view, true),
								new TextureBinding("RtFogVolume", gbuffer.rtFogVolume.view, true),
								new TextureBinding("WaterSurface", gbuffer.waterSurface.view, false),
								new TextureBinding("FetchMap", waterFetchMap.view(), true),
								new TextureBinding("RippleMap", ripple.readView(), true),
								new TextureBinding("NoiseSampler", cloudNoise(), true),
								new TextureBinding("CausticEye", gbuffer.causticEye.view, false)
						));
			}
		}

		// The old schedule resolves reflections before the volumetric denoise; the early one
		// resolves just before volumetric apply.
		if (rtReflect != 0 && !RT_SCHEDULE_EARLY) reflectResolve.run();

		// Volumetric denoise
		boolean vlDen = PipelineStatus.usable(GalneFenPipelines.VOLUMETRIC_DENOISE)
				&& gbuffer.volumetricAccum != null && gbuffer.volumetricHistory != null;
		if (vlDen) {
			fullscreen("volumetric_denoise", GalneFenPipelines.VOLUMETRIC_DENOISE,
					gbuffer.volumetricAccum, slice, true,
					new TextureBinding("NoisySampler", gbuffer.volumetric.view, true),
					new TextureBinding("HistorySampler", gbuffer.volumetricHistory.view, true),
					new TextureBinding("MotionSampler", gbuffer.motion.view, false),
					new TextureBinding("DepthSampler",
							waterDrawnThisFrame && vlDenoisePreWaterDepth()
									? gbuffer.depthCopy.view : gbuffer.depth.view, false),
					new TextureBinding("PrevDepthSampler", gbuffer.rtShadowHistory.view, false),
					new TextureBinding("WaterSurface", gbuffer.waterSurface.view, false)
			);
		}

		// Denoised volumetrics are read from the accumulation target; the history swap happens
		// only after the seam pass.
		GBuffer.Target volOut = vlDen ? gbuffer.volumetricAccum : gbuffer.volumetric;
		if (rtReflect != 0 && RT_SCHEDULE_EARLY) reflectResolve.run();
		fullscreen("volumetric_apply", GalneFenPipelines.VOLUMETRIC_APPLY, gbuffer.sceneHdrAlt,
				slice, true,
				new TextureBinding("SceneColor", gbuffer.sceneHdr.view, true),
				new TextureBinding("VolumetricSampler", volOut.view, true),
				new TextureBinding("DepthSampler", gbuffer.depth.view, false),
				new TextureBinding("CloudSampler", gbuffer.cloudsHalf.view, true)
		);
		if (PipelineStatus.usable(GalneFenPipelines.VOLUMETRIC_APPLY)) gbuffer.swapScene();

		// Blend the water seam between LOD terrain and vanilla terrain.
		if (waterDrawnThisFrame && LodRenderer.enabled() && gbuffer.seamNear != null
				&& GalneFenPipelines.seamOn()
				&& PipelineStatus.usable(GalneFenPipelines.WATER_SEAM_PREP)
				&& PipelineStatus.usable(GalneFenPipelines.WATER_SEAM_BLUR_H)
				&& PipelineStatus.usable(GalneFenPipelines.WATER_SEAM_BLUR_V)
				&& PipelineStatus.usable(GalneFenPipelines.WATER_SEAM)) {
			// All seam passes run at the seamNear size; the blur ping-pongs through seamNear2 and
			// seamFar2 and returns to seamNear and seamFar.
			int tapR = gbuffer.seamNear.width(), tapH = gbuffer.seamNear.height();
			fullscreenTo2("water_seam_prep", GalneFenPipelines.WATER_SEAM_PREP,
					gbuffer.seamNear.view, gbuffer.seamFar.view, tapR, tapH, slice,
					new TextureBinding("SceneColor", gbuffer.sceneHdr.view, false),
					new TextureBinding("NormalMat", gbuffer.normalMat.view, false),
					new TextureBinding("DepthSampler", gbuffer.depth.view, false),
					new TextureBinding("BedDepthSampler",
							gbuffer.depthCopy != null ? gbuffer.depthCopy.view : gbuffer.depth.view, false)
			);
			fullscreenTo2("water_seam_blur_h", GalneFenPipelines.WATER_SEAM_BLUR_H,
					gbuffer.seamNear2.view, gbuffer.seamFar2.view, tapR, tapH, slice,
					new TextureBinding("InA", gbuffer.seamNear.view, true),
					new TextureBinding("InB", gbuffer.seamFar.view, true)
			);
			fullscreenTo2("water_seam_blur_v", GalneFenPipelines.WATER_SEAM_BLUR_V,
					gbuffer.seamNear.view, gbuffer.seamFar.view, tapR, tapH, slice,
					new TextureBinding("InA", gbuffer.seamNear2.view, true),
					new TextureBinding("InB", gbuffer.seamFar2.view, true)
			);
			fullscreen("water_seam", GalneFenPipelines.WATER_SEAM, gbuffer.sceneHdrAlt,
					slice, true,
					new TextureBinding("SceneColor", gbuffer.sceneHdr.view, false),
					new TextureBinding("NormalMat", gbuffer.normalMat.view, false),
					new TextureBinding("SeamNear", gbuffer.seamNear.view, true),
					new TextureBinding("SeamFar", gbuffer.seamFar.view, true),
					new TextureBinding("DepthSampler", gbuffer.depth.view, false),
					new TextureBinding("BedDepthSampler",
							gbuffer.depthCopy != null ? gbuffer.depthCopy.view : gbuffer.depth.view, false)
			);
			gbuffer.swapScene();
		}

		// History swaps come after every reader of this frame's accumulation targets, including
		// SSR, caustic denoise and volumetric apply.
		if (vlDen) gbuffer.swapVolumetric();
		if (shadowDenoiseOn) gbuffer.swapRtShadow();

		// TAA
		boolean taaOn = !upscalingThisFrame();
		// The copy also covers an unusable TAA pipeline; in that case the TAA pass below then
		// leaves the copied image in place.
		if (!taaOn || !PipelineStatus.usable(GalneFenPipelines.TAA)) {
			// Without TAA, copy the scene straight into the TAA target.
			com.mojang.blaze3d.systems.RenderSystem.getDevice().createCommandEncoder().copyTextureToTexture(
					gbuffer.sceneHdr.texture, gbuffer.taaCurrent.texture,
					0, 0, 0, 0, 0,
					gbuffer.width(), gbuffer.height()
			);
		}
		if (taaOn) {
			fullscreen("taa", GalneFenPipelines.TAA, gbuffer.taaCurrent,
					slice, true,
					new TextureBinding("CurrentSampler", gbuffer.sceneHdr.view, true),
					new TextureBinding("HistorySampler", gbuffer.taaHistory.view, true),
					new TextureBinding("MotionSampler", gbuffer.motion.view, false),
					new TextureBinding("DepthSampler", gbuffer.depth.view, false),
					new TextureBinding("WaterSurfaceSampler", gbuffer.waterSurface.view, false),
					new TextureBinding("ReflectRequestSampler", gbuffer.reflectRequest.view, false),
					new TextureBinding("RtReflectionSampler", gbuffer.rtReflection.view, false),
					new TextureBinding("PrevDepthSampler",
							gbuffer.rtShadowHistory == null ? gbuffer.depth.view
									: (shadowDenoiseOn && gbuffer.rtShadowAccum != null)
									&& GalneFenPipelines.tuneValue("taaPrevDepth", 1.0f) > 0.5f
									? gbuffer.rtShadowAccum.view : gbuffer.rtShadowHistory.view, false)
			);
		}

		// Auto exposure
		boolean doMeter = !(LUM_METER_EVERY > 1 && (lumMeterFrame++ % LUM_METER_EVERY) != 0 && lumMetered);
		lumMetered = true;
		boolean lumFold = LUM_FOLD && GalneFenPipelines.LUM_ADAPT_FOLD != null
				&& PipelineStatus.usable(GalneFenPipelines.LUM_ADAPT_FOLD);
		// Adaptation runs every frame, so on skipped frames it reuses the last lumFinal or lumMid
		// result.
		if (doMeter) {
			fullscreen("lum_seed", GalneFenPipelines.LUM_SEED, gbuffer.lumSeed,
					slice, true,
					new TextureBinding("SceneColor", gbuffer.taaCurrent.view, false),
					new TextureBinding("DepthSampler", gbuffer.depth.view, false),
					new TextureBinding("PrevExposureSampler", gbuffer.exposureA.view, false)
			);
			fullscreen("lum_reduce_8", GalneFenPipelines.LUM_REDUCE, gbuffer.lumMid,
					slice, true,
					new TextureBinding("InSampler", gbuffer.lumSeed.view, true)
			);
			if (!lumFold) {
				fullscreen("lum_reduce_1", GalneFenPipelines.LUM_REDUCE, gbuffer.lumFinal,
						slice, true,
						new TextureBinding("InSampler", gbuffer.lumMid.view, true)
				);
			}
		}
		// The folded adapt reads lumMid and writes lumFinal as a second target, which replaces the
		// lum_reduce_1 pass.
		if (lumFold) {
			fullscreenMrt("lum_adapt", GalneFenPipelines.LUM_ADAPT_FOLD,
					gbuffer.exposureB, List.of(gbuffer.lumFinal), slice, true,
					new TextureBinding("LumSampler", gbuffer.lumMid.view, true),
					new TextureBinding("PrevExposureSampler", gbuffer.exposureA.view, false)
			);
		} else {
			fullscreen("lum_adapt", GalneFenPipelines.LUM_ADAPT, gbuffer.exposureB,
					slice, true,
					new TextureBinding("LumSampler", gbuffer.lumFinal.view, false),
					new TextureBinding("PrevExposureSampler", gbuffer.exposureA.view, false)
			);
		}

		// A non-positive bloom strength skips the chain; the first mip is cleared to black, so the
		// composite adds no bloom.
		boolean bloomOn = !BLOOM_SKIP_AT_ZERO || GalneFenPipelines.tuneValue("bloomStrength", 0.07f) > 0.0f;
		if (!gbuffer.bloomMips.isEmpty() && !bloomOn) {
			com.mojang.blaze3d.systems.RenderSystem.getDevice().createCommandEncoder()
					.clearColorTexture(gbuffer.bloomMips.getFirst().texture,
							new org.joml.Vector4f(0, 0, 0, 1));
		}
		if (!gbuffer.bloomMips.isEmpty() && bloomOn) {
			ensureBloomSlices();
			for (int i = 0; i < gbuffer.bloomMips.size(); i++) {
				GBuffer.Target dst = gbuffer.bloomMips.get(i);
				GBuffer.Target src = i == 0
						? gbuffer.taaCurrent : gbuffer.bloomMips.get(i - 1);
				// Downsample configs use slots 0 to size-1 and upsample configs use slot 5+i,
				// which assumes no more than five downsample mips to keep the slots apart.
				GpuBufferSlice pc = bloomSlice(i);
				fullscreenWithConfig("bloom_down_" + i, GalneFenPipelines.BLOOM_DOWN, dst,
						slice, pc, true,
						new TextureBinding("InSampler", src.view, true),
						new TextureBinding("ExposureSampler", gbuffer.exposureB.view, false)
				);
			}
			int lowest = gbuffer.bloomMips.size() - 1;
			// The fold needs at least three mips so the folded lowest level still has a distinct
			// upsample target.
			boolean upFold = BLOOM_FOLD && lowest >= 2
					&& GalneFenPipelines.BLOOM_UP_FOLD != null
					&& PipelineStatus.usable(GalneFenPipelines.BLOOM_UP_FOLD);
			for (int i = lowest; i > 0; i--) {
				// The lowest mip is sampled directly as LowSampler in the next upsample, so this
				// step is skipped.
				if (upFold && i == lowest) continue; // folded into the next upsample
				GBuffer.Target src = gbuffer.bloomMips.get(i);
				GBuffer.Target dst = gbuffer.bloomMips.get(i - 1);
				GpuBufferSlice pc = bloomSlice(5 + i);
				if (upFold && i == lowest - 1) {
					fullscreenWithConfig("bloom_up_" + i, GalneFenPipelines.BLOOM_UP_FOLD, dst,
							slice, pc, false,
							new TextureBinding("InSampler", src.view, true),
							new TextureBinding("LowSampler", gbuffer.bloomMips.get(lowest).view, true)
					);
				} else {
					fullscreenWithConfig("bloom_up_" + i, GalneFenPipelines.BLOOM_UP, dst,
							slice, pc, false,
							new TextureBinding("InSampler", src.view, true)
					);
				}
			}
		}
		GBuffer.Target bloomOut = gbuffer.bloomMips.isEmpty()
				? gbuffer.taaCurrent : gbuffer.bloomMips.get(0);

		// Final composite
		boolean upscaling = upscalingThisFrame();
		if (!upscaling && upscaleReasonLogged == false
				&& Boolean.parseBoolean(System.getProperty("galnefen.mfx", "false"))) {
			upscaleReasonLogged = true;
			GalneFenClient.LOG.warn(
					"MetalFX requested but not engaging: enabled={} scale={} upscaleSource={} "
							+ "rtAvailable={} ({}) gbuffer={}x{} present={}x{}",
					RtUpscale.enabled(), RtUpscale.renderScale(),
					gbuffer.upscaleSource != null, RtSystem.available(),
					RtSystem.status(), gbuffer.width(), gbuffer.height(),
					presentW, presentH);
		}
		// When upscaling, the final composite writes the render-resolution upscaleSource in HDR,
		// and the upscaler then writes mainTexture at presentation size.
		GpuTextureView dstView = upscaling ? gbuffer.upscaleSource.view : sceneView;
		int dstW = upscaling ? gbuffer.width() : width;
		int dstH = upscaling ? gbuffer.height() : height;
		boolean customFinal = !upscaling && RenderScale.current() < 0.999f
				&& GalneFenPipelines.FINAL_COMPOSITE_SCALED != null
				&& PipelineStatus.usable(GalneFenPipelines.FINAL_COMPOSITE_SCALED);
		// Identity matrices when no bob warp is pending.
		bobWarpStaging.clear();
		if (FrameCapture.bobPending()) {
			FrameCapture.bobToBobbed(bobWarpScratch).get(0, bobWarpStaging);
			FrameCapture.bobToSteady(bobWarpScratch).get(64, bobWarpStaging);
		} else {
			bobWarpScratch.identity().get(0, bobWarpStaging);
			bobWarpScratch.identity().get(64, bobWarpStaging);
		}
		// Absolute puts don't move the position, so position and limit are set to expose all 128
		// bytes for the upload.
		bobWarpStaging.position(0).limit(128);
		// The buffer is created once and reused; usage flags 128 | 8 are passed as given.
		if (bobWarpBuffer == null) {
			bobWarpBuffer = RenderSystem.getDevice().createBuffer(
					() -> "galnefen/bob_warp", 128 | 8, 128);
		}
		enc.writeToBuffer(bobWarpBuffer.slice(), bobWarpStaging);
		// extraUboName and extraUboSlice apply only to the next fullscreen call and are cleared
		// right after it.
		extraUboName = "BobWarp";
		extraUboSlice = bobWarpBuffer.slice();
		fullscreenTo("final", upscaling
						? GalneFenPipelines.FINAL_COMPOSITE_HDR
						: customFinal ? GalneFenPipelines.FINAL_COMPOSITE_SCALED
						: GalneFenPipelines.FINAL_COMPOSITE,
				dstView, dstW, dstH, slice, CLEAR_OVERWRITTEN,
				new TextureBinding("SceneColor", gbuffer.taaCurrent.view, true),
				new TextureBinding("BloomSampler", bloomOut.view, true),
				new TextureBinding("VolumetricSampler", volOut.view, true),
				new TextureBinding("DepthSampler", gbuffer.depth.view, false),
				new TextureBinding("ExposureSampler", gbuffer.exposureB.view, false),
				new TextureBinding("BedDepthSampler", waterDrawnThisFrame
						&& gbuffer.depthCopy != null
						? gbuffer.depthCopy.view : gbuffer.depth.view, false),
				new TextureBinding("RainHeightSampler", rainHeight.view(), false),
				new TextureBinding("NormalMat", gbuffer.normalMat.view, false),
				new TextureBinding("CloudSampler", gbuffer.cloudsHalf != null
						? gbuffer.cloudsHalf.view : gbuffer.exposureB.view, true)
		);
		extraUboName = null;
		extraUboSlice = null;

		if (upscaling) {
			if (upscale == null) {
				upscale = new RtUpscale();
			}
			if (upscale.ensure(gbuffer, gbuffer.upscaleSource.texture, mainTexture, presentW, presentH)) {
				upscale.encode(frame, enc);
			}
		} else if (upscale != null) {
			upscale.destroy();
			upscale = null;
		}

		// Vanilla overlays on top
		markBegin("overlay");
		// Vanilla entities and overlays are replayed onto the finished image, after tone mapping
		// and after the upscaler.
		replayEntitiesVanilla(sceneView, vanillaDepthView);
		replayOverlayDraws(sceneView, vanillaDepthView);
		markEnd("overlay");

		// View bob warp over the finished image, sampled from a copy in sceneCopy.
		if (FrameCapture.bobPending()
				&& gbuffer.sceneCopy != null
				&& PipelineStatus.usable(GalneFenPipelines.BOB_WARP)) {
			// The warp reads from sceneCopy and writes to mainTexture, because one pass cannot
			// sample and write the same target.
			enc.copyTextureToTexture(
					mainTexture, gbuffer.sceneCopy.texture,
					0, 0, 0, 0, 0, gbuffer.presentWidth(), gbuffer.presentHeight()
			);
			bobWarpStaging.clear();
			FrameCapture.bobToBobbed(bobWarpScratch).get(0, bobWarpStaging);
			FrameCapture.bobToSteady(bobWarpScratch).get(64, bobWarpStaging);
			bobWarpStaging.position(0).limit(128);
			if (bobWarpBuffer == null) {
				bobWarpBuffer = RenderSystem.getDevice().createBuffer(
						() -> "galnefen/bob_warp", 128 | 8, 128);
			}
			enc.writeToBuffer(bobWarpBuffer.slice(), bobWarpStaging);
			// When no glass was drawn, glass depth is zeroed so the warp reads no stale glass from
			// an earlier frame.
			if (!glassDepthThisFrame) {
				enc.clearColorTexture(gbuffer.glassDepth.texture, new org.joml.Vector4f(0, 0, 0, 0));
			}
			com.mojang.renderpearl.api.commands.RenderPassDescriptor gd =
					com.mojang.renderpearl.api.commands.RenderPassDescriptor.builder(
									() -> "galnefen/bob_warp")
							.withColorAttachment(sceneView,
									CLEAR_OVERWRITTEN
											? java.util.Optional.of(new org.joml.Vector4f(0, 0, 0, 1))
											: java.util.Optional.empty())
							.withRenderArea(new com.mojang.renderpearl.api.commands.RenderPass.RenderArea(
									0, 0, gbuffer.presentWidth(), gbuffer.presentHeight()))
							.build();
			int q = timer.begin(enc, "bob_warp");
			try (com.mojang.renderpearl.api.commands.RenderPass pass = enc.createRenderPass(gd)) {
				pass.setPipeline(com.mojang.blaze3d.systems.RenderSystem.getCompiledPipeline(
						GalneFenPipelines.BOB_WARP));
				pass.setUniform("GalneFenFrame", slice);
				pass.setUniform("BobWarp", bobWarpBuffer.slice());
				pass.setUniform("SceneColor", gbuffer.sceneCopy.view, linearClamp());

				pass.setUniform("DepthSampler", gbuffer.depth.view, nearestClamp());
				pass.setUniform("GlassDepth", gbuffer.glassDepth.view, nearestClamp());
				pass.draw(3, 1, 0, 0);
			}
			timer.end(enc, q);
		}
		// End-of-frame swaps and flag resets make this frame's outputs into next frame's history
		// and require the gbuffer and shadow passes to run again before the next composite.
		glassDepthThisFrame = false;
		gbuffer.swapCaustics();
		gbuffer.swapTaa();
		gbuffer.swapExposure();
		gbufferValid = false;
		hybridFrames++;
		shadowsValid = false;
		pendingShadow = null;
		endFrame();
	}
}
