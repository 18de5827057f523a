// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.client.renderer.texture.atlas;

import com.mojang.serialization.MapCodec;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.data.AtlasIds;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * An atlas's sprite sources. The stand-in reads no atlas JSON: the block and item atlases list
 * {@code textures/block/} as {@code block/...} and {@code textures/item/} as {@code item/...}, any
 * other atlas {@code textures/<atlas path>/}.
 */
public class SpriteSourceList {
    private final List<SpriteSource> sources;

    private SpriteSourceList(List<SpriteSource> sources) {
        this.sources = sources;
    }

    public static SpriteSourceList load(ResourceManager resourceManager, Identifier atlas) {
        String dir = AtlasIds.BLOCKS.equals(atlas) ? "block" : AtlasIds.ITEMS.equals(atlas) ? "item" : atlas.getPath();
        return new SpriteSourceList(List.of(new DirectoryLister(dir, dir + "/")));
    }

    /** Runs every source (a later source's sprite replaces an earlier one of the same name) and loads the contents. */
    public List<SpriteContents> list(ResourceManager resourceManager) {
        Map<Identifier, SpriteSource.DiscardableLoader> found = new LinkedHashMap<>();
        for (SpriteSource source : sources) source.run(resourceManager, found::put);
        SpriteResourceLoader loader = new SpriteResourceLoader();
        List<SpriteContents> out = new ArrayList<>();
        for (SpriteSource.DiscardableLoader l : found.values()) {
            SpriteContents contents = l.get(loader);
            if (contents != null) out.add(contents);
        }
        return out;
    }

    /** Every PNG under {@code textures/<sourcePath>/}, named {@code <idPrefix><relative path>}. */
    private record DirectoryLister(String sourcePath, String idPrefix) implements SpriteSource {
        @Override
        public void run(ResourceManager resourceManager, Output output) {
            String dir = "textures/" + sourcePath + "/";
            resourceManager.listResources("textures/" + sourcePath, id -> id.getPath().endsWith(".png")).forEach((id, res) -> {
                String name = id.getPath().substring(dir.length(), id.getPath().length() - 4);
                output.add(Identifier.fromNamespaceAndPath(id.getNamespace(), idPrefix + name), res);
            });
        }

        @Override
        public MapCodec<? extends SpriteSource> codec() {
            return null; // the stand-in serialises no atlas definitions
        }
    }
}
