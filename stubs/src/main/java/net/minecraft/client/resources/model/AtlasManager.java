// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.client.resources.model;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.renderer.texture.atlas.SpriteSourceList;
import net.minecraft.data.AtlasIds;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;

/**
 * The atlases, by atlas id, each registered with the texture manager at
 * {@code textures/atlas/<id path>.png}; on reload each is stitched again from its sprite sources.
 */
public class AtlasManager implements ResourceManagerReloadListener {
    private final Map<Identifier, TextureAtlas> atlases = new LinkedHashMap<>();

    public AtlasManager(TextureManager textureManager) {
        for (Identifier id : List.of(AtlasIds.BLOCKS, AtlasIds.ITEMS, AtlasIds.CHESTS, AtlasIds.SHULKER_BOXES, AtlasIds.BANNER_PATTERNS,
                AtlasIds.SHIELD_PATTERNS, AtlasIds.DECORATED_POT, AtlasIds.PAINTINGS, AtlasIds.CELESTIALS)) {
            TextureAtlas atlas = new TextureAtlas(Identifier.fromNamespaceAndPath(id.getNamespace(), "textures/atlas/" + id.getPath() + ".png"));
            atlases.put(id, atlas);
            textureManager.register(atlas.location(), atlas);
        }
    }

    public TextureAtlas getAtlasOrThrow(Identifier id) {
        TextureAtlas atlas = atlases.get(id);
        if (atlas == null) throw new IllegalArgumentException("Invalid atlas id: " + id);
        return atlas;
    }

    @Override
    public void onResourceManagerReload(ResourceManager resourceManager) {
        atlases.forEach((id, atlas) -> atlas.upload(SpriteSourceList.load(resourceManager, id).list(resourceManager)));
    }
}
