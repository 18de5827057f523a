// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.client.renderer.texture.atlas;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.InputStream;

import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.resources.metadata.animation.FrameSize;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Reads a sprite's PNG; the whole image is one frame. */
public class SpriteResourceLoader {
    private static final Logger LOG = LoggerFactory.getLogger("SpriteResourceLoader");

    /**
     * Unlike the game, this stub reads no animation metadata.
     */
    public SpriteContents loadSprite(Identifier id, Resource resource) {
        try (InputStream in = resource.open()) {
            NativeImage image = NativeImage.read(in);
            return new SpriteContents(id, new FrameSize(image.getWidth(), image.getHeight()), image);
        } catch (Exception e) {
            LOG.warn("Could not load sprite {}: {}", id, e.toString());
            return null;
        }
    }
}
