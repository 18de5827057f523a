// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.client.renderer.texture.atlas;

import com.mojang.serialization.MapCodec;

import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

/** Adds sprites to an atlas when it loads. */
public interface SpriteSource {
    void run(ResourceManager resourceManager, Output output);

    MapCodec<? extends SpriteSource> codec();

    interface Output {
        void add(Identifier id, DiscardableLoader loader);

        default void add(Identifier id, Resource resource) {
            add(id, loader -> loader.loadSprite(id, resource));
        }
    }

    /** Makes a sprite's contents when the atlas stitches; null leaves the sprite out. */
    @FunctionalInterface
    interface DiscardableLoader {
        SpriteContents get(SpriteResourceLoader loader);
    }
}
