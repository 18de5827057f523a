// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.client.resources.model.sprite;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;

public final class Material {
    private Material() {
    }

    /** A material resolved to its atlas sprite. */
    public record Baked(TextureAtlasSprite sprite) {
    }
}
