// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.client.resources.model;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.fabric.api.client.renderer.v1.mesh.MeshQuad;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.RandomSource;

/**
 * The stand-in's block model: a full cube, one quad per face culled with that face. Its textures
 * come from {@code <ns>:models/block/<name>.json} ({@code "textures"}: a face name, then
 * {@code top}/{@code bottom}/{@code side}/{@code end}, then {@code all}; {@code #key} refers to
 * another key) and are {@code <ns>:block/<name>} when the file is absent.
 */
public final class CubeModel implements BlockStateModel {
    private final Map<Direction, List<BakedQuad>> quads = new EnumMap<>(Direction.class);
    private final Material.Baked particle;
    private final int flags;

    private CubeModel(Map<Direction, TextureAtlasSprite> sprites, int tintIndex, int lightEmission) {
        int flags = 0;
        for (Direction face : Direction.values()) {
            TextureAtlasSprite s = sprites.get(face);
            // Each face maps the whole sprite onto one unit square, where the game takes each
            // face's shape and UV from the model's elements.
            float[] uv = {s.getU0(), s.getV0(), s.getU0(), s.getV1(), s.getU1(), s.getV1(), s.getU1(), s.getV0()};
            quads.put(face, List.of(new BakedQuad(MeshQuad.squarePositions(face, 0, 0, 1, 1, 0), uv, face,
                new BakedQuad.MaterialInfo(s, tintIndex, lightEmission))));
            flags |= alphaFlags(s);
        }
        this.particle = new Material.Baked(sprites.get(Direction.NORTH));
        this.flags = flags;
    }

    public static CubeModel bake(ResourceManager resources, TextureAtlas atlas, Identifier block) {
        JsonObject json = new JsonObject();
        Optional<Resource> file = resources.getResource(Identifier.fromNamespaceAndPath(block.getNamespace(), "models/block/" + block.getPath() + ".json"));
        if (file.isPresent()) {
            try (Reader reader = file.get().openAsReader()) {
                json = JsonParser.parseReader(reader).getAsJsonObject();
            } catch (Exception e) {
                json = new JsonObject();
            }
        }
        // Only this file's own textures are read; a parent model it names is not followed, unlike
        // the game, which resolves parents.
        JsonObject textures = json.has("textures") ? json.getAsJsonObject("textures") : new JsonObject();
        Map<Direction, TextureAtlasSprite> sprites = new EnumMap<>(Direction.class);
        for (Direction face : Direction.values()) {
            String ref = texture(textures, face.getName());
            if (ref == null) ref = texture(textures, face == Direction.UP ? "top" : face == Direction.DOWN ? "bottom" : "side");
            if (ref == null && face.getAxis() == Direction.Axis.Y) ref = texture(textures, "end");
            if (ref == null) ref = texture(textures, "all");
            Identifier id = ref != null ? Identifier.parse(ref.contains(":") ? ref : "minecraft:" + ref)
                : Identifier.fromNamespaceAndPath(block.getNamespace(), "block/" + block.getPath());
            sprites.put(face, atlas.getSprite(id));
        }
        // tintindex and light_emission are read from the top of the model file, where the game
        // reads them per face and per element.
        return new CubeModel(sprites, json.has("tintindex") ? json.get("tintindex").getAsInt() : -1,
            json.has("light_emission") ? json.get("light_emission").getAsInt() : 0);
    }

    public static CubeModel missing(TextureAtlas atlas) {
        Map<Direction, TextureAtlasSprite> sprites = new EnumMap<>(Direction.class);
        for (Direction face : Direction.values()) sprites.put(face, atlas.missingSprite());
        return new CubeModel(sprites, -1, 0);
    }

    private static String texture(JsonObject textures, String key) {
        for (int hops = 0; key != null && hops < 8; hops++) {
            if (!textures.has(key)) return null;
            String value = textures.get(key).getAsString();
            if (!value.startsWith("#")) return value;
            key = value.substring(1);
        }
        return null;
    }

    private static int alphaFlags(TextureAtlasSprite sprite) {
        var image = sprite.contents().image();
        int flags = 0;
        for (int y = 0; y < sprite.contents().height(); y++) {
            for (int x = 0; x < sprite.contents().width(); x++) {
                int a = image.getPixel(x, y) >>> 24;
                if (a == 0) flags |= FLAG_CUTOUT;
                else if (a < 255) flags |= FLAG_TRANSLUCENT;
            }
        }
        return flags;
    }

    @Override
    public void collectParts(RandomSource random, List<BlockStateModelPart> parts) {
        parts.add(side -> side == null ? List.of() : quads.get(side));
    }

    @Override
    public Material.Baked particleMaterial() {
        return particle;
    }

    @Override
    public int materialFlags() {
        return flags;
    }
}
