package dev.galnefen.client.gpu;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.commands.RenderPassDescriptor;
import com.mojang.renderpearl.api.pipeline.IndexType;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import dev.galnefen.client.GalneFenClient;
import dev.galnefen.client.uniform.FrameUniforms;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.world.phys.Vec3;
import org.joml.Vector4f;
import org.jspecify.annotations.Nullable;

/**
 * The hybrid renderer: owns the G-buffer and drives the water, ripple and fullscreen passes.
 */
public final class NacreRenderer implements AutoCloseable {

	private final GBuffer gbuffer = new GBuffer();
	private final BlockClassGrid blockClass = new BlockClassGrid();
	private final LabPbrMaps labpbr = new LabPbrMaps();
	private final FrameUniforms frameUniforms = new FrameUniforms();

	private final GpuTimer timer;
	private @Nullable GpuSampler linearClamp;
	private @Nullable GpuSampler nearestClamp;

	private final WaterFetchMap waterFetchMap = new WaterFetchMap();
	private final WaterRippleField ripple = new WaterRippleField();

	/** A named sampled texture; {@code linear} selects the linear sampler over the nearest one. */
	public record TextureBinding(String name, GpuTextureView view, boolean linear) {}

	private @Nullable TranslucentDraws translucent;

	/** The translucent chunk draws captured for the water pass. */
	public record TranslucentDraws(GpuTextureView atlas, GpuSampler atlasSampler, ChunkSectionLayer[] layers,
			EnumMap<ChunkSectionLayer, Int2ObjectOpenHashMap<List<RenderPass.Draw<GpuBufferSlice[]>>>> groups,
			GpuBuffer indexBuffer, IndexType indexType, GpuBufferSlice[] chunkSectionInfos) {}

	private boolean vanillaDepthSnapshotValid;
	private boolean vanillaDepthLateValid;
	private boolean vanillaDepthSnapshotLogged;
	private boolean vanillaDepthLateLogged;
	private static final boolean WATER_BEHIND_PASS = !"false".equals(System.getProperty("galnefen.water.behind"));
	private static final boolean WATER_DEPTH_WRITE = !"false".equals(System.getProperty("galnefen.water.depthwrite"));

	/** Copies vanilla depth into the pre-translucent depth snapshot. */
	public void snapshotVanillaDepth(GpuTexture vanillaDepth, int width, int height) {
		if (gbuffer == null || gbuffer.vanillaDepthOpaque == null || vanillaDepth == null) {
			return;
		}
		// A false result from fitVanillaSnapshots leaves the valid flag unchanged, so readers
		// never see a copy of the wrong size.
		if (!gbuffer.fitVanillaSnapshots(width, height)) {
			return;
		}
		CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
		markBegin("v_vdepth");
		encoder.copyTextureToTexture(vanillaDepth, gbuffer.vanillaDepthOpaque.texture, 0, 0, 0, 0, 0, width, height);
		markEnd("v_vdepth");
		if (!vanillaDepthSnapshotLogged) {
			vanillaDepthSnapshotLogged = true;
			GalneFenClient.LOG.info(
					"galnefen: vanilla depth snapshotted pre-translucent ({}x{})", width, height);
		}
		vanillaDepthSnapshotValid = true;
	}

	/**
	 * Copies vanilla depth into the post-translucent, pre-particle snapshot; only the
	 * first call per frame (until {@link #resetLateSnapshot}) takes effect.
	 */
	public void snapshotVanillaDepthLate(GpuTexture vanillaDepth, int width, int height,
			boolean vanillaDepthLateFromParticles) {
		// Only the first call per frame takes effect; later calls, such as from particles, return
		// until resetLateSnapshot clears the flag.
		if (vanillaDepthLateValid) {
			return;
		}
		if (gbuffer == null || gbuffer.vanillaDepthPreParticle == null || vanillaDepth == null) {
			return;
		}
		if (!gbuffer.fitVanillaSnapshots(width, height)) {
			return;
		}
		RenderSystem.getDevice().createCommandEncoder()
				.copyTextureToTexture(vanillaDepth, gbuffer.vanillaDepthPreParticle.texture,
						0, 0, 0, 0, 0, width, height);
		if (!vanillaDepthLateLogged) {
			vanillaDepthLateLogged = true;
			GalneFenClient.LOG.info(
					"galnefen: vanilla depth snapshotted post-translucent, pre-particle ({}x{})",
					width, height);
		}
		vanillaDepthLateValid = true;
		// This records whether the accepted snapshot came from the particle path, which is valid
		// only together with vanillaDepthLateValid.
		this.vanillaDepthLateFromParticles = vanillaDepthLateFromParticles;
	}

	/** Copies the vanilla color target into the opaque color snapshot. */
	public void snapshotVanillaColorOpaque(GpuTexture vanillaColor) {
		if (!PARTICLE_OPAQUE_COLOR || gbuffer == null || vanillaColor == null) {
			return;
		}
		if (!gbuffer.fitVanillaColorOpaque(vanillaColor)) {
			return;
		}
		RenderSystem.getDevice().createCommandEncoder()
				.copyTextureToTexture(vanillaColor, gbuffer.vanillaColorOpaque.texture, 0, 0, 0, 0, 0,
						vanillaColor.getWidth(0), vanillaColor.getHeight(0));
		vanillaColorOpaqueValid = true;
	}

	private static final boolean PARTICLE_OPAQUE_COLOR =
			!"false".equals(System.getProperty("galnefen.particleOpaqueColor"));
	private boolean vanillaColorOpaqueValid;
	private boolean vanillaDepthLateFromParticles;

	public static volatile boolean inLevelFeatureWindow;
	public static volatile @Nullable TranslucentDraws pendingOpaque;
	/** The frame's {@code TerrainUniform} slice, bound on the water pass when present. */
	public static volatile @Nullable GpuBufferSlice terrainUniform;

	/**
	 * Must run once per frame before the snapshot calls; otherwise the late depth snapshot stays
	 * latched from the previous frame.
	 */
	public void resetLateSnapshot() {
		vanillaColorOpaqueValid = false;
		vanillaDepthLateValid = false;
		vanillaDepthLateFromParticles = false;
	}

	/// Warn once per distinct key.
	private static final Set<String> WARNED = ConcurrentHashMap.newKeySet();

	public static void warnOnce(String message) {
		// Set.add returns false for a message seen before, so each distinct text is logged once
		// per process, even across threads.
		if (WARNED.add(message)) {
			GalneFenClient.LOG.warn("galnefen: {}", message);
		}
	}

	/** Opt-in stage-order trace: {@code -Drockstarshaders.orderTrace} logs the first
	 *  24 {@link #traceOrder} calls. */
	public static final boolean ORDER_TRACE = System.getProperty("galnefen.orderTrace") != null;
	private static int orderTraceLeft = 24;

	private @Nullable GpuBufferSlice levelProjection;

	public static void traceOrder(String what) {
		if (ORDER_TRACE && orderTraceLeft > 0) {
			orderTraceLeft--;
			// The index counts from 1, so the 24 logged lines run order[1] to order[24].
			GalneFenClient.LOG.info("galnefen: order[{}] {}", 24 - orderTraceLeft, what);
		}
	}

	public void captureTranslucent(TranslucentDraws draws) {
		translucent = draws;
	}

	private static final boolean CAUSTIC_LIVE_DEPTH =
			!"false".equals(System.getProperty("galnefen.causticLiveDepth"));
	private boolean glassDepthThisFrame;

	/** Live depth until water has been drawn this frame, the pre-water depth copy after. */
	private GpuTextureView causticDepth() {
		// Live depth is only valid before the water pass; once water writes depth, caustics read
		// the copy taken just before the pass, so surfaces behind water still see the pre-water
		// depth.
		return CAUSTIC_LIVE_DEPTH && !waterDrawnThisFrame ? gbuffer.depth.view : gbuffer.depthCopy.view;
	}

	private static boolean vlDenoisePreWaterDepth() {
		return GalneFenPipelines.tuneValue("vlPreWaterDepth", 1f) > 0f;
	}

	/** Replays the frame's {@code water_mask} entity draws into the live depth attachment. */
	private static final boolean WATER_MASK_REPLAY =
			!"false".equals(System.getProperty("galnefen.waterMask"));

	private void replayWaterMask() {
		if (!WATER_MASK_REPLAY || !PipelineStatus.usable(GalneFenPipelines.WATER_MASK_DEPTH)) {
			return;
		}
		List<EntityDraws.Draw> masks = null;
		for (EntityDraws.Draw draw : EntityDraws.frame()) {
			// Only position-only pipelines whose path ends in water_mask are replayed; other
			// entity draws in the frame are ignored.
			if (draw.pipeline().getVertexFormatBinding(0) == DefaultVertexFormat.POSITION
					&& draw.pipeline().getLocation().getPath().endsWith("water_mask")) {
				if (masks == null) {
					masks = new ArrayList<>();
				}
				masks.add(draw);
			}
		}
		// The list is created lazily, so a frame with no masks opens no render pass.
		if (masks == null) {
			return;
		}
		try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
				RenderPassDescriptor.builder(() -> "galnefen/water_mask")
						.withColorAttachment(gbuffer.sceneHdr.view, Optional.empty())
						.withDepthAttachment(gbuffer.depth.view, OptionalDouble.empty())
						.withRenderArea(new RenderPass.RenderArea(0, 0, gbuffer.width(), gbuffer.height()))
						.build())) {
			pass.setPipeline(RenderSystem.getCompiledPipeline(GalneFenPipelines.WATER_MASK_DEPTH));
			for (EntityDraws.Draw mask : masks) {
				pass.setUniform("Projection", mask.projection());
				pass.setUniform("DynamicTransforms", mask.dynamicTransforms());
				pass.setVertexBuffer(0, mask.vertexBuffer().slice());
				pass.setIndexBuffer(mask.indexBuffer(), mask.indexType());
				pass.drawIndexed(mask.indexCount(), 1, mask.firstIndex(), mask.baseVertex(), 0);
			}
		}
	}

	/// Whether water was drawn this frame; selects the depth used by {@link #causticDepth}.
	private boolean waterDrawnThisFrame;
	private @Nullable GpuTextureView causticFusedSource;

	/**
	 * Draws the captured translucent chunk geometry with the water pipelines. The scene
	 * and depth are copied first, so the pass samples the copies while writing the live targets.
	 */
	private void renderWater(GpuBufferSlice frameUbo) {
		TranslucentDraws draws = this.translucent;
		if (draws == null || gbuffer.sceneHdrCopy == null || gbuffer.waterSurface == null) {
			return;
		}
		RenderPipeline surface = WATER_DEPTH_WRITE ? GalneFenPipelines.WATER
				: GalneFenPipelines.WATER_NODEPTH;
		if (!PipelineStatus.usable(surface)) {
			// Dropping the capture when the pipeline is unusable keeps stale draws from being
			// replayed on a later frame.
			this.translucent = null;
			return;
		}
		CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
		int timerId = timer.begin(encoder, "water");
		// Set before any draw so causticDepth switches to the copy for the rest of the frame even
		// if no chunk draws are issued.
		waterDrawnThisFrame = true;
		glassDepthThisFrame = true;
		// When clouds already copied the scene into sceneHdrCopy this frame, copying again would
		// overwrite that copy; the flag is cleared right after so the next frame copies again.
		if (!sceneCopyByClouds) {
			encoder.copyTextureToTexture(gbuffer.sceneHdr.texture, gbuffer.sceneHdrCopy.texture, 0, 0, 0, 0, 0,
					gbuffer.width(), gbuffer.height());
		}
		sceneCopyByClouds = false;
		// The pass writes the live depth attachment while sampling DepthSampler, so it needs this
		// pre-water copy; it must precede replayWaterMask so the mask depth lands only in the live
		// target.
		encoder.copyTextureToTexture(gbuffer.depth.texture, gbuffer.depthCopy.texture, 0, 0, 0, 0, 0,
				gbuffer.width(), gbuffer.height());
		// Mask geometry is written into live depth after the copy and before the surface draws, so
		// water fragments behind it fail the depth test.
		replayWaterMask();
		List<RenderPipeline> pipelines = new ArrayList<>(2);
		pipelines.add(surface);
		if (WATER_BEHIND_PASS && PipelineStatus.usable(GalneFenPipelines.WATER_BEHIND)) {
			pipelines.add(GalneFenPipelines.WATER_BEHIND);
		}
		try (RenderPass pass = encoder.createRenderPass(RenderPassDescriptor.builder(() -> "galnefen/water")
				.withColorAttachment(gbuffer.sceneHdr.view, Optional.empty())
				.withColorAttachment(gbuffer.waterSurface.view, Optional.empty())
				.withColorAttachment(gbuffer.reflectRequest.view, Optional.empty())
				.withColorAttachment(gbuffer.motion.view, Optional.empty())
				.withColorAttachment(gbuffer.glassDepth.view, Optional.of(new Vector4f(0.0F, 0.0F, 0.0F, 0.0F)))
				.withColorAttachment(gbuffer.refractOffset.view, Optional.of(new Vector4f(0.0F, 0.0F, 0.0F, 0.0F)))
				.withDepthAttachment(gbuffer.depth.view, OptionalDouble.empty())
				.withRenderArea(new RenderPass.RenderArea(0, 0, gbuffer.width(), gbuffer.height()))
				.build())) {
			RenderSystem.bindDefaultUniforms(pass);
			if (levelProjection != null) {
				pass.setUniform("Projection", levelProjection);
			}
			pass.setUniform("GalneFenFrame", frameUbo);
			if (terrainUniform != null) {
				pass.setUniform("TerrainUniform", terrainUniform);
			}
			pass.setUniform("Sampler0", draws.atlas(), blockAtlasSampler(draws.atlasSampler()));
			pass.setUniform("Sampler2", Minecraft.getInstance().gameRenderer.lightmap(),
					RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR));
			pass.setUniform("SceneColor", gbuffer.sceneHdrCopy.view, linearClamp());
			pass.setUniform("DepthSampler", gbuffer.depthCopy.view, nearestClamp());
			pass.setUniform("ShadowAtlas", gbuffer.shadowAtlas.view, linearClamp());
			pass.setUniform("ShadowTint", gbuffer.shadowTint.view, linearClamp());
			pass.setUniform("RtFogVolume", gbuffer.rtFogVolume.view, linearClamp());
			pass.setUniform("GBuffer1", gbuffer.normalMat.view, nearestClamp());
			pass.setUniform("FetchMap", waterFetchMap.view(), linearClamp());
			pass.setUniform("RippleMap", ripple.readView(), linearClamp());
			pass.setUniform("RippleFoam", ripple.foamReadView(), linearClamp());
			pass.setUniform("RippleMask", ripple.maskView(), linearClamp());
			pass.setUniform("NoiseSampler", cloudNoise(), linearClamp());
			pass.setUniform("RippleDepth", ripple.depthView(), nearestClamp());
			pass.setUniform("CloudEnv", cloudEnv(), linearClamp());
			pass.setUniform("BlockClassGrid", blockClass.view(), nearestClamp());
			if (LabPbrMaps.active()) {
				labpbr.bindTerrain(pass);
			}
			// Each pipeline replays every layer in turn, so the behind pass draws over the full
			// surface pass rather than interleaving per layer.
			for (RenderPipeline pipeline : pipelines) {
				pass.setPipeline(RenderSystem.getCompiledPipeline(pipeline));
				for (ChunkSectionLayer layer : draws.layers()) {
					Int2ObjectOpenHashMap<List<RenderPass.Draw<GpuBufferSlice[]>>> group = draws.groups().get(layer);
					if (group != null) {
						// The draws are re-sorted back to front each time because translucent
						// blending depends on draw order.
						List<RenderPass.Draw<GpuBufferSlice[]>> ordered = flattenBackToFront(group);
						if (!ordered.isEmpty()) {
							pass.drawMultipleIndexed(ordered, draws.indexBuffer(), draws.indexType(),
									List.of("ChunkSection"), draws.chunkSectionInfos());
						}
					}
				}
			}
		}
		// The capture is consumed once; a new captureTranslucent call is needed before water draws
		// again.
		this.translucent = null;
		timer.end(encoder, timerId);
	}

	private static final boolean RT_SCHEDULE_EARLY =
			!"old".equalsIgnoreCase(System.getProperty("galnefen.rtSchedule"));
	private static final boolean VANILLA_CLOUDS_OFF =
			!"false".equals(System.getProperty("galnefen.vanillaCloudsOff"));

	private void advanceFetchMap(boolean ageOnly) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null) {
			return;
		}
		long t0 = System.nanoTime();
		Vec3 cam = mc.gameRenderer.mainCamera().position();
		waterFetchMap.update(mc.level, cam.x, cam.z, mc.level.getGameTime(), ageOnly);
		timer.addCpu("hy-fetch", System.nanoTime() - t0);
	}

	private void runRippleSteps(GpuBufferSlice frameUbo) {
		int steps = ripple.subSteps();
		if (steps <= 0) {
			return;
		}
		long t0 = System.nanoTime();
		ripple.prepareAreas();
		boolean fusedBlur = WaterRippleField.blurFusedBuilt;
		// With STEP_CLOCK each sub-step gets its own uploaded clock slice; otherwise all share the frame slice.
		GpuBufferSlice[] clocks = new GpuBufferSlice[steps];
		for (int i = 0; i < steps; i++) {
			clocks[i] = WaterRippleField.STEP_CLOCK ? frameUniforms.uploadRippleStep(i, ripple.stepTime(i)) : frameUbo;
		}
		for (int i = 0; i < steps; i++) {
			int[] bx = ripple.blurXArea();
			int[] by = ripple.blurYArea();
			int[] sim = ripple.stepArea();
			// A null step area skips the passes, but stepWritten and swap still run, so the read
			// and write targets alternate once per sub-step regardless.
			if (sim != null) {
				// The first sub-step uses the base pipelines and later ones the step variants, so
				// pipeline selection depends on the iteration index.
				RenderPipeline bxFirst = i == 0 ? GalneFenPipelines.WATER_RIPPLE_BLUR_X
						: GalneFenPipelines.WATER_RIPPLE_BLUR_X_STEP;
				// With the fused blur built, blur X reads only the foam texture; otherwise it
				// reads ripple height and foam as separate sources.
				if (fusedBlur) {
					fullscreenToArea("water_ripple_blur_x", bxFirst, ripple.blurXView(),
							bx[0], bx[1], bx[2], bx[3], frameUbo, false,
							new TextureBinding("BlurSource", ripple.foamReadView(), false));
				} else {
					fullscreenToArea("water_ripple_blur_x", bxFirst, ripple.blurXView(),
							bx[0], bx[1], bx[2], bx[3], frameUbo, false,
							new TextureBinding("BlurSource", ripple.readView(), false),
							new TextureBinding("WetSource", ripple.foamReadView(), false));
				}
				// Blur Y reads blur X's output, so these two passes must stay in this order ahead
				// of the ripple step that samples RippleBlur.
				fullscreenToArea("water_ripple_blur_y", GalneFenPipelines.WATER_RIPPLE_BLUR_Y, ripple.blurYView(),
						by[0], by[1], by[2], by[3], frameUbo, false,
						new TextureBinding("BlurSource", ripple.blurXView(), false));
				RenderPipeline step = i == 0 ? GalneFenPipelines.WATER_RIPPLE
						: GalneFenPipelines.WATER_RIPPLE_STEP;
				fullscreenTo2Area("water_ripple", step,
						ripple.writeView(), ripple.foamWriteView(),
						sim[0], sim[1], sim[2], sim[3], clocks[i],
						new TextureBinding("RippleHistory", ripple.readView(), false),
						new TextureBinding("RippleFoamHistory", ripple.foamReadView(), true),
						new TextureBinding("RippleMask", ripple.maskView(), true),
						new TextureBinding("FetchMap", waterFetchMap.view(), true),
						new TextureBinding("RippleStir", ripple.stirView(), true),
						new TextureBinding("RippleSource", ripple.sourceView(), true),
						new TextureBinding("RippleDepth", ripple.depthView(), true),
						new TextureBinding("RippleBlur", ripple.blurYView(), false));
			}
			ripple.stepWritten();
			ripple.swap();
		}
		timer.addCpu("hy-ripple", System.nanoTime() - t0);
	}

	private static final boolean CLOUD_FOLD =
			!"false".equals(System.getProperty("galnefen.cloudFold"));

	/** Whether the cloud-fold resources exist, match the G-buffer size and the fold pipeline is usable. */
	private boolean cloudFoldThisFrame() {
		return CLOUD_FOLD && gbuffer.cloudsHalf != null && gbuffer.cloudsHalfPrev != null
				&& gbuffer.sceneHdrAlt != null
				&& gbuffer.cloudsHalf.width() == gbuffer.width()
				&& gbuffer.cloudsHalf.height() == gbuffer.height()
				&& PipelineStatus.usable(GalneFenPipelines.CLOUDS_FOLD);
	}

	private boolean sceneCopyByClouds;

	/** Appends the contact-shadow and RT-shadow receiver bindings when the caustic receiver mask is on. */
	private TextureBinding[] withCausticRecv(GpuTextureView rtVis, TextureBinding... base) {
		if (!GalneFenPipelines.causticRecvMask()) {
			return base;
		}
		// The two receiver bindings are appended after the caller's bindings, so the base order is
		// kept; with the mask off the same array is returned unchanged.
		TextureBinding[] out = Arrays.copyOf(base, base.length + 2);
		out[base.length] = new TextureBinding("ContactShadowSampler", gbuffer.contactShadow.view, true);
		out[base.length + 1] = new TextureBinding("RtShadowSampler", rtVis, true);
		return out;
	}

	/** Whether {@link #renderWater} will run this frame and so copy the scene. */
	private boolean waterWillCopyScene() {
		// This repeats the guards at the top of renderWater and must stay in step with them, or a
		// caller could skip a scene copy that water then never makes.
		if (translucent != null && gbuffer.sceneHdrCopy != null && gbuffer.waterSurface != null) {
			return PipelineStatus.usable(WATER_DEPTH_WRITE ? GalneFenPipelines.WATER
					: GalneFenPipelines.WATER_NODEPTH);
		}
		return false;
	}

	/** When set, {@link #fullscreenTargets} clears its color attachments instead of loading them. */
	public static final boolean CLEAR_OVERWRITTEN =
			Boolean.getBoolean("galnefen.tbdr.clearOverwritten");

	private void fullscreenTargets(String label, RenderPipeline pipeline,
			List<GpuTextureView> targets, int width, int height, GpuBufferSlice fsUbo, TextureBinding... bindings) {
		// An unusable pipeline skips the pass entirely, leaving the targets unchanged and
		// recording no timer entry.
		if (!PipelineStatus.usable(pipeline)) {
			return;
		}
		CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
		RenderPassDescriptor.Builder pass = RenderPassDescriptor.builder(() -> "galnefen/" + label)
				.withRenderArea(new RenderPass.RenderArea(0, 0, width, height));
		for (GpuTextureView target : targets) {
			// Without CLEAR_OVERWRITTEN the targets load their previous contents, which matters
			// when a pipeline writes only some texels.
			pass = pass.withColorAttachment(target,
					CLEAR_OVERWRITTEN ? Optional.of(new Vector4f(0.0F, 0.0F, 0.0F, 0.0F)) : Optional.empty());
		}
		RenderPassDescriptor descriptor = pass.build();
		int timerId = timer.begin(encoder, label);
		try (RenderPass rp = encoder.createRenderPass(descriptor)) {
			rp.setPipeline(RenderSystem.getCompiledPipeline(pipeline));
			rp.setUniform("GalneFenFrame", fsUbo);
			for (TextureBinding binding : bindings) {
				rp.setUniform(binding.name(), binding.view(), binding.linear() ? linearClamp() : nearestClamp());
			}
			// One fullscreen triangle.
			rp.draw(3, 1, 0, 0);
		}
		timer.end(encoder, timerId);
	}

	public void renderHybrid(GpuTexture vanillaResolved, GpuTextureView frameMainTarget,
			GpuTextureView frameDepthTarget, int displayWidth, int displayHeight) {
		long t0 = System.nanoTime();
		try {
			renderHybridInner(vanillaResolved, frameMainTarget, frameDepthTarget,
					displayWidth, displayHeight);
		} finally {
			endFrame();
			timer.addCpu("hybrid", System.nanoTime() - t0);
		}
	}
}
