/*
 * Rebuilds connected-texture data whenever the atlas is gathered. Each run resets the emissive and
 * tile caches and reloads the rules from the resource manager, then gives the atlas every tile the
 * registry lists. Tiles backed by a resource are added directly. Built-in tiles are added as
 * deferred loaders that read a base texture and synthesise the sheet only when the atlas loads
 * them.
 */
package dev.galnefen.client.packs.ctm;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.serialization.MapCodec;

import dev.galnefen.client.packs.entity.EmissiveTextures;

import java.io.InputStream;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.atlas.SpriteSource;
import net.minecraft.client.resources.metadata.animation.FrameSize;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * Sprite source which reloads the connected-texture registry and adds its tiles to the atlas.
 */
public final class CtmSpriteSource implements SpriteSource {
    /**
     * The registry must load before its tile maps are read below, since both loops take their
     * entries from it.
     */
    public void run(ResourceManager rm, Output output) {
        /* Reset cached state and reload the rules before the atlas is built. */
        EmissiveTextures.invalidate(rm);
        CtmRegistry.load(rm);
        CtmTiles.atlasChanged();
        EmissiveBlocks.atlasChanged();

        /* Tiles read directly from resources. */
        for (Map.Entry<Identifier, Identifier> t : CtmRegistry.tiles().entrySet()) {
            // A tile whose resource is missing is skipped without error.
            rm.getResource(t.getValue()).ifPresent(res -> output.add(t.getKey(), res));
        }

        /* Built-in tiles, synthesised from their base texture when the atlas loads them. */
        for (Map.Entry<Identifier, CtmRegistry.BuiltinTile> b : CtmRegistry.builtinTiles().entrySet()) {
            Identifier id = b.getKey();
            CtmRegistry.BuiltinTile tile = b.getValue();
            // The loader runs later, so it captures id, tile and rm; returning null for a missing
            // texture or any exception leaves that sprite out.
            output.add(id, (SpriteSource.DiscardableLoader) loader -> {
                Optional<Resource> source = rm.getResource(tile.texture());
                if (source.isEmpty()) return null;
                // try-with-resources closes the stream and the source strip, while the synthesised
                // sheet is handed on to SpriteContents.
                try (InputStream in = source.get().open(); NativeImage strip = NativeImage.read(in)) {
                    NativeImage sheet = CtmRegistry.synthesiseTile(strip, tile.kind(), tile.clearInterior());
                    return new SpriteContents(id, new FrameSize(sheet.getWidth(), sheet.getHeight()), sheet);
                } catch (Exception e) {
                    return null;
                }
            });
        }
    }

    public MapCodec<? extends SpriteSource> codec() {
        // Calling codec always throws, so this source cannot be encoded or decoded.
        throw new UnsupportedOperationException("Rockstar Shaders' connected-texture source is not serialisable");
    }
}
