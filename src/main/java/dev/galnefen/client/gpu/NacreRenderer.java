package dev.galnefen.client.gpu;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.textures.AddressMode;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import dev.galnefen.client.GalneFenClient;
import dev.galnefen.client.rt.RtShadow;
import dev.galnefen.client.uniform.FarOrigin;
import dev.galnefen.client.uniform.FrameUniforms;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.OptionalDouble;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import org.joml.Vector4f;
import org.jspecify.annotations.Nullable;

public final class NacreRenderer implements AutoCloseable {

	private final GBuffer gbuffer = new GBuffer();
	private final BlockLightGrid lightGrid = new BlockLightGrid();
	private final BlockClassGrid blockClass = new BlockClassGrid();
	private final GrassSurfaceMap grassSurface = new GrassSurfaceMap();
	private final MaterialSpriteMap materialSprites = new MaterialSpriteMap();
	private final LabPbrMaps labpbr = new LabPbrMaps();
	private final RainHeightMap rainHeight = new RainHeightMap();
	private final FrameUniforms frameUniforms = new FrameUniforms();
	private final FrameUniforms.Frame frame = new FrameUniforms.Frame();
	private final GpuTimer timer;
	private @Nullable GpuBuffer bloomConfig;
	private int bloomStride;
	private @Nullable GpuSampler linearClamp, nearestClamp;
	private long frameCounter;
	private boolean gbufferValid, shadowsValid;
	private int shadowLogCount;
	/** True once this frame's uniform slice has been uploaded. */
	private boolean frameUploaded;
	private @Nullable GpuBufferSlice frameSlice;
	/** {@code -Drockstarshaders.shadows=false} turns shadows off. */
	private static final boolean SHADOWS_ENABLED = !"false".equals(System.getProperty("galnefen.shadows"));
	/** {@code -Drockstarshaders.shadow.dimSkip=false} disables the shadow dim-skip. */
	private static final boolean SHADOW_DIM_SKIP = !"false".equals(System.getProperty("galnefen.shadow.dimSkip"));
	/** {@code -Drockstarshaders.shadow.fogGate=false} disables the shadow fog gate. */
	private static final boolean SHADOW_FOG_GATE = !"false".equals(System.getProperty("galnefen.shadow.fogGate"));
	/** {@code -Drockstarshaders.contact.dimSkip=false} disables the contact dim-skip. */
	private static final boolean CONTACT_DIM_SKIP = !"false".equals(System.getProperty("galnefen.contact.dimSkip"));
	/** Cleared stand-in texture for the contact pass. */
	private @Nullable GpuTexture contactClearedTex;
	/** Cleared stand-in texture for the AO passes. */
	private @Nullable GpuTexture aoClearedTex;
	/** {@code -Drockstarshaders.identityLatch=false} disables the identity latch. */
	private static final boolean IDENTITY_LATCH = !"false".equals(System.getProperty("galnefen.identityLatch"));
	/** Cleared atlas texture. */
	private @Nullable GpuTexture atlasClearedTex;
	/** Cleared tint texture. */
	private @Nullable GpuTexture tintClearedTex;
	/** Cleared clouds texture. */
	private @Nullable GpuTexture cloudsClearedTex;
	/** {@code -Drockstarshaders.entityShadows=false} turns off entity shadows. */
	private static final boolean ENTITY_SHADOWS = !"false".equals(System.getProperty("galnefen.entityShadows"));
	/**
	 * Hitch attribution probes. Each contributes a short reason when its cause is active in the
	 * frame and an empty string otherwise.
	 */
	private final List<Supplier<String>> hitchSources = new ArrayList<>();
	private final WaterFetchMap waterFetchMap = new WaterFetchMap();
	private final WaterRippleField ripple = new WaterRippleField();

	public NacreRenderer(boolean gpuTimer) {
		this.timer = new GpuTimer(gpuTimer);
		// Fetch map updates slower than a millisecond.
		hitchSources.add(() -> waterFetchMap.lastUpdateMs > 1.0
			? String.format("fetchmap=%.1fms", waterFetchMap.lastUpdateMs) : "");
		// Ripple mask pass that ran within the last 80 ms.
		final long maskHitchWindowNs = 80_000_000L;
		// The window is measured from the last mask pass start, so a slow pass keeps showing up
		// for 80 ms after it ran, e.g. a mask at t=0 still reports at t=79 ms and stops at t=80
		// ms.
		hitchSources.add(() -> System.nanoTime() - ripple.lastMaskNs < maskHitchWindowNs
			? String.format("ripplemask=%.1fms", ripple.lastMaskMs) : "");
		// Ray-tracing build stats picked out of the RtShadow stats line.
		hitchSources.add(() -> {
			String s = RtShadow.statsLine();
			// No stats line means no RT contribution; an empty string marks the probe inactive.
			if (s == null) return "";
			Matcher m = Pattern
				.compile("builtThisFrame=\\d+|cpu-update=[0-9.]+ms|gpu-blas-last=[0-9.]+ms|pending=\\d+")
				.matcher(s);
			// Returns at least "rt" whenever a stats line exists, even if none of the four fields
			// match, so this probe always reports once RtShadow has produced stats.
			StringBuilder sb = new StringBuilder("rt");
			while (m.find()) sb.append(' ').append(m.group());
			return sb.toString();
		});
		// The probes are copied into the shared GpuTimer list once per renderer; constructing a
		// second renderer adds a second set.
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
		// The window is centred on the camera and spans EXTENT on each axis, e.g. an EXTENT of 64
		// around x=100 covers x 68 to 132.
		ripple.fallingInWindow = waterFetchMap.fallingNear(
			camX - WaterRippleField.EXTENT * 0.5, camZ - WaterRippleField.EXTENT * 0.5,
			camX + WaterRippleField.EXTENT * 0.5, camZ + WaterRippleField.EXTENT * 0.5);
		// Zeroing partial keeps the ripple step from advancing while paused or when the tick rate
		// manager reports the level is not running normally.
		if (RIPPLE_PAUSE_HOLD
				&& (Minecraft.getInstance().isPaused() || level != null && !level.tickRateManager().runsNormally()))
			partial = 0.0F;
		// A rippleOn tuning value below 0.5 suspends the field instead of stepping it, so the
		// frame block below still receives the last origin and time.
		if (RIPPLE_OFF_STOPS && GalneFenPipelines.tuneHost("rippleOn", 1.0f) < 0.5f) {
			ripple.suspend();
		} else {
			ripple.update(level, camX, camZ, partial, gameTime);
		}
		frame.rippleOriginX = ripple.originX();
		frame.rippleOriginZ = ripple.originZ();
		// Ripple cells are a sixteenth of a block.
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
		long lightT0 = System.nanoTime();
		lightGrid.update(level, camX, camY, camZ, gameTime);
		timer.addCpu("lv-light", System.nanoTime() - lightT0);
		// The light grid origin is stored camera-relative in X and Z.
		frame.lightGridX = FarOrigin.relX(lightGrid.originX());
		frame.lightGridY = lightGrid.originY();
		frame.lightGridZ = FarOrigin.relZ(lightGrid.originZ());
		// The cell field doubles as a ready flag: 1 once the grid has data, 0 before, so shaders
		// can skip an unfilled grid.
		frame.lightGridCell = lightGrid.ready() ? 1 : 0;
		blockClass.update(level, camX, camY, camZ);
		frame.blockClassOrigin[0] = blockClass.originX();
		frame.blockClassOrigin[1] = blockClass.originY();
		frame.blockClassOrigin[2] = blockClass.originZ();
		// The fourth component carries the grid size alongside the three origin coordinates.
		frame.blockClassOrigin[3] = blockClass.size();

		grassSurface.update(level, camX, camY, camZ);
		frame.grassSurfaceOrigin[0] = grassSurface.originX();
		frame.grassSurfaceOrigin[1] = grassSurface.originY();
		frame.grassSurfaceOrigin[2] = grassSurface.originZ();
		frame.grassSurfaceOrigin[3] = grassSurface.size();

		materialSprites.update();
		long pbrT0 = System.nanoTime();
		labpbr.update();
		// LabPBR time is only recorded while the maps are active, so the "lv-labpbr" entry is
		// absent rather than near zero when unused.
		if (LabPbrMaps.active()) timer.addCpu("lv-labpbr", System.nanoTime() - pbrT0);

		rainHeight.update(level, camX, camZ);
		frame.rainHeightOrigin[0] = rainHeight.originX();
		frame.rainHeightOrigin[1] = rainHeight.originZ();
		// The third slot is fixed at 1 and not tied to the height map.
		frame.rainHeightOrigin[2] = 1.0f;
		frame.rainHeightOrigin[3] = rainHeight.size();
	}

	/**
	 * Writes the ray-tracing state into the frame block: 1 when RT reflections are active and
	 * have a target, plus 2 when RT fog is active.
	 */
	public void updateRtState() {
		// The value is a bit field: 0 none, 1 reflections, 2 fog, 3 both.
		frame.rtReflect = RtShadow.reflectionsActive() && this.gbuffer.rtReflection != null ? 1.0f : 0.0f;
		if (RtShadow.fogActive()) frame.rtReflect += 2.0f;
	}

	/* ---- Passes ---- */
	public FrameUniforms.Frame frame() { return frame; }
	public GpuTimer timer() { return timer; }

	private GpuSampler linearClamp() {
		// Created on first use and reused for the renderer's lifetime.
		if (linearClamp == null) linearClamp = RenderSystem.getDevice().createSampler(
			AddressMode.CLAMP_TO_EDGE, AddressMode.CLAMP_TO_EDGE, FilterMode.LINEAR, FilterMode.LINEAR, 1, OptionalDouble.empty());
		return linearClamp;
	}

	/**
	 * The block atlas sampler: linear min, nearest mag, mip count from
	 * {@code -Drockstarshaders.atlasMips} (default 1). With
	 * {@code -Drockstarshaders.texelFilter=vanilla} the given sampler is used instead.
	 */
	private GpuSampler blockAtlasSampler(GpuSampler linearTiledFallback) {
		// The property is read on every call, so switching to vanilla takes effect without
		// recreating the cached sampler.
		if ("vanilla".equalsIgnoreCase(System.getProperty("galnefen.texelFilter", "nearest"))) return linearTiledFallback;
		if (blockAtlas == null) {
			// The mip count is read once, when the sampler is first created; later changes to the
			// property are ignored.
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
	private GpuTextureView cloudEnv() {
		if (cloudEnvView == null) {
			GpuDevice device = RenderSystem.getDevice();
			cloudEnvTex = device.createTexture(() -> "galnefen/cloud_env",
				13,
				GpuFormat.RGBA16_FLOAT, CLOUD_ENV_SIZE, CLOUD_ENV_SIZE, 1, 1);
			cloudEnvView = device.createTextureView(cloudEnvTex);
			// The clear runs once at creation, so the texture starts opaque black before anything
			// writes to it.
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
			// A 528-texel square holds the noise volume that the log below reports as 64 texels
			// per side.
			int side = 528;
			cloudNoiseTexture = RenderSystem.getDevice().createTexture(() -> "galnefen/cloud_noise",
				5,
				GpuFormat.R8_UNORM, side, side, 1, 1);
			cloudNoiseView = RenderSystem.getDevice().createTextureView(cloudNoiseTexture);
			// The atlas bytes are copied into a direct buffer and flipped so the upload reads from
			// position zero to the atlas length.
			byte[] atlas = CloudNoise.atlas();
			ByteBuffer data = ByteBuffer.allocateDirect(atlas.length);
			data.put(atlas).flip();
			RenderSystem.getDevice().createCommandEncoder().writeToTexture(cloudNoiseTexture, data,
				0, 0, 0, 0, side, side);
			GalneFenClient.LOG.info("cloud noise volume: {}^3 texels as a {}x{} R8 atlas ({} KB)",
				64, side, side, atlas.length / 1024);
		}
		return cloudNoiseView;
	}

	private GpuSampler nearestClamp() {
		if (nearestClamp == null) nearestClamp = RenderSystem.getDevice().createSampler(
			AddressMode.CLAMP_TO_EDGE, AddressMode.CLAMP_TO_EDGE, FilterMode.NEAREST, FilterMode.NEAREST, 1, OptionalDouble.empty());
		return nearestClamp;
	}

	/** Autopilot probe: reads back the luminance meter and the exposure state and logs them. The
	 * readback completes asynchronously. */
	private @Nullable GpuBuffer exposureProbe, meterProbe;
	private GpuBuffer recordProbe;
	private int recordProbeBytes;
	private GpuBuffer requestProbe;
	private int requestProbeBytes;

	public void probeExposure(String tag) {
		// Without the exposure target there is nothing to read back, and the meter probe is
		// skipped too.
		if (gbuffer.exposureA == null) return;
		if (exposureProbe == null) exposureProbe = RenderSystem.getDevice().createBuffer(() -> "galnefen/exposure_probe",
			9, 16);
		if (meterProbe == null) meterProbe = RenderSystem.getDevice().createBuffer(() -> "galnefen/meter_probe",
			9, 16);
		GpuBuffer dst = exposureProbe, meter = meterProbe;
		if (gbuffer.lumFinal != null) RenderSystem.getDevice().createCommandEncoder().copyTextureToBuffer(
			gbuffer.lumFinal.texture, meter, 0, () -> {
				try (GpuBufferSlice.MappedView view = meter.map(true, false)) {
					ByteBuffer bb = view.data().order(ByteOrder.LITTLE_ENDIAN);
					// The meter texel holds four half floats: total EV sum, total weight, sky EV
					// sum and sky weight.
					float totalEv = Float.float16ToFloat(bb.getShort(0));
					float totalWeight = Float.float16ToFloat(bb.getShort(2));
					float skyEv = Float.float16ToFloat(bb.getShort(4));
					float skyWeight = Float.float16ToFloat(bb.getShort(6));
					GalneFenClient.LOG.info("autopilot: {} meter: meanEv={} skyEv={} skyCover={}",
						tag, String.format("%.2f", totalEv / Math.max(totalWeight, 1.0e-5f)),
						skyWeight > 1.0e-5f ? String.format("%.2f", skyEv / skyWeight) : "none",
						String.format("%.2f", skyWeight / 0.742F));
				} catch (RuntimeException unmapped) {
					GalneFenClient.LOG.warn("meter probe failed: {}", unmapped.toString());
				}
			}, 0);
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
		if (gbuffer.waterSurface == null) return;
		int width = gbuffer.waterSurface.width();
		int height = gbuffer.waterSurface.height();
		int bytes = width * height * 16;
		// The readback buffer is rebuilt only when the target size changes, closing the old one
		// first.
		if (recordProbe == null || recordProbeBytes != bytes) {
			if (recordProbe != null) recordProbe.close();
			recordProbe = RenderSystem.getDevice().createBuffer(() -> "galnefen/record_probe", 9, bytes);
			recordProbeBytes = bytes;
		}
		GpuBuffer probe = recordProbe;
		// Eye height is captured now so the callback compares against this frame's camera even
		// though it runs later.
		float eyeY = frame.cameraPosition.y;
		RenderSystem.getDevice().createCommandEncoder().copyTextureToBuffer(gbuffer.waterSurface.texture, probe, 0, () -> {
			try (GpuBufferSlice.MappedView view = probe.map(true, false)) {
				ByteBuffer bb = view.data().order(ByteOrder.LITTLE_ENDIAN);
				StringBuilder sb = new StringBuilder();
				int water = 0;
				int points = 0;
				for (int gy = 0; gy < 5; gy++) {
					for (int gx = 0; gx < 5; gx++) {
						// Sample points sit at the centres of a 5x5 grid, e.g. a width of 1000
						// gives x = 100, 300, 500, 700, 900.
						int px = width * (2 * gx + 1) / 10;
						int py = height * (2 * gy + 1) / 10;
						// Each texel is 16 bytes, so the byte offset is the texel index times 16.
						int at = (py * width + px) * 16;
						float r = bb.getFloat(at);
						float dist = bb.getFloat(at + 4);
						float b = bb.getFloat(at + 8);
						float a = bb.getFloat(at + 12);
						points++;
						// Only texels with a positive distance count as water hits.
						if (dist > 0.0F) {
							water++;
							sb.append(String.format(Locale.ROOT, " (%d,%d: y-eye=%.2f dist=%.1f b=%.0f a=%.2f)",
								px, py, r - eyeY, dist, b, a));
						}
					}
				}
				// The centre texel's four words are logged both as raw hex and as floats.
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
		if (gbuffer.reflectRequest == null) return;
		int width = gbuffer.reflectRequest.width();
		int height = gbuffer.reflectRequest.height();
		// Each texel is four half floats, 8 bytes, so a 1920x1080 target needs 16,588,800 bytes.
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
				int centre = (height / 2 * width + width / 2) * 8;
				GalneFenClient.LOG.info("autopilot: {} reflect request at centre: {} {} {} {}",
					tag, Float.float16ToFloat(bb.getShort(centre)),
					Float.float16ToFloat(bb.getShort(centre + 2)),
					Float.float16ToFloat(bb.getShort(centre + 4)),
					Float.float16ToFloat(bb.getShort(centre + 6)));
				StringBuilder sb = new StringBuilder();
				for (int gy = 0; gy < 5; gy++) {
					for (int gx = 0; gx < 5; gx++) {
						// Grid points use (g + 0.5) / 5 of each dimension, truncated to whole
						// texels, then times 8 bytes per texel.
						int at = ((int) ((gy + 0.5) * height / 5.0) * width + (int) ((gx + 0.5) * width / 5.0)) * 8;
						// Only the last two channels, at byte offsets 4 and 6, are logged for each
						// grid point.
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
		probeHdrTarget(tag + " scene", gbuffer.sceneHdr);
		probeHdrTarget(tag + " sceneAlt", gbuffer.sceneHdrAlt);
		probeHdrTarget(tag + " taaCurrent", gbuffer.taaCurrent);
		probeHdrTarget(tag + " hdrCopy", gbuffer.sceneHdrCopy);
	}

	private final Map<String, GpuBuffer> hdrProbes = new HashMap<>();

	public static volatile int passBarrierDecision;

}
