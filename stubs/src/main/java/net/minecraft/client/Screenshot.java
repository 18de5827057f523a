// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.renderpearl.api.textures.GpuTexture;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import net.minecraft.network.chat.Component;

/** Saves a render target's colour texture (RGBA8) as a PNG in the screenshots folder. */
public final class Screenshot {
    private Screenshot() {
    }

    public static void grab(File gameDir, String name, RenderTarget target, int downscale, Consumer<Component> callback) {
        GpuTexture texture = target == null ? null : target.getColorTexture();
        if (texture == null) {
            callback.accept(Component.literal("Couldn't save screenshot: no render target"));
            return;
        }
        int w = texture.getWidth(0) / downscale;
        int h = texture.getHeight(0) / downscale;
        ByteBuffer bytes = texture.bytes(0);
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i = texture.offset(0, 0, x * downscale, y * downscale);
                int r = bytes.get(i) & 0xFF, g = bytes.get(i + 1) & 0xFF, b = bytes.get(i + 2) & 0xFF, a = bytes.get(i + 3) & 0xFF;
                image.setRGB(x, y, a << 24 | r << 16 | g << 8 | b);
            }
        }
        // The name is used as given, while the game, given a null name, makes one from the current
        // time.
        File file = new File(new File(gameDir, "screenshots"), name);
        try {
            file.getParentFile().mkdirs();
            ImageIO.write(image, "png", file);
            callback.accept(Component.literal("Saved screenshot as " + file.getName()));
        } catch (IOException e) {
            callback.accept(Component.literal("Couldn't save screenshot: " + e.getMessage()));
        }
    }
}
