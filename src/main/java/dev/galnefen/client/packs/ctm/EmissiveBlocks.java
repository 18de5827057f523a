package dev.galnefen.client.packs.ctm;

import dev.galnefen.client.packs.entity.EmissiveTextures;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.client.renderer.v1.mesh.MutableQuadView;
import net.fabricmc.fabric.api.client.renderer.v1.mesh.QuadEmitter;
import net.fabricmc.fabric.api.client.renderer.v1.mesh.QuadView;
import net.fabricmc.fabric.api.util.TriState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.data.AtlasIds;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * Emissive textures for blocks: when a block sprite has a sibling sprite named {@code <spritePath><suffix>}
 * in the block atlas, the quad is re-emitted onto the same mesh with the sibling's UVs, full-bright and
 * untinted.
 */
final class EmissiveBlocks {

    /** Full-bright lightmap value given to emissive quads. */
    static final int TAG_LIGHT = 0x00FF00FF;

    private EmissiveBlocks() {}

    /** Resolved once per sprite: the emissive partner atlas sprite, or absent when there is none. */
    private static final Map<TextureAtlasSprite, Optional<TextureAtlasSprite>> SPRITES = new ConcurrentHashMap<>();
    private static volatile TextureAtlas atlas;

    /** Cleared with the block atlas: both the sprites and the textures under them just replaced their contents. */
    static void atlasChanged() {
        // Both caches hang on the suffix and the atlas, so a stale entry would point at a sprite
        // from the previous atlas build.
        SPRITES.clear();
        SIBLINGS.clear();
        // Nulled so the next record call fetches the rebuilt block atlas instead of keeping the
        // old instance.
        atlas = null;
    }

    /** The resource location of the emissive sibling texture of {@code id}, or null when no suffix is configured. */
    static Identifier siblingResource(Identifier id) {
        String suffix = EmissiveTextures.suffix();
        if (suffix == null) return null;
        String path = id.getPath();
        // Regular textures live at `textures/<path>.png`; OptiFine paths are taken from the pack root.
        String file = path.startsWith("optifine/") ? path + suffix + ".png"
                : "textures/" + path + suffix + ".png";
        return Identifier.tryBuild(id.getNamespace(), file);
    }

    /** @return whether the given resource manager carries the sibling texture for {@code id} */
    static boolean hasSibling(ResourceManager vanilla, Identifier id) {
        // Cached per texture id, so a reload of the resource manager must clear SIBLINGS or old
        // answers survive.
        return SIBLINGS.computeIfAbsent(id, key -> {
            Identifier sibling = siblingResource(key);
            return sibling != null && vanilla.getResource(sibling).isPresent();
        });
    }

    private static final Map<Identifier, Boolean> SIBLINGS = new ConcurrentHashMap<>();

    /**
     * Emits an emissive twin for {@code src} when its base sprite has one, copying {@code src} into
     * {@code dst} first.
     */
    static void record(QuadView src, QuadEmitter dst) {
        TextureAtlas blocks = atlas;
        if (blocks == null) {
            // Looked up lazily on first use after a change, because the atlas may not exist yet
            // when the class is first touched.
            atlas = blocks = Minecraft.getInstance().getAtlasManager().getAtlasOrThrow(AtlasIds.BLOCKS);
        }

        TextureAtlasSprite sprite = blocks.spriteFinder().find(src);
        if (sprite == null) return;
        // Copied to an effectively final local so the lambda can read it; the field itself may be
        // reset concurrently.
        TextureAtlas atlas = blocks;
        TextureAtlasSprite emissive = SPRITES.computeIfAbsent(sprite, base -> {
            String suffix = EmissiveTextures.suffix();
            if (suffix == null) return Optional.empty();
            Identifier name = base.contents().name();
            // The partner is another atlas sprite name, so no "textures/" prefix or ".png" here,
            // unlike siblingResource.
            Identifier partner = Identifier.tryBuild(name.getNamespace(), name.getPath() + suffix);
            if (partner == null) return Optional.empty();
            TextureAtlasSprite found = atlas.getSprite(partner);
            // Asking for a missing sprite answers with the missing-texture sprite, never absent: a sibling-less
            // base block would otherwise "emit" the missing-texture pattern.
            return found == atlas.missingSprite() ? Optional.empty() : Optional.of(found);
        }).orElse(null);
        if (emissive == null) return;

        // The copy must come before remap, which reads the vertex UVs already in dst.
        dst.copyFrom(src);
        remap(dst, sprite, emissive);

        // Full-bright and untinted.
        for (int v = 0; v < 4; v++) {
            dst.lightmap(v, TAG_LIGHT);
            dst.color(v, 0xFFFFFFFF);
        }
        // Minus one disables tinting, so biome colors do not darken the emissive pixels.
        dst.tintIndex(-1);
        // Drawn in the cutout layer: alpha-clipped, so the sibling's transparent pixels are not drawn.
        dst.chunkLayer(ChunkSectionLayer.CUTOUT);
        // Off so ambient occlusion does not shade a quad that is meant to be full-bright.
        dst.ambientOcclusion(TriState.FALSE);
        dst.emit();
    }

    /** Re-points all four vertices from the base sprite's UV rect onto the sibling's, proportionally. */
    private static void remap(MutableQuadView quad, TextureAtlasSprite from, TextureAtlasSprite to) {
        // The floor of 1.0e-9 avoids dividing by zero for a degenerate sprite. Example: a base 0.0
        // to 0.1 wide and a twin 0.5 to 0.6 give su 1, and u 0.05 maps to 0.55.
        float su = (to.getU1() - to.getU0()) / Math.max(from.getU1() - from.getU0(), 1.0e-9f);
        float sv = (to.getV1() - to.getV0()) / Math.max(from.getV1() - from.getV0(), 1.0e-9f);
        for (int v = 0; v < 4; v++) {
            quad.uv(v,
                    to.getU0() + (quad.u(v) - from.getU0()) * su,
                    to.getV0() + (quad.v(v) - from.getV0()) * sv);
        }
    }
}
