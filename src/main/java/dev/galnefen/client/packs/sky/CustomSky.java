package dev.galnefen.client.packs.sky;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import dev.galnefen.client.packs.OptiProperties;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.biome.Biome;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Optifine custom skies. Each {@code skyN.properties} layer names a source image laid out as
 * three by two cube faces; sources are deduplicated and resampled into one atlas, two per row,
 * and up to eight layers are weighted by fade times, weather, days, biomes and heights each
 * frame. Rotating layers add a turn taken from the day number, counted from 6:00.
 *
 * {@code -Dgalnefen.customSkyLegacy=true} limits layers and textures to eight, starts at
 * sky1 and stops at the first missing file after it, and drops the biome and height restrictions,
 * the fade-duration check and the per-day turn.
 */
public final class CustomSky
{
	private static final Logger LOG = LoggerFactory.getLogger("GalneFen/CustomSky");
	/** Layers drawn per frame. */
	public static final int MAX_LAYERS = 8;
	/** Most layers read out of {@code skyN.properties}. */
	public static final int MAX_PARSED = 128;
	/** Unique source images in the atlas; two share each atlas row. */
	public static final int MAX_TEXTURES = 16;
	private static final boolean LEGACY = Boolean.getBoolean("galnefen.customSkyLegacy");

	public static final int FACE = 384;
	/** One source's atlas region: three faces wide by two tall. */
	public static final int LAYER_W = FACE * 3;
	public static final int LAYER_H = FACE * 2;

	public enum Blend
	{
		ADD,
		SUBTRACT,
		MULTIPLY,
		DODGE,
		BURN,
		SCREEN,
		REPLACE,
		OVERLAY,
		ALPHA
	}

	/** Parsed {@code skyN.properties}; everything but the source is optional. */
	static final class Layer
	{
		String source;
		Blend blend = Blend.ADD;
		boolean fades;
		int startIn, endIn, startOut, endOut;
		boolean rotate = true;
		float speed = 1.0f;
		float[] axis = {0, 0, 1};
		boolean clear = true, rain, thunder;
		int[] days; // null = any day
		int daysLoop = 8;
		float transition = 1.0f, current;
		/** Biomes the layer is restricted to, null when unrestricted. */
		Set<Identifier> biomes;
		/** Altitude bands as {@code [from0, to0, from1, to1, ...]}, null when unrestricted. */
		int[] heights;
		/** Atlas slot of the layer's source texture, duplicates share one. */
		int slot;
	}

	private static final List<Layer> layers = new ArrayList<>();
	private static volatile ResourceManager manager;
	private static volatile boolean dirty;

	private static GpuTexture texture;
	private static GpuTextureView view;
	private static long lastNanos;
	private static int active;
	private static int textures;

	private CustomSky() {}

	public static boolean enabled()
	{
		return !"false".equals(System.getProperty("galnefen.customSky"));
	}

	public static void invalidate(ResourceManager fresh)
	{
		manager = fresh;
		dirty = true;
	}

	public static GpuTextureView view()
	{
		return view;
	}

	public static int count()
	{
		return layers.size();
	}

	/**
	 * Fills four floats per active layer: {@code weights} with weight, blend mode, rotation angle
	 * and 1, {@code axes} with the rotation axis and the atlas slot.
	 */
	public static void update(long gameTime, float baseAngle, float rain, float thunder,
		float[] weights, float[] axes)
	{
		update(gameTime, baseAngle, rain, thunder, weights, axes, null, 0);
	}

	public static void update(long gameTime, float baseAngle, float rain, float thunder,
		float[] weights, float[] axes,
		Holder<Biome> biome, double cameraY)
	{
		if (dirty)
		{
			dirty = false;
			rebuild();
		}
		Arrays.fill(weights, 0);
		Arrays.fill(axes, 0);
		active = 0;
		if (!enabled() || layers.isEmpty())
			return;
		// seconds since the last frame, capped at half a second
		long nowNanos = System.nanoTime();
		// The first frame has no previous timestamp and gets zero, so layers do not jump on load;
		// the cap keeps a long stall from finishing a whole transition in one step.
		float dt = lastNanos == 0L ? 0.0f : Math.min(0.5f, (nowNanos - lastNanos) / 1.0e9f);
		lastNanos = nowNanos;
		int timeOfDay = (int) Math.floorMod(gameTime, 24000L);
		long day = Math.floorDiv(gameTime, 24000L);
		// Clear, rain and thunder weights always sum to one, e.g. rain 1 and thunder 0.5 give 0,
		// 0.5 and 0.5.
		float clearW = 1.0f - rain, rainW = rain * (1.0f - thunder), thunderW = thunder;
		// day number counted from 6:00, for the per-day turn
		long rotDay = Math.floorDiv(gameTime - 6000L, 24000L);
		for (int i = 0; i < layers.size(); i++)
		{
			Layer layer = layers.get(i);
			float w = layer.fades ? fade(layer, timeOfDay) : 1.0f;
			// biome and altitude restriction, gating the wanted weight before the eased current
			// so the layer fades out gradually instead of snapping off the frame it leaves the
			// biome or band.
			if (layer.biomes != null
				&& (biome == null || layer.biomes.stream().noneMatch(biome::is)))
				w = 0;
			if (layer.heights != null)
			{
				boolean inside = false;
				for (int band = 0; band + 1 < layer.heights.length; band += 2)
					inside |= cameraY >= layer.heights[band] && cameraY <= layer.heights[band + 1];
				if (!inside)
					w = 0;
			}
			// The sum is capped at one so a layer shown in several weathers is never brighter than
			// full weight.
			w *= Math.min(1.0f, (layer.clear ? clearW : 0) + (layer.rain ? rainW : 0) + (layer.thunder ? thunderW : 0));
			if (layer.days != null)
			{
				// The modulus is kept at one or more so a daysLoop of zero cannot divide by zero;
				// with a loop of 8, day 10 maps to 2.
				int wrap = (int) Math.floorMod(day, (long) Math.max(1, layer.daysLoop));
				boolean dayMatch = false;
				for (int want : layer.days)
					if (want == wrap)
					{
						dayMatch = true;
						break;
					}
				if (!dayMatch)
					w = 0;
			}
			// Easing takes dt over transition seconds per frame, so with transition 1 and a 0.05 s
			// frame the current weight moves five percent of the gap; zero or less snaps at once.
			float blend = layer.transition <= 0 ? 1.0f : Math.min(1.0f, dt / layer.transition);
			layer.current += (w - layer.current) * blend;
			// Every layer's current weight is still eased even past the cap, so layers beyond
			// eight keep their state and can take a freed place on a later frame.
			if (layer.current <= 0.001f || active >= MAX_LAYERS)
				continue;
			int o = active * 4;
			weights[o] = layer.current;
			// The blend mode travels as its ordinal, so reordering Blend changes what the shader
			// receives.
			weights[o + 1] = layer.blend.ordinal();
			// fractional part of day * speed as a turn; none in legacy mode
			double globalTurn = LEGACY ? 0.0 : 2.0 * Math.PI
				* ((double) rotDay * layer.speed - Math.floor((double) rotDay * layer.speed));
			weights[o + 2] = layer.rotate
				? (float) (globalTurn + baseAngle * layer.speed)
				: 0;
			weights[o + 3] = 1;
			axes[o] = layer.axis[0];
			axes[o + 1] = layer.axis[1];
			axes[o + 2] = layer.axis[2];
			axes[o + 3] = layer.slot;
			active++;
		}
	}

	public static int activeCount()
	{
		return active;
	}

	/** Fade weight over one 24000-tick day; fade durations are assumed to sum to a day. */
	private static float fade(Layer layer, int timeOfDay)
	{
		// Times wrap around the day, so a fade-in from 23000 to 1000 spans 2000 ticks.
		int fadeIn = span(layer.startIn, layer.endIn);
		int hold = span(layer.endIn, layer.startOut);
		int fadeOut = span(layer.startOut, layer.endOut);
		// The time is measured from the fade-in start, so one pass through the three phases in
		// order is enough.
		int t = span(layer.startIn, timeOfDay);
		if (t < fadeIn)
			return fadeIn == 0 ? 1 : (float) t / fadeIn;
		t -= fadeIn;
		if (t < hold)
			return 1.0f;
		t -= hold;
		if (t < fadeOut)
			return fadeOut == 0 ? 0 : 1.0f - (float) t / fadeOut;
		return 0.0f;
	}

	private static int span(int from, int to)
	{
		return Math.floorMod(to - from, 24000);
	}

	private static void rebuild()
	{
		// Old GPU objects are closed before anything is read, so a failed rebuild leaves no sky
		// rather than a stale one.
		layers.clear();
		if (view != null)
		{
			view.close();
			view = null;
		}
		if (texture != null)
		{
			texture.close();
			texture = null;
		}
		ResourceManager fresh = manager;
		if (fresh == null || !enabled())
			return;
		List<NativeImage> sources = new ArrayList<>();
		Map<String, Integer> slots = new HashMap<>();
		int skippedForTextures = 0;
		try
		{
			// The mcpatcher folder is only read when the optifine folder gave no layer at all.
			for (String root : new String[]{"optifine/sky/world0/", "mcpatcher/sky/world0/"})
			{
				int blank = 0;
				// modern mode skips up to eight missing files in a row; legacy starts at sky1
				// and stops at the first missing file after it.
				for (int i = LEGACY ? 1 : 0; i < 256 && layers.size() < (LEGACY ? MAX_LAYERS : MAX_PARSED); i++)
				{
					Optional<Resource> resource = fresh.getResource(
						Identifier.withDefaultNamespace(root + "sky" + i + ".properties"));
					if (resource.isEmpty())
					{
						// In legacy mode a missing sky1 is allowed and skipped; any later gap ends
						// the scan.
						if ((LEGACY ? i > 1 : ++blank > 8))
							break;
						continue;
					}
					blank = 0;
					Layer layer;
					try (InputStream stream = resource.get().open())
					{
						layer = parse(OptiProperties.read(stream), i);
					}
					catch (RuntimeException e)
					{
						LOG.warn("Custom sky: sky{} unreadable: {}", i, e.toString());
						continue;
					}
					if (layer == null)
						continue;
					// Layers sharing a source string share one atlas slot, so duplicates never
					// count against the texture limit.
					Integer slot = slots.get(layer.source);
					if (slot == null)
					{
						if (sources.size() >= (LEGACY ? MAX_LAYERS : MAX_TEXTURES))
						{
							// the atlas has no more room, so this layer is dropped (counted)
							// and duplicates of a source that did fit still join below
							skippedForTextures++;
							continue;
						}
						NativeImage image;
						try
						{
							image = loadImage(fresh, root, layer.source, i);
						}
						catch (RuntimeException e)
						{
							LOG.warn("Custom sky: sky{} source unreadable: {}", i, e.toString());
							image = null;
						}
						// A layer whose source cannot be read is dropped without using a slot.
						if (image == null)
							continue;
						slot = sources.size();
						sources.add(image);
						slots.put(layer.source, slot);
						layer.slot = slot;
						layers.add(layer);
					}
					else
					{
						layer.slot = slot;
						layers.add(layer);
					}
				}
				if (!layers.isEmpty())
					break;
			}
			if (layers.isEmpty())
				return;
			// The upload happens only once at least one layer is kept, so an empty pack creates no
			// texture.
			upload(sources);
			textures = sources.size();
			LOG.info("Custom sky: {} layer(s), {} texture(s){}", layers.size(), sources.size(),
				skippedForTextures > 0 ? ", " + skippedForTextures + " layer(s) skipped: more than " + MAX_TEXTURES + " textures" : "");
		}
		catch (Exception e)
		{
			LOG.warn("Custom sky: could not load: {}", e.toString());
			layers.clear();
		}
		finally
		{
			// Source images are closed in every case, since the atlas holds its own copy once
			// uploaded.
			for (NativeImage image : sources)
				image.close();
		}
	}

	private static Layer parse(OptiProperties properties, int index)
	{
		Layer layer = new Layer();
		layer.source = properties.get("source", "sky" + index + ".png").strip();
		if (!LEGACY)
		{
			// biome and altitude restrictions
			String biomes = properties.get("biomes");
			if (biomes != null && !biomes.isBlank())
			{
				layer.biomes = new HashSet<>();
				for (String token : biomes.strip().split("\\s+"))
				{
					// A bare biome name gets the minecraft namespace; tokens that do not parse are
					// dropped.
					Identifier id = Identifier.tryParse(token.contains(":") ? token : "minecraft:" + token);
					if (id != null)
						layer.biomes.add(id);
				}
			}
			String heights = properties.get("heights");
			if (heights != null && !heights.isBlank())
			{
				List<Integer> bands = new ArrayList<>();
				Matcher band = Pattern
					.compile("\\(?(-?\\d+)\\)?(?:-\\(?(-?\\d+)\\)?)?").matcher("");
				for (String token : heights.strip().split("\\s+"))
				{
					if (!band.reset(token).matches())
						continue;
					int from = Integer.parseInt(band.group(1));
					int to = band.group(2) != null ? Integer.parseInt(band.group(2)) : from;
					// The ends are sorted, so "100-50" and "50-100" describe the same band.
					bands.add(Math.min(from, to));
					bands.add(Math.max(from, to));
				}
				if (!bands.isEmpty())
					layer.heights = bands.stream().mapToInt(Integer::intValue).toArray();
			}
		}
		layer.blend = switch (OptiProperties.lower(properties.get("blend", "add")).strip())
		{
			case "subtract" -> Blend.SUBTRACT;
			case "multiply" -> Blend.MULTIPLY;
			case "dodge" -> Blend.DODGE;
			case "burn" -> Blend.BURN;
			case "screen" -> Blend.SCREEN;
			case "replace" -> Blend.REPLACE;
			case "overlay" -> Blend.OVERLAY;
			case "alpha" -> Blend.ALPHA;
			default -> Blend.ADD;
		};
		if (properties.has("startFadeIn") && properties.has("endFadeIn") && properties.has("endFadeOut"))
		{
			layer.fades = true;
			layer.startIn = ticks(properties.get("startFadeIn"));
			layer.endIn = ticks(properties.get("endFadeIn"));
			layer.endOut = ticks(properties.get("endFadeOut"));
			// startFadeOut is optional, default endFadeOut minus the fade-in length
			layer.startOut = properties.has("startFadeOut") ? ticks(properties.get("startFadeOut"))
				: Math.floorMod(layer.endOut - span(layer.startIn, layer.endIn), 24000);
			if (!LEGACY)
			{
				// an inferred fade-out start that falls inside the fade-in becomes the end of the
				// fade-in; explicit times that do not cover exactly one day skip the layer
				if (!properties.has("startFadeOut") && span(layer.startIn, layer.startOut) < span(layer.startIn, layer.endIn))
					layer.startOut = layer.endIn;
				int dayLength = span(layer.startIn, layer.endIn) + span(layer.endIn, layer.startOut)
					+ span(layer.startOut, layer.endOut) + span(layer.endOut, layer.startIn);
				// A total of 0 arises only when all four times are equal, and it is let through.
				if (properties.has("startFadeOut") && dayLength != 24000 && dayLength != 0)
				{
					LOG.warn("Custom sky: sky{} fade times do not make a day ({} ticks); skipped", index, dayLength);
					return null;
				}
			}
		}
		layer.rotate = !"false".equalsIgnoreCase(properties.get("rotate", "true").strip());
		try
		{
			layer.speed = Float.parseFloat(properties.get("speed", "1").strip());
		}
		catch (NumberFormatException e)
		{
		}
		// axis: rotation axis, normalised
		String axis = properties.get("axis");
		if (axis != null)
		{
			String[] parts = axis.strip().split("\\s+");
			if (parts.length == 3)
				try
				{
					float ax = Float.parseFloat(parts[0]), ay = Float.parseFloat(parts[1]), az = Float.parseFloat(parts[2]);
					float m = (float) Math.sqrt(ax * ax + ay * ay + az * az);
					if (m > 1e-6f)
						layer.axis = new float[]{ax / m, ay / m, az / m};
				}
				catch (NumberFormatException ignored)
				{
				}
		}
		String weather = properties.get("weather");
		if (weather != null)
		{
			// named weathers select which conditions show the layer; any other word is ignored
			layer.clear = layer.rain = layer.thunder = false;
			for (String word : weather.toLowerCase(Locale.ROOT).split("[\\s,]+"))
				switch (word)
				{
					case "clear" -> layer.clear = true;
					case "rain" -> layer.rain = true;
					case "thunder" -> layer.thunder = true;
				}
		}
		String days = properties.get("days");
		if (days != null)
		{
			layer.days = OptiProperties.ranges(List.of(days.strip().split("[\\s,]+"))).stream()
				.mapToInt(Integer::intValue).toArray();
			layer.daysLoop = Math.max(1, properties.getInt("daysLoop", 8));
		}
		try
		{
			layer.transition = Float.parseFloat(properties.get("transition", "1").strip());
		}
		catch (NumberFormatException e)
		{
		}
		return layer;
	}

	/** {@code HH:MM} to the 24000-tick day, with Minecraft's 6:00 origin. */
	private static int ticks(String time)
	{
		String[] parts = time.strip().split(":");
		try
		{
			int hours = Integer.parseInt(parts[0].strip());
			int minutes = parts.length > 1 ? Integer.parseInt(parts[1].strip()) : 0;
			// Hours are shifted so 6:00 is tick 0, and each minute is 1000/60 ticks rounded down;
			// 18:30 gives 12500, 5:00 gives 23000.
			return Math.floorMod((hours - 6) * 1000 + minutes * 1000 / 60, 24000);
		}
		catch (NumberFormatException e)
		{
			// Unparsable times fall back to tick 0, which is 6:00.
			return 0;
		}
	}

	private static NativeImage loadImage(ResourceManager manager, String root, String source, int index)
	{
		String name = source.endsWith(".png") ? source : source + ".png";
		List<Identifier> candidates = new ArrayList<>();
		// A source with a colon is read as a namespaced id first, then the same path under
		// textures/.
		if (name.contains(":"))
		{
			// namespaced ids are also tried under textures/
			Identifier id = Identifier.tryParse(name);
			if (id != null)
			{
				candidates.add(id);
				if (!id.getPath().startsWith("textures/"))
					candidates.add(Identifier.tryBuild(id.getNamespace(), "textures/" + id.getPath()));
			}
		}
		else if (name.startsWith("./"))
			candidates.add(Identifier.withDefaultNamespace(root + name.substring(2)));
		else if (name.startsWith("~/"))
			candidates.add(Identifier.withDefaultNamespace("optifine/" + name.substring(2)));
		else if (name.startsWith("/"))
			candidates.add(Identifier.withDefaultNamespace(name.substring(1)));
		else if (name.contains("/"))
			candidates.add(Identifier.withDefaultNamespace(name));
		else
			candidates.add(Identifier.withDefaultNamespace(root + name));
		for (Identifier candidate : candidates)
		{
			// tryBuild can give null for an invalid path, which is skipped here.
			if (candidate == null)
				continue;
			Optional<Resource> resource = manager.getResource(candidate);
			if (resource.isEmpty())
				continue;
			try (InputStream stream = resource.get().open())
			{
				return NativeImage.read(stream);
			}
			catch (Exception e)
			{
				LOG.warn("Custom sky: could not read {}: {}", candidate, e.toString());
			}
		}
		LOG.warn("Custom sky: layer {} source '{}' not found", index, source);
		return null;
	}

	/** Resamples each source's three by two faces into the atlas, two sources per row, and uploads it. */
	private static void upload(List<NativeImage> images)
	{
		// Each atlas row holds two sources, so rows round up: five sources give three rows and an
		// atlas 2304 by 2304 pixels with FACE at 384.
		int textures = (images.size() + 1) / 2;
		int atlasW = LAYER_W * 2, atlasH = LAYER_H * textures;
		ByteBuffer buffer = ByteBuffer.allocateDirect(atlasW * atlasH * 4).order(ByteOrder.nativeOrder());
		for (int layerIndex = 0; layerIndex < images.size(); layerIndex++)
		{
			NativeImage image = images.get(layerIndex);
			// Even slots take the left half of a row and odd slots the right half, so slot 3
			// starts at x 1152, y 768.
			int ox = (layerIndex % 2) * LAYER_W, oy = (layerIndex / 2) * LAYER_H;
			int srcW = image.getWidth(), srcH = image.getHeight();
			float stepX = srcW / 3.0f, stepY = srcH / 2.0f;
			for (int face = 0; face < 6; face++)
			{
				int col = face % 3, row = face / 3;
				int fx = col * FACE, fy = row * FACE;
				for (int y = 0; y < FACE; y++)
					for (int x = 0; x < FACE; x++)
					{
						// box average over the source texels each destination pixel covers
						int x0 = (int) (col * stepX + x * stepX / FACE);
						int x1 = Math.max(x0 + 1, (int) (col * stepX + (x + 1) * stepX / FACE));
						int y0 = (int) (row * stepY + y * stepY / FACE);
						int y1 = Math.max(y0 + 1, (int) (row * stepY + (y + 1) * stepY / FACE));
						x1 = Math.min(x1, (int) ((col + 1) * stepX));
						y1 = Math.min(y1, (int) ((row + 1) * stepY));
						long a = 0, r = 0, g = 0, b = 0;
						int taps = 0;
						for (int ay = y0; ay < y1; ay++)
							for (int ax = x0; ax < x1; ax++)
							{
								// The clamp keeps a tap inside the image when the float steps
								// round past the last column or row of a small source.
								int argb = image.getPixel(Math.min(ax, srcW - 1), Math.min(ay, srcH - 1));
								a += (argb >>> 24) & 0xff;
								r += (argb >>> 16) & 0xff;
								g += (argb >>> 8) & 0xff;
								b += argb & 0xff;
								taps++;
							}
						// A zero tap count would divide by zero below; it can only happen when the
						// face bounds collapse on a source narrower than three or shorter than two
						// pixels.
						if (taps == 0)
							taps = 1;
						// Bytes go out as R, G, B, A to match RGBA8_UNORM, while NativeImage
						// pixels are unpacked from the ARGB int above.
						int out = ((oy + fy + y) * atlasW + ox + fx + x) * 4;
						buffer.put(out, (byte) (r / taps));
						buffer.put(out + 1, (byte) (g / taps));
						buffer.put(out + 2, (byte) (b / taps));
						buffer.put(out + 3, (byte) (a / taps));
					}
			}
		}
		GpuDevice device = RenderSystem.getDevice();
		texture = device.createTexture(() -> "galnefen/custom_sky", 5, GpuFormat.RGBA8_UNORM, atlasW, atlasH, 1, 1);
		view = device.createTextureView(texture);
		device.createCommandEncoder().writeToTexture(texture, buffer, 0, 0, 0, 0, atlasW, atlasH);
	}

	public static int atlasRows()
	{
		// Rows are counted from unique textures, two per row, matching the uploaded atlas.
		return Math.max(1, (textures + 1) / 2);
	}
}
