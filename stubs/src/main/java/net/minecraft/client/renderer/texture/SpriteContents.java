// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.resources.metadata.animation.FrameSize;
import net.minecraft.resources.Identifier;

/** A sprite's pixels: one frame of {@code frameSize}, or a column of frames. */
public class SpriteContents {
    private final Identifier name;
    private final FrameSize frameSize;
    private final NativeImage image;

    public SpriteContents(Identifier name, FrameSize frameSize, NativeImage image) {
        this.name = name;
        this.frameSize = frameSize;
        this.image = image;
    }

    public Identifier name() {
        return name;
    }

    public int width() {
        return frameSize.width();
    }

    public int height() {
        return frameSize.height();
    }

    public NativeImage image() {
        return image;
    }

    public boolean isAnimated() {
        // Judged by image size here; the game reads animation metadata instead.
        return image.getHeight() > frameSize.height() || image.getWidth() > frameSize.width();
    }

    /** An animated sprite's frame clock. The stand-in reads no animation metadata, so no sprite has one. */
    public final class AnimationState {
        private AnimationState() {
        }
    }
}
