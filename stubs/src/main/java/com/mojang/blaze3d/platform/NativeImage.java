// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import javax.imageio.ImageIO;

/** An RGBA image read from a PNG; its pixels are ARGB ints, and {@link #getPixelsABGR} gives them as ABGR (alpha high, red low). */
public class NativeImage implements AutoCloseable {
    private final int width, height;
    private final int[] pixels;

    public NativeImage(int width, int height, boolean zeroed) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public static NativeImage read(InputStream in) throws IOException {
        BufferedImage img = ImageIO.read(in);
        if (img == null) throw new IOException("not an image");
        NativeImage out = new NativeImage(img.getWidth(), img.getHeight(), false);
        for (int y = 0; y < out.height; y++) {
            for (int x = 0; x < out.width; x++) {
                out.pixels[y * out.width + x] = img.getRGB(x, y);
            }
        }
        return out;
    }

    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public int getPixel(int x, int y) { return pixels[y * width + x]; }
    public void setPixel(int x, int y, int argb) { pixels[y * width + x] = argb; }

    public int[] getPixelsABGR() {
        int[] out = new int[pixels.length];
        for (int i = 0; i < out.length; i++) out[i] = pixels[i] & 0xFF00FF00 | (pixels[i] >>> 16) & 0xFF | (pixels[i] & 0xFF) << 16;
        return out;
    }

    /**
     * Frees nothing here; the game's image holds off-heap memory that close releases.
     */
    @Override
    public void close() {}
}
