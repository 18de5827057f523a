package dev.galnefen.client.packs.cem;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * Data model for a parsed OptiFine/CEM .jem entity-model file.
 *
 * <p>{@code models} is an array of part definitions, each with its fields
 * inline or merged over a {@code model} reference, optional nested
 * {@code submodel}/{@code submodels}, boxes, and any number of
 * {@code animations} - maps of expression strings.
 */
public final class JemFile {
	/** Texture path as written in the file. */
	public String texture;
	/** Source namespace and directory of the file. */
	public String sourceNs = "minecraft";
	/**
	 * Files are taken to come from optifine/cem/ in the minecraft namespace until a loader sets
	 * these fields.
	 */
	public String sourceDir = "optifine/cem/";
	/** Texture pixel dimensions; 64x32 by default. */
	public int texW = 64, texH = 32;
	/** Shadow size; -1 when not given. */
	public float shadowSize = -1F;
	/** Root-level part definitions. */
	public final List<Part> models = new ArrayList<>();

	/** One part definition (root-level or nested). */
	public static final class Part {
		public String part;
		public String id;
		public boolean attach;
		/** Lowercased axes to invert, e.g. "xy"; empty when none. */
		public String invertAxis = "";
		public float[] translate = new float[3];
		public float[] rotate = new float[3];
		public float scale = 1F;
		/** From mirrorTexture: contains "u" and/or "v". */
		public boolean mirrorU, mirrorV;
		public String texture;
		/**
		 * -1 means the part has no texture size of its own and uses the file's.
		 */
		public int texW = -1, texH = -1;
		public final List<Box> boxes = new ArrayList<>();
		/** Nested parts from "submodel" and "submodels". */
		public final List<Part> submodels = new ArrayList<>();
		/** Raw animation field maps (key -> expression). */
		public final List<Map<String, String>> animations = new ArrayList<>();
	}

	/** One cuboid. */
	public static final class Box {
		/** Box coordinates, six values. */
		public float[] coordinates = new float[6];
		public float sizeAdd;
		public int[] textureOffset;
		/** Per-face UV overrides keyed by face name (down/up/north/south/west/east, lowercase). */
		public final Map<String, float[]> faceUv = new LinkedHashMap<>();
	}

	/**
	 * Fields that are absent or malformed keep their defaults. A bad textureSize array, for
	 * example, leaves 64x32.
	 */
	public static JemFile parse(JsonObject json, Function<String, JsonObject> modelResolver) {
		JemFile f = new JemFile();
		f.texture = str(json, "texture");
		int[] ts = ints(json.get("textureSize"), 2);
		if (ts != null) {
			f.texW = ts[0];
			f.texH = ts[1];
		}
		if (json.has("shadowSize")) {
			f.shadowSize = json.get("shadowSize").getAsFloat();
		}
		JsonArray models = json.getAsJsonArray("models");
		if (models != null) {
			for (JsonElement el : models) {
				if (!el.isJsonObject()) {
					continue;
				}
				f.models.add(part(el.getAsJsonObject(), modelResolver, 0));
			}
		}
		return f;
	}

	private static Part part(JsonObject json, Function<String, JsonObject> modelResolver, int depth) {
		// Caps submodel recursion, so deep nesting or a reference chain fails with an exception
		// instead of overflowing the stack.
		if (depth > 64) {
			throw new IllegalArgumentException("submodels nested deeper than 64");
		}
		// "model": the referenced model is the base, this object's own fields
		// (except "model") override it.
		String modelRef = str(json, "model");
		if (modelRef != null && modelResolver != null) {
			JsonObject base = modelResolver.apply(modelRef);
			if (base != null) {
				// The base is deep-copied before the merge, so a resolver that returns a shared
				// object is never changed. Keys are replaced whole, not merged field by field.
				JsonObject merged = base.deepCopy();
				for (Map.Entry<String, JsonElement> e : json.entrySet()) {
					if (!e.getKey().equals("model")) {
						merged.add(e.getKey(), e.getValue());
					}
				}
				json = merged;
			}
		}

		Part p = new Part();
		p.part = str(json, "part");
		p.id = str(json, "id");
		// An attach value that is not a boolean primitive raises an exception here.
		p.attach = json.has("attach") && json.get("attach").getAsBoolean();
		String inv = str(json, "invertAxis");
		p.invertAxis = inv == null ? "" : inv.toLowerCase(Locale.ROOT);
		float[] t = floats(json.get("translate"), 3);
		if (t != null) {
			p.translate = t;
		}
		float[] r = floats(json.get("rotate"), 3);
		if (r != null) {
			p.rotate = r;
		}
		if (json.has("scale")) {
			p.scale = json.get("scale").getAsFloat();
		}
		String mt = str(json, "mirrorTexture");
		if (mt != null) {
			String lower = mt.toLowerCase(Locale.ROOT);
			// Any string containing u or v turns that axis on; for example "uv" mirrors both.
			p.mirrorU = lower.contains("u");
			p.mirrorV = lower.contains("v");
		}
		p.texture = str(json, "texture");
		int[] ts = ints(json.get("textureSize"), 2);
		if (ts != null) {
			p.texW = ts[0];
			p.texH = ts[1];
		}

		JsonArray boxes = json.getAsJsonArray("boxes");
		if (boxes != null) {
			for (JsonElement el : boxes) {
				if (el.isJsonObject()) {
					p.boxes.add(box(el.getAsJsonObject()));
				}
			}
		}
		if (json.has("submodel") && json.get("submodel").isJsonObject()) {
			p.submodels.add(part(json.getAsJsonObject("submodel"), modelResolver, depth + 1));
		}
		JsonArray subs = json.getAsJsonArray("submodels");
		if (subs != null) {
			for (JsonElement el : subs) {
				if (el.isJsonObject()) {
					p.submodels.add(part(el.getAsJsonObject(), modelResolver, depth + 1));
				}
			}
		}

		JsonArray anims = json.getAsJsonArray("animations");
		if (anims != null) {
			for (JsonElement el : anims) {
				if (!el.isJsonObject()) {
					continue;
				}
				Map<String, String> m = new LinkedHashMap<>();
				for (Map.Entry<String, JsonElement> e : el.getAsJsonObject().entrySet()) {
					JsonElement v = e.getValue();
					if (v.isJsonPrimitive()) {
						// Numbers and booleans are kept as their JSON text, for example 1.5
						// becomes "1.5", so every expression arrives as a string. Nested objects
						// and arrays are dropped.
						m.put(e.getKey(), v.getAsJsonPrimitive().isString() ? v.getAsString() : v.toString());
					}
				}
				p.animations.add(m);
			}
		}
		return p;
	}

	/** CEM's uvDown/uvUp/uvNorth/... -> our face-name keys. */
	private static final String[] FACES = {"down", "up", "north", "south", "west", "east"};

	private static Box box(JsonObject json) {
		Box b = new Box();
		float[] c = floats(json.get("coordinates"), 6);
		if (c != null) {
			b.coordinates = c;
		}
		if (json.has("sizeAdd")) {
			b.sizeAdd = json.get("sizeAdd").getAsFloat();
		}
		b.textureOffset = ints(json.get("textureOffset"), 2);
		for (String face : FACES) {
			// Builds keys such as uvDown and uvNorth. Each must list at least 4 numbers, or that
			// face is ignored.
			float[] uv = floats(json.get("uv" + Character.toUpperCase(face.charAt(0)) + face.substring(1)), 4);
			if (uv != null) {
				b.faceUv.put(face, uv);
			}
		}
		return b;
	}

	private static String str(JsonObject o, String key) {
		JsonElement e = o.get(key);
		return e == null || !e.isJsonPrimitive() ? null : e.getAsString();
	}

	private static float[] floats(JsonElement e, int count) {
		if (e == null || !e.isJsonArray()) {
			return null;
		}
		JsonArray a = e.getAsJsonArray();
		// Extra elements are ignored; fewer than count makes the caller keep its default.
		if (a.size() < count) {
			return null;
		}
		float[] out = new float[count];
		for (int i = 0; i < count; i++) {
			out[i] = a.get(i).getAsFloat();
		}
		return out;
	}

	private static int[] ints(JsonElement e, int count) {
		float[] f = floats(e, count);
		if (f == null) {
			return null;
		}
		int[] out = new int[count];
		for (int i = 0; i < count; i++) {
			// Non-integer sizes and offsets are rounded to the nearest int; for example 63.6
			// becomes 64.
			out[i] = Math.round(f[i]);
		}
		return out;
	}
}
