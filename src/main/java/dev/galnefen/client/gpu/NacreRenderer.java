/*
 * Records one frame of a deferred renderer that runs on top of the game's own rendering, using the
 * device's command encoders. The update* methods fill one shared FrameUniforms.Frame, and
 * uploadFrame uploads it once per frame until endFrame. fillEarly or fillGBuffer then draws opaque
 * terrain into the G-buffer and draws or captures the shadow casters. renderHybrid runs the long
 * chain of fullscreen passes: lighting, SSR, composite, clouds, water, caustics, volumetrics, TAA,
 * exposure and bloom, then the final composite and the replay of vanilla overlays. Flags such as
 * gbufferValid, shadowsValid and the vanilla snapshot flags carry state between these calls within
 * a frame and are reset at the end of renderHybridInner. Most behaviour switches are system
 * properties read once into static finals.
 */
package dev.galnefen.client.gpu;

import com.mojang.blaze3d.ProjectionType;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.commands.RenderPassDescriptor;
import com.mojang.renderpearl.api.device.DeviceInfo;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.pipeline.BindGroupLayout;
import com.mojang.renderpearl.api.pipeline.IndexType;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.AddressMode;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.sun.management.OperatingSystemMXBean;
import dev.galnefen.client.Diag;
import dev.galnefen.client.GalneFenClient;
import dev.galnefen.client.lod.LodRenderer;
import dev.galnefen.client.rt.RtGeometry;
import dev.galnefen.client.rt.RtShadow;
import dev.galnefen.client.rt.RtSystem;
import dev.galnefen.client.rt.RtUpscale;
import dev.galnefen.client.settings.GalneFenConfig;
import dev.galnefen.client.uniform.FarOrigin;
import dev.galnefen.client.uniform.FrameUniforms;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectIterator;
import java.lang.management.ManagementFactory;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DynamicGpuData;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.chunk.CompiledSectionMesh;
import net.minecraft.client.renderer.chunk.SectionMesh;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.client.renderer.rendertype.PreparedRenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;
import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.jspecify.annotations.Nullable;

/**
 * The hybrid renderer: owns the G-buffer and drives the water, ripple and fullscreen passes.
 * The driver. Owns the GBuffer, the compute grids and the fullscreen-triangle passes, and records
 * them each frame onto the device's command encoder.
 */
public final class NacreRenderer implements AutoCloseable {

	/**
	 * Owns every render target the passes read and write; resize reallocates them, the swap* calls
	 * exchange history pairs at fixed points in renderHybridInner, and close releases them.
	 */
	private final GBuffer gbuffer = new GBuffer();
	/**
	 * Refreshed each frame by updateBlockLight and restarted by resetTemporalHistory; bound
	 * linearly filtered as BlockLightGrid in the G-buffer, lighting and volumetric passes.
	 */
	private final BlockLightGrid lightGrid = new BlockLightGrid();
	/**
	 * Per-block class volume around the camera; its origin and size go into
	 * frame.blockClassOrigin, and it is bound nearest-filtered in the G-buffer and water passes.
	 */
	private final BlockClassGrid blockClass = new BlockClassGrid();
	/**
	 * Surface volume refreshed together with the block light grid; origin and size land in
	 * frame.grassSurfaceOrigin, and it is bound nearest-filtered as GrassSurface during the
	 * G-buffer fill.
	 */
	private final GrassSurfaceMap grassSurface = new GrassSurfaceMap();
	/**
	 * Updated every frame in updateBlockLight and bound as MaterialSprites in the G-buffer pass;
	 * unlike the volumes it writes no origin into the frame block.
	 */
	private final MaterialSpriteMap materialSprites = new MaterialSpriteMap();
	/**
	 * Extra material maps: updated every frame, but bound on the terrain, water and entity passes
	 * only while LabPbrMaps.active() reports true.
	 */
	private final LabPbrMaps labpbr = new LabPbrMaps();
	// Rain heightmap, sampled by the volumetric and final composite passes.
	private final RainHeightMap rainHeight = new RainHeightMap();
	/**
	 * Turns the frame block into a GPU uniform slice in uploadFrame, and uploads one extra slice
	 * per ripple sub-step when the ripple field uses per-step clocks.
	 */
	private final FrameUniforms frameUniforms = new FrameUniforms();
	/** Per-frame view+shadow data. Hoisted so the allocation happens once. */
	private final FrameUniforms.Frame frame = new FrameUniforms.Frame();
	/** Per-pass GPU/CPU timing. */
	private final GpuTimer timer;
	/**
	 * One uniform buffer with ten 16-byte slots spaced bloomStride apart. Slot i holds downsample
	 * pass i, and slot 5 plus i holds the upsample that reads mip i.
	 */
	private @Nullable GpuBuffer bloomConfig;
	/**
	 * Byte distance between bloom slots; set once in ensureBloomConfig from the device's uniform
	 * offset alignment.
	 */
	private int bloomStride;
	/**
	 * Lazily created clamp samplers shared by all the fullscreen passes; TextureBinding.linear
	 * picks between them.
	 */
	private @Nullable GpuSampler linearClamp, nearestClamp;
	/**
	 * Counts frame uploads. uploadFrame copies it into frame.frameCounter before incrementing it,
	 * and prepareTintExtras uses it to log every 600 frames.
	 */
	private long frameCounter;
	// gbuffer pass ran this frame and later passes may read it.
	// shadow depth pass ran this frame and later passes may read it.
	private boolean gbufferValid, shadowsValid;
	/**
	 * Caps the detailed shadow pass log line at the first three passes of the renderer's lifetime.
	 */
	private int shadowLogCount;
	/** True once this frame's uniform slice has been uploaded. */
	private boolean frameUploaded;
	/**
	 * The slice from the last upload. uploadFrame hands it back until endFrame clears
	 * frameUploaded, and lastFrameSlice exposes it to other code even after that.
	 */
	private @Nullable GpuBufferSlice frameSlice;
	/**
	 * {@code -Dgalnefen.shadows=false} turns shadows off.
	 * Kill switch, defaults on (only "false" turns it off): -Dgalnefen.shadows=false.
	 */
	private static final boolean SHADOWS_ENABLED = !"false".equals(System.getProperty("galnefen.shadows"));
	/**
	 * {@code -Dgalnefen.shadow.dimSkip=false} disables the shadow dim-skip.
	 * Kill switches, default on (only "false" turns them off): skip shadows outside the
	 * overworld, and gate the fog flag passed to the shadow casters on RtShadow.fogActive().
	 */
	private static final boolean SHADOW_DIM_SKIP = !"false".equals(System.getProperty("galnefen.shadow.dimSkip"));
	/** {@code -Dgalnefen.shadow.fogGate=false} disables the shadow fog gate. */
	private static final boolean SHADOW_FOG_GATE = !"false".equals(System.getProperty("galnefen.shadow.fogGate"));
	/**
	 * {@code -Dgalnefen.contact.dimSkip=false} disables the contact dim-skip.
	 * Skip contact shadows outside the overworld.
	 */
	private static final boolean CONTACT_DIM_SKIP = !"false".equals(System.getProperty("galnefen.contact.dimSkip"));
	/** Cleared stand-in texture for the contact pass. */
	private @Nullable GpuTexture contactClearedTex;
	/**
	 * Cleared stand-in texture for the AO passes.
	 * GTAO cleared texture
	 */
	private @Nullable GpuTexture aoClearedTex;
	/**
	 * {@code -Dgalnefen.identityLatch=false} disables the identity latch.
	 * Clear static fallback targets only when their texture changes, not every frame.
	 */
	private static final boolean IDENTITY_LATCH = !"false".equals(System.getProperty("galnefen.identityLatch"));
	/** Cleared atlas texture. */
	private @Nullable GpuTexture atlasClearedTex;
	/** Cleared tint texture. */
	private @Nullable GpuTexture tintClearedTex;
	/**
	 * Cleared clouds texture.
	 * Last cloudsHalf texture cleared while clouds are off.
	 */
	private @Nullable GpuTexture cloudsClearedTex;
	/**
	 * {@code -Dgalnefen.entityShadows=false} turns off entity shadows.
	 * captured entity draws cast into the shadow atlas
	 */
	private static final boolean ENTITY_SHADOWS = !"false".equals(System.getProperty("galnefen.entityShadows"));
	/**
	 * Hitch attribution probes. Each contributes a short reason when its cause is active in the
	 * frame and an empty string otherwise.
	 * Hitch suppliers this renderer registered in {@link GpuTimer#HITCH_SOURCES}; removed again on {@link #close}.
	 */
	private final List<Supplier<String>> hitchSources = new ArrayList<>();
	/**
	 * Camera-centred record of water cells. It feeds the ripple field's falling-water flag, the
	 * ripple step, the lighting pass and the caustic passes.
	 */
	private final WaterFetchMap waterFetchMap = new WaterFetchMap();
	// Ripple field sampled by the water caustic passes.
	private final WaterRippleField ripple = new WaterRippleField();

	/**
	 * Besides the timer, the constructor only registers hitch probes; the samplers, cloud textures
	 * and probe buffers of this class are created on first use.
	 */
	public NacreRenderer(boolean gpuTimer) {
		this.timer = new GpuTimer(gpuTimer);
		// Fetch map updates slower than a millisecond.
		hitchSources.add(() -> waterFetchMap.lastUpdateMs > 1.0
			? String.format("fetchmap=%.1fms", waterFetchMap.lastUpdateMs) : "");
		// Ripple mask pass that ran within the last 80 ms.
		final long maskHitchWindowNs = 80_000_000L;
		// Reports the last mask cost only while fewer than 80 ms have passed since the mask ran. A
		// mask at nanoTime 1,000,000,000 is still reported at 1,050,000,000 but not at
		// 1,090,000,000.
		hitchSources.add(() -> System.nanoTime() - ripple.lastMaskNs < maskHitchWindowNs
			? String.format("ripplemask=%.1fms", ripple.lastMaskMs) : "");
		// Ray-tracing build stats picked out of the RtShadow stats line.
		hitchSources.add(() -> {
			// A null stats line means there is no ray-tracing report, so the probe adds nothing.
			String s = RtShadow.statsLine();
			if (s == null) return "";
			// Keeps only four kinds of key=value token from the stats line: 'builtThisFrame=3
			// foo=1 pending=0' becomes 'rt builtThisFrame=3 pending=0'. A non-null line with no
			// matches still yields 'rt'.
			Matcher m = Pattern
				.compile("builtThisFrame=\\d+|cpu-update=[0-9.]+ms|gpu-blas-last=[0-9.]+ms|pending=\\d+")
				.matcher(s);
			StringBuilder sb = new StringBuilder("rt");
			while (m.find()) sb.append(' ').append(m.group());
			return sb.toString();
		});
		// The suppliers go into a shared static list. close removes these same instances, so
		// hitchSources must keep them for the renderer's lifetime.
		GpuTimer.HITCH_SOURCES.addAll(hitchSources);
	}

	/* ---- Per-frame ingestion ---- */
	public GBuffer gbuffer() { return gbuffer; }

	/** Lets the {@code rippleOn} tuning value suspend the ripple simulation. */
	private static final boolean RIPPLE_OFF_STOPS = !"false".equals(System.getProperty("galnefen.ripple.offStops"));
	/** Holds the ripple step at zero while the game is paused or the level does not tick normally. */
	private static final boolean RIPPLE_PAUSE_HOLD = !"false".equals(System.getProperty("galnefen.ripple.pauseHold"));

	private @Nullable GpuSampler blockAtlas;

	/** Steps the ripple field and writes its window and time into the frame block. */
	public void updateRipple(@Nullable ClientLevel level, double camX, double camZ, float partial, long gameTime) {
		// Asks the fetch map for falling water inside the ripple window, a square EXTENT blocks
		// wide centred on the camera. With an EXTENT of 64, a camera at x 100 queries x 68 to 132.
		ripple.fallingInWindow = waterFetchMap.fallingNear(
			camX - WaterRippleField.EXTENT * 0.5, camZ - WaterRippleField.EXTENT * 0.5,
			camX + WaterRippleField.EXTENT * 0.5, camZ + WaterRippleField.EXTENT * 0.5);
		// A paused game, or a level whose tick rate manager does not run normally, passes a zero
		// partial tick to the ripple update.
		if (RIPPLE_PAUSE_HOLD
				&& (Minecraft.getInstance().isPaused() || level != null && !level.tickRateManager().runsNormally()))
			partial = 0.0F;
		// The rippleOn tuning value defaults to 1, so the field keeps simulating unless it is set
		// below 0.5. Suspending still leaves the window values below to be written.
		if (RIPPLE_OFF_STOPS && GalneFenPipelines.tuneHost("rippleOn", 1.0f) < 0.5f) {
			ripple.suspend();
		} else {
			ripple.update(level, camX, camZ, partial, gameTime);
		}
		// The frame block gets the current and previous window origins, a fixed cell value, the
		// grid size, the sub-step length and the simulated time.
		frame.rippleOriginX = ripple.originX();
		frame.rippleOriginZ = ripple.originZ();
		frame.rippleCell = 0.0625F;
		frame.rippleN = WaterRippleField.N;
		frame.ripplePrevX = ripple.prevOrigX();
		frame.ripplePrevZ = ripple.prevOrigZ();
		frame.rippleStep = WaterRippleField.SUB_STEP;
		frame.rippleTime = ripple.simTime();
	}

	/**
	 * Per-frame refresh of the block light grid and the other camera-anchored volumes, with their
	 * origins written into the frame block.
	 */
	public void updateBlockLight(@Nullable ClientLevel level, double camX, double camY, double camZ, long gameTime) {
		// CPU time of the light grid update is booked under lv-light.
		long lightT0 = System.nanoTime();
		lightGrid.update(level, camX, camY, camZ, gameTime);
		timer.addCpu("lv-light", System.nanoTime() - lightT0);
		// The light grid origin is stored camera-relative in X and Z.
		frame.lightGridX = FarOrigin.relX(lightGrid.originX());
		// Y stays absolute while X and Z are camera-relative.
		frame.lightGridY = lightGrid.originY();
		frame.lightGridZ = FarOrigin.relZ(lightGrid.originZ());
		// The cell slot carries the grid's readiness as 1 or 0.
		frame.lightGridCell = lightGrid.ready() ? 1 : 0;
		blockClass.update(level, camX, camY, camZ);
		frame.blockClassOrigin[0] = blockClass.originX();
		frame.blockClassOrigin[1] = blockClass.originY();
		frame.blockClassOrigin[2] = blockClass.originZ();
		// The fourth component carries the volume size, so each origin vector reads x, y, z, size.
		frame.blockClassOrigin[3] = blockClass.size();

		grassSurface.update(level, camX, camY, camZ);
		frame.grassSurfaceOrigin[0] = grassSurface.originX();
		frame.grassSurfaceOrigin[1] = grassSurface.originY();
		frame.grassSurfaceOrigin[2] = grassSurface.originZ();
		frame.grassSurfaceOrigin[3] = grassSurface.size();

		// Material sprites and the extra maps take no camera position; they refresh on their own.
		materialSprites.update();
		long pbrT0 = System.nanoTime();
		labpbr.update();
		// The update always runs, but its time is only booked under lv-labpbr while the maps are
		// active.
		if (LabPbrMaps.active()) timer.addCpu("lv-labpbr", System.nanoTime() - pbrT0);

		// The rain heightmap is two-dimensional, so its vector is x, z, a constant 1 and the size.
		rainHeight.update(level, camX, camZ);
		frame.rainHeightOrigin[0] = rainHeight.originX();
		frame.rainHeightOrigin[1] = rainHeight.originZ();
		frame.rainHeightOrigin[2] = 1.0f;
		frame.rainHeightOrigin[3] = rainHeight.size();
	}

	/**
	 * Writes the ray-tracing state into the frame block: 1 when RT reflections are active and
	 * have a target, plus 2 when RT fog is active.
	 */
	public void updateRtState() {
		// This gives 0 or 1, and the fog bit adds 2: reflections with a target plus fog give 3,
		// fog alone gives 2.
		frame.rtReflect = RtShadow.reflectionsActive() && this.gbuffer.rtReflection != null ? 1.0f : 0.0f;
		if (RtShadow.fogActive()) frame.rtReflect += 2.0f;
	}

	/* ---- Passes ---- */
	public FrameUniforms.Frame frame() { return frame; }
	public GpuTimer timer() { return timer; }

	/**
	 * Created on the first call and reused for the renderer's lifetime; close releases it.
	 */
	private GpuSampler linearClamp() {
		if (linearClamp == null) linearClamp = RenderSystem.getDevice().createSampler(
			AddressMode.CLAMP_TO_EDGE, AddressMode.CLAMP_TO_EDGE, FilterMode.LINEAR, FilterMode.LINEAR, 1, OptionalDouble.empty());
		return linearClamp;
	}

	/**
	 * The block atlas sampler: linear min, nearest mag, mip count from
	 * {@code -Dgalnefen.atlasMips} (default 1). With
	 * {@code -Dgalnefen.texelFilter=vanilla} the given sampler is used instead.
	 */
	private GpuSampler blockAtlasSampler(GpuSampler linearTiledFallback) {
		// The property is read on every call. 'vanilla' in any case returns the caller's sampler
		// and never creates the atlas sampler; any other value, including the default, uses the
		// custom one.
		if ("vanilla".equalsIgnoreCase(System.getProperty("galnefen.texelFilter", "nearest"))) return linearTiledFallback;
		if (blockAtlas == null) {
			// Mip count defaults to 1 and is fixed at creation; changing the property later has no
			// effect once blockAtlas exists.
			int mips = Integer.getInteger("galnefen.atlasMips", 1);
			blockAtlas = RenderSystem.getDevice().createSampler(
				AddressMode.CLAMP_TO_EDGE, AddressMode.CLAMP_TO_EDGE, FilterMode.LINEAR, FilterMode.NEAREST, mips, OptionalDouble.empty());
		}
		return blockAtlas;
	}

	public static final int CLOUD_ENV_SIZE = 256;

	/** Square RGBA16F cloud environment texture, created lazily and cleared to opaque black. */
	private @Nullable GpuTexture cloudEnvTex;
	private @Nullable GpuTextureView cloudEnvView;
	/**
	 * Created on first use with a one-off clear to opaque black, so a pass that samples CloudEnv
	 * before the cloud_env pass has ever run reads black.
	 */
	private GpuTextureView cloudEnv() {
		if (cloudEnvView == null) {
			GpuDevice device = RenderSystem.getDevice();
			cloudEnvTex = device.createTexture(() -> "galnefen/cloud_env",
				13,
				GpuFormat.RGBA16_FLOAT, CLOUD_ENV_SIZE, CLOUD_ENV_SIZE, 1, 1);
			cloudEnvView = device.createTextureView(cloudEnvTex);
			// The clear is recorded when the texture is created; prepareLazyResources triggers
			// this outside any render pass.
			device.createCommandEncoder().clearColorTexture(cloudEnvTex,
				new Vector4f(0f, 0f, 0f, 1f));
		}
		return cloudEnvView;
	}

	/** The cloud noise volume as a 2D R8 atlas, created and uploaded lazily. */
	private @Nullable GpuTexture cloudNoiseTexture;
	private @Nullable GpuTextureView cloudNoiseView;
	private GpuTextureView cloudNoise() {
		if (cloudNoiseView == null) {
			// One byte per texel over a side-by-side square; the upload below writes that whole
			// region from the atlas bytes.
			int side = 528;
			cloudNoiseTexture = RenderSystem.getDevice().createTexture(() -> "galnefen/cloud_noise",
				5,
				GpuFormat.R8_UNORM, side, side, 1, 1);
			cloudNoiseView = RenderSystem.getDevice().createTextureView(cloudNoiseTexture);
			byte[] atlas = CloudNoise.atlas();
			// writeToTexture takes a ByteBuffer, so the atlas bytes are copied into a direct
			// buffer and flipped to position 0 with the limit at their length.
			ByteBuffer data = ByteBuffer.allocateDirect(atlas.length);
			data.put(atlas).flip();
			RenderSystem.getDevice().createCommandEncoder().writeToTexture(cloudNoiseTexture, data,
				0, 0, 0, 0, side, side);
			// Logged once, at creation; atlas.length / 1024 reports whole kilobytes.
			GalneFenClient.LOG.info("cloud noise volume: {}^3 texels as a {}x{} R8 atlas ({} KB)",
				64, side, side, atlas.length / 1024);
		}
		return cloudNoiseView;
	}

	/**
	 * Nearest clamp sampler for depth, G-buffer and record targets that must not be blended;
	 * created once and released in close.
	 */
	private GpuSampler nearestClamp() {
		if (nearestClamp == null) nearestClamp = RenderSystem.getDevice().createSampler(
			AddressMode.CLAMP_TO_EDGE, AddressMode.CLAMP_TO_EDGE, FilterMode.NEAREST, FilterMode.NEAREST, 1, OptionalDouble.empty());
		return nearestClamp;
	}

	/** Autopilot probe: reads back the luminance meter and the exposure state and logs them. The
	 * readback completes asynchronously. */
	private @Nullable GpuBuffer exposureProbe, meterProbe;
	/**
	 * Readback buffer for probeWaterRecord, rebuilt whenever the water surface size changes;
	 * recordProbeBytes remembers the size it was made for.
	 */
	private GpuBuffer recordProbe;
	private int recordProbeBytes;
	/**
	 * Readback buffer for probeReflectRequest, kept in step with the reflect request size in the
	 * same way.
	 */
	private GpuBuffer requestProbe;
	private int requestProbeBytes;

	/**
	 * Without the exposure target there is nothing to read, so the meter probe is skipped too.
	 */
	public void probeExposure(String tag) {
		if (gbuffer.exposureA == null) return;
		// Both 16-byte readback buffers are created once and reused by every later probe call.
		if (exposureProbe == null) exposureProbe = RenderSystem.getDevice().createBuffer(() -> "galnefen/exposure_probe",
			9, 16);
		if (meterProbe == null) meterProbe = RenderSystem.getDevice().createBuffer(() -> "galnefen/meter_probe",
			9, 16);
		// Local copies give the callbacks their own buffer references, whatever happens to the
		// fields before the readback completes.
		GpuBuffer dst = exposureProbe, meter = meterProbe;
		// The meter read only runs when the final luminance target exists. Its callback logs the
		// mean EV as totalEv / max(totalWeight, 1e-5), so an EV sum of 12 over a weight of 4 logs
		// 3.00.
		if (gbuffer.lumFinal != null) RenderSystem.getDevice().createCommandEncoder().copyTextureToBuffer(
			gbuffer.lumFinal.texture, meter, 0, () -> {
				try (GpuBufferSlice.MappedView view = meter.map(true, false)) {
					ByteBuffer bb = view.data().order(ByteOrder.LITTLE_ENDIAN);
					// The first four half floats of the texel are read little-endian as total EV,
					// total weight, sky EV and sky weight.
					float totalEv = Float.float16ToFloat(bb.getShort(0));
					float totalWeight = Float.float16ToFloat(bb.getShort(2));
					float skyEv = Float.float16ToFloat(bb.getShort(4));
					float skyWeight = Float.float16ToFloat(bb.getShort(6));
					// A sky weight at or below 1e-5 prints 'none' instead of dividing by almost
					// zero.
					GalneFenClient.LOG.info("autopilot: {} meter: meanEv={} skyEv={} skyCover={}",
						tag, String.format("%.2f", totalEv / Math.max(totalWeight, 1.0e-5f)),
						skyWeight > 1.0e-5f ? String.format("%.2f", skyEv / skyWeight) : "none",
						String.format("%.2f", skyWeight / 0.742F));
				} catch (RuntimeException unmapped) {
					// Mapping failures are logged instead of thrown, because the callback runs
					// after this method has returned.
					GalneFenClient.LOG.warn("meter probe failed: {}", unmapped.toString());
				}
			}, 0);
		// The exposure texel is read the same way. key is exposure times 2 to the adapted EV, so
		// exposure 0.125 at adapted EV 3 logs 1.0000.
		RenderSystem.getDevice().createCommandEncoder().copyTextureToBuffer(gbuffer.exposureA.texture, dst, 0, () -> {
			try (GpuBufferSlice.MappedView view = dst.map(true, false)) {
				ByteBuffer bb = view.data().order(ByteOrder.LITTLE_ENDIAN);
				float a0 = Float.float16ToFloat(bb.getShort(0)); // adapted EV
				float a1 = Float.float16ToFloat(bb.getShort(2)); // exposure
				float a2 = Float.float16ToFloat(bb.getShort(4)); // measured EV
				float a3 = Float.float16ToFloat(bb.getShort(6)); // valid
				GalneFenClient.LOG.info("autopilot: {} exposure: measuredEv={} adaptedEv={} exposure={} key={} valid={}",
					tag, String.format("%.2f", a2), String.format("%.2f", a0), String.format("%.3f", a1),
					String.format("%.4f", a1 * Math.pow(2.0, a0)), String.format("%.0f", a3));
			} catch (RuntimeException unmapped) {
				GalneFenClient.LOG.warn("exposure probe failed: {}", unmapped.toString());
			}
		}, 0);
	}

	/** Autopilot probe: reads the water record back, logs the water hits on a 5x5 grid and the raw
	 * centre texel. Each texel is four 32-bit floats. */
	public void probeWaterRecord(String tag) {
		// Skipped until the water surface target exists.
		if (gbuffer.waterSurface == null) return;
		int width = gbuffer.waterSurface.width();
		int height = gbuffer.waterSurface.height();
		// Four 32-bit floats per texel make 16 bytes, so a 1920 by 1080 target needs 33,177,600
		// bytes.
		int bytes = width * height * 16;
		// The buffer is rebuilt only when the byte size changes, and the old one is closed first.
		if (recordProbe == null || recordProbeBytes != bytes) {
			if (recordProbe != null) recordProbe.close();
			recordProbe = RenderSystem.getDevice().createBuffer(() -> "galnefen/record_probe", 9, bytes);
			recordProbeBytes = bytes;
		}
		GpuBuffer probe = recordProbe;
		// The eye height is captured when the copy is recorded, so the callback compares against
		// this frame's camera, not a later one.
		float eyeY = frame.cameraPosition.y;
		RenderSystem.getDevice().createCommandEncoder().copyTextureToBuffer(gbuffer.waterSurface.texture, probe, 0, () -> {
			try (GpuBufferSlice.MappedView view = probe.map(true, false)) {
				ByteBuffer bb = view.data().order(ByteOrder.LITTLE_ENDIAN);
				StringBuilder sb = new StringBuilder();
				int water = 0;
				int points = 0;
				for (int gy = 0; gy < 5; gy++) {
					for (int gx = 0; gx < 5; gx++) {
						// Sample positions sit at the centres of five equal bands: a width of 1000
						// gives x 100, 300, 500, 700 and 900.
						int px = width * (2 * gx + 1) / 10;
						int py = height * (2 * gy + 1) / 10;
						// Row-major byte offset of the texel, with texels 16 bytes apart.
						int at = (py * width + px) * 16;
						float r = bb.getFloat(at);
						float dist = bb.getFloat(at + 4);
						float b = bb.getFloat(at + 8);
						float a = bb.getFloat(at + 12);
						points++;
						// A positive second channel counts the point as water, and each hit logs
						// its first channel relative to the eye.
						if (dist > 0.0F) {
							water++;
							sb.append(String.format(Locale.ROOT, " (%d,%d: y-eye=%.2f dist=%.1f b=%.0f a=%.2f)",
								px, py, r - eyeY, dist, b, a));
						}
					}
				}
				// Byte offset of the centre texel, (960, 540) for 1920 by 1080; its four words are
				// logged both as hex and as floats.
				int centre = (height / 2 * width + width / 2) * 16;
				GalneFenClient.LOG.info("autopilot: {} water record: {}/{} grid points are water;{} [tex {}x{} {} buf {} centre raw {} {} {} {} = {} {} {} {}]",
					tag, water, points, water == 0 ? " none" : sb.toString(), width, height,
					gbuffer.waterSurface.texture.getFormat(), view.data().remaining(),
					Integer.toHexString(bb.getInt(centre)), Integer.toHexString(bb.getInt(centre + 4)),
					Integer.toHexString(bb.getInt(centre + 8)), Integer.toHexString(bb.getInt(centre + 12)),
					bb.getFloat(centre), bb.getFloat(centre + 4),
					bb.getFloat(centre + 8), bb.getFloat(centre + 12));
			} catch (RuntimeException unmapped) {
				GalneFenClient.LOG.warn("water record probe failed: {}", unmapped.toString());
			}
		}, 0);
	}

	/** Autopilot probe: reads the reflect request target back and logs its centre texel and a 5x5
	 * grid of its last two channels. Each texel is four half floats. */
	public void probeReflectRequest(String tag) {
		// Skipped until the reflect request target exists.
		if (gbuffer.reflectRequest == null) return;
		int width = gbuffer.reflectRequest.width();
		int height = gbuffer.reflectRequest.height();
		// Four half floats per texel make 8 bytes; a size change rebuilds the buffer as in
		// probeWaterRecord.
		int bytes = width * height * 8;
		if (requestProbe == null || requestProbeBytes != bytes) {
			if (requestProbe != null) requestProbe.close();
			requestProbe = RenderSystem.getDevice().createBuffer(() -> "galnefen/request_probe", 9, bytes);
			requestProbeBytes = bytes;
		}
		GpuBuffer probe = requestProbe;
		RenderSystem.getDevice().createCommandEncoder().copyTextureToBuffer(gbuffer.reflectRequest.texture, probe, 0, () -> {
			try (GpuBufferSlice.MappedView view = probe.map(true, false)) {
				ByteBuffer bb = view.data().order(ByteOrder.LITTLE_ENDIAN);
				// Same centre formula as the water probe, with 8-byte texels.
				int centre = (height / 2 * width + width / 2) * 8;
				GalneFenClient.LOG.info("autopilot: {} reflect request at centre: {} {} {} {}",
					tag, Float.float16ToFloat(bb.getShort(centre)),
					Float.float16ToFloat(bb.getShort(centre + 2)),
					Float.float16ToFloat(bb.getShort(centre + 4)),
					Float.float16ToFloat(bb.getShort(centre + 6)));
				StringBuilder sb = new StringBuilder();
				for (int gy = 0; gy < 5; gy++) {
					for (int gx = 0; gx < 5; gx++) {
						// Grid centres sit at (g + 0.5) / 5 of each side: a height of 1080 gives
						// rows 108, 324, 540, 756 and 972.
						int at = ((int) ((gy + 0.5) * height / 5.0) * width + (int) ((gx + 0.5) * width / 5.0)) * 8;
						// Only the third and fourth half floats, at byte offsets 4 and 6, are
						// logged for each grid point.
						sb.append(String.format(Locale.ROOT, "(r%.3f w%.4f) ",
							Float.float16ToFloat(bb.getShort(at + 4)),
							Float.float16ToFloat(bb.getShort(at + 6))));
					}
					sb.append("| ");
				}
				GalneFenClient.LOG.info("autopilot: {} reflect request 5x5: {}", tag, sb);
			} catch (RuntimeException unmapped) {
				GalneFenClient.LOG.warn("request probe failed: {}", unmapped.toString());
			}
		}, 0);
	}

	/** Autopilot probe of the scene HDR targets. */
	public void probeSceneHdr(String tag) {
		// Each target gets its own readback buffer, keyed by the last word of the label, so the
		// four reads never share a buffer.
		probeHdrTarget(tag + " scene", gbuffer.sceneHdr);
		probeHdrTarget(tag + " sceneAlt", gbuffer.sceneHdrAlt);
		probeHdrTarget(tag + " taaCurrent", gbuffer.taaCurrent);
		probeHdrTarget(tag + " hdrCopy", gbuffer.sceneHdrCopy);
	}

	/**
	 * Readback buffers keyed by label suffix; an entry is replaced when its target's size changes,
	 * and all of them are closed in close.
	 */
	private final Map<String, GpuBuffer> hdrProbes = new HashMap<>();

	/** Set by the render-pass barrier mixin once it has run; zero until then. */
	public static volatile int passBarrierDecision;

	/** Shadow frame sequence; renderShadows skips the pass when it equals {@link #earlyFillFrame}. */
	private long shadowFrame;
	/**
	 * Counts frames while passBarrierDecision is still zero; the warning check fires once, when
	 * the count reaches 120.
	 */
	private int barrierCheckFrames;
	private boolean barrierWarned;

	/**
	 * Reads the target back asynchronously and logs a 5x5 grid of its Rgba16F
	 * texels. {@code -Dgalnefen.autopilot.hdrProbe=x,y;x,y} also logs
	 * those pixels and the brightest pixel of the target.
	 */
	private void probeHdrTarget(String label, GBuffer.Target target) {
		// A target that does not exist yet, such as an optional scene copy, is skipped silently.
		if (target == null) {
			return;
		}
		int width = target.width();
		int height = target.height();
		// Same 8-byte half-float texel layout as the reflect request probe.
		int bytes = width * height * 8;
		// one readback buffer per label suffix, reused across calls
		String slot = label.substring(label.lastIndexOf(' ') + 1);
		GpuBuffer readBack = hdrProbes.get(slot);
		// A cached buffer of the wrong size, left from before a resize, is closed and replaced.
		if (readBack == null || readBack.size() != bytes) {
			// A buffer is kept in hdrProbes for each slot. It is rebuilt, closing the old one
			// first, whenever the target size changes.
			if (readBack != null) readBack.close();
			readBack = RenderSystem.getDevice().createBuffer(
					() -> "galnefen/hdr_probe_" + slot,
					9, bytes);
			hdrProbes.put(slot, readBack);
		}
		GpuBuffer finalReadBack = readBack;
		RenderSystem.getDevice().createCommandEncoder().copyTextureToBuffer(target.texture,
				finalReadBack, 0L, () -> {
					try (GpuBufferSlice.MappedView mapped =
								 finalReadBack.map(true, false)) {
						var data = mapped.data().order(ByteOrder.LITTLE_ENDIAN);
						StringBuilder grid = new StringBuilder();
						for (int gy = 0; gy < 5; gy++) {
							for (int gx = 0; gx < 5; gx++) {
								// Grid positions sit at band centres, as in probeReflectRequest.
								int px = (int) ((gx + 0.5) * width / 5.0);
								int py = (int) ((gy + 0.5) * height / 5.0);
								int i = (py * width + px) * 8;
								grid.append(String.format(Locale.ROOT,
										"(%.3f %.3f %.3f) ",
										Float.float16ToFloat(data.getShort(i)),
										Float.float16ToFloat(data.getShort(i + 2)),
										Float.float16ToFloat(data.getShort(i + 4))));
							}
							grid.append("| ");
						}
						GalneFenClient.LOG.info("autopilot: {} scene hdr 5x5: {}",
								label, grid);
						// The property is read inside the callback, so its value at readback time
						// decides the extra output.
						String probe = System.getProperty("galnefen.autopilot.hdrProbe");
						if (probe != null && !probe.isEmpty()) {
							StringBuilder out = new StringBuilder();
							// '10,20;30,40' names two pixels. An entry without exactly two
							// comma-separated parts is skipped, while a non-numeric part throws
							// NumberFormatException, which the catch below turns into a single
							// warning that ends this log.
							for (String spec : probe.split(";")) {
								String[] xy = spec.trim().split(",");
								if (xy.length != 2) {
									continue;
								}
								// Coordinates are clamped to the target, so x 5000 on a 1920-wide
								// target reads column 1919.
								int px = Math.clamp(Integer.parseInt(xy[0].trim()), 0, width - 1);
								int py = Math.clamp(Integer.parseInt(xy[1].trim()), 0, height - 1);
								int i = (py * width + px) * 8;
								out.append(String.format(Locale.ROOT,
										"(%d,%d: %.4f %.4f %.4f) ",
										px, py,
										Float.float16ToFloat(data.getShort(i)),
										Float.float16ToFloat(data.getShort(i + 2)),
										Float.float16ToFloat(data.getShort(i + 4))));
							}
							int bestX = 0;
							int bestY = 0;
							float bestLuma = -1f;
							// Scans every texel for the brightest one by the Rec. 709 luma
							// weights; the strict comparison keeps the first texel in row-major
							// order on ties.
							for (int y = 0; y < height; y++) {
								for (int x = 0; x < width; x++) {
									int i = (y * width + x) * 8;
									float r = Float.float16ToFloat(data.getShort(i));
									float g = Float.float16ToFloat(data.getShort(i + 2));
									float b = Float.float16ToFloat(data.getShort(i + 4));
									float luma = 0.2126f * r + 0.7152f * g + 0.0722f * b;
									if (luma > bestLuma) {
										bestLuma = luma;
										bestX = x;
										bestY = y;
									}
								}
							}
							int i = (bestY * width + bestX) * 8;
							out.append(String.format(Locale.ROOT,
									"max (%d,%d: %.4f %.4f %.4f)",
									bestX, bestY,
									Float.float16ToFloat(data.getShort(i)),
									Float.float16ToFloat(data.getShort(i + 2)),
									Float.float16ToFloat(data.getShort(i + 4))));
							GalneFenClient.LOG.info("autopilot: {} scene hdr probe: {}",
									label, out);
						}
					} catch (RuntimeException ex) {
						GalneFenClient.LOG.warn("hdr probe failed: {}", ex.toString());
					}
				}, 0);
	}

	/** Drops exposure adaptation. */
	public void resetExposure() {
		// Delegates to the G-buffer, which owns the exposure targets.
		gbuffer.resetExposure();
	}

	/** Drops temporal history everywhere it accumulates. */
	public void resetTemporalHistory() {
		// Besides the G-buffer histories, every camera-anchored volume restarts, and the upscaler,
		// if one exists, is asked to reset.
		gbuffer.resetTemporalHistory();
		lightGrid.restart();
		blockClass.restart();
		grassSurface.restart();
		rainHeight.restart();
		if (upscale != null) {
			upscale.requestReset();
		}
	}

	/**
	 * Opens the frame's GPU timing span and, with vanilla marks on, the v_pre
	 * mark. On MoltenVK, warns once if the render-pass barrier mixin has not
	 * run after 120 frames.
	 */
	public void beginTimingFrame() {
		// timer.beginFrame opens the frame's bookkeeping before any query of this frame begins.
		timer.beginFrame();
		// Advancing shadowFrame makes the previous frame's earlyFillFrame stale, so renderShadows
		// and fillGBuffer run again this frame.
		shadowFrame++;
		// The span id stays in spanQuery until endFrameSpan closes it.
		spanQuery = timer.begin(RenderSystem.getDevice().createCommandEncoder(), "frame_span");
		// Marks still in the map are dropped here; endFrameSpan normally ends them first.
		openMarks.clear();
		markBegin("v_pre");
		// Because of the && order, the counter only advances while the mixin has not reported. It
		// equals 120 exactly once, so this check runs a single time per renderer.
		if (passBarrierDecision == 0
				&& ++barrierCheckFrames == 120 && !barrierWarned) {
			barrierWarned = true;
			DeviceInfo info = RenderSystem.getDevice().getDeviceInfo();
			// Only a device whose driver info contains the tested name gets the warning; on other
			// drivers the check ends quietly.
			if (info.driverInfo() != null && info.driverInfo().contains("MoltenVK")) {
				GalneFenClient.LOG.warn("the render-pass barrier mixin never ran in "
						+ "120 frames: Minecraft's ALL_COMMANDS barrier is back after every "
						+ "pass (expect about 8 ms slower frames; mixin/VulkanPassBarrierMixin)");
			}
		}
	}

	private int spanQuery = -1;

	/** Closes the frame's timing span, first ending any marks still open. */
	public void endFrameSpan() {
		// Open marks are ended before the span, so each inner query closes while the span query is
		// still open.
		if (!openMarks.isEmpty()) {
			CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
			for (int query : openMarks.values()) {
				timer.end(encoder, query);
			}
			openMarks.clear();
		}
		// A negative id means no span is open: none was begun, or timer.begin returned a negative
		// id.
		if (spanQuery < 0) {
			return;
		}
		timer.end(RenderSystem.getDevice().createCommandEncoder(), spanQuery);
		// Reset so that a second call in the same frame does nothing.
		spanQuery = -1;
	}

	/** Opt-in named GPU timer marks set through markBegin and markEnd. */
	public static final boolean VANILLA_MARKS =
			Boolean.getBoolean("galnefen.gpuTimer.vanillaMarks");

	/**
	 * Query ids of open named marks, keyed by name; the map is only filled while VANILLA_MARKS is
	 * on.
	 */
	private final Map<String, Integer> openMarks = new HashMap<>();

	/** The upscaler, reset together with the temporal history. */
	private RtUpscale upscale;

	/** Whether the reason upscaling is off has been logged. */
	private boolean upscaleReasonLogged;

	/**
	 * With marks off this returns at once. Negative ids from the timer are not stored, so markEnd
	 * for that name then does nothing.
	 */
	public void markBegin(String verb) {
		if (!VANILLA_MARKS) {
			return;
		}
		int query = timer.begin(RenderSystem.getDevice().createCommandEncoder(), verb);
		if (query >= 0) {
			openMarks.put(verb, query);
		}
	}

	/** Ends the named mark if it is open. */
	public void markEnd(String verb) {
		if (!VANILLA_MARKS) {
			return;
		}
		// remove both ends the mark and forgets it, so a repeated markEnd with the same name does
		// nothing.
		Integer query = openMarks.remove(verb);
		if (query != null) {
			timer.end(RenderSystem.getDevice().createCommandEncoder(), query);
		}
	}

	/**
	 * The presented (window) size.
	 * Presentation size for the upscaler.
	 */
	private int presentW;
	/**
	 * Window size kept for the upscaler, which renders from the G-buffer size up to this size.
	 */
	private int presentH;

	/** Whether upscaling is enabled, has a source and the RT system is available. */
	private boolean upscalingThisFrame() {
		// Called both before TAA and before the final composite, so the two decisions agree within
		// a frame as long as its inputs do not change in between.
		return RtUpscale.enabled() && gbuffer.upscaleSource != null && RtSystem.available();
	}

	/** Reallocates all targets for a new viewport size. */
	public void resize(int width, int height) {
		// The window size is kept for the upscaler and the reason log, separately from the render
		// size computed below.
		presentW = width;
		presentH = height;
		// render at the upscaler's scale when it is on
		float scale = RtUpscale.enabled() ? RtUpscale.renderScale() : 1f;
		int renderW = Math.max(1, Math.round(width * scale));
		int renderH = Math.max(1, Math.round(height * scale));
		// a render-size change invalidates the luminance meter
		if (renderW != gbuffer.width() || renderH != gbuffer.height()) {
			lumMetered = false;
		}
		// The G-buffer receives both the render and the window size, since some of its targets
		// live at the presented size.
		gbuffer.resize(renderW, renderH, width, height);
		// The frame block carries the render size, not the window size.
		frame.screenWidth = renderW;
		frame.screenHeight = renderH;
		// The bloom buffer is created once; ensureBloomSlices rewrites its contents later when the
		// mip sizes change.
		ensureBloomConfig();
		logTargetBytes(renderW, renderH, width, height);
	}

	/** Last sizes logged, so each new size logs its render-target memory once. */
	private int loggedTargetW = -1;
	private int loggedTargetH = -1;
	private int loggedPresentW = -1;
	private static final boolean LOG_TARGET_BYTES =
			!"false".equals(System.getProperty("galnefen.logTargetBytes"));

	private void logTargetBytes(int targetW, int targetH, int presentW, int presentH) {
		// Logs once for each new render size and window width; setting galnefen.logTargetBytes to
		// false turns it off.
		if (!LOG_TARGET_BYTES
				|| (targetW == loggedTargetW && targetH == loggedTargetH
				&& presentW == loggedPresentW)) {
			return;
		}
		loggedTargetW = targetW;
		loggedTargetH = targetH;
		loggedPresentW = presentW;
		// The estimate comes from the G-buffer, so it covers its targets only.
		long bytes = gbuffer.estimatedBytes();
		long total = 0;
		try {
			// The extended bean exposes total physical memory. With another bean implementation,
			// or any failure in the catch below, total stays 0 and the line omits the memory
			// total.
			if (ManagementFactory.getOperatingSystemMXBean()
					instanceof OperatingSystemMXBean os) {
				total = os.getTotalMemorySize();
			}
		} catch (RuntimeException | LinkageError ex) {
			// without the bean the log has no memory total
		}
		// bytes >> 20 gives whole MiB and total >> 30 whole GiB: 3,221,225,472 bytes log as 3072
		// MiB.
		String line = String.format(Locale.ROOT,
				"render targets: %d MiB at %dx%d (window %dx%d)%s",
				bytes >> 20, targetW, targetH, presentW, presentH,
				total > 0 ? " of " + (total >> 30) + " GiB" : "");
		// Warns when the targets exceed a quarter of physical memory, more than 4 GiB on a 16 GiB
		// machine. With an unknown total it only logs at info level.
		if (total > 0 && bytes > total / 4) {
			GalneFenClient.LOG.warn("{}: over a quarter of this Mac's memory", line);
		} else {
			GalneFenClient.LOG.info(line);
		}
	}

	/**
	 * Idempotent: the buffer is allocated once and never resized, since slot count and stride stay
	 * fixed.
	 */
	private void ensureBloomConfig() {
		if (bloomConfig != null) {
			return;
		}
		// slots are spaced to the device's uniform offset alignment, at least 16 bytes
		int align = RenderSystem.getDevice().getDeviceInfo().limits()
				.minUniformOffsetAlignment();
		// With an alignment of 256, slots start 256 bytes apart and the buffer is 2560 bytes;
		// alignments below 16 still give 16.
		bloomStride = Math.max(Math.max(align, 16), 16);
		bloomConfig = RenderSystem.getDevice().createBuffer(
				() -> "galnefen/bloom_config", 136,
				bloomStride * 10L);
	}

	private GpuBufferSlice bloomSlice(int slot) {
		// Each slot exposes only its first 16 bytes: texel x, texel y, level and radius as floats.
		return bloomConfig.slice((long) slot * bloomStride, 16);
	}

	/** Writes four floats into a bloom uniform slot. */
	private void writeBloomSlice(int slot, float texelX, float texelY, float level, float radius) {
		// One 16-byte staging buffer serves every slot; clear and then flip leave it holding
		// exactly the four floats.
		ByteBuffer bytes = bloomStaging;
		bytes.clear();
		bytes.putFloat(texelX).putFloat(texelY).putFloat(level).putFloat(radius).flip();
		// The write is recorded on a fresh encoder, outside any render pass.
		RenderSystem.getDevice().createCommandEncoder().writeToBuffer(bloomSlice(slot), bytes);
	}

	// Two matrices staged for the BobWarp uniform buffer.
	private final ByteBuffer bobWarpStaging = ByteBuffer.allocateDirect(128).order(ByteOrder.nativeOrder());
	/**
	 * Scratch matrix reused to build both bob warp matrices without allocating each frame.
	 */
	private final Matrix4f bobWarpScratch = new Matrix4f();
	/**
	 * Created on first use in renderHybridInner and shared by the final composite and the bob warp
	 * pass.
	 */
	private GpuBuffer bobWarpBuffer;
	/**
	 * Staging for one 4 by 4 float matrix, 64 bytes, shared by the two overlay projection uploads.
	 */
	private final ByteBuffer overlayProjStaging = ByteBuffer.allocateDirect(64).order(ByteOrder.nativeOrder());
	/**
	 * Scratch matrix for building the overlay projections.
	 */
	private final Matrix4f overlayProjScratch = new Matrix4f();
	/**
	 * Reused to hold the z translation applied to the glyph projection.
	 */
	private final Matrix4f OVERLAY_Z_BIAS = new Matrix4f();
	/**
	 * Holds the depth-biased unjittered projection for overlay glyphs; created on first use.
	 */
	private GpuBuffer overlayProjBuffer;
	/**
	 * Native-order staging for one bloom slot.
	 */
	private final ByteBuffer bloomStaging = ByteBuffer.allocateDirect(16).order(ByteOrder.nativeOrder());

	/** Sizes the bloom slice table was last written for. */
	private long bloomConfigKey = Long.MIN_VALUE;
	// Extra uniform buffer bound to the final composite pass.
	private String extraUboName;
	/**
	 * fullscreenToArea binds this pair when the name is non-null. renderHybridInner sets it only
	 * around the final composite, so no other pass sees it.
	 */
	private GpuBufferSlice extraUboSlice;

	/**
	 * Rewrites the bloom slots only when the TAA target or a mip changes size, so a steady frame
	 * uploads nothing.
	 */
	private void ensureBloomSlices() {
		ensureBloomConfig();
		// the table depends only on the target sizes
		long key = 17L;
		// Each size folds in as (width << 20) + height onto a running value multiplied by 131; a
		// resize changes the key and forces a rewrite.
		key = key * 131 + ((long) gbuffer.taaCurrent.width() << 20) + gbuffer.taaCurrent.height();
		for (GBuffer.Target mip : gbuffer.bloomMips) {
			key = key * 131 + ((long) mip.width() << 20) + mip.height();
		}
		if (key == bloomConfigKey) {
			return;
		}
		bloomConfigKey = key;
		// downsample slots: texel size of each pass's source, taaCurrent first,
		// then the previous mip
		for (int i = 0; i < gbuffer.bloomMips.size(); i++) {
			GBuffer.Target source = i == 0 ? gbuffer.taaCurrent : gbuffer.bloomMips.get(i - 1);
			writeBloomSlice(i, 1f / source.width(), 1f / source.height(), i, 0f);
		}
		// upsample slots from slot 5 on, coarsest mip first
		for (int i = gbuffer.bloomMips.size() - 1; i > 0; i--) {
			GBuffer.Target dest = gbuffer.bloomMips.get(i);
			writeBloomSlice(5 + i, 1f / dest.width(), 1f / dest.height(), 1f, 0.85f);
		}
	}

	/**
	 * A texture a resolve samples alongside the frame uniforms.
	 * A named sampled texture; {@code linear} selects the linear sampler over the nearest one.
	 * One texture to bind to a fullscreen pass: the uniform name, its view, and whether it is sampled
	 * with linear filtering.
	 */
	public record TextureBinding(String name, GpuTextureView view, boolean linear) {
	}

	/** Draws a fullscreen triangle into the target with the given pipeline and input textures. */
	public void fullscreen(String verb, RenderPipeline pipeline, GBuffer.Target target,
						   GpuBufferSlice frameSlice, boolean clear, TextureBinding... textures) {
		// Renders into the target's whole area.
		fullscreenTo(verb, pipeline, target.view, target.width(), target.height(),
				frameSlice, clear, textures);
	}

	/**
	 * Draws a fullscreen triangle into the first target and the further targets
	 * attached after it; the further targets are cleared to (0, -1, 0, 0).
	 */
	public void fullscreenMrt(String verb, RenderPipeline pipeline, GBuffer.Target colorA,
							  List<GBuffer.Target> others, GpuBufferSlice frameSlice,
							  boolean clear, TextureBinding... textures) {
		// An unusable pipeline records nothing, not even a timer query, and the targets keep their
		// old contents.
		if (!PipelineStatus.usable(pipeline)) {
			return;
		}
		CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
		// The first attachment clears to opaque black only when clear is true; each further
		// attachment is always cleared to (0, -1, 0, 0).
		RenderPassDescriptor.Builder builder = RenderPassDescriptor.builder(() -> "galnefen/" + verb)
				.withColorAttachment(colorA.view,
						clear ? Optional.of(new Vector4f(0, 0, 0, 1)) : Optional.empty())
				.withRenderArea(new RenderPass.RenderArea(0, 0, colorA.width(), colorA.height()));
		for (GBuffer.Target target : others) {
			builder = builder.withColorAttachment(target.view,
					Optional.of(new Vector4f(0, -1, 0, 0)));
		}
		RenderPassDescriptor descriptor = builder.build();
		// The timer query brackets the whole pass on the same encoder.
		int query = timer.begin(encoder, verb);
		try (RenderPass pass = encoder.createRenderPass(descriptor)) {
			pass.setPipeline(RenderSystem.getCompiledPipeline(pipeline));
			pass.setUniform("GalneFenFrame", frameSlice);
			for (TextureBinding binding : textures) {
				pass.setUniform(binding.name, binding.view,
						binding.linear ? linearClamp() : nearestClamp());
			}
			// Three vertices with no vertex buffer bound, so the pipeline's vertex stage has to
			// build the covering triangle itself.
			pass.draw(3, 1, 0, 0);
		}
		timer.end(encoder, query);
	}

	/** Draws a fullscreen triangle into two colour targets at once. */
	public void fullscreenTo2(String verb, RenderPipeline pipeline, GpuTextureView linearView,
							  GpuTextureView preciseView, int width, int height,
							  GpuBufferSlice frameSlice, TextureBinding... textures) {
		// Full-area form of fullscreenTo2Area.
		fullscreenTo2Area(verb, pipeline, linearView, preciseView, 0, 0,
				width, height, frameSlice, textures);
	}

	public void fullscreenTo2Area(String verb, RenderPipeline pipeline, GpuTextureView linearView,
								  GpuTextureView preciseView, int originX, int originY,
								  int width, int height, GpuBufferSlice frameSlice,
								  TextureBinding... textures) {
		if (!PipelineStatus.usable(pipeline)) {
			return;
		}
		CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
		// Both colour attachments are loaded, never cleared, so pixels outside the area keep their
		// contents; the ripple passes draw sub-areas this way.
		RenderPassDescriptor descriptor = RenderPassDescriptor
				.builder(() -> "galnefen/" + verb)
				.withColorAttachment(linearView, Optional.empty())
				.withColorAttachment(preciseView, Optional.empty())
				.withRenderArea(new RenderPass.RenderArea(originX, originY, width, height))
				.build();
		int query = timer.begin(encoder, verb);
		try (RenderPass pass = encoder.createRenderPass(descriptor)) {
			pass.setPipeline(RenderSystem.getCompiledPipeline(pipeline));
			pass.setUniform("GalneFenFrame", frameSlice);
			for (TextureBinding binding : textures) {
				pass.setUniform(binding.name, binding.view,
						binding.linear ? linearClamp() : nearestClamp());
			}
			pass.draw(3, 1, 0, 0);
		}
		timer.end(encoder, query);
	}

	public void fullscreenTo(String verb, RenderPipeline pipeline, GpuTextureView color,
							 int width, int height, GpuBufferSlice frameSlice, boolean clear,
							 TextureBinding... textures) {
		// Full-area form of fullscreenToArea.
		fullscreenToArea(verb, pipeline, color, 0, 0, width, height, frameSlice, clear, textures);
	}

	public void fullscreenToArea(String verb, RenderPipeline pipeline, GpuTextureView color,
								 int originX, int originY, int width, int height,
								 GpuBufferSlice frameSlice, boolean clear,
								 TextureBinding... textures) {
		if (!PipelineStatus.usable(pipeline)) {
			return;
		}
		CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
		RenderPassDescriptor descriptor = RenderPassDescriptor.builder(() -> "galnefen/" + verb)
				.withColorAttachment(color,
						clear ? Optional.of(new Vector4f(0, 0, 0, 1)) : Optional.empty())
				.withRenderArea(new RenderPass.RenderArea(originX, originY, width, height))
				.build();
		int query = timer.begin(encoder, verb);
		try (RenderPass pass = encoder.createRenderPass(descriptor)) {
			pass.setPipeline(RenderSystem.getCompiledPipeline(pipeline));
			pass.setUniform("GalneFenFrame", frameSlice);
			// Only this path binds the extra uniform buffer; fullscreenMrt, fullscreenTo2Area and
			// fullscreenTargets never do.
			if (extraUboName != null) {
				pass.setUniform(extraUboName, extraUboSlice);
			}
			for (TextureBinding binding : textures) {
				pass.setUniform(binding.name, binding.view,
						binding.linear ? linearClamp() : nearestClamp());
			}
			pass.draw(3, 1, 0, 0);
		}
		timer.end(encoder, query);
	}

	// Run the luminance reduction every N frames.
	private static final int LUM_METER_EVERY =
			Integer.getInteger("galnefen.exposure.meterEvery", 2);

	// Fold the last luminance reduction into the adapt pass.
	private static final boolean LUM_FOLD = Boolean.getBoolean("galnefen.lumFold");

	// Fold the lowest bloom upsample into the next one. Default off.
	private static final boolean BLOOM_FOLD = Boolean.getBoolean("galnefen.bloomFold");

	/**
	 * Cadence counter for the luminance meter; it advances only when LUM_METER_EVERY is above 1.
	 */
	private int lumMeterFrame;
	// Exposure A holds a valid metered value.
	private boolean lumMetered;

	/**
	 * G-buffer layers named, comma-separated, in -Dgalnefen.skipGbufferLayers.
	 * Lower-case layer names the gbuffer pass leaves out.
	 */
	private static final Set<String> SKIP_GBUFFER_LAYERS = Set.of(System.getProperty(
			"galnefen.skipGbufferLayers", "").toLowerCase(Locale.ROOT).split(","));

	// Default on; -Dgalnefen.shadowCull=false bypasses the cull (every section drawn).
	private static final boolean SHADOW_CULL =
			!"false".equals(System.getProperty("galnefen.shadowCull"));

	// Denoise RT shadow and GI in one pass.
	private static final boolean RT_DENOISE_MERGE =
			!"false".equals(System.getProperty("galnefen.rtDenoiseMerge"));

	/**
	 * Selects the depth-only RT shadow denoise pipeline, which is only used while tracing is off.
	 */
	private static final boolean RT_DENOISE_DEPTH_ONLY =
			!"false".equals(System.getProperty("galnefen.rtDenoiseDepthOnly"));

	// Sample the main color target directly instead of a scene copy.
	private static final boolean HYBRID_DIRECT =
			!"false".equals(System.getProperty("galnefen.hybridDirect"));

	// Particle depth pass without a color attachment.
	private static final boolean PARTICLE_DEPTH_ONLY =
			!"false".equals(System.getProperty("galnefen.particleDepth.depthOnly"));

	/**
	 * Lets the particle depth pass write the motion target through PARTICLE_DEPTH_MOTION.
	 */
	private static final boolean PARTICLE_MOTION =
			!"false".equals(System.getProperty("galnefen.particleMotion"));

	private static final float SHADOW_CULL_MARGIN_TEXELS = 64.0F;

	// One-shot warning the first time the cull's slice-to-draw mapping does not line up.
	private boolean shadowCullWarned;

	/** First reported difference. */
	private String shadowCullMismatch;

	/**
	 * Counts shadow cull table builds. Every 600th build logs a diagnostic line, and the shadow
	 * pass logs on the build after.
	 */
	private long shadowCullFrames;

	// Default on; selects the flat per-layer section table instead of the keyed draw map.
	private static final boolean SHADOW_CULL_FAST =
			!"false".equals(System.getProperty("galnefen.shadowCull.fast"));

	private static final float OVERLAY_REPLAY_DEPTH_BIAS = -0.0004F;

	/** shadowFrame at the last early fill, so fillGBuffer can skip a second fill. */
	private long earlyFillFrame = -1L;
	/**
	 * Terrain uniform, bound as TerrainUniform when present.
	 * The frame's {@code TerrainUniform} slice, bound on the water pass when present.
	 */
	public static volatile @Nullable GpuBufferSlice terrainUniform;

	/** A built snapshot of the visible-section slice-to-draw association. */
	private final class ShadowCullTable {
		/**
		 * Lower corner of each indexed section minus the eye position, indexed by the section
		 * numbers stored in the draw tables.
		 */
		final float[] ox, oy, oz; // section render origin minus eye position
		/**
		 * False when some draw failed to match a section; both filter paths then return the draws
		 * unchanged.
		 */
		final boolean valid;
		/** Section index of each draw, for the keyed walk; null when the flat table is used. */
		final @Nullable IdentityHashMap<RenderPass.Draw<GpuBufferSlice[]>, Integer> sectionOfDraw;
		/** Per layer ordinal, parallel to the flattened draw lists, for the identity-free
		 *  walk (SHADOW_CULL_FAST); null when the table was built from the keyed map. */
		final int @Nullable [][] sectionOfFlat;
		private final byte[][] verdict; // per cascade, per section: 0 unknown, 1 keep, 2 cull
		/**
		 * Running totals over every filter call on this table, across all layers and cascades, so
		 * summary reports the whole pass.
		 */
		int kept, total;

		/**
		 * The table is built fresh for each shadow pass, so its verdict cache never outlives one
		 * frame's camera.
		 */
		ShadowCullTable(float[] ox, float[] oy, float[] oz, boolean valid,
				@Nullable IdentityHashMap<RenderPass.Draw<GpuBufferSlice[]>, Integer> sectionOfDraw,
				int @Nullable [][] sectionOfFlat) {
			this.ox = ox;
			this.oy = oy;
			this.oz = oz;
			this.valid = valid;
			this.sectionOfDraw = sectionOfDraw;
			this.sectionOfFlat = sectionOfFlat;
			// Verdicts are only cached by the flat walk.
			this.verdict = sectionOfFlat != null ? new byte[4][] : new byte[0][];
		}

		/** Corner scratch reused across draws; the pass is single-threaded. */
		private final Vector4f corner = new Vector4f();

		/** Draws intersecting {@code cascade}'s shadow bounds, in the same order. */
		List<RenderPass.Draw<GpuBufferSlice[]>> filter(List<RenderPass.Draw<GpuBufferSlice[]>> draws, ChunkSectionLayer layer, Matrix4f texelMat, int cascade) {
			// Filtering time goes into the same shadow-cull bucket as the table build.
			long t0 = System.nanoTime();
			try {
				// The keyed map and the flat table are exclusive; which one exists was decided by
				// SHADOW_CULL_FAST when the table was built.
				if (sectionOfFlat == null) return filter(draws, texelMat, cascade);
				return filterFast(draws, layer, texelMat, cascade);
			} finally {
				timer.addCpu("shadow-cull", System.nanoTime() - t0);
			}
		}

		/** The identity-free walk: flat[i] is the section of draw i, and each section's
		 *  verdict is cached per cascade. Lists that do not match the table are kept whole. */
		private List<RenderPass.Draw<GpuBufferSlice[]>> filterFast(List<RenderPass.Draw<GpuBufferSlice[]>> draws, ChunkSectionLayer layer, Matrix4f texelMat, int cascade) {
			if (!valid) return draws; // table mismatch: every section drawn.
			int[] flat = sectionOfFlat[layer.ordinal()];
			// A layer missing from the table, or a draw list of a different length, cannot be
			// aligned with flat, so every draw is kept and counted as kept.
			if (flat == null || flat.length != draws.size()) {
				total += draws.size();
				kept += draws.size();
				return draws;
			}
			// Conservative slack around the [-1, 1] light-space square.
			final float slack = 1.0f + 128.0f / ShadowCascades.CASCADE_RESOLUTION;
			// Projected half-extent of a 16-block section box on x and y.
			float hx = 8.0f * (Math.abs(texelMat.m00()) + Math.abs(texelMat.m10()) + Math.abs(texelMat.m20()));
			// For a 16-block box, the projected half-width is 8 times the sum of the absolute
			// x-row terms; a light matrix that scales x by 1/64 without rotation gives hx = 0.125.
			float hy = 8.0f * (Math.abs(texelMat.m01()) + Math.abs(texelMat.m11()) + Math.abs(texelMat.m21()));
			// Verdicts live as long as this table, so a section's result for SOLID is reused for
			// CUTOUT in the same cascade.
			byte[] v = verdict[cascade];
			// Sized by the table, not by one cascade's draws.
			if (v == null || v.length < ox.length) {
				// Allocated at the table's section count, so any section index fits whichever
				// layer asks first.
				v = verdict[cascade] = new byte[ox.length];
			}
			List<RenderPass.Draw<GpuBufferSlice[]>> out = new ArrayList<>(draws.size());
			// flat[i] is the section of draws.get(i), because both come from walking the same
			// group map in the same order.
			for (int i = 0; i < flat.length; i++) {
				int sec = flat[i];
				total++;
				byte v2 = v[sec];
				if (v2 == 0) {
					// The box centre is the lower corner plus 8 on each axis.
					float cx = ox[sec] + 8.0f, cy = oy[sec] + 8.0f, cz = oz[sec] + 8.0f;
					// Only light-space x and y are tested; depth is not culled.
					float lx = texelMat.m00() * cx + texelMat.m10() * cy + texelMat.m20() * cz + texelMat.m30();
					float ly = texelMat.m01() * cx + texelMat.m11() * cy + texelMat.m21() * cz + texelMat.m31();
					// Kept unless the section's light-space bounds lie wholly outside the
					// slack-widened square on either axis.
					boolean visible = !(lx + hx < -slack) && !(lx - hx > slack)
							&& !(ly + hy < -slack) && !(ly - hy > slack);
					// 1 means keep and 2 means cull; the cached byte spares the projection for
					// later layers.
					v2 = (v[sec] = visible ? (byte) 1 : (byte) 2);
				}
				if (v2 == 2) continue;
				kept++;
				out.add(draws.get(i));
			}
			return out;
		}

		/** Draws intersecting {@code cascade}'s shadow bounds, in the same order. */
		List<RenderPass.Draw<GpuBufferSlice[]>> filter(List<RenderPass.Draw<GpuBufferSlice[]>> draws, Matrix4f texelMat, int cascade) {
			if (!valid) return draws; // table mismatch: every section drawn.
			// Conservative slack around the [-1, 1] light-space square.
			final float slack = 1.0f + 128.0f / ShadowCascades.CASCADE_RESOLUTION;
			List<RenderPass.Draw<GpuBufferSlice[]>> out = new ArrayList<>(draws.size());
			for (RenderPass.Draw<GpuBufferSlice[]> draw : draws) {
				// Identity lookup: the draw objects themselves are the keys, so any draw not seen
				// during the build is kept.
				Integer sec = sectionOfDraw.get(draw);
				if (sec == null) { // unknown draw: kept
					total++;
					kept++;
					out.add(draw);
					continue;
				}
				float sx = ox[sec], sy = oy[sec], sz = oz[sec];
				float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE;
				float minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
				// The bits of c pick the corner: c = 5, binary 101, adds 16 on x and z and 0 on y.
				for (int c = 0; c < 8; c++) {
					corner.set(sx + ((c & 1) != 0 ? 16.0f : 0.0f),
							sy + ((c & 2) != 0 ? 16.0f : 0.0f),
							sz + ((c & 4) != 0 ? 16.0f : 0.0f), 1.0f).mul(texelMat);
					if (corner.x < minX) minX = corner.x;
					if (corner.x > maxX) maxX = corner.x;
					if (corner.y < minY) minY = corner.y;
					if (corner.y > maxY) maxY = corner.y;
				}
				total++;
				// A section is dropped only when its projected bounds lie wholly outside the
				// widened square on one side.
				if (maxX < -slack || minX > slack || maxY < -slack || minY > slack) continue;
				kept++;
				out.add(draw);
			}
			return out;
		}

		String summary() {
			return valid ? kept + "/" + total + " kept" : "table mismatch, off";
		}
	}

	/** Walks the visible sections once and returns their slice-to-draw table, or null when
	 *  the level renderer or its dispatcher is missing (the caller then draws every section).
	 *  The table is only valid when every grouped draw resolves to one of the visible
	 *  sections' buffer slices with a matching index count. */
	private @Nullable ShadowCullTable buildShadowCullTable(EnumMap<ChunkSectionLayer, Int2ObjectOpenHashMap<List<RenderPass.Draw<GpuBufferSlice[]>>>> draws, ChunkSectionLayer[] layers) {
		// Without a level renderer or dispatcher there is no table, and the caller draws every
		// section.
		LevelRenderer lr = Minecraft.getInstance().levelRenderer;
		if (lr == null) return null;
		SectionRenderDispatcher dispatcher = lr.sectionRenderDispatcher();
		if (dispatcher == null) return null;
		List<SectionRenderDispatcher.RenderSection> visible = lr.visibleSections();
		int n = visible.size();
		// Base vertices are turned into byte offsets with the block vertex size so they compare
		// with slice offsets; if the size were 28, base vertex 1000 would map to 28,000.
		int vsize = DefaultVertexFormat.BLOCK.getVertexSize();
		// Per layer: vertex buffer -> slice offset in bytes -> section index.
		IdentityHashMap<GpuBuffer, Long2IntOpenHashMap>[] bySlice = new IdentityHashMap[ChunkSectionLayer.values().length];
		// Sized for all visible sections; only the first k entries are filled.
		float[] ox = new float[n], oy = new float[n], oz = new float[n];
		CompiledSectionMesh[] csections = new CompiledSectionMesh[n];
		double ex = frame.eyeX, ey = frame.eyeY, ez = frame.eyeZ;
		int k = 0;
		// A section without a compiled mesh, or without a slice in any requested layer, gets no
		// index, so k can end below n.
		for (SectionRenderDispatcher.RenderSection vs : visible) {
			SectionMesh mesh = vs.getSectionMesh();
			if (!(mesh instanceof CompiledSectionMesh csm)) continue;
			boolean any = false;
			for (ChunkSectionLayer l : layers) {
				if (csm.getSectionDraw(l) == null) continue;
				SectionRenderDispatcher.RenderSectionBufferSlice slice = dispatcher.getRenderSectionSlice(csm, l);
				if (slice == null || slice.vertexBuffer() == null) continue;
				int li = l.ordinal();
				if (bySlice[li] == null) bySlice[li] = new IdentityHashMap<>();
				Long2IntOpenHashMap offMap = bySlice[li].get(slice.vertexBuffer());
				if (offMap == null) {
					offMap = new Long2IntOpenHashMap();
					// -1 marks a missing offset, since 0 is a valid section index.
					offMap.defaultReturnValue(-1);
					bySlice[li].put(slice.vertexBuffer(), offMap);
				}
				// Two sections at the same buffer and offset would share a key, and the later one
				// would win.
				offMap.put(slice.vertexBufferOffset(), k);
				any = true;
			}
			if (!any) continue;
			BlockPos origin = vs.getRenderOrigin();
			// Eye-relative offsets fit in floats, so the culls can project them without double
			// precision.
			ox[k] = (float) (origin.getX() - ex);
			oy[k] = (float) (origin.getY() - ey);
			oz[k] = (float) (origin.getZ() - ez);
			csections[k] = csm;
			k++;
		}
		boolean valid = true;
		// Exactly one of the two tables is built, matching the filter path ShadowCullTable will
		// take.
		IdentityHashMap<RenderPass.Draw<GpuBufferSlice[]>, Integer> sectionOfDraw =
				SHADOW_CULL_FAST ? null : new IdentityHashMap<>();
		int[][] sectionOfFlat = SHADOW_CULL_FAST ? new int[ChunkSectionLayer.values().length][] : null;
		scan:
		for (ChunkSectionLayer l : layers) {
			Int2ObjectOpenHashMap<List<RenderPass.Draw<GpuBufferSlice[]>>> group = draws.get(l);
			if (group == null) continue;
			IdentityHashMap<GpuBuffer, Long2IntOpenHashMap> slices = bySlice[l.ordinal()];
			if (sectionOfFlat != null) {
				// The flat array is sized to the layer's total draw count, the length that flatten
				// will produce.
				int total = 0;
				for (List<RenderPass.Draw<GpuBufferSlice[]>> dlist : group.values()) total += dlist.size();
				sectionOfFlat[l.ordinal()] = new int[total]; // filled below as the scan
															 // proves each draw's section
			}
			// fi runs across all lists of the layer in map order, the same order in which flatten
			// joins them.
			int fi = 0;
			for (List<RenderPass.Draw<GpuBufferSlice[]>> dlist : group.values()) {
				// d counts within one list and only names the draw in the mismatch message.
				int d = 0;
				for (RenderPass.Draw<GpuBufferSlice[]> draw : dlist) {
					Long2IntOpenHashMap offMap = slices == null
							? null : slices.get(draw.vertexBuffer());
					int sec = offMap == null
							? -1 : offMap.get((long) draw.baseVertex() * vsize);
					// One unresolved draw invalidates the whole table. The labelled break leaves
					// both loops, and valid = false keeps the partly filled arrays from being
					// used.
					if (sec < 0) {
						shadowCullMismatch = "layer " + l.name() + " draw#" + d + " baseVertex " + draw.baseVertex()
								+ " (offset " + ((long) draw.baseVertex() * vsize) + ") not in the visible slices (visible " + n + ", indexed " + k + ")";
						valid = false;
						break scan;
					}
					SectionMesh.SectionDraw sd = csections[sec].getSectionDraw(l);
					// A matching offset with a different index count also counts as a mismatch.
					if (sd == null || sd.indexCount() != draw.indexCount()) {
						shadowCullMismatch = "layer " + l.name() + " draw#" + d + ": draw indexCount " + draw.indexCount() + " vs section "
								+ (sd == null ? "null" : sd.indexCount());
						valid = false;
						break scan;
					}
					if (sectionOfFlat != null) sectionOfFlat[l.ordinal()][fi++] = sec;
					else sectionOfDraw.put(draw, sec);
					d++;
				}
			}
		}
		// The mismatch warning is logged once per renderer; the text kept in shadowCullMismatch
		// also appears in the periodic diagnostic.
		if (!valid && !shadowCullWarned) {
			shadowCullWarned = true;
			GalneFenClient.LOG.warn(
					"shadow cull: draws do not match the visible-section slices this frame ({}); drawing every section",
					shadowCullMismatch);
		}
		// With Diag.on(), every 600th build logs the table's validity and the last mismatch.
		if (++shadowCullFrames % 600 == 0 && Diag.on()) {
			GalneFenClient.LOG.info("shadow cull: table {} ({} visible, {} indexed); last mismatch: {}",
					valid ? "valid" : "MISMATCH", n, k, shadowCullMismatch == null ? "none" : shadowCullMismatch);
		}
		// An invalid table is still returned, so the pass draws without culling instead of
		// dropping shadows.
		return new ShadowCullTable(ox, oy, oz, valid, sectionOfDraw, sectionOfFlat);
	}

	public void renderShadows(GpuTextureView atlas, GpuSampler atlasSampler, ChunkSectionLayer[] layers,
			EnumMap<ChunkSectionLayer, Int2ObjectOpenHashMap<List<RenderPass.Draw<GpuBufferSlice[]>>>> groups,
			GpuBuffer indexBuffer, IndexType indexType, GpuBufferSlice[] chunkSectionInfos, GpuBufferSlice frameUniform) {
		// Already rendered by the early fill this frame.
		if (earlyFillFrame == shadowFrame) return;
		// Without an atlas, or with shadows turned off by property, there is no shadow pass and
		// shadowsValid stays false.
		if (gbuffer.shadowAtlas == null || !SHADOWS_ENABLED) return;
		// inOverworld is true without a level, so this only skips inside other dimensions.
		if (SHADOW_DIM_SKIP && !inOverworld()) return;
		// RT takes over casters only after they have settled; until then terrain shadows draw in
		// every cascade.
		boolean castersSettled = RtShadow.castersSettled();
		boolean rtOwnsSolid = RtShadow.enabled() && castersSettled;
		boolean rtOwnsCutout = RtShadow.cutoutActive() && castersSettled;
		// With the fog gate off, RT fog ownership is assumed.
		boolean rtOwnsFog = !SHADOW_FOG_GATE || RtShadow.fogActive();
		// Merged mode only captures the inputs, stamped with shadowFrame. renderShadowAtlas in
		// renderHybridInner draws them together with the entity and translucent casters, and
		// shadowsValid tells it a capture exists.
		if (SHADOW_MERGE) {
			pendingShadow = new PendingShadow(atlas, atlasSampler, layers, groups, indexBuffer, indexType,
					chunkSectionInfos, rtOwnsSolid, rtOwnsCutout, rtOwnsFog, terrainUniform, shadowFrame);
			shadowsValid = true;
			return;
		}
		// Immediate mode opens one pass that clears the tint to white and the depth atlas to 1.0
		// before casting.
		CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
		RenderPassDescriptor descriptor = RenderPassDescriptor.builder(() -> "galnefen/shadow_atlas")
				.withColorAttachment(gbuffer.shadowTint.view, Optional.of(new Vector4f(1.0f, 1.0f, 1.0f, 1.0f)))
				.withDepthAttachment(gbuffer.shadowAtlas.view, OptionalDouble.of(1.0))
				.withRenderArea(new RenderPass.RenderArea(0, 0, GBuffer.SHADOW_ATLAS_SIZE, GBuffer.SHADOW_ATLAS_SIZE))
				.build();
		long t0 = System.nanoTime();
		// The cull table is built before the pass opens and timed separately.
		ShadowCullTable table = SHADOW_CULL ? buildShadowCullTable(groups, layers) : null;
		timer.addCpu("shadow-cull", System.nanoTime() - t0);
		int query = timer.begin(encoder, "shadows");
		int drawCount;
		try (RenderPass pass = encoder.createRenderPass(descriptor)) {
			// Globals and TerrainUniform are bound only when they exist.
			GpuBuffer globals = RenderSystem.getGlobalSettingsUniform();
			if (globals != null) {
				pass.setUniform("Globals", globals);
			}
			pass.setUniform("GalneFenFrame", frameUniform);
			if (terrainUniform != null) {
				pass.setUniform("TerrainUniform", terrainUniform);
			}
			drawCount = castTerrainShadows(pass, atlas, atlasSampler, layers, groups, indexBuffer, indexType,
					chunkSectionInfos, table, rtOwnsSolid, rtOwnsCutout, rtOwnsFog);
			pass.disableScissor();
		}
		timer.end(encoder, query);
		// The build just advanced shadowCullFrames, so this fires one build after the table's own
		// 600-frame line.
		if (table != null && shadowCullFrames % 600 == 1 && Diag.on()) {
			GalneFenClient.LOG.info("shadow cull: {} this frame ({} draws issued)", table.summary(), drawCount);
		}
		// Only the first three passes get the detailed log line.
		if (shadowLogCount < 3) {
			shadowLogCount++;
			GalneFenClient.LOG.info(
					"shadow pass: {} draws across {} cascades (cull {}), atlas {}x{}, split0={} texel0={}",
					drawCount, 4, table == null ? "off" : table.summary(),
					GBuffer.SHADOW_ATLAS_SIZE, GBuffer.SHADOW_ATLAS_SIZE,
					String.format("%.1f", frame.cascadeSplits[0]),
					String.format("%.3f", frame.shadowTexelWorldSize[0]));
		}
		// Set after recording, so renderHybridInner skips its fallback clear of the atlas.
		shadowsValid = true;
	}

	// Render all shadow casters into the atlas in one pass.
	private static final boolean SHADOW_MERGE =
				!"false".equals(System.getProperty("galnefen.shadowMerge"));
	/**
	 * renderShadowAtlas takes the capture and nulls the field, and the end of renderHybridInner
	 * nulls it again.
	 */
	private @Nullable PendingShadow pendingShadow; // set when SHADOW_MERGE defers the pass

	/**
	 * Shadow pass inputs captured when SHADOW_MERGE defers the pass.
	 * Terrain draws captured for the shadow atlas; consumed by {@link #renderShadowAtlas}.
	 */
	private record PendingShadow(
			GpuTextureView atlas,
			GpuSampler atlasSampler,
			ChunkSectionLayer[] layers,
			EnumMap<ChunkSectionLayer, Int2ObjectOpenHashMap<List<RenderPass.Draw<GpuBufferSlice[]>>>> groups,
			GpuBuffer indexBuffer,
			IndexType indexType,
			GpuBufferSlice[] chunkSectionInfos,
			boolean rtOwnsSolid,
			boolean rtOwnsCutout,
			boolean rtOwnsFog,
			/** The TerrainUniform the captured draws were built with; may be null. */
			@Nullable GpuBufferSlice terrainUniform,
			/** The frame this capture belongs to; only a capture from the current frame is drawn. */
			long frame
	) {}

	/**
	 * Set by captureTranslucent. The shadow tint passes and prepareTintExtras read it, and
	 * renderWater consumes it by setting it back to null.
	 */
	private @Nullable TranslucentDraws translucent;

	// ---------------------------------------------------------------------
	// Translucent draws
	// ---------------------------------------------------------------------

	/**
	 * Translucent terrain draws that also cast into the shadow atlas.
	 * Translucent terrain draw data, used for the shadow tint pass and the early fill.
	 * The translucent chunk draws captured for the water pass.
	 */
	public record TranslucentDraws(
			GpuTextureView atlas,
			GpuSampler atlasSampler,
			ChunkSectionLayer[] layers,
			EnumMap<ChunkSectionLayer,
					Int2ObjectOpenHashMap<List<RenderPass.Draw<GpuBufferSlice[]>>>> groups,
			GpuBuffer indexBuffer,
			IndexType indexType,
			GpuBufferSlice[] chunkSectionInfos) {}

	/** Issue the 4-cascade directional shadow atlas from the captured terrain draws, plus entity and
	 *  translucent casters. */
	private void renderShadowAtlas(GpuBufferSlice frameUniform) {
		// The field is cleared before any checks, so a capture is drawn at most once.
		PendingShadow pending = pendingShadow;
		pendingShadow = null;
		// The pass is skipped on every bail-out below; zero this frame's figure first so the
		// inspector never reads the shadow cost of an earlier frame.
		EntityDraws.reportShadowDraws(0);
		// shadowsValid is only true when renderShadows accepted a capture this frame.
		if (!shadowsValid || gbuffer.shadowAtlas == null || gbuffer.shadowTint == null) return;
		// Terrain is only drawn from a capture taken this frame.
		boolean terrainCaptured = pending != null && pending.frame() == shadowFrame && SHADOWS_ENABLED;
		// Entity casters are not gated by SHADOWS_ENABLED (that flag gates terrain geometry shadows).
		List<EntityDraws.Draw> entityBake = ENTITY_SHADOWS ? EntityDraws.frame() : List.of();
		// Entity casters need draws and a usable entity shadow pipeline for cascade 0.
		boolean entitiesReady = !entityBake.isEmpty()
				&& PipelineStatus.usable(GalneFenPipelines.SHADOW_ENTITY[0]);
		// Local copy of the field for the rest of the method.
		TranslucentDraws translucent = this.translucent;
		boolean translucentReady = translucent != null && SHADOWS_ENABLED
				&& PipelineStatus.usable(GalneFenPipelines.SHADOW_TRANSLUCENT[0]);
		// With nothing to draw, the atlas is left as it is.
		if (!terrainCaptured && !entitiesReady && !translucentReady) return;

		CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
		// The atlas is cleared only when terrain is redrawn this frame.
		RenderPassDescriptor desc = RenderPassDescriptor.builder(() -> "galnefen/shadow_atlas")
			.withColorAttachment(gbuffer.shadowTint.view, terrainCaptured ? Optional.of(new Vector4f(1f, 1f, 1f, 1f)) : Optional.empty())
			.withDepthAttachment(gbuffer.shadowAtlas.view, terrainCaptured ? OptionalDouble.of(1.0) : OptionalDouble.empty())
			.withRenderArea(new RenderPass.RenderArea(0, 0, GBuffer.SHADOW_ATLAS_SIZE, GBuffer.SHADOW_ATLAS_SIZE))
			.build();
		// Tint extras are prepared before the pass opens, because that work locks the section
		// dispatcher and uploads uniforms.
		if (translucentReady) {
			prepareTintExtras();
		}
		long cullStart = System.nanoTime();
		ShadowCullTable cullTable = terrainCaptured && SHADOW_CULL
				? buildShadowCullTable(pending.groups(), pending.layers()) : null;
		timer.addCpu("shadow-cull", System.nanoTime() - cullStart);
		int drawCount = 0;
		int entityDrawCount = 0;
		int slot = timer.begin(encoder, "shadows");
		try (RenderPass pass = encoder.createRenderPass(desc)) {
			GpuBuffer globals = com.mojang.blaze3d.systems.RenderSystem.getGlobalSettingsUniform();
			if (globals != null) pass.setUniform("Globals", globals);
			pass.setUniform("GalneFenFrame", frameUniform);
			// The captured TerrainUniform is bound for terrain when present; otherwise the current
			// static one is.
			if (terrainCaptured && pending.terrainUniform() != null) pass.setUniform("TerrainUniform", pending.terrainUniform());
			else if (terrainUniform != null) pass.setUniform("TerrainUniform", terrainUniform);
			// Draw order is terrain, then entities, then translucent tint casters, so the
			// translucent casters test against the depth written by the first two.
			if (terrainCaptured) {
				drawCount += castTerrainShadows(pass, pending.atlas(), pending.atlasSampler(), pending.layers(), pending.groups(),
					pending.indexBuffer(), pending.indexType(), pending.chunkSectionInfos(), cullTable,
					pending.rtOwnsSolid(), pending.rtOwnsCutout(), pending.rtOwnsFog());
			}
			if (entitiesReady) {
				entityDrawCount = castEntityShadows(pass, entityBake);
			}
			if (translucentReady) {
				// The translucent casters switch to the current TerrainUniform, replacing any
				// captured one.
				if (terrainUniform != null) pass.setUniform("TerrainUniform", terrainUniform);
				// Translucent casters read the terrain atlas through Sampler0.
				pass.setUniform("Sampler0", translucent.atlas(), blockAtlasSampler(translucent.atlasSampler()));
				castTranslucentShadows(pass, translucent);
			}
			// Scissor is turned off before the pass closes, since the casters leave the last
			// cascade's scissor enabled.
			pass.disableScissor();
		}
		timer.end(encoder, slot);
		// Reported after the pass; the early zero covers every bail-out above.
		EntityDraws.reportShadowDraws(entityDrawCount);
		if (terrainCaptured) logShadowPass(cullTable, drawCount);
	}

	/**
	 * Log helper for the merged path, with the same cadence as renderShadows.
	 */
	private void logShadowPass(@Nullable ShadowCullTable st, int drawCount) {
		if (st != null && shadowCullFrames % 600 == 1 && Diag.on()) {
			GalneFenClient.LOG.info("shadow cull: {} this frame ({} draws issued)", st.summary(), drawCount);
		}
		if (shadowLogCount >= 3) return;
		shadowLogCount++;
		GalneFenClient.LOG.info("shadow pass: {} draws across {} cascades (cull {}), atlas {}x{}, split0={} texel0={}",
			drawCount, 4, st == null ? "off" : st.summary(),
			GBuffer.SHADOW_ATLAS_SIZE, GBuffer.SHADOW_ATLAS_SIZE,
			String.format("%.1f", frame.cascadeSplits[0]),
			String.format("%.3f", frame.shadowTexelWorldSize[0]));
	}

	/** Draws every captured terrain layer into each of the 4 cascades, skipping what the RT
	 *  ownership flags exclude. Returns the number of draws issued. */
	private int castTerrainShadows(
		RenderPass pass,
		GpuTextureView atlasView,
		GpuSampler atlasSampler,
		ChunkSectionLayer[] layers,
		EnumMap<ChunkSectionLayer,
				Int2ObjectOpenHashMap<List<RenderPass.Draw<GpuBufferSlice[]>>>> groups,
		GpuBuffer indexBuffer,
		IndexType indexType,
		GpuBufferSlice[] chunkSectionInfos,
		@Nullable ShadowCullTable cullTable,
		boolean rtOwnsSolid,
		boolean rtOwnsCutout,
		boolean rtOwnsFog
	) {
		int drawCount = 0;
		// Cascades are the outer loop and layers the inner one, so scissor and pipeline change for
		// every layer of each cascade.
		for (int cascade = 0; cascade < 4; cascade++) {
			for (ChunkSectionLayer layer : layers) {
				// SOLID is recognised by name; every other layer goes through the cutout pipeline
				// below.
				boolean solid = "SOLID".equals(layer.name());
				boolean cascadeOwnedByRt = cascade < 3;
				// With cutout ownership, cascades 2 and 3 are skipped for every layer while RT
				// owns fog. Otherwise, with solid ownership, only SOLID is skipped, and only in
				// cascades 0 to 2. For example, with rtOwnsCutout false and rtOwnsSolid true,
				// cascade 3 still draws SOLID.
				if (rtOwnsCutout ? cascade >= 2 && rtOwnsFog
						: rtOwnsSolid && solid && cascadeOwnedByRt) continue;
				Int2ObjectOpenHashMap<List<RenderPass.Draw<GpuBufferSlice[]>>> layerMap = groups.get(layer);
				if (layerMap == null) continue;
				// The group map is flattened again for each cascade, giving the cull a list it can
				// filter.
				List<RenderPass.Draw<GpuBufferSlice[]>> draws = flatten(layerMap);
				if (draws.isEmpty()) continue;
				if (cullTable != null) {
					// frame.shadow[cascade] is the light transform the cull projects section boxes
					// with.
					draws = cullTable.filter(draws, layer, frame.shadow[cascade], cascade);
					if (draws.isEmpty()) continue;
				}
				boolean cutout = !solid;
				RenderPipeline pipeline = cutout ? GalneFenPipelines.SHADOW_CUTOUT[cascade] : GalneFenPipelines.SHADOW_SOLID[cascade];
				// Pipelines are checked per cascade, so one unusable cascade leaves the others
				// drawing.
				if (!PipelineStatus.usable(pipeline)) continue;
				int[] vp = ShadowCascades.atlasViewport(cascade);
				// The scissor confines the draws to this cascade's tile of the atlas.
				pass.enableScissor(vp[0], vp[1], vp[2], vp[3]);
				pass.setPipeline(RenderSystem.getCompiledPipeline(pipeline));
				// Only cutout layers sample the block atlas.
				if (cutout) {
					pass.setUniform("Sampler0", atlasView, blockAtlasSampler(atlasSampler));
				}
				pass.drawMultipleIndexed(draws, indexBuffer, indexType,
					List.of("ChunkSection"), chunkSectionInfos);
				// The count is taken after culling.
				drawCount += draws.size();
			}
		}
		return drawCount;
	}

	// When on (default), entity draws are routed into the G-buffer. When off, replayEntitiesVanilla
	// may redraw them with vanilla's pipelines.
	private static final boolean ENTITY_GBUFFER = !"false"
			.equalsIgnoreCase(System.getProperty("galnefen.entityGbuffer", "true"));
	// route entity_translucent layers into the G-buffer
	private static final boolean ENTITY_TRANSLUCENT_GBUFFER = !"false"
			.equalsIgnoreCase(System.getProperty("galnefen.entityTranslucentGbuffer", "true"));
	// route lightning bolts into the G-buffer
	private static final boolean LIGHTNING_GBUFFER = !"false"
			.equalsIgnoreCase(System.getProperty("galnefen.lightningGbuffer", "true"));
	// route item draws (glint-special format and item_translucent layers)
	private static final boolean ENTITY_ITEMS = !"false"
			.equalsIgnoreCase(System.getProperty("galnefen.entityItems", "true"));
	// route block-format moving-block layers
	private static final boolean ENTITY_BLOCK_FORMAT = !"false"
			.equalsIgnoreCase(System.getProperty("galnefen.entityBlockFormat", "true"));
	// reject draws whose projection differs from the level's projection
	private static final boolean ENTITY_LEVEL_PROJECTION = !"false"
			.equalsIgnoreCase(System.getProperty("galnefen.entityLevelProjection", "true"));
	// route entity decal layers into the G-buffer
	private static final boolean ENTITY_DECAL = !"false"
			.equalsIgnoreCase(System.getProperty("galnefen.entityDecal", "true"));
	// route glint-textured entity layers to the glint route
	private static final boolean ENTITY_GLINT = !"false"
			.equalsIgnoreCase(System.getProperty("galnefen.entityGlint", "true"));
	// route translucent entity layers and breeze wind to the dither route
	private static final boolean ENTITY_DITHER = !"false"
			.equalsIgnoreCase(System.getProperty("galnefen.entityDither", "true"));
	// route end portal and end gateway surfaces into the G-buffer
	private static final boolean PORTAL_GBUFFER = !"false"
			.equalsIgnoreCase(System.getProperty("galnefen.portalGbuffer", "true"));
	/**
	 * Number of draws issued by the last entity G-buffer pass; read through
	 * lastEntityGbufferDraws.
	 */
	private int entityGbufferDraws;
	/**
	 * Per-frame reject counts, indexed by the REJ_* constants.
	 * Entity routing diagnostics: what entered the G-buffer, what skipped, and which pipelines we can't map
	 */
	private final int[] entityRejects = new int[ENTITY_REJECT_NAMES.length];
	/** Per-frame routed draw counts, indexed by the ROUTE_* constants. */
	private final int[] entityRouted = new int[ENTITY_ROUTE_NAMES.length];
	/**
	 * Names of format-rejected pipelines, kept sorted; callers stop adding at 12 entries so the
	 * log line stays bounded.
	 */
	private final TreeSet<String> entityFormatRejects = new TreeSet<>();
	/**
	 * Signature of the last logged routing pattern; the same pattern is not logged twice in a row.
	 */
	private String entityRoutingLogged = "";
	/**
	 * Routing lines logged so far; logging stops after 40.
	 */
	private int entityRoutingLines;
	/**
	 * Starts 1000 frames back, so the first routing log is not held back by the 60-frame spacing.
	 */
	private long entityRoutingLastFrame = -1000L;
	/**
	 * Counts entity G-buffer passes and drives the 60-frame spacing of the routing log.
	 */
	private long entityRoutingFrame;
	/**
	 * Names parallel to the REJ_* indices.
	 */
	private static final String[] ENTITY_REJECT_NAMES = {"format", "unbound", "translucent", "item", "blobShadow",
			"projection", "shadowOnly", "lightningOff", "unusable", "phase"};
	private static final int REJ_FORMAT = 0;
	private static final int REJ_UNBOUND = 1;
	private static final int REJ_TRANSLUCENT = 2;
	private static final int REJ_ITEM = 3;
	private static final int REJ_BLOB_SHADOW = 4;
	private static final int REJ_PROJECTION = 5;
	private static final int REJ_SHADOW_ONLY = 6;
	private static final int REJ_LIGHTNING_OFF = 7;
	private static final int REJ_UNUSABLE = 8;
	private static final int REJ_PHASE = 9;
	// route indices returned by entityGbufferRoute
	private static final String[] ENTITY_ROUTE_NAMES = {"entity", "glint", "glintSpecial", "block", "blockTranslucent",
			"decal", "emissive", "lightning", "dither", "portal"};

	public int lastEntityGbufferDraws() {
		return entityGbufferDraws;
	}

	/** Redraws this frame's captured entity draws into the gbuffer, each through the pipeline of its route. */
	private void renderEntityGbuffer(GpuBufferSlice frameUniform) {
		// Counters reset first, so an early return leaves lastEntityRouting reporting zeros for
		// this frame.
		entityGbufferDraws = 0;
		Arrays.fill(entityRejects, 0);
		Arrays.fill(entityRouted, 0);
		entityFormatRejects.clear();
		entityRoutingFrame++;
		// The pass runs when entities are routed, or when only lightning is (lightning on and not
		// tied to entities), and in both cases only after a valid G-buffer fill. With entities
		// off, lightning on and lightningWithEntities false, it still runs for lightning.
		if (!ENTITY_GBUFFER && (!LIGHTNING_GBUFFER || LIGHTNING_WITH_ENTITIES) || !gbufferValid
				|| gbuffer.albedo == null) return;
		List<EntityDraws.Draw> draws = EntityDraws.frame();
		if (draws.isEmpty()) return;
		// The base entity pipeline must be usable even for a lightning-only pass.
		if (!PipelineStatus.usable(GalneFenPipelines.ENTITY_GBUFFER)) return;
		List<RoutedEntityDraw> routed = new ArrayList<>(draws.size());
		for (EntityDraws.Draw draw : draws) {
			// Routing also counts the reason for every rejected draw.
			int route = entityGbufferRoute(draw);
			// With the entity gbuffer off only lightning is still routed.
			if (route < 0 || !ENTITY_GBUFFER && route != ROUTE_LIGHTNING) continue;
			RenderPipeline pipeline = entityRoutePipeline(route);
			// A draw whose route pipeline is unusable is counted and skipped, and the rest of the
			// pass goes on.
			if (!PipelineStatus.usable(pipeline)) {
				entityRejects[REJ_UNUSABLE]++;
				continue;
			}
			routed.add(new RoutedEntityDraw(draw, route, pipeline));
		}
		// Grouping by route keeps pipeline switches to a minimum.
		routed.sort(Comparator.comparingInt(RoutedEntityDraw::route));
		// An empty result is still logged, so the skip reasons show up.
		if (routed.isEmpty()) {
			logEntityRouting();
			return;
		}
		boolean labPbrActive = LabPbrMaps.active();
		if (labPbrActive) {
			// The extra maps are prepared from all of the frame's draws, not just the routed ones.
			labpbr.prepareEntities(draws);
		}
		CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
		// All four targets and the depth are loaded, not cleared, so entities land on top of the
		// terrain fill and depth-test against it.
		RenderPassDescriptor desc = RenderPassDescriptor.builder(() -> "galnefen/entity_gbuffer")
			.withColorAttachment(gbuffer.albedo.view, Optional.empty())
			.withColorAttachment(gbuffer.normalMat.view, Optional.empty())
			.withColorAttachment(gbuffer.lightEmis.view, Optional.empty())
			.withColorAttachment(gbuffer.motion.view, Optional.empty())
			.withDepthAttachment(gbuffer.depth.view, OptionalDouble.empty())
			.withRenderArea(new RenderPass.RenderArea(0, 0, gbuffer.width(), gbuffer.height()))
			.build();
		int drawCount = 0;
		int slot = timer.begin(encoder, "entity_gbuffer");
		try (RenderPass pass = encoder.createRenderPass(desc)) {
			GpuBuffer globals = RenderSystem.getGlobalSettingsUniform();
			if (globals != null) pass.setUniform("Globals", globals);
			pass.setUniform("GalneFenFrame", frameUniform);
			// Tracks the bound pipeline, so a switch happens only at route boundaries.
			RenderPipeline bound = null;
			for (RoutedEntityDraw routedDraw : routed) {
				EntityDraws.Draw draw = routedDraw.draw();
				int route = routedDraw.route();
				if (routedDraw.pipeline() != bound) {
					pass.setPipeline(RenderSystem.getCompiledPipeline(routedDraw.pipeline()));
					bound = routedDraw.pipeline();
				}
				// Each draw brings its own captured projection and transforms.
				pass.setUniform("Projection", draw.projection());
				pass.setUniform("DynamicTransforms", draw.dynamicTransforms());
				// Lightning and portal draws sample no entity texture.
				if (route != ROUTE_LIGHTNING && route != ROUTE_PORTAL) {
					pass.setUniform("Sampler0", draw.texture(), draw.sampler());
				}
				if (labPbrActive && route != ROUTE_LIGHTNING && route != ROUTE_PORTAL) {
					labpbr.bindEntity(pass, draw.texture(), draw.sampler());
				}
				// Glint routes bind the draw's GlintSampler texture when it has one.
				if (route == ROUTE_GLINT || route == ROUTE_GLINT_SPECIAL) {
					PreparedRenderType.Texture glint = glintTexture(draw);
					if (glint != null) {
						pass.setUniform("GlintSampler", glint.textureView(), glint.sampler());
					}
				}
				pass.setVertexBuffer(0, draw.vertexBuffer().slice());
				pass.setIndexBuffer(draw.indexBuffer(), draw.indexType());
				// Lightning goes through the rebasing path while LIGHTNING_REBASE is on, which it
				// is unless the property is 'false'.
				if (route == ROUTE_LIGHTNING && LIGHTNING_REBASE) {
					drawLightningRebased(pass, draw);
				} else {
					pass.drawIndexed(draw.indexCount(), 1, draw.firstIndex(), draw.baseVertex(), 0);
				}
				drawCount++;
				// Indexed by route, parallel to ENTITY_ROUTE_NAMES.
				entityRouted[route]++;
			}
		}
		timer.end(encoder, slot);
		entityGbufferDraws = drawCount;
		logEntityRouting();
	}

	private record RoutedEntityDraw(EntityDraws.Draw draw, int route, RenderPipeline pipeline) {}

	/**
	 * When set, lightning is dropped together with the entity routing instead of getting a pass of
	 * its own.
	 */
	private static final boolean LIGHTNING_WITH_ENTITIES = Boolean.getBoolean("galnefen.lightningWithEntities");
	private static final boolean LIGHTNING_REBASE = !"false"
			.equals(System.getProperty("galnefen.lightningRebase"));
	/**
	 * Caps the lightning detail log at 8 lines.
	 */
	private int lightningLogged;
	private static final int ROUTE_ENTITY = 0;
	private static final int ROUTE_GLINT = 1;
	private static final int ROUTE_GLINT_SPECIAL = 2;
	private static final int ROUTE_BLOCK = 3;
	private static final int ROUTE_BLOCK_TRANSLUCENT = 4;
	private static final int ROUTE_DECAL = 5;
	private static final int ROUTE_EMISSIVE = 6;
	private static final int ROUTE_LIGHTNING = 7;
	private static final int ROUTE_DITHER = 8;
	private static final int ROUTE_PORTAL = 9;

	/** Draws lightning with its base vertex folded into the vertex buffer offset, falling back to a
	 *  plain base-vertex draw when that offset does not fit the buffer. */
	private void drawLightningRebased(RenderPass pass, EntityDraws.Draw draw) {
		// The vertex size comes from the draw's own pipeline format.
		int vertexSize = draw.pipeline().getVertexFormatBinding(0).getVertexSize();
		// Base vertex 500 with 16-byte vertices rebases by 8000 bytes; the long multiply keeps
		// large offsets from overflowing an int.
		long offset = (long) draw.baseVertex() * vertexSize;
		if (lightningLogged < 8) {
			lightningLogged++;
			GalneFenClient.LOG.info("galnefen: lightning draw indexCount={} firstIndex={} baseVertex={} (baseVertex % 896 = {}), rebased by {} bytes",
				draw.indexCount(), draw.firstIndex(), draw.baseVertex(),
				Math.floorMod(draw.baseVertex(), 896), offset);
		}
		GpuBuffer vertices = draw.vertexBuffer();
		// When the offset lies inside the buffer, the vertex buffer is bound from there and the
		// draw uses base vertex 0; otherwise the plain draw below runs.
		if (vertexSize > 0 && offset >= 0L && offset < vertices.size()) {
			pass.setVertexBuffer(0, vertices.slice(offset, vertices.size() - offset));
			pass.drawIndexed(draw.indexCount(), 1, draw.firstIndex(), 0, 0);
			return;
		}
		pass.drawIndexed(draw.indexCount(), 1, draw.firstIndex(), draw.baseVertex(), 0);
	}

	/**
	 * Route 0 and any unknown value fall back to the base entity pipeline.
	 */
	private static RenderPipeline entityRoutePipeline(int route) {
		return switch (route) {
			case ROUTE_GLINT -> GalneFenPipelines.ENTITY_GBUFFER_GLINT;
			case ROUTE_GLINT_SPECIAL -> GalneFenPipelines.ENTITY_GBUFFER_GLINT_SPECIAL;
			case ROUTE_BLOCK -> GalneFenPipelines.ENTITY_GBUFFER_BLOCK;
			case ROUTE_BLOCK_TRANSLUCENT -> GalneFenPipelines.ENTITY_GBUFFER_BLOCK_TRANSLUCENT;
			case ROUTE_DECAL -> GalneFenPipelines.ENTITY_GBUFFER_DECAL;
			case ROUTE_EMISSIVE -> GalneFenPipelines.ENTITY_GBUFFER_EMISSIVE;
			case ROUTE_LIGHTNING -> GalneFenPipelines.LIGHTNING_GBUFFER;
			case ROUTE_DITHER -> GalneFenPipelines.ENTITY_GBUFFER_DITHER;
			case ROUTE_PORTAL -> GalneFenPipelines.PORTAL_GBUFFER;
			default -> GalneFenPipelines.ENTITY_GBUFFER;
		};
	}

	/**
	 * Matches the solid, cutout and translucent moving-block layers by path suffix.
	 */
	private static boolean isMovingBlockLayer(String name) {
		return name.endsWith("/solid_block") || name.endsWith("/cutout_block") || name.endsWith("/translucent_block");
	}

	private static boolean isEntityDecalLayer(String name) {
		return name.endsWith("/banner_pattern") || name.endsWith("/armor_translucent");
	}

	/** Projection matrix buffer captured during the gbuffer pass. */
	private @Nullable GpuBufferSlice levelProjection;

	// Returns the ENTITY_ROUTE_NAMES index this draw routes to, or -1 when it shouldn't reach the
	// G-buffer at all.
	private int entityGbufferRoute(EntityDraws.Draw draw) {
		// The literal indices used in this method are the REJ_* constants: 6 shadowOnly, 9 phase,
		// 7 lightningOff, 0 format, 1 unbound, 5 projection, 2 translucent, 3 item and 4
		// blobShadow.
		if (draw.shadowOnly()) {
			entityRejects[6]++;
			return -1;
		}
		// Only phase 0 draws reach the G-buffer.
		if (draw.phase() != 0) {
			entityRejects[9]++;
			return -1;
		}
		var name = draw.pipeline().getLocation().getPath();
		// Lightning needs a position-colour format and both uniforms but no texture, and it skips
		// the projection check; it returns ROUTE_LIGHTNING, 7.
		if (isLightningLayer(name)) {
			if (!LIGHTNING_GBUFFER) {
				entityRejects[7]++;
				return -1;
			}
			if (draw.pipeline().getVertexFormatBinding(0) != DefaultVertexFormat.POSITION_COLOR) {
				entityRejects[0]++;
				return -1;
			}
			if (draw.dynamicTransforms() == null || draw.projection() == null) {
				entityRejects[1]++;
				return -1;
			}
			return 7;
		}
		// End portal and gateway need a position-only format and must match the level projection;
		// they return ROUTE_PORTAL, 9.
		if (PORTAL_GBUFFER && (name.endsWith("/end_portal") || name.endsWith("/end_gateway"))) {
			if (draw.pipeline().getVertexFormatBinding(0) != DefaultVertexFormat.POSITION) {
				entityRejects[0]++;
				if (entityFormatRejects.size() < 12) entityFormatRejects.add(name);
				return -1;
			}
			if (draw.dynamicTransforms() == null || draw.projection() == null) {
				entityRejects[1]++;
				return -1;
			}
			if (ENTITY_LEVEL_PROJECTION && levelProjection != null && !levelProjection.equals(draw.projection())) {
				entityRejects[5]++;
				return -1;
			}
			return 9;
		}
		int kind;
		var format = draw.pipeline().getVertexFormatBinding(0);
		// kind doubles as the route for plain draws: 0 is ROUTE_ENTITY, 2 ROUTE_GLINT_SPECIAL, 3
		// ROUTE_BLOCK and 4 ROUTE_BLOCK_TRANSLUCENT. Any other format is counted and rejected.
		if (format == DefaultVertexFormat.ENTITY) kind = 0;
		else if (format == DefaultVertexFormat.ENTITY_GLINT_SPECIAL && ENTITY_ITEMS) kind = 2;
		else if (format == DefaultVertexFormat.BLOCK && ENTITY_BLOCK_FORMAT && isMovingBlockLayer(name)) {
			kind = name.endsWith("/translucent_block") ? 4 : 3;
		} else {
			entityRejects[0]++;
			if (entityFormatRejects.size() < 12) entityFormatRejects.add(name);
			return -1;
		}
		// The remaining routes need both a texture and transforms.
		if (draw.texture() == null || draw.dynamicTransforms() == null) {
			entityRejects[1]++;
			return -1;
		}
		var path = name;
		// The emissive, decal and dither routes apply only to ENTITY-format draws.
		boolean emissive = kind == 0 && isEmissiveEntityLayer(path);
		boolean translucentEntity = ENTITY_TRANSLUCENT_GBUFFER
				&& (path.equals("entity_translucent") || path.endsWith("/entity_translucent"));
		boolean itemCard = ENTITY_ITEMS
				&& (path.endsWith("/item_translucent") || path.endsWith("/item_translucent_glint"));
		boolean decal = kind == 0 && ENTITY_DECAL && isEntityDecalLayer(path);
		boolean ditherTranslucent = ENTITY_DITHER
				&& kind == 0 && path.endsWith("translucent_cull");
		// This test runs on the full location string, so a namespace containing 'translucent' also
		// counts.
		boolean translucent = draw.pipeline().getLocation().toString().contains("translucent");
		// A translucent pipeline is rejected unless it is one of the routed kinds: emissive,
		// translucent entity, item card, decal, dithered cull layer or a translucent moving block.
		if (translucent && !emissive && !translucentEntity && !itemCard && !decal && !ditherTranslucent && kind != 4)
		{                   // keyed on the full pipeline location, namespace included
			entityRejects[2]++; // translucent pipeline, but not one of the translucent states we route
			return -1;
		}
		if (!ENTITY_ITEMS && path.contains("item_")) {
			entityRejects[3]++; // item entity draw (item_* pipelines), held out while ENTITY_ITEMS is off
			return -1;
		}
		// vanilla's blob shadows stay out of the G-buffer
		if (path.equals("entity_shadow") || path.endsWith("/entity_shadow")) {
			entityRejects[4]++;
			return -1;
		}
		if (draw.projection() == null) {
			entityRejects[1]++;
			return -1;
		}
		// When a level projection was captured, a draw with any other projection is rejected.
		if (ENTITY_LEVEL_PROJECTION && levelProjection != null && !levelProjection.equals(draw.projection())) {
			entityRejects[5]++;
			return -1;
		}
		// decal and emissive layers take priority over the glint and dither routes
		if (decal) return 5;
		// Priority here is decal, emissive, glint, dither, then the plain kind.
		if (emissive) return 6;
		// An ENTITY-format draw with a GlintSampler texture takes the glint route, 1.
		if (kind == 0 && ENTITY_GLINT && glintTexture(draw) != null) return 1;
		// Translucent-like ENTITY-format draws without glint take the dither route, 8. A path
		// ending in '/entity_translucent' with translucent entities enabled lands here.
		if (ENTITY_DITHER && kind == 0 && glintTexture(draw) == null
				&& (ditherTranslucent
				|| itemCard || translucentEntity
				|| path.equals("breeze_wind") || path.endsWith("/breeze_wind"))) return 8;

		return kind;
	}

	/**
	 * Finds the texture bound under the name GlintSampler; null when the draw has no texture list
	 * or no such entry.
	 */
	private static PreparedRenderType.@Nullable Texture glintTexture(EntityDraws.Draw draw) {
		if (draw.textures() == null) return null;
		for (var texture : draw.textures()) {
			if ("GlintSampler".equals(texture.name())) return texture;
		}
		return null;
	}

	/**
	 * At most 40 routing lines per renderer.
	 */
	private void logEntityRouting() {
		if (entityRoutingLines >= 40) return;
		var sig = new StringBuilder();
		// The signature marks which counters are non-zero, for example '1000000100|0010000000|[]',
		// so only changes in the routing pattern get logged.
		for (int i = 0; i < entityRouted.length; i++) sig.append(entityRouted[i] > 0 ? '1' : '0');
		sig.append('|');
		for (int i = 0; i < entityRejects.length; i++) sig.append(entityRejects[i] > 0 ? '1' : '0');
		sig.append('|').append(entityFormatRejects);
		var signature = sig.toString();
		// A repeated signature, or one within 60 passes of the last log, is not logged.
		if (signature.equals(entityRoutingLogged) || entityRoutingFrame - entityRoutingLastFrame < 60L) return;
		entityRoutingLogged = signature;
		entityRoutingLastFrame = entityRoutingFrame;
		entityRoutingLines++;

		var msg = new StringBuilder("entity gbuffer routing: drawn");
		for (int i = 0; i < entityRouted.length; i++)
			if (entityRouted[i] > 0) msg.append(' ').append(ENTITY_ROUTE_NAMES[i]).append('=').append(entityRouted[i]);
		msg.append(" | skipped");
		for (int i = 0; i < entityRejects.length; i++)
			if (entityRejects[i] > 0) msg.append(' ').append(ENTITY_REJECT_NAMES[i]).append('=').append(entityRejects[i]);
		if (!entityFormatRejects.isEmpty()) msg.append(" | format-skipped pipelines ").append(entityFormatRejects);
		GalneFenClient.LOG.info(msg.toString());
	}

	// redraw entities with vanilla's pipelines when ENTITY_GBUFFER is off
	private static final boolean ENTITY_VANILLA_FALLBACK =
			!"false".equalsIgnoreCase(System.getProperty("galnefen.entityVanillaFallback", "true"));
	// uniforms the replay binds itself rather than from the draw's textures
	private static final Set<String> VANILLA_REPLAY_UNIFORMS =
			Set.of("Projection", "Fog", "Globals", "Lighting", "DynamicTransforms");
	/**
	 * These flags make the fallback replay warn or log only once each.
	 */
	private boolean entityVanillaWarned;
	private boolean entityVanillaLogged;

	// True when the draw can be redrawn with vanilla's own pipeline: every sampler the pipeline
	// declares is fed by the captured draw
	private boolean vanillaEntityReplayable(EntityDraws.Draw draw) {
		// Without a texture list no sampler can be matched.
		if (draw.textures() == null) return false;
		// Only draws the G-buffer routing would accept can qualify; this call also adds to
		// entityRejects.
		int route = entityGbufferRoute(draw);
		if (route < 0 || route == 9) return false; // only draws the G-buffer route accepts, portals excluded
		// Every uniform of every bind group, apart from the ones the replay binds itself, must
		// match a captured texture by name.
		var it = draw.pipeline().getBindGroupLayouts().iterator();
		while (it.hasNext()) {
			for (BindGroupLayout.UniformDescription uniform : it.next().uniforms()) {
				if (VANILLA_REPLAY_UNIFORMS.contains(uniform.name())) continue;
				boolean fed = false;
				for (var texture : draw.textures()) {
					if (uniform.name().equals(texture.name())) {
						fed = true;
						break;
					}
				}
				if (!fed) return false; // a sampler the draw doesn't feed
			}
		}
		return true;
	}

	// replay with the overlay's near projection and, when available, the opaque vanilla depth
	private static final boolean ENTITY_VANILLA_NEAR =
			!"false".equalsIgnoreCase(System.getProperty("galnefen.entityVanillaNear", "true"));
	private boolean entityReplayOpaqueDepth;

	// Redraw the captured entity draws with vanilla's own pipelines, depth-tested against the
	// given depth target.
	public void replayEntitiesVanilla(GpuTextureView target, GpuTextureView vanillaDepth) {
		// The opaque-depth flag is consumed on every call, even when the replay returns early.
		var opaqueDepth = entityReplayOpaqueDepth;
		entityReplayOpaqueDepth = false;
		// Runs only while entity G-buffer routing is off and the fallback is enabled.
		if (ENTITY_GBUFFER || !ENTITY_VANILLA_FALLBACK) return; // replay only when the G-buffer route is off

		var replayDraws = EntityDraws.frame();
		if (replayDraws.isEmpty()) return;
		int replayable = 0;
		// A counting pass decides whether any draw qualifies before a render pass is opened.
		for (var candidate : replayDraws) {
			if (vanillaEntityReplayable(candidate)) replayable++;
		}
		if (replayable == 0) return; // nothing here vanilla's pipeline can express

		var encoder = RenderSystem.getDevice().createCommandEncoder();

		// The near projection replaces each draw's own projection when it is available.
		var nearProjection = ENTITY_VANILLA_NEAR ? overlayNearProjection(encoder) : null;

		var depth = vanillaDepth;
		// The opaque depth snapshot is used only when it was taken this frame and matches the
		// target's size; otherwise the given depth is used.
		if (ENTITY_VANILLA_NEAR && opaqueDepth && gbuffer.vanillaDepthOpaque != null
			&& gbuffer.vanillaDepthOpaque.width() == target.texture().getWidth(0)
			&& gbuffer.vanillaDepthOpaque.height() == target.texture().getHeight(0)) {
			depth = gbuffer.vanillaDepthOpaque.view;
		}
		int token = timer.begin(encoder, "entity_vanilla");
		// Neither colour nor depth is cleared, so the replay draws over the finished image.
		try (var pass = encoder.createRenderPass(() -> "galnefen/entity_vanilla",
				target, Optional.empty(), depth, OptionalDouble.empty())) {
			RenderSystem.bindDefaultUniforms(pass);

			RenderPipeline lastPipeline = null;
			for (var draw : replayDraws) {
				if (!vanillaEntityReplayable(draw)) continue;
				if (draw.pipeline() != lastPipeline) {
					pass.setPipeline(RenderSystem.getCompiledPipeline(draw.pipeline()));
					lastPipeline = draw.pipeline();
				}
				pass.setUniform("Projection", nearProjection != null ? nearProjection : draw.projection());
				pass.setUniform("DynamicTransforms", draw.dynamicTransforms());
				for (var texture : draw.textures()) {
					pass.setUniform(texture.name(), texture.textureView(), texture.sampler());
				}
				pass.setVertexBuffer(0, draw.vertexBuffer().slice());
				pass.setIndexBuffer(draw.indexBuffer(), draw.indexType());
				pass.drawIndexed(draw.indexCount(), 1, draw.firstIndex(), draw.baseVertex(), 0);
			}
		} catch (RuntimeException | LinkageError e) {
			// An error ends the replay with a single warning; the timer query below is still
			// closed.
			if (!entityVanillaWarned) {
				entityVanillaWarned = true;
				GalneFenClient.LOG.warn("entity vanilla replay: skipped after an error", e);
			}
		}
		timer.end(encoder, token);
		// Logs once, with the number of replayable draws counted above.
		if (!entityVanillaLogged) {
			entityVanillaLogged = true;
			GalneFenClient.LOG.info("entity vanilla replay: entities lit by pack is off, {} draws redrawn with vanilla's pipelines", replayable);
		}
	}

	/**
	 * Every route and reject name with its count, such as 'entity=12 glint=0 ... skip.format=3'.
	 */
	public String lastEntityRouting() {
		var builder = new StringBuilder();
		for (int i = 0; i < entityRouted.length; i++) builder.append(ENTITY_ROUTE_NAMES[i]).append('=').append(entityRouted[i]).append(' ');
		for (int i = 0; i < entityRejects.length; i++) builder.append("skip.").append(ENTITY_REJECT_NAMES[i]).append('=').append(entityRejects[i]).append(' ');
		return builder.toString().trim();
	}

	private static boolean isLightningLayer(String path) {
		return path.equals("lightning") || path.endsWith("/lightning");
	}

	private static boolean isEmissiveEntityLayer(String path) {
		return path.equals("eyes") || path.endsWith("/eyes")
				|| path.contains("emissive")
				|| path.equals("energy_swirl") || path.endsWith("/energy_swirl");
	}

	// cast the captured entity draws into the shadow atlas, once per cascade
	private void renderEntityShadows(GpuBufferSlice frame) {
		// The report is zeroed first, so an early return never leaves an older count.
		EntityDraws.reportShadowDraws(0);
		if (!ENTITY_SHADOWS || !shadowsValid || gbuffer.shadowAtlas == null) return;
		var draws = EntityDraws.frame();
		if (draws.isEmpty()) return;
		if (!PipelineStatus.usable(GalneFenPipelines.SHADOW_ENTITY[0])) return;
		var encoder = RenderSystem.getDevice().createCommandEncoder();
		// Neither target is cleared, so entities are cast on top of the terrain already in the
		// atlas.
		var pass0 = RenderPassDescriptor.builder(() -> "galnefen/shadow_entity")
				.withColorAttachment(gbuffer.shadowTint.view, Optional.empty())
				.withDepthAttachment(gbuffer.shadowAtlas.view, OptionalDouble.empty())
				.withRenderArea(new RenderPass.RenderArea(0, 0, GBuffer.SHADOW_ATLAS_SIZE, GBuffer.SHADOW_ATLAS_SIZE))
				.build();
		int drawn = 0;
		int token = timer.begin(encoder, "shadow_entity");
		try (var pass = encoder.createRenderPass(pass0)) {
			var globals = RenderSystem.getGlobalSettingsUniform();
			if (globals != null) pass.setUniform("Globals", globals);
			pass.setUniform("GalneFenFrame", frame);
			drawn = castEntityShadows(pass, draws);
			pass.disableScissor();
		}
		timer.end(encoder, token);
		EntityDraws.reportShadowDraws(drawn);
	}

	// Draws every classified entity draw into each of the four cascades, one pipeline per class;
	// returns the number of draws issued.
	private int castEntityShadows(RenderPass pass, List<EntityDraws.Draw> draws) {
		int drawn = 0;
		// Each draw is classified once. Per cascade, each class present binds its pipeline once
		// and draws its members: 10 class-0 draws over four usable cascades make 40 draws.
		int[] classes = new int[draws.size()];
		boolean[] present = new boolean[3];
		for (int i = 0; i < classes.length; i++) {
			classes[i] = entityShadowClass(draws.get(i));
			if (classes[i] >= 0) present[classes[i]] = true;
		}
		for (int cascade = 0; cascade < 4; cascade++) {
			for (int group = 0; group < 3; group++) {
				if (!present[group]) continue;
				var pipeline = group == 0 ? GalneFenPipelines.SHADOW_ENTITY[cascade]
					: group == 1 ? GalneFenPipelines.SHADOW_ENTITY_GLINT_SPECIAL[cascade]
					: GalneFenPipelines.SHADOW_ENTITY_BLOCK[cascade];
				if (!PipelineStatus.usable(pipeline)) continue;
				int[] viewport = ShadowCascades.atlasViewport(cascade);
				pass.enableScissor(viewport[0], viewport[1], viewport[2], viewport[3]);
				pass.setPipeline(RenderSystem.getCompiledPipeline(pipeline));
				for (int i = 0; i < classes.length; i++) {
					if (classes[i] != group) continue;
					var draw = draws.get(i);
					pass.setUniform("DynamicTransforms", draw.dynamicTransforms());
					pass.setUniform("Sampler0", draw.texture(), draw.sampler());
					pass.setVertexBuffer(0, draw.vertexBuffer().slice());
					pass.setIndexBuffer(draw.indexBuffer(), draw.indexType());
					pass.drawIndexed(draw.indexCount(), 1, draw.firstIndex(), draw.baseVertex(), 0);
					drawn++;
				}
			}
		}
		return drawn;
	}

	// 0 = ENTITY batch, 1 = ENTITY_GLINT_SPECIAL batch, 2 = BLOCK batch, -1 skip
	private int entityShadowClass(EntityDraws.Draw draw) {
		// Shadow-only draws cast only while the playerShadow option is on.
		if (draw.shadowOnly() && !GalneFenConfig.get().playerShadow) return -1;
		if (draw.texture() == null || draw.dynamicTransforms() == null) return -1;
		var path = draw.pipeline().getLocation().getPath();
		if (path.equals("entity_shadow") || path.endsWith("/entity_shadow")) return -1;
		// The projection check is skipped for shadow-only draws and for draws without a
		// projection.
		if (!draw.shadowOnly() && ENTITY_LEVEL_PROJECTION && levelProjection != null
				&& draw.projection() != null && !levelProjection.equals(draw.projection())) return -1;
		var format = draw.pipeline().getVertexFormatBinding(0);
		if (format == DefaultVertexFormat.ENTITY) return 0;
		if (format == DefaultVertexFormat.ENTITY_GLINT_SPECIAL) return ENTITY_ITEMS ? 1 : -1;
		// Moving translucent blocks do not cast; only solid and cutout moving blocks take class 2.
		if (format == DefaultVertexFormat.BLOCK && ENTITY_BLOCK_FORMAT
			&& (path.endsWith("/solid_block") || path.endsWith("/cutout_block"))) return 2;
		return -1;
	}

	public boolean shadowsValid() {
		return shadowsValid;
	}

	/** Draw the translucent terrain into the shadow tint target, depth-tested against the shadow
	 *  atlas, so light is tinted through translucent blocks. Skipped until the shadows are valid. */
	private void renderTranslucentShadows(GpuBufferSlice frameBuffer) {
		TranslucentDraws t = translucent;
		// Needs this frame's capture and a valid atlas, since the tint is depth-tested against it.
		if (t == null || gbuffer.shadowTint == null || !shadowsValid || !SHADOWS_ENABLED) return;
		if (!PipelineStatus.usable(GalneFenPipelines.SHADOW_TRANSLUCENT[0])) return;
		prepareTintExtras();
		// Unlike the other shadow passes, this one records no timer query.
		try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
				RenderPassDescriptor.builder(() -> "galnefen/shadow_tint")
						.withColorAttachment(gbuffer.shadowTint.view, Optional.empty())
						.withDepthAttachment(gbuffer.shadowAtlas.view, OptionalDouble.empty())
						.withRenderArea(new RenderPass.RenderArea(0, 0,
								GBuffer.SHADOW_ATLAS_SIZE, GBuffer.SHADOW_ATLAS_SIZE))
						.build())) {
			GpuBuffer gslot = RenderSystem.getGlobalSettingsUniform();
			if (gslot != null) pass.setUniform("Globals", gslot);
			pass.setUniform("GalneFenFrame", frameBuffer);
			if (terrainUniform != null) pass.setUniform("TerrainUniform", terrainUniform);
			pass.setUniform("Sampler0", t.atlas(), blockAtlasSampler(t.atlasSampler()));
			castTranslucentShadows(pass, t);
			pass.disableScissor();
		}
	}

	/** Per cascade tile: draw the translucent groups and the extra tint casters inside the
	 *  tile's scissored viewport of the atlas. */
	private void castTranslucentShadows(RenderPass pass, TranslucentDraws t) {
		// Tiles match cascades, and an unusable tile pipeline skips only that tile.
		for (int tile = 0; tile < 4; tile++) {
			if (!PipelineStatus.usable(GalneFenPipelines.SHADOW_TRANSLUCENT[tile])) continue;
			int[] vp = ShadowCascades.atlasViewport(tile);
			pass.enableScissor(vp[0], vp[1], vp[2], vp[3]);
			pass.setPipeline(RenderSystem.getCompiledPipeline(
					GalneFenPipelines.SHADOW_TRANSLUCENT[tile]));
			for (ChunkSectionLayer layer : t.layers()) {
				Int2ObjectOpenHashMap<List<RenderPass.Draw<GpuBufferSlice[]>>> group = t.groups().get(layer);
				if (group == null) continue;
				List<RenderPass.Draw<GpuBufferSlice[]>> draws = flatten(group);
				if (!draws.isEmpty()) {
					pass.drawMultipleIndexed(draws, t.indexBuffer(), t.indexType(),
							List.of("ChunkSection"), t.chunkSectionInfos());
				}
			}
			// Extra casters carry their own ChunkSection uniforms, so they need a separate call
			// with tintExtraUbos.
			if (!tintExtra.isEmpty()) {
				// Extras are culled per tile against that tile's light transform.
				List<RenderPass.Draw<GpuBufferSlice[]>> extra = tintExtraIn(frame.shadow[tile]);
				if (!extra.isEmpty()) {
					pass.drawMultipleIndexed(extra, t.indexBuffer(), t.indexType(),
							List.of("ChunkSection"), tintExtraUbos);
				}
			}
		}
	}

	/** Tint casters the ray-traced shadows selected that the current draw list did NOT already draw.
	 *  They carry their own chunk-section uniforms so the lit-layer grouping/indices stay untouched. */
	private static final boolean TINT_RT_CASTERS =
			!"false".equals(System.getProperty("galnefen.tintRtCasters"));
	/**
	 * Upper bound on extra tint casters; the property defaults to 768.
	 */
	private static final int TINT_EXTRA_MAX = Integer.getInteger("galnefen.tintRtCastersMax", 768);
	/**
	 * Empty unless prepareTintExtras built draws this frame.
	 */
	private List<RenderPass.Draw<GpuBufferSlice[]>> tintExtra = List.of();
	private GpuBufferSlice @Nullable [] tintExtraUbos;
	/** Eye-relative origin per EXTRA section - what the per-cascade loose cull tests against. */
	private float[] tintExtraO = new float[0];
	/**
	 * Logging state: at most 8 change-driven lines, plus one line every 600 uploads.
	 */
	private int tintExtraLogs;
	private int tintExtraLast = -1;

	private void prepareTintExtras() {
		// Reset first, so a return below never leaves last frame's extras in place.
		tintExtra = List.of();
		if (!TINT_RT_CASTERS || !RtShadow.enabled()) return;
		List<SectionRenderDispatcher.RenderSection> selected = RtGeometry.tintCasters();
		if (selected.isEmpty()) return;
		LevelRenderer lr = Minecraft.getInstance().levelRenderer;
		if (lr == null) return;
		var srd = lr.sectionRenderDispatcher();
		if (srd == null) return;

		// Sections the normal passes ALREADY draw - the overlay adds only what they missed.
		Set<SectionRenderDispatcher.RenderSection> onScreen =
				Collections.newSetFromMap(new IdentityHashMap<>());
		// Identity set over the visible sections, compared against the section objects the
		// selection returns.
		onScreen.addAll(lr.visibleSections());

		List<DynamicGpuData.ChunkSectionInfo> infoList = new ArrayList<>();
		List<RenderPass.Draw<GpuBufferSlice[]>> draws = new ArrayList<>();
		// Three floats per extra, sized for at most TINT_EXTRA_MAX sections.
		float[] origins = new float[Math.min(selected.size(), TINT_EXTRA_MAX) * 3];
		// Vertex size of the translucent format, used to turn a slice's byte offset into a base
		// vertex.
		int vertexSize = ChunkSectionLayer.TRANSLUCENT.pipeline(false).getVertexFormatBinding(0).getVertexSize();
		double cx = frame.eyeX, cy = frame.eyeY, cz = frame.eyeZ;
		// Sections without their own index buffer reuse the translucent pass's shared index buffer,
		// so they are only drawn when their indices fit that buffer.
		long indexCap = translucent == null ? 0
				: translucent.indexBuffer().size() / Math.max(1, translucent.indexType().bytes);
		int skippedOnScreen = 0, skippedUnfit = 0;

		// The dispatcher is locked while meshes and slices are read, and unlocked in finally even
		// when reading fails.
		srd.lock();
		try {
			for (SectionRenderDispatcher.RenderSection section : selected) {
				if (draws.size() >= TINT_EXTRA_MAX) break;
				// Sections the normal passes already draw are not drawn twice.
				if (onScreen.contains(section)) { skippedOnScreen++; continue; }
				SectionMesh mesh = section.getSectionMesh();
				var sectionDraw = mesh.getSectionDraw(ChunkSectionLayer.TRANSLUCENT);
				var slice = srd.getRenderSectionSlice(mesh, ChunkSectionLayer.TRANSLUCENT);
				if (sectionDraw == null || slice == null) continue;

				// A section with its own index buffer needs that buffer. The others share the
				// translucent pass's buffer and fit only within its capacity: 3000 indices for a
				// 6000-byte buffer of 2-byte indices.
				boolean indexed = sectionDraw.hasCustomIndexBuffer();
				if (indexed ? slice.indexBuffer() == null
						: sectionDraw.indexCount() > indexCap) { skippedUnfit++; continue; }

				BlockPos o = section.getRenderOrigin();
				// uboIndex equals the draw's position in the list; the uniform callback captures
				// it to bind this section's own ChunkSection slice.
				int uboIndex = infoList.size();
				infoList.add(new DynamicGpuData.ChunkSectionInfo(
						o.getX(), o.getY(), o.getZ(), 1.0F));
				origins[uboIndex * 3] = (float) (o.getX() - cx);
				origins[uboIndex * 3 + 1] = (float) (o.getY() - cy);
				origins[uboIndex * 3 + 2] = (float) (o.getZ() - cz);

				// The first index is the slice's byte offset divided by the index size, and the
				// base vertex is the vertex byte offset divided by the vertex size; with 28-byte
				// vertices, 56,000 gives 2000.
				draws.add(new RenderPass.Draw<>(0,
						slice.vertexBuffer(),
						indexed ? slice.indexBuffer() : null,
						indexed ? sectionDraw.indexType() : null,
						indexed ? (int) (slice.indexBufferOffset() / sectionDraw.indexType().bytes) : 0,
						sectionDraw.indexCount(),
						(int) (slice.vertexBufferOffset() / vertexSize),
						(s, uploader) -> uploader.setUniform("ChunkSection", s[uboIndex])));
			}
		} finally {
			srd.unlock();
		}

		// Logs every 600 uploads, or while fewer than 8 lines were logged and the drawn count
		// changed.
		if (frameCounter % 600 == 0 || (tintExtraLogs < 8 && draws.size() != tintExtraLast)) {
			tintExtraLogs++;
			tintExtraLast = draws.size();
			GalneFenClient.LOG.info(
					"tint casters: {} selected, {} on screen, {} unfit, {} drawn off screen",
					selected.size(), skippedOnScreen, skippedUnfit, draws.size());
		}
		// With no draws the older uniform and origin arrays stay in place but are not read, since
		// tintExtra is empty.
		if (draws.isEmpty()) return;
		// One ChunkSection uniform per extra, in the same order as the draws.
		tintExtraUbos = RenderSystem.getDynamicUniforms().writeChunkSections(
				infoList.toArray(new DynamicGpuData.ChunkSectionInfo[0]));
		tintExtraO = origins;
		tintExtra = draws;
	}

	/** The extra sections whose (already eye-relative) bounds touch one cascade's clip rect in x and y.
	 *  Deliberately loose - a false positive costs vertices nobody sees; a miss is a shadow flicker.
	 *  Origin +8 centres the box on the section. */
	private List<RenderPass.Draw<GpuBufferSlice[]>> tintExtraIn(Matrix4f lightViewProj) {
		// Clip rect widened by a margin of 128 texels of the cascade resolution.
		float limit = 1.0F + 128.0F / ShadowCascades.CASCADE_RESOLUTION;
		// Projected half-extent of a 16-block box, as in the shadow cull's fast path.
		float rx = 8.0F * (Math.abs(lightViewProj.m00()) + Math.abs(lightViewProj.m10()) + Math.abs(lightViewProj.m20()));
		float ry = 8.0F * (Math.abs(lightViewProj.m01()) + Math.abs(lightViewProj.m11()) + Math.abs(lightViewProj.m21()));
		List<RenderPass.Draw<GpuBufferSlice[]>> in = new ArrayList<>(tintExtra.size());
		for (int i = 0; i < tintExtra.size(); i++) {
			// Origins are eye-relative lower corners; adding 8 centres the test on the section.
			float px = tintExtraO[i * 3] + 8.0F;
			float py = tintExtraO[i * 3 + 1] + 8.0F;
			float pz = tintExtraO[i * 3 + 2] + 8.0F;
			float clipX = lightViewProj.m00() * px + lightViewProj.m10() * py + lightViewProj.m20() * pz + lightViewProj.m30();
			float clipY = lightViewProj.m01() * px + lightViewProj.m11() * py + lightViewProj.m21() * pz + lightViewProj.m31();
			// An extra is dropped only when it lies wholly outside the widened rect on x or on y.
			if (clipX + rx < -limit || clipX - rx > limit) continue;
			if (clipY + ry < -limit || clipY - ry > limit) continue;
			in.add(tintExtra.get(i));
		}
		return in;
	}

	/** Upload the frame this tick once (idempotent within a frame). */
	public GpuBufferSlice uploadFrame() {
		// The first call in a frame stamps the counter and uploads, and later calls return the
		// same slice. The first frame writes frameCounter 0 and leaves the field at 1.
		if (!frameUploaded) {
			frame.frameCounter = frameCounter++;
			frameSlice = frameUniforms.upload(frame);
			frameUploaded = true;
		}
		return frameSlice;
	}

	/** Prime owner views outside pass encoders. */
	public void prepareLazyResources() {
		// Each call creates or fetches its view, so any first-use creation, clear or upload
		// happens now rather than inside a pass.
		lightGrid.view();
		blockClass.view();
		grassSurface.view();
		materialSprites.view();
		rainHeight.view();
		waterFetchMap.view();
		ripple.readView();
		cloudNoise();
		cloudEnv();
		labpbr.prepare();
	}

	public void endFrame() {
		// The next uploadFrame uploads again; the previous slice stays readable through
		// lastFrameSlice.
		frameUploaded = false;
	}

	// ---------------------------------------------------------------------
	// Gbuffer fill
	// ---------------------------------------------------------------------

	/** Opt-in flag for the early gbuffer fill. */
	public static final boolean GBUFFER_EARLY =
			Boolean.getBoolean("galnefen.gbufferEarly");
	/**
	 * Counts completed hybrid frames.
	 */
	private int hybridFrames;

	/** Early fill: shadows and the opaque gbuffer, then marks this shadow frame as filled
	 *  so a later fillGBuffer call in the same frame is skipped. */
	public void fillEarly(TranslucentDraws t) {
		// Lazy resources are primed before any pass is recorded.
		prepareLazyResources();
		long sStart = System.nanoTime();
		// earlyFillFrame is set only after both calls, so neither of them sees this fill as
		// already done.
		renderShadows(t.atlas(), t.atlasSampler(), t.layers(), t.groups(), t.indexBuffer(),
				t.indexType(), t.chunkSectionInfos(), uploadFrame());
		long sEnd = System.nanoTime();
		fillGBuffer(t.atlas(), t.atlasSampler(), Minecraft.getInstance().gameRenderer.lightmap(),
				t.layers(), t.groups(), t.indexBuffer(), t.indexType(), t.chunkSectionInfos());
		timer.addCpu("lv-shadows", sEnd - sStart);
		timer.addCpu("lv-gbuffer", System.nanoTime() - sEnd);
		// Later renderShadows and fillGBuffer calls in this shadow frame now return at once.
		earlyFillFrame = shadowFrame;
	}

	/** Render the opaque layers and the extended-distance terrain into the gbuffer targets, then
	 *  trace ray-traced shadows when enabled. Skipped when the early fill already ran this shadow frame. */
	public void fillGBuffer(GpuTextureView atlasView, GpuSampler atlasSampler,
			GpuTextureView lightmap,
							ChunkSectionLayer[] layers,
							EnumMap<ChunkSectionLayer, Int2ObjectOpenHashMap<List<RenderPass.Draw<GpuBufferSlice[]>>>> groups,
							GpuBuffer globalIndexBuffer, IndexType indexType,
							GpuBufferSlice[] sliceArray) {
		// With no G-buffer targets there is nothing to fill.
		if (gbuffer.albedo == null) return;
		// The early fill already ran this frame - don't fill twice.
		if (earlyFillFrame == shadowFrame) return;
		GpuBufferSlice slice = uploadFrame();

		try {
			net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
			// The extended terrain update gets the animation clock in thousandths, so 12.5 becomes
			// 12,500; a failure only warns.
			dev.galnefen.client.lod.LodRenderer.get().update(
					mc.level, frame.eyeX, frame.eyeY, frame.eyeZ,
					mc.options.getEffectiveRenderDistance(),
					(long) (frame.animClock * 1000.0));
		} catch (RuntimeException e) {
			// warnOnce keys on the full message, so a different exception text warns again.
			warnOnce("extended render distance update failed: " + e);
		}

		CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
		// A clear value of all zeros for every colour target; depth clears to 0.0.
		Optional<Vector4f> noClear = Optional.of(new Vector4f(0, 0, 0, 0));
		RenderPassDescriptor desc = RenderPassDescriptor.builder(() -> "galnefen/gbuffer")
				.withColorAttachment(gbuffer.albedo.view, noClear)
				.withColorAttachment(gbuffer.normalMat.view, noClear)
				.withColorAttachment(gbuffer.lightEmis.view, noClear)
				.withColorAttachment(gbuffer.motion.view, noClear)
				.withDepthAttachment(gbuffer.depth.view, OptionalDouble.of(0.0))
				.withRenderArea(new RenderPass.RenderArea(0, 0, gbuffer.width(), gbuffer.height()))
				.build();

		int gbQ = timer.begin(encoder, "gbuffer");
		try (RenderPass pass = encoder.createRenderPass(desc)) {
			// Bind vanilla global uniforms (Globals for the opaque shaders)
			RenderSystem.bindDefaultUniforms(pass);
			// The level projection buffer is captured here for the entity projection checks and
			// the water pass.
			levelProjection = RenderSystem.getProjectionMatrixBuffer();
			pass.setUniform("GalneFenFrame", slice);
			if (terrainUniform != null) pass.setUniform("TerrainUniform", terrainUniform);
			// Per-block light grid, linearly filtered.
			pass.setUniform("BlockLightGrid", lightGrid.view(), linearClamp());
			// Water fetch map, linearly filtered.
			pass.setUniform("FetchMap", waterFetchMap.view(), linearClamp());
			// Class, surface, rain and sprite volumes are sampled nearest so their cells are not
			// blended.
			pass.setUniform("BlockClassGrid", blockClass.view(), nearestClamp());
			pass.setUniform("GrassSurface", grassSurface.view(), nearestClamp());
			pass.setUniform("RainHeightSampler", rainHeight.view(), nearestClamp());
			pass.setUniform("MaterialSprites", materialSprites.view(), nearestClamp());
			if (LabPbrMaps.active()) labpbr.bindTerrain(pass);
			pass.setUniform("Sampler0", atlasView, blockAtlasSampler(atlasSampler));
			pass.setUniform("Sampler2", lightmap, RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR));

			// Only SOLID and CUTOUT have G-buffer pipelines. A name such as 'cutout' in
			// galnefen.skipGbufferLayers drops that layer.
			for (ChunkSectionLayer layer : layers) {
				RenderPipeline gbufPipe = pipelineFor(layer);
				if (gbufPipe == null) continue;
				// Layers named in galnefen.skipGbufferLayers are left out.
				if (SKIP_GBUFFER_LAYERS.contains(layer.name().toLowerCase(Locale.ROOT))) continue;
				Int2ObjectOpenHashMap<List<RenderPass.Draw<GpuBufferSlice[]>>> group = groups.get(layer);
				List<RenderPass.Draw<GpuBufferSlice[]>> draws = group == null ? null : flatten(group);
				if (draws == null || draws.isEmpty()) continue;
				pass.setPipeline(RenderSystem.getCompiledPipeline(gbufPipe));
				pass.drawMultipleIndexed(draws, globalIndexBuffer, indexType,
						List.of("ChunkSection"), sliceArray);
			}
			try {
				// The extended-distance terrain draws in the same pass after the chunk layers,
				// sharing targets and depth.
				dev.galnefen.client.lod.LodRenderer.get().draw(
						pass, slice, atlasView, blockAtlasSampler(atlasSampler),
						frame.projection, frame.view, frame.eyeX, frame.eyeY, frame.eyeZ);
			} catch (RuntimeException e) {
				warnOnce("extended render distance draw failed: " + e);
			}
		}
		timer.end(encoder, gbQ);
		// Marks the fill for renderHybridInner and the entity pass; reset at the end of the hybrid
		// frame.
		gbufferValid = true;

		// Ray-traced shadows when enabled; otherwise clear what they left behind.
		if (RtShadow.enabled()) {
			long rtStart = System.nanoTime();
			RtShadow.get().trace(gbuffer, frame, atlasView);
			timer.addCpu("rt-trace", System.nanoTime() - rtStart);
		} else {
			// With tracing off, RtShadow clears what it left in the G-buffer.
			RtShadow.clearAfterStop(gbuffer);
		}
	}

	/** All draws of a group map in one list. */
	private static List<RenderPass.Draw<GpuBufferSlice[]>> flatten(Int2ObjectOpenHashMap<List<RenderPass.Draw<GpuBufferSlice[]>>> map) {
		// A single group returns its own list, not a copy, so callers must not modify the result.
		if (map.size() == 1) {
			return map.values().iterator().next();
		}
		List<RenderPass.Draw<GpuBufferSlice[]>> all = new ArrayList<>();
		ObjectIterator<List<RenderPass.Draw<GpuBufferSlice[]>>> it = map.values().iterator();
		while (it.hasNext()) {
			all.addAll(it.next());
		}
		return all;
	}

	/** Like flatten, with each group's draws in reverse order. */
	private static List<RenderPass.Draw<GpuBufferSlice[]>> flattenBackToFront(Int2ObjectOpenHashMap<List<RenderPass.Draw<GpuBufferSlice[]>>> map) {
		if (map.size() == 1) {
			// reversed() returns a reverse-ordered view; only the order within each group is
			// reversed, and groups keep map order.
			return map.values().iterator().next().reversed();
		}
		List<RenderPass.Draw<GpuBufferSlice[]>> all = new ArrayList<>();
		ObjectIterator<List<RenderPass.Draw<GpuBufferSlice[]>>> it = map.values().iterator();
		while (it.hasNext()) {
			all.addAll(it.next().reversed());
		}
		return all;
	}

	/** Gbuffer pipeline for a layer; null for layers the gbuffer doesn't draw. */
	private static @Nullable RenderPipeline pipelineFor(ChunkSectionLayer layer) {
		switch (layer.name()) {
			case "SOLID":
				return GalneFenPipelines.TERRAIN_SOLID;
			case "CUTOUT":
				return GalneFenPipelines.TERRAIN_CUTOUT;
			default:
				return null;
		}
	}

	public boolean gbufferValid() {
		return gbufferValid;
	}

	public @Nullable GpuBufferSlice lastFrameSlice() {
		return frameSlice;
	}

	public int hybridFrames() {
		return hybridFrames;
	}

	/**
	 * Adds WATER_BEHIND as a second water pipeline unless the property is 'false'.
	 */
	private static final boolean WATER_BEHIND_PASS = !"false".equals(
			System.getProperty("galnefen.water.behind"));
	/** Whether water writes depth. */
	private static final boolean WATER_DEPTH_WRITE = !"false".equals(
			System.getProperty("galnefen.water.depthwrite"));

	/**
	 * Log-once flags and per-frame validity of the two vanilla depth snapshots; renderHybridInner
	 * reads and clears the validity flags.
	 */
	private boolean vanillaDepthSnapshotLogged;
	private boolean vanillaDepthLateLogged;

	private boolean vanillaDepthSnapshotValid;
	private boolean vanillaDepthLateValid;

	/** Copies vanilla depth into the pre-translucent depth snapshot. */
	public void snapshotVanillaDepth(GpuTexture vanillaDepth, int width, int height) {
		if (gbuffer == null || gbuffer.vanillaDepthOpaque == null || vanillaDepth == null) {
			return;
		}
		// The G-buffer can refuse a size, and then no snapshot is taken.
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
		// Read by the hybrid composite and cleared at the end of renderHybridInner.
		vanillaDepthSnapshotValid = true;
	}

	/**
	 * Copies vanilla depth into the post-translucent, pre-particle snapshot; only the
	 * first call per frame (until {@link #resetLateSnapshot}) takes effect.
	 */
	public void snapshotVanillaDepthLate(GpuTexture vanillaDepth, int width, int height,
			boolean vanillaDepthLateFromParticles) {
		// Once taken, later calls this frame are ignored until the flag is cleared.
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
		// Records whether the late copy came from the particle stage; the composite then also
		// needs the early snapshot.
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
		// Consumed and cleared by the hybrid composite.
		vanillaColorOpaqueValid = true;
	}

	private static final boolean PARTICLE_OPAQUE_COLOR =
			!"false".equals(System.getProperty("galnefen.particleOpaqueColor"));
	// A vanilla opaque color snapshot was taken this frame.
	private boolean vanillaColorOpaqueValid;
	private boolean vanillaDepthLateFromParticles;

	public static volatile boolean inLevelFeatureWindow;
	public static volatile @Nullable TranslucentDraws pendingOpaque;

	/**
	 * Clears the late and colour snapshots only; the early depth snapshot flag is cleared by
	 * renderHybridInner.
	 */
	public void resetLateSnapshot() {
		vanillaColorOpaqueValid = false;
		vanillaDepthLateValid = false;
		vanillaDepthLateFromParticles = false;
	}

	/// Warn once per distinct key.
	private static final Set<String> WARNED = ConcurrentHashMap.newKeySet();

	public static void warnOnce(String message) {
		// add on the concurrent key set returns true only for the first caller of a message,
		// whatever the thread.
		if (WARNED.add(message)) {
			GalneFenClient.LOG.warn("galnefen: {}", message);
		}
	}

	/** Opt-in stage-order trace: {@code -Dgalnefen.orderTrace} logs the first
	 *  24 {@link #traceOrder} calls. */
	public static final boolean ORDER_TRACE = System.getProperty("galnefen.orderTrace") != null;
	/**
	 * Budget of traced calls; static, so shared by all renderers.
	 */
	private static int orderTraceLeft = 24;

	public static void traceOrder(String what) {
		if (ORDER_TRACE && orderTraceLeft > 0) {
			orderTraceLeft--;
			// Numbered from 1: the first call logs order[1].
			GalneFenClient.LOG.info("galnefen: order[{}] {}", 24 - orderTraceLeft, what);
		}
	}

	public void captureTranslucent(TranslucentDraws draws) {
		translucent = draws;
	}

	private static final boolean CAUSTIC_LIVE_DEPTH =
			!"false".equals(System.getProperty("galnefen.causticLiveDepth"));
	// Glass depth was written this frame.
	private boolean glassDepthThisFrame;

	/** Live depth until water has been drawn this frame, the pre-water depth copy after. */
	private GpuTextureView causticDepth() {
		// Once water has copied depth, the live depth holds water surfaces, so the pre-water copy
		// is read instead.
		return CAUSTIC_LIVE_DEPTH && !waterDrawnThisFrame ? gbuffer.depth.view : gbuffer.depthCopy.view;
	}

	/**
	 * Tuning value defaulting to 1; above 0, the volumetric denoise reads the pre-water depth when
	 * water was drawn.
	 */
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
			// Masks are position-only draws whose pipeline path ends in water_mask.
			if (draw.pipeline().getVertexFormatBinding(0) == DefaultVertexFormat.POSITION
					&& draw.pipeline().getLocation().getPath().endsWith("water_mask")) {
				if (masks == null) {
					masks = new ArrayList<>();
				}
				masks.add(draw);
			}
		}
		if (masks == null) {
			return;
		}
		// Called after renderWater's depth copy, so the masks reach the live depth the water pass
		// tests against but not the DepthSampler copy.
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
	/// Water was drawn this frame.
	private boolean waterDrawnThisFrame;
	// Caustic source folded into the water RT resolve.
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
		// WATER writes depth and WATER_NODEPTH does not; the property picks one.
		RenderPipeline surface = WATER_DEPTH_WRITE ? GalneFenPipelines.WATER
				: GalneFenPipelines.WATER_NODEPTH;
		// An unusable pipeline drops the capture, so it is not tried again later in the frame.
		if (!PipelineStatus.usable(surface)) {
			this.translucent = null;
			return;
		}
		CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
		int timerId = timer.begin(encoder, "water");
		// Both flags are set before the copies; causticDepth, the volumetric and composite
		// bindings and the bob warp read them.
		waterDrawnThisFrame = true;
		glassDepthThisFrame = true;
		// When the clouds fold already wrote the scene copy this frame, a second copy is skipped;
		// the flag is reset for the next frame either way.
		if (!sceneCopyByClouds) {
			encoder.copyTextureToTexture(gbuffer.sceneHdr.texture, gbuffer.sceneHdrCopy.texture, 0, 0, 0, 0, 0,
					gbuffer.width(), gbuffer.height());
		}
		sceneCopyByClouds = false;
		// The depth copy keeps terrain depth without water; passes read it as DepthSampler,
		// SnapshotDepth or BedDepthSampler.
		encoder.copyTextureToTexture(gbuffer.depth.texture, gbuffer.depthCopy.texture, 0, 0, 0, 0, 0,
				gbuffer.width(), gbuffer.height());
		replayWaterMask();
		// The surface pipeline runs first, then the behind pipeline over the same draws.
		List<RenderPipeline> pipelines = new ArrayList<>(2);
		pipelines.add(surface);
		if (WATER_BEHIND_PASS && PipelineStatus.usable(GalneFenPipelines.WATER_BEHIND)) {
			pipelines.add(GalneFenPipelines.WATER_BEHIND);
		}
		// glassDepth and refractOffset clear to zero at the start of this pass; the other
		// attachments load.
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
			for (RenderPipeline pipeline : pipelines) {
				pass.setPipeline(RenderSystem.getCompiledPipeline(pipeline));
				for (ChunkSectionLayer layer : draws.layers()) {
					Int2ObjectOpenHashMap<List<RenderPass.Draw<GpuBufferSlice[]>>> group = draws.groups().get(layer);
					if (group != null) {
						// Each group's draws are reversed for back-to-front blending.
						List<RenderPass.Draw<GpuBufferSlice[]>> ordered = flattenBackToFront(group);
						if (!ordered.isEmpty()) {
							pass.drawMultipleIndexed(ordered, draws.indexBuffer(), draws.indexType(),
									List.of("ChunkSection"), draws.chunkSectionInfos());
						}
					}
				}
			}
		}
		// The capture is consumed; the next frame needs a new captureTranslucent.
		this.translucent = null;
		timer.end(encoder, timerId);
	}

	// Run RT collection and the water preparation earlier in the frame.
	private static final boolean RT_SCHEDULE_EARLY =
			!"old".equalsIgnoreCase(System.getProperty("galnefen.rtSchedule"));
	// Skip clouds when the vanilla cloud option is off.
	private static final boolean VANILLA_CLOUDS_OFF =
			!"false".equals(System.getProperty("galnefen.vanillaCloudsOff"));

	private void advanceFetchMap(boolean ageOnly) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null) {
			return;
		}
		long t0 = System.nanoTime();
		Vec3 cam = mc.gameRenderer.mainCamera().position();
		// ageOnly is true on the early schedule and false on the late one.
		waterFetchMap.update(mc.level, cam.x, cam.z, mc.level.getGameTime(), ageOnly);
		timer.addCpu("hy-fetch", System.nanoTime() - t0);
	}

	private void runRippleSteps(GpuBufferSlice frameUbo) {
		int steps = ripple.subSteps();
		// Zero steps records nothing and does not swap.
		if (steps <= 0) {
			return;
		}
		long t0 = System.nanoTime();
		ripple.prepareAreas();
		// Read once, so every step in this call uses the same blur layout.
		boolean fusedBlur = WaterRippleField.blurFusedBuilt;
		// With STEP_CLOCK each sub-step gets its own uploaded clock slice; otherwise all share the frame slice.
		GpuBufferSlice[] clocks = new GpuBufferSlice[steps];
		for (int i = 0; i < steps; i++) {
			clocks[i] = WaterRippleField.STEP_CLOCK ? frameUniforms.uploadRippleStep(i, ripple.stepTime(i)) : frameUbo;
		}
		for (int i = 0; i < steps; i++) {
			// Areas are fetched for each step and can differ between steps.
			int[] bx = ripple.blurXArea();
			int[] by = ripple.blurYArea();
			int[] sim = ripple.stepArea();
			// A null simulation area records no passes, but the step is still marked written and
			// swapped.
			if (sim != null) {
				// The first sub-step uses the base pipelines, later ones the _STEP variants.
				RenderPipeline bxFirst = i == 0 ? GalneFenPipelines.WATER_RIPPLE_BLUR_X
						: GalneFenPipelines.WATER_RIPPLE_BLUR_X_STEP;
				// The fused blur reads only the foam history; the unfused one also reads the
				// height history, with the foam bound as WetSource.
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
				// The second blur reads the first blur's output.
				fullscreenToArea("water_ripple_blur_y", GalneFenPipelines.WATER_RIPPLE_BLUR_Y, ripple.blurYView(),
						by[0], by[1], by[2], by[3], frameUbo, false,
						new TextureBinding("BlurSource", ripple.blurXView(), false));
				RenderPipeline step = i == 0 ? GalneFenPipelines.WATER_RIPPLE
						: GalneFenPipelines.WATER_RIPPLE_STEP;
				// The step writes height and foam together from the histories, mask, fetch map,
				// stir, source, depth and the blurred field.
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
		// The fold needs full-size cloud targets: cloudsHalf must match the G-buffer size exactly.
		return CLOUD_FOLD && gbuffer.cloudsHalf != null && gbuffer.cloudsHalfPrev != null
				&& gbuffer.sceneHdrAlt != null
				&& gbuffer.cloudsHalf.width() == gbuffer.width()
				&& gbuffer.cloudsHalf.height() == gbuffer.height()
				&& PipelineStatus.usable(GalneFenPipelines.CLOUDS_FOLD);
	}

	/**
	 * True when the clouds fold wrote sceneHdrCopy this frame; renderWater then skips its own
	 * scene copy.
	 */
	private boolean sceneCopyByClouds;

	/** Appends the contact-shadow and RT-shadow receiver bindings when the caustic receiver mask is on. */
	private TextureBinding[] withCausticRecv(GpuTextureView rtVis, TextureBinding... base) {
		// Returns the base array unchanged when the mask is off, otherwise a copy with two more
		// bindings.
		if (!GalneFenPipelines.causticRecvMask()) {
			return base;
		}
		TextureBinding[] out = Arrays.copyOf(base, base.length + 2);
		out[base.length] = new TextureBinding("ContactShadowSampler", gbuffer.contactShadow.view, true);
		out[base.length + 1] = new TextureBinding("RtShadowSampler", rtVis, true);
		return out;
	}

	/** Whether {@link #renderWater} will run this frame and so copy the scene. */
	private boolean waterWillCopyScene() {
		// Mirrors renderWater's checks, so the clouds fold only writes the scene copy when water
		// will go on to use it.
		if (translucent != null && gbuffer.sceneHdrCopy != null && gbuffer.waterSurface != null) {
			return PipelineStatus.usable(WATER_DEPTH_WRITE ? GalneFenPipelines.WATER
					: GalneFenPipelines.WATER_NODEPTH);
		}
		return false;
	}

	/**
	 * When set, {@link #fullscreenTargets} clears its color attachments instead of loading them.
	 * Clear fully overwritten attachments on load.
	 */
	public static final boolean CLEAR_OVERWRITTEN =
			Boolean.getBoolean("galnefen.tbdr.clearOverwritten");

	private void fullscreenTargets(String label, RenderPipeline pipeline,
			List<GpuTextureView> targets, int width, int height, GpuBufferSlice fsUbo, TextureBinding... bindings) {
		if (!PipelineStatus.usable(pipeline)) {
			return;
		}
		CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
		RenderPassDescriptor.Builder pass = RenderPassDescriptor.builder(() -> "galnefen/" + label)
				.withRenderArea(new RenderPass.RenderArea(0, 0, width, height));
		for (GpuTextureView target : targets) {
			// Each target clears to zeros when CLEAR_OVERWRITTEN is set and loads otherwise.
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
		// endFrame and the hybrid timing run in finally, so the frame closes even when the inner
		// method returns early or throws.
		try {
			renderHybridInner(vanillaResolved, frameMainTarget, frameDepthTarget,
					displayWidth, displayHeight);
		} finally {
			endFrame();
			timer.addCpu("hybrid", System.nanoTime() - t0);
		}
	}

	/**
	 * Skip the bloom chain when bloom strength is zero.
	 * {@code -Dgalnefen.bloomSkipAtZero=false} turns this off.
	 */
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
			// Without this frame's G-buffer fill there is nothing to light, and the method returns
			// before uploading.
			return;
		}
		// The same slice goes to every pass of the frame.
		final GpuBufferSlice slice = uploadFrame();
		com.mojang.renderpearl.api.commands.CommandEncoder enc =
				com.mojang.blaze3d.systems.RenderSystem.getDevice().createCommandEncoder();

		// Clear the shadow atlas and tint when no shadow pass ran.
		if (!shadowsValid) {
			// With the latch on, the fallback clear runs only when the atlas or tint texture
			// object changed since the last clear, such as after a resize reallocated them;
			// without the latch, every invalid frame clears.
			if (!IDENTITY_LATCH || atlasClearedTex != gbuffer.shadowAtlas.texture || tintClearedTex != gbuffer.shadowTint.texture) {
				enc.clearDepthTexture(gbuffer.shadowAtlas.texture, 1.0);
				enc.clearColorTexture(gbuffer.shadowTint.texture, new org.joml.Vector4f(1, 1, 1, 1));
				atlasClearedTex = gbuffer.shadowAtlas.texture;
				tintClearedTex = gbuffer.shadowTint.texture;
			}
		} else {
			// A valid shadow frame overwrites the atlas, so the latch is reset and the next
			// invalid frame clears again.
			atlasClearedTex = null;
			tintClearedTex = null;
		}
		// Copy the main color target when it isn't sampled directly.
		if (!HYBRID_DIRECT) {
			// Needed only when the composite samples a copy instead of the main target.
			enc.copyTextureToTexture(
					mainTexture,
					gbuffer.sceneCopy.texture,
					0, 0, 0, 0, 0,
					gbuffer.presentWidth(), gbuffer.presentHeight()
			);
		}

		// Shadow passes
		long t = System.nanoTime();
		// Merged mode draws the deferred capture plus entity and translucent casters in one pass;
		// otherwise the entity and tint casters get separate passes here.
		if (SHADOW_MERGE) {
			renderShadowAtlas(slice);
		} else {
			renderEntityShadows(slice);
			renderTranslucentShadows(slice);
		}
		timer.addCpu("hy-shadows", System.nanoTime() - t);

		// Set to 1 once the ripple steps ran early, so they are not run twice.
		int rPend = 0;
		// The early schedule ages the fetch map, renders the cloud environment and steps the
		// ripples now, unless a fetch map upload is still pending; then the ripples wait until
		// after flushUpload.
		if (RT_SCHEDULE_EARLY) {
			advanceFetchMap(true);
			fullscreenTo("cloud_env", GalneFenPipelines.CLOUD_ENV, cloudEnv(), 256, 256,
					slice, false, new TextureBinding("NoiseSampler", cloudNoise(), true));
			if (!waterFetchMap.uploadPending()) {
				runRippleSteps(slice);
				rPend = 1;
			}
		}
		// Waiting on the ray-trace result is timed as both a GPU and a CPU span.
		if (RtShadow.enabled()) {
			com.mojang.renderpearl.api.commands.CommandEncoder trace =
					RenderSystem.getDevice().createCommandEncoder();
			int qCollect = timer.begin(trace, "rt_trace_wait");
			long wait = System.nanoTime();
			RtShadow.get().collectTrace(gbuffer);
			timer.addCpu("rt-collect", System.nanoTime() - wait);
			timer.end(trace, qCollect);
		}

		long t1 = System.nanoTime();
		// Entities join the G-buffer before SSAO, contact shadows and lighting read it.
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
			// The latch is reset while GTAO runs; the gtao tuning value turns the pass off only at
			// exactly 0.
			aoClearedTex = null;
			fullscreen("ssao", GalneFenPipelines.SSAO, gbuffer.ao, slice, true,
					new TextureBinding("GBuffer1", gbuffer.normalMat.view, false),
					new TextureBinding("DepthSampler", gbuffer.depth.view, false)
			);
		} else if (gbuffer.ao != null && aoClearedTex != gbuffer.ao.texture) {
			// Keep AO white while GTAO is off.
			com.mojang.blaze3d.systems.RenderSystem.getDevice().createCommandEncoder()
					.clearColorTexture(gbuffer.ao.texture, new org.joml.Vector4f(1, 1, 1, 1));
			// Latched per texture object, so AO is cleared to white once per texture while GTAO
			// stays off.
			aoClearedTex = gbuffer.ao.texture;
		}
		// Contact shadows
		clearIfDisabled(GalneFenPipelines.SCREENSPACE_SHADOW, gbuffer.contactShadow, 1, 1, 1, 1);
		// Contact shadows are skipped outside the overworld unless the dim-skip property is
		// 'false'.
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
		// Tracing state is read once here for the denoise choices below.
		boolean traceOn = RtShadow.enabled();
		// The merged denoise writes shadow and GI in one pass and needs tracing on.
		boolean mergeDispatch = shadowDenoiseOn && traceOn
				&& RT_DENOISE_MERGE
				&& PipelineStatus.usable(GalneFenPipelines.RT_DENOISE_PAIR);
		// The depth-only variant is chosen only while tracing is off.
		boolean usePrevDepth = shadowDenoiseOn && !traceOn && RT_DENOISE_DEPTH_ONLY && PipelineStatus.usable(GalneFenPipelines.RT_DENOISE_DEPTH);
		// The GI accumulation target is the second attachment of the merged pass.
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
			// The single denoise reads the history targets as its previous depth.
			fullscreen("rt_denoise", usePrevDepth ? GalneFenPipelines.RT_DENOISE_DEPTH : GalneFenPipelines.RT_DENOISE,
					gbuffer.rtShadowAccum, slice, true,
					new TextureBinding("NoisySampler", gbuffer.rtShadow.view, true),
					new TextureBinding("HistorySampler", gbuffer.rtShadowHistory.view, true),
					new TextureBinding("MotionSampler", gbuffer.motion.view, false),
					new TextureBinding("DepthSampler", gbuffer.depth.view, false),
					new TextureBinding("PrevDepthSampler", gbuffer.rtShadowHistory.view, false)
			);
			// GI is denoised separately only while tracing runs.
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
		// Readers take the accumulated targets when denoising ran and the raw ones otherwise; GI
		// also falls back to raw when tracing is off.
		GBuffer.Target rtIndirectOut = shadowDenoiseOn && RtShadow.enabled() ? gbuffer.rtIndirectAccum : gbuffer.rtIndirect;

		// On the late schedule the cloud environment is rendered here, just before lighting
		// samples it.
		if (!RT_SCHEDULE_EARLY) {
			fullscreenTo("cloud_env", GalneFenPipelines.CLOUD_ENV, cloudEnv(), 256, 256,
					slice, false, new TextureBinding("NoiseSampler", cloudNoise(), true));
		}

		// With SSR_REUSE, lighting also writes the scene copy and the filtered RT targets, which
		// spares the SSR copy below.
		List<GBuffer.Target> lightingMrt = GBuffer.SSR_REUSE ? List.of(
				gbuffer.reflectRequest, gbuffer.waterSurface, gbuffer.sceneHdrCopy,
				gbuffer.rtMaskFiltered, gbuffer.rtIndirectFiltered)
				: List.of(gbuffer.reflectRequest, gbuffer.waterSurface);
		// sceneHdr clears to opaque black and every extra target to (0, -1, 0, 0), as
		// fullscreenMrt always does.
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

		// SSR needs its pipeline and the scene copy target.
		if (PipelineStatus.usable(GalneFenPipelines.SSR)
				&& gbuffer.sceneHdrCopy != null) {
			// A separate copy of the lit scene is needed when lighting did not write one.
			if (!GBuffer.SSR_REUSE
					|| !PipelineStatus.usable(GalneFenPipelines.LIGHTING)) {
				int c = timer.begin(enc, "ssr_copy");
				enc.copyTextureToTexture(gbuffer.sceneHdr.texture, gbuffer.sceneHdrCopy.texture,
						0, 0, 0, 0, 0, gbuffer.width(), gbuffer.height());
				timer.end(enc, c);
			}

			// SSR draws onto sceneHdr without clearing it.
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
		// The pre-particle snapshot is used when it was taken this frame and, if it came from the
		// particle stage, the opaque snapshot exists too; otherwise the live vanilla depth stands
		// in.
		GpuTextureView particleStart = particleAvail
				? gbuffer.vanillaDepthPreParticle.view : vanillaDepthView;
		// The opaque snapshot stands for live depth only when the late copy came from the particle
		// stage.
		GpuTextureView particleOpaque = (vanillaDepthLateValid && vanillaDepthLateFromParticles
				&& vanillaDepthSnapshotValid && gbuffer.vanillaDepthOpaque != null)
				? gbuffer.vanillaDepthOpaque.view : vanillaDepthView;

		// The composite writes sceneHdrAlt, and the swap below makes it the current scene.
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
		// The opaque colour snapshot serves a single frame.
		vanillaColorOpaqueValid = false;
		// The swap happens only when the pipeline could run; otherwise sceneHdr keeps the lit
		// scene.
		if (PipelineStatus.usable(GalneFenPipelines.HYBRID)) gbuffer.swapScene();

		{
			// Motion lifting needs the motion target and its pipeline.
			boolean particleLift = PARTICLE_MOTION && gbuffer.motion != null
					&& PipelineStatus.usable(GalneFenPipelines.PARTICLE_DEPTH_MOTION);
			boolean particleDraw = particleLift
					|| (PARTICLE_DEPTH_ONLY && PipelineStatus.usable(GalneFenPipelines.PARTICLE_DEPTH_ONLY));
			if (particleAvail && (particleDraw
					|| PipelineStatus.usable(GalneFenPipelines.PARTICLE_DEPTH))) {
				RenderPassDescriptor.Builder pb = RenderPassDescriptor.builder(
						() -> "galnefen/particle_depth");
				// Motion mode attaches the motion target, depth-only mode no colour, and the plain
				// mode sceneHdrAlt.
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
					pass.draw(3, 1, 0, 0);
				}
				timer.end(enc, q);
			}
		}
		// Passed on to replayEntitiesVanilla before the snapshot flags are cleared.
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
			// Custom sky layers composite into sceneHdrAlt and swap in when the pipeline ran.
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

		// Reset before the cloud branch decides whether the fold writes the copy this frame.
		sceneCopyByClouds = false;
		if (vanillaClouds && cloudFoldThisFrame()) {
			// Clouds and the scene merge in one pass, optionally also writing the scene copy.
			boolean fold = waterWillCopyScene()
					&& PipelineStatus.usable(GalneFenPipelines.CLOUDS_FOLD_COPY);
			// Swapping first makes last frame's clouds the CloudHistory input.
			gbuffer.swapClouds();
			List<GpuTextureView> cloudTargets = fold
					? List.of(gbuffer.cloudsHalf.view, gbuffer.sceneHdrAlt.view, gbuffer.sceneHdrCopy.view)
					: List.of(gbuffer.cloudsHalf.view, gbuffer.sceneHdrAlt.view);
			// The fold writes clouds and the composited scene, and in copy mode also the scene
			// copy the water pass reads.
			fullscreenTargets("clouds",
					fold ? GalneFenPipelines.CLOUDS_FOLD_COPY : GalneFenPipelines.CLOUDS_FOLD,
					cloudTargets, gbuffer.cloudsHalf.width(),
					gbuffer.cloudsHalf.height(), slice,
					new TextureBinding("DepthSampler", gbuffer.depth.view, false),
					new TextureBinding("NoiseSampler", cloudNoise(), true),
					new TextureBinding("CloudHistory", gbuffer.cloudsHalfPrev.view, true),
					new TextureBinding("SceneColor", gbuffer.sceneHdr.view, true)
			);
			// Unconditional here, since cloudFoldThisFrame already checked the fold pipeline.
			gbuffer.swapScene();
			sceneCopyByClouds = fold;
		} else if (vanillaClouds) {
			// The cloud history swaps only when the clouds pass can run.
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
			// Without clouds, the target is cleared once per texture object while the latch is on.
			com.mojang.blaze3d.systems.RenderSystem.getDevice().createCommandEncoder()
					.clearColorTexture(gbuffer.cloudsHalf.texture, new org.joml.Vector4f(0, 0, 0, 1));
			cloudsClearedTex = gbuffer.cloudsHalf.texture;
		}
		// Drawing clouds resets the latch, so the next clouds-off frame clears again.
		if (vanillaClouds) {
			cloudsClearedTex = null;
		}

		// The late schedule updates the fetch map fully and steps ripples here; the early one
		// flushes the pending upload and steps ripples only if they waited.
		if (!RT_SCHEDULE_EARLY) {
			advanceFetchMap(false);
			runRippleSteps(slice);
		} else {
			waterFetchMap.flushUpload();
			if (rPend == 0) {
				runRippleSteps(slice);
			}
		}
		// Reset before renderWater sets it, so the passes below see whether water ran this frame.
		waterDrawnThisFrame = false;
		// Water
		long t2 = System.nanoTime();
		renderWater(slice);
		timer.addCpu("hy-water", System.nanoTime() - t2);

		// Clear a stale water surface target when lighting didn't run.
		if (gbuffer.waterSurface != null && !PipelineStatus.usable(GalneFenPipelines.LIGHTING)) {
			// Without a lighting pass, the water surface target is cleared to zeros.
			com.mojang.blaze3d.systems.RenderSystem.getDevice().createCommandEncoder()
					.clearColorTexture(gbuffer.waterSurface.texture,
							new org.joml.Vector4f(0, 0, 0, 0));
		}

		// Reflection tracing runs before the volumetric pass on the early schedule and after it on
		// the late one.
		Runnable reflectTraceStep = () -> {
			if (RtShadow.reflectionsActive() && gbuffer.rtReflection != null) {
				long q = System.nanoTime();
				RtShadow.get().traceReflections(gbuffer, frame);
				timer.addCpu("rt-reflect", System.nanoTime() - q);
			}
		};
		if (RT_SCHEDULE_EARLY) reflectTraceStep.run();
		com.mojang.renderpearl.api.pipeline.RenderPipeline vlPipe =
				GalneFenPipelines.VOLUMETRIC;
		// The cool variant replaces the volumetric pipeline when heat is at most 0 and the variant
		// is on and usable.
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

		// Collects the traced reflections, optionally prepares a hit record in sceneHdrAlt, then
		// resolves onto sceneHdr without clearing.
		Runnable reflectResolve = () -> {
			CommandEncoder reflectEnc = RenderSystem.getDevice().createCommandEncoder();
			int qWait = timer.begin(reflectEnc, "rt_reflect_wait");
			long qc = System.nanoTime();
			RtShadow.get().collectReflections(gbuffer);
			timer.addCpu("rt-reflect-collect", System.nanoTime() - qc);
			timer.end(reflectEnc, qWait);
			boolean hitRec = GalneFenPipelines.waterRtHitRecordBuilt
					&& gbuffer.sceneHdrAlt != null;
			// sceneHdrAlt holds the hit record here; when the prep pipeline cannot run it is
			// cleared to zeros instead.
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
			// Reads and clears the fused caustic source set by the caustic block, so it is applied
			// at most once.
			GpuTextureView startFolded = causticFusedSource;
			causticFusedSource = null;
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
			// With a fused caustic, the resolve also needs the caustic, the depth and the
			// refraction offset.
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
		// Reset before the caustic block; a new fused source is only set when the resolve will
		// run.
		causticFusedSource = null;
		if (gbuffer.waterSurface != null && startMacro) {
			// The eye caustic renders only while underwater and when its target exists.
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

			// The half-resolution path needs its toggle, its target and both pipelines.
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
				// Without water this frame, the water pass has not cleared the refraction offsets,
				// so they are cleared here.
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
					// Folding defers the caustic to water_rt_resolve instead of applying it now.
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
				// Full-resolution caustics draw straight onto sceneHdr without clearing.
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

		// The late schedule resolves reflections right after the caustics.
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

		GBuffer.Target volOut = vlDen ? gbuffer.volumetricAccum : gbuffer.volumetric;
		// The early schedule resolves reflections after the volumetric denoise, just before the
		// apply pass.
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
			// Prep writes both seam targets, the horizontal blur writes the *2 pair, the vertical
			// blur writes back to the originals, and the seam composite reads those.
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
			// Swapped unconditionally, since all four pipelines were checked above.
			gbuffer.swapScene();
		}

		// History swaps happen after every reader of this frame's results.
		if (vlDen) gbuffer.swapVolumetric();
		if (shadowDenoiseOn) gbuffer.swapRtShadow();

		// TAA
		boolean taaOn = !upscalingThisFrame();
		// With upscaling, or without a usable TAA pipeline, the scene is copied straight into
		// taaCurrent; with upscaling, TAA itself is then skipped.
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
		// With LUM_METER_EVERY at 2, the meter runs on even counter values and skips odd ones,
		// unless nothing has been metered since the last resize.
		lumMetered = true;
		boolean lumFold = LUM_FOLD && GalneFenPipelines.LUM_ADAPT_FOLD != null
				&& PipelineStatus.usable(GalneFenPipelines.LUM_ADAPT_FOLD);
		// The reduction chain is seed, then lumMid, then lumFinal.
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
			// In fold mode the adapt pass does the last reduction.
			if (!lumFold) {
				fullscreen("lum_reduce_1", GalneFenPipelines.LUM_REDUCE, gbuffer.lumFinal,
						slice, true,
						new TextureBinding("InSampler", gbuffer.lumMid.view, true)
				);
			}
		}
		// The folded adapt pass writes exposureB and lumFinal together.
		if (lumFold) {
			fullscreenMrt("lum_adapt", GalneFenPipelines.LUM_ADAPT_FOLD,
					gbuffer.exposureB, List.of(gbuffer.lumFinal), slice, true,
					new TextureBinding("LumSampler", gbuffer.lumMid.view, true),
					new TextureBinding("PrevExposureSampler", gbuffer.exposureA.view, false)
			);
		} else {
			// On skipped meter frames, lumFinal still holds an earlier reduction.
			fullscreen("lum_adapt", GalneFenPipelines.LUM_ADAPT, gbuffer.exposureB,
					slice, true,
					new TextureBinding("LumSampler", gbuffer.lumFinal.view, false),
					new TextureBinding("PrevExposureSampler", gbuffer.exposureA.view, false)
			);
		}

		// Bloom strength defaults to 0.07; at 0 the chain is skipped while BLOOM_SKIP_AT_ZERO is
		// on.
		boolean bloomOn = !BLOOM_SKIP_AT_ZERO || GalneFenPipelines.tuneValue("bloomStrength", 0.07f) > 0.0f;
		// The first mip is cleared so the composite reads black bloom.
		if (!gbuffer.bloomMips.isEmpty() && !bloomOn) {
			com.mojang.blaze3d.systems.RenderSystem.getDevice().createCommandEncoder()
					.clearColorTexture(gbuffer.bloomMips.getFirst().texture,
							new org.joml.Vector4f(0, 0, 0, 1));
		}
		if (!gbuffer.bloomMips.isEmpty() && bloomOn) {
			ensureBloomSlices();
			// Downsample i reads taaCurrent for i = 0 and mip i-1 after that, with slot i.
			for (int i = 0; i < gbuffer.bloomMips.size(); i++) {
				GBuffer.Target dst = gbuffer.bloomMips.get(i);
				GBuffer.Target src = i == 0
						? gbuffer.taaCurrent : gbuffer.bloomMips.get(i - 1);
				GpuBufferSlice pc = bloomSlice(i);
				fullscreenWithConfig("bloom_down_" + i, GalneFenPipelines.BLOOM_DOWN, dst,
						slice, pc, true,
						new TextureBinding("InSampler", src.view, true),
						new TextureBinding("ExposureSampler", gbuffer.exposureB.view, false)
				);
			}
			int lowest = gbuffer.bloomMips.size() - 1;
			// Folding needs at least three mips; the lowest upsample is then merged into the next
			// one.
			boolean upFold = BLOOM_FOLD && lowest >= 2
					&& GalneFenPipelines.BLOOM_UP_FOLD != null
					&& PipelineStatus.usable(GalneFenPipelines.BLOOM_UP_FOLD);
			// Upsamples go from the lowest mip into the next larger one, loading instead of
			// clearing. With four mips and folding, i = 3 is skipped, i = 2 reads mips 2 and 3
			// into mip 1, and i = 1 reads mip 1 into mip 0.
			for (int i = lowest; i > 0; i--) {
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
		// Logs once why upscaling is not engaged when the galnefen.mfx property asks for it.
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
		// With upscaling, the composite writes the upscale source at render size; otherwise it
		// writes the main target at display size.
		GpuTextureView dstView = upscaling ? gbuffer.upscaleSource.view : sceneView;
		int dstW = upscaling ? gbuffer.width() : width;
		int dstH = upscaling ? gbuffer.height() : height;
		// The scaled composite is used when not upscaling and the render scale is below 0.999.
		boolean customFinal = !upscaling && RenderScale.current() < 0.999f
				&& GalneFenPipelines.FINAL_COMPOSITE_SCALED != null
				&& PipelineStatus.usable(GalneFenPipelines.FINAL_COMPOSITE_SCALED);
		// Identity matrices when no bob warp is pending.
		bobWarpStaging.clear();
		// The two matrices go at absolute byte offsets 0 and 64; JOML's indexed get does not move
		// the buffer position.
		if (FrameCapture.bobPending()) {
			FrameCapture.bobToBobbed(bobWarpScratch).get(0, bobWarpStaging);
			FrameCapture.bobToSteady(bobWarpScratch).get(64, bobWarpStaging);
		} else {
			bobWarpScratch.identity().get(0, bobWarpStaging);
			bobWarpScratch.identity().get(64, bobWarpStaging);
		}
		// Position and limit are set by hand because the indexed gets left them untouched.
		bobWarpStaging.position(0).limit(128);
		if (bobWarpBuffer == null) {
			bobWarpBuffer = RenderSystem.getDevice().createBuffer(
					() -> "galnefen/bob_warp", 128 | 8, 128);
		}
		enc.writeToBuffer(bobWarpBuffer.slice(), bobWarpStaging);
		// Set only for the final composite and cleared right after it.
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

		// The upscaler is created on first use and destroyed as soon as upscaling stops.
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
		// Entities are replayed before the other overlays onto the same targets.
		replayEntitiesVanilla(sceneView, vanillaDepthView);
		replayOverlayDraws(sceneView, vanillaDepthView);
		markEnd("overlay");

		// View bob warp over the finished image, sampled from a copy in sceneCopy.
		if (FrameCapture.bobPending()
				&& gbuffer.sceneCopy != null
				&& PipelineStatus.usable(GalneFenPipelines.BOB_WARP)) {
			// The finished image is copied into sceneCopy, so the warp samples the copy while
			// writing the main target.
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
			// The water pass clears glass depth, so it is cleared here only when water did not
			// run.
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
		// End of frame: histories swap and every per-frame flag resets, so the next frame starts
		// from a fresh fill.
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

	/** True without a level, or when the level's dimension class is below 1.5 (the Overworld). */
	private static boolean inOverworld() {
		// A level whose dimension class is below 1.5 counts: class 0 passes and class 2 fails.
		Minecraft mc = Minecraft.getInstance();
		return mc.level == null || FrameUniforms.classifyDimension(mc.level) < 1.5F;
	}

	/**
	 * Log-once flags for the overlay replay.
	 */
	private boolean overlayReplayWarned;
	private boolean overlayLinesLogged;
	private boolean overlayPortalLogged;
	private boolean overlayBorderLogged;

	// Overlay replay classes: skip, glyph (text / crumbling), line/outline/debug, End portal/gateway, beam.
	private static final int OVERLAY_SKIP = 0, OVERLAY_GLYPH = 1, OVERLAY_LINE = 2, OVERLAY_PORTAL = 3, OVERLAY_BEAM = 4;

	/** Clears the target to the given colour when its pipeline can't run, so readers see a neutral value. */
	private void clearIfDisabled(RenderPipeline pipeline, GBuffer.Target target, float r, float g, float b, float a) {
		// A null target is ignored, and a usable pipeline leaves the target to its own pass.
		if (target != null && !PipelineStatus.usable(pipeline)) {
			RenderSystem.getDevice().createCommandEncoder()
					.clearColorTexture(target.texture, new Vector4f(r, g, b, a));
		}
	}

	/**
	 * Shared body of the fullscreen passes that read the bloom config: an optional black clear, the frame
	 * slice + bloom config + the sampler list bound by name, one draw, wrapped in a labeled
	 * {@link GpuTimer} scope.
	 */
	private void fullscreenWithConfig(String name, RenderPipeline pipeline, GBuffer.Target target,
			GpuBufferSlice frameSlice, GpuBufferSlice bloomSlice, boolean clear, TextureBinding... bindings) {
		if (!PipelineStatus.usable(pipeline)) return;
		CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
		RenderPassDescriptor rp = RenderPassDescriptor
				.builder(() -> "galnefen/" + name)
				.withColorAttachment(target.view, clear
						? Optional.of(new Vector4f(0, 0, 0, 1)) : Optional.empty())
				.withRenderArea(new RenderPass.RenderArea(0, 0, target.width(), target.height()))
				.build();
		int slot = timer.begin(encoder, name);
		try (RenderPass pass = encoder.createRenderPass(rp)) {
			pass.setPipeline(RenderSystem.getCompiledPipeline(pipeline));
			pass.setUniform("GalneFenFrame", frameSlice);
			// The slot slice is bound as BloomConfig next to the frame block.
			pass.setUniform("BloomConfig", bloomSlice);
			for (TextureBinding b : bindings) {
				pass.setUniform(b.name(), b.view(), b.linear() ? linearClamp() : nearestClamp());
			}
			pass.draw(3, 1, 0, 0);
		}
		timer.end(encoder, slot);
	}

	/**
	 * Classifies a captured draw by its pipeline path. Text and crumbling are always glyphs; lines,
	 * portals and beams only count when their replay toggle is on.
	 */
	private static int overlayClass(String path, boolean lines, boolean portal, boolean beam) {
		// Glyph matches come first, so any path containing 'text' is a glyph whatever the toggles
		// say.
		if (path.contains("text") || path.contains("crumbling")) return OVERLAY_GLYPH;
		if (lines && (path.startsWith("pipeline/lines") || path.equals("pipeline/secondary_block_outline")
				|| path.startsWith("pipeline/debug_") || path.equals("pipeline/leash"))) {
			return OVERLAY_LINE;
		}
		if (portal && (path.equals("pipeline/end_portal") || path.equals("pipeline/end_gateway"))) {
			return OVERLAY_PORTAL;
		}
		if (beam && path.startsWith("pipeline/beacon_beam")) return OVERLAY_BEAM;
		// Dragon rays count as beams only when both the beam toggle and DRAGON_RAYS are on.
		if (beam && DRAGON_RAYS && path.equals("pipeline/dragon_rays")) return OVERLAY_BEAM;
		return OVERLAY_SKIP;
	}

	/** {@code -Dgalnefen.overlay.dragonRays=false} keeps the dragon rays out of the beam replay. */
	private static final boolean DRAGON_RAYS = !"false".equals(System.getProperty("galnefen.overlay.dragonRays"));

	/** Unjittered, slightly shrunk projection for the non-glyph overlays, allocated on first use. */
	private @Nullable GpuBuffer overlayNearProjBuffer;

	private boolean overlayTranslucentLogged;

	/** A draw can be replayed when it is classified, not shadow-only, and carries transforms and projection. */
	private static boolean overlayReplayable(EntityDraws.Draw d, int cls) {
		// Glyphs also need their atlas texture; the other classes do not.
		if (cls == OVERLAY_SKIP || d.shadowOnly() || d.dynamicTransforms() == null || d.projection() == null) return false;
		return cls != OVERLAY_GLYPH || d.texture() != null; // glyph needs its atlas
	}

	/** True when overlay replay and line replay are both enabled. */
	public static boolean overlayLinesReplayed() {
		return GalneFenPipelines.tuneValue("overlayReplay", 1f) >= 0.5f
				&& GalneFenPipelines.tuneValue("overlayLines", 1f) >= 0.5f;
	}

	/** True when overlay replay and world-border replay are both enabled. */
	public static boolean overlayWorldBorderReplayed() {
		return GalneFenPipelines.tuneValue("overlayReplay", 1f) >= 0.5f
				&& GalneFenPipelines.tuneValue("overlayWorldBorder", 1f) >= 0.5f;
	}

	/**
	 * Uploads the unjittered projection, scaled down by {@code overlayReplayShrink}, and returns its slice;
	 * null when {@code overlayReplayUnjittered} is off or no projection was captured.
	 */
	private @Nullable GpuBufferSlice overlayNearProjection(CommandEncoder encoder) {
		// Returns null when the option is off or no projection was captured, and callers then use
		// the draw's own projection.
		if (GalneFenPipelines.tuneValue("overlayReplayUnjittered", 1f) < 0.5f) return null;
		if (!FrameCapture.hasProjection()) return null;
		// Default shrink is 1/128, so the matrix is post-multiplied by a uniform scale of
		// 0.9921875.
		float shrink = GalneFenPipelines.tuneValue("overlayReplayShrink", 1f / 128f);
		FrameCapture.projectionUnjittered(overlayProjScratch);
		if (shrink != 0f) overlayProjScratch.scale(1f - shrink);
		overlayProjStaging.clear();
		overlayProjScratch.get(0, overlayProjStaging);
		overlayProjStaging.position(0).limit(64);
		if (overlayNearProjBuffer == null) {
			overlayNearProjBuffer = RenderSystem.getDevice().createBuffer(
					() -> "galnefen/overlay_near_proj", 0x88, 64L);
		}
		encoder.writeToBuffer(overlayNearProjBuffer.slice(), overlayProjStaging);
		return overlayNearProjBuffer.slice();
	}

	/**
	 * Replays the captured {@link EntityDraws} overlay draws onto the scene colour/depth, interleaving
	 * vanilla's translucent particles and the world border before the first draw that is not in the
	 * before-particles phase. On-top draws (phase 2) go into a second pass that clears depth first.
	 */
	public void replayOverlayDraws(GpuTextureView sceneView, GpuTextureView depthView) {
		if (GalneFenPipelines.tuneValue("overlayReplay", 1f) < 0.5f) return;
		List<EntityDraws.Draw> draws = EntityDraws.frame();
		boolean lines = overlayLinesReplayed();
		boolean portal = GalneFenPipelines.tuneValue("overlayPortal", 1f) >= 0.5f;
		boolean beam = GalneFenPipelines.tuneValue("overlayBeam", 1f) >= 0.5f;
		// The world border counts as particle work, so it starts the replay even without captured
		// draws.
		boolean border = overlayWorldBorderReplayed() && DeferredVanilla.hasWorldBorder();
		boolean particles = border || DeferredVanilla.hasTranslucentParticles();
		if (draws.isEmpty() && !particles) return;
		// The pre-scan decides whether any pass is needed, whether the near projection is needed
		// and whether an on-top pass follows.
		boolean world = particles;
		boolean depth = particles; // anything besides glyphs needs the near projection
		boolean onTop = false;
		for (EntityDraws.Draw d : draws) {
			int cls = overlayClass(d.pipeline().getLocation().getPath(), lines, portal, beam);
			if (!overlayReplayable(d, cls)) continue;
			world = true;
			if (cls != OVERLAY_GLYPH) depth = true;
			if (d.phase() == 2) onTop = true;
		}
		if (!world) return;
		CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
		GpuBufferSlice nearProj = depth ? overlayNearProjection(encoder) : null;

		// Unjittered projection, pulled along z by overlayReplayDepthBias; used by the glyph draws.
		GpuBufferSlice unjitteredProj = null;
		if (GalneFenPipelines.tuneValue("overlayReplayUnjittered", 1f) >= 0.5f
				&& FrameCapture.hasProjection()) {
			overlayProjStaging.clear();
			FrameCapture.projectionUnjittered(overlayProjScratch);
			float bias = GalneFenPipelines.tuneValue("overlayReplayDepthBias", -0.0004f);
			// The bias becomes a z translation applied after the projection, adding 0.0004 times w
			// to clip z with the default of -0.0004.
			if (bias != 0f) overlayProjScratch.set(OVERLAY_Z_BIAS.translation(0f, 0f, -bias).mul(overlayProjScratch));
			overlayProjScratch.get(0, overlayProjStaging);
			overlayProjStaging.position(0).limit(64);
			if (overlayProjBuffer == null) {
				overlayProjBuffer = RenderSystem.getDevice().createBuffer(
						() -> "galnefen/overlay_proj", 0x88, 64L);
			}
			encoder.writeToBuffer(overlayProjBuffer.slice(), overlayProjStaging);
			unjitteredProj = overlayProjBuffer.slice();
		}

		int hair = 0, beamN = 0, vview = 0;
		// Starts true when there is nothing to interleave.
		boolean particleDrawn = !particles;
		try (RenderPass pass = encoder.createRenderPass(
				() -> "galnefen/overlay_replay", sceneView, Optional.empty(),
				depthView, OptionalDouble.empty())) {
			RenderSystem.bindDefaultUniforms(pass);
			RenderPipeline bound = null;
			for (EntityDraws.Draw d : draws) {
				String path = d.pipeline().getLocation().getPath();
				int cls = overlayClass(path, lines, portal, beam);
				if (!overlayReplayable(d, cls)) continue;
				if (d.phase() == 2) continue; // on-top draws belong to the second pass
				// Particles and border are drawn once, just before the first draw past phase 0,
				// and the pipeline is rebound afterwards.
				if (!particleDrawn && d.phase() != 0) {
					vview = DeferredVanilla.replayTranslucentParticles(pass, nearProj);
					if (border) replayWorldBorder(pass, nearProj);
					particleDrawn = true;
					bound = null; // the particle replay changes the bound pipeline
				}
				if (d.pipeline() != bound) {
					pass.setPipeline(RenderSystem.getCompiledPipeline(d.pipeline()));
					bound = d.pipeline();
				}
				replayOverlayDraw(pass, d, cls, path, unjitteredProj, nearProj);
				if (cls == OVERLAY_LINE) hair++;
				else if (cls != OVERLAY_GLYPH) beamN++;
			}
			// When every draw was in phase 0, particles and border follow all of them.
			if (!particleDrawn) {
				vview = DeferredVanilla.replayTranslucentParticles(pass, nearProj);
				if (border) replayWorldBorder(pass, nearProj);
				particleDrawn = true;
			}
		} catch (RuntimeException | LinkageError t) {
			// An error abandons this pass with a single warning, shared with the on-top pass.
			if (!overlayReplayWarned) {
				overlayReplayWarned = true;
				GalneFenClient.LOG.warn("overlay replay: skipped after an error", t);
			}
		}
		// The on-top pass clears depth to 0.0 before drawing the phase 2 draws.
		if (onTop) {
			try (RenderPass pass = encoder.createRenderPass(
					() -> "galnefen/overlay_replay_on_top", sceneView, Optional.empty(),
					depthView, OptionalDouble.of(0.0))) {
				RenderSystem.bindDefaultUniforms(pass);
				RenderPipeline bound = null;
				for (EntityDraws.Draw d : draws) {
					if (d.phase() != 2) continue;
					String path = d.pipeline().getLocation().getPath();
					int cls = overlayClass(path, lines, portal, beam);
					if (!overlayReplayable(d, cls)) continue;
					if (d.pipeline() != bound) {
						pass.setPipeline(RenderSystem.getCompiledPipeline(d.pipeline()));
						bound = d.pipeline();
					}
					replayOverlayDraw(pass, d, cls, path, unjitteredProj, nearProj);
					if (cls == OVERLAY_LINE) hair++;
					else if (cls != OVERLAY_GLYPH) beamN++;
				}
			} catch (RuntimeException | LinkageError t) {
				if (!overlayReplayWarned) {
					overlayReplayWarned = true;
					GalneFenClient.LOG.warn("overlay replay: skipped after an error", t);
				}
			}
		}
		// Each summary logs once per renderer; portal and beam draws share one counter.
		if (hair > 0 && !overlayLinesLogged) {
			overlayLinesLogged = true;
			GalneFenClient.LOG.info("galnefen: overlay replay drew {} line/gizmo draws", hair);
		}
		if (beamN > 0 && !overlayPortalLogged) {
			overlayPortalLogged = true;
			GalneFenClient.LOG.info("galnefen: overlay replay drew {} End portal/gateway draws", beamN);
		}
		if (border && !overlayBorderLogged) {
			overlayBorderLogged = true;
			GalneFenClient.LOG.info("galnefen: overlay replay drew the world border");
		}
		if (vview > 0 && !overlayTranslucentLogged) {
			overlayTranslucentLogged = true;
			GalneFenClient.LOG.info("galnefen: overlay replay drew {} translucent particle groups", vview);
		}
	}

	/**
	 * One replayed overlay draw. Glyphs take the depth-biased unjittered projection and bind their atlas
	 * (plus the lightmap for text); the other classes take the near projection and their captured textures.
	 * Either projection falls back to the draw's own when null.
	 */
	private static void replayOverlayDraw(RenderPass pass, EntityDraws.Draw d, int cls, String path,
			@Nullable GpuBufferSlice unjitteredProj, @Nullable GpuBufferSlice nearProj) {
		// Glyphs get the biased unjittered projection and their atlas as Sampler0, and text also
		// gets the lightmap.
		if (cls == OVERLAY_GLYPH) {
			pass.setUniform("Projection", unjitteredProj != null ? unjitteredProj : d.projection());
			pass.setUniform("DynamicTransforms", d.dynamicTransforms());
			pass.setUniform("Sampler0", d.texture(), d.sampler());
			if (path.contains("text")) {
				pass.setUniform("Sampler2", Minecraft.getInstance().gameRenderer.lightmap(),
						RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR));
			}
		} else {
			// The other classes get the near projection and rebind every captured texture.
			pass.setUniform("Projection", nearProj != null ? nearProj : d.projection());
			pass.setUniform("DynamicTransforms", d.dynamicTransforms());
			if (d.textures() != null) {
				for (PreparedRenderType.Texture t : d.textures()) {
					pass.setUniform(t.name(), t.textureView(), t.sampler());
				}
			}
		}
		pass.setVertexBuffer(0, d.vertexBuffer().slice());
		pass.setIndexBuffer(d.indexBuffer(), d.indexType());
		pass.drawIndexed(d.indexCount(), 1, d.firstIndex(), d.baseVertex(), 0);
	}

	/**
	 * Replays the world border, temporarily swapping in the near projection when one is given and
	 * restoring the previous projection afterwards.
	 */
	private static void replayWorldBorder(RenderPass pass, @Nullable GpuBufferSlice nearProj) {
		// The global projection is swapped in and restored in finally, so an exception does not
		// leave the near projection in place.
		GpuBufferSlice prevProj = RenderSystem.getProjectionMatrixBuffer();
		ProjectionType prevType = RenderSystem.getProjectionType();
		if (nearProj != null) RenderSystem.setProjectionMatrix(nearProj, ProjectionType.PERSPECTIVE);
		try {
			DeferredVanilla.replayWorldBorder(pass);
		} finally {
			if (nearProj != null) RenderSystem.setProjectionMatrix(prevProj, prevType);
		}
	}

	/**
	 * Post pass over a frame vanilla rendered: copies the scene colour, runs SSAO from the depth buffer
	 * and composites the result back onto the colour target. Bracketed by one frame upload +
	 * {@link #endFrame}.
	 */
	public void renderPostOverVanilla(GpuTexture colorTex, GpuTextureView sceneColor, GpuTextureView depthView,
			int width, int height) {
		// Needs the scene copy and AO targets.
		if (gbuffer.sceneCopy == null || gbuffer.ao == null) return;
		GpuBufferSlice frame = uploadFrame();
		RenderSystem.getDevice().createCommandEncoder()
				.copyTextureToTexture(colorTex, gbuffer.sceneCopy.texture, 0, 0, 0, 0, 0, width, height);
		// AO is cleared to white when the depth SSAO pipeline cannot run.
		clearIfDisabled(GalneFenPipelines.SSAO_DEPTH, gbuffer.ao, 1f, 1f, 1f, 1f);
		fullscreenTo("ssao_depth", GalneFenPipelines.SSAO_DEPTH, gbuffer.ao.view, gbuffer.ao.width(),
				gbuffer.ao.height(), frame, true, new TextureBinding("DepthSampler", depthView, false));
		fullscreenTo("post_vanilla", GalneFenPipelines.POST_VANILLA, sceneColor, width, height, frame, false,
				new TextureBinding("SceneColor", gbuffer.sceneCopy.view, true),
				new TextureBinding("AoSampler", gbuffer.ao.view, true),
				new TextureBinding("DepthSampler", depthView, false));
		endFrame();
	}

	@Override
	public void close() {
		// Removing the suppliers first stops the timer from polling the probes of a closed
		// renderer.
		GpuTimer.HITCH_SOURCES.removeAll(hitchSources);
		if (upscale != null) {
			upscale.destroy();
			upscale = null;
		}
		if (exposureProbe != null) {
			exposureProbe.close();
			exposureProbe = null;
		}
		for (GpuBuffer buffer : hdrProbes.values()) {
			buffer.close();
		}
		hdrProbes.clear();
		if (meterProbe != null) {
			meterProbe.close();
			meterProbe = null;
		}
		RtShadow.shutdown();
		lightGrid.close();
		blockClass.close();
		grassSurface.close();
		materialSprites.close();
		labpbr.close();
		rainHeight.close();
		gbuffer.close();
		frameUniforms.close();
		ripple.close();
		if (cloudEnvView != null) {
			cloudEnvView.close();
			cloudEnvView = null;
		}
		if (cloudEnvTex != null) {
			cloudEnvTex.close();
			cloudEnvTex = null;
		}
		timer.close();
		if (blockAtlas != null) {
			blockAtlas.close();
		}
		if (cloudNoiseView != null) {
			cloudNoiseView.close();
		}
		if (cloudNoiseTexture != null) {
			cloudNoiseTexture.close();
		}
		waterFetchMap.close();
		if (linearClamp != null) {
			linearClamp.close();
		}
		if (nearestClamp != null) {
			nearestClamp.close();
		}
	}

}
