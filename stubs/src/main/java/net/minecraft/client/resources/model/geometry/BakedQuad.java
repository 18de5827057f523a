// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.client.resources.model.geometry;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;

/** A baked quad: 4 vertices (x, y, z and u, v each, block-local), the face it faces and its material. */
public record BakedQuad(float[] positions, float[] uvs, Direction direction, MaterialInfo materialInfo) {
    public float position(int vertex, int coord) {
        return positions[vertex * 3 + coord];
    }

    public float u(int vertex) {
        return uvs[vertex * 2];
    }

    public float v(int vertex) {
        return uvs[vertex * 2 + 1];
    }

    public record MaterialInfo(TextureAtlasSprite sprite, int tintIndex, int lightEmission) {
        public boolean isTinted() {
            return tintIndex != -1;
        }
    }
}
