// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package com.mojang.blaze3d.platform;

/** The game window: its size in pixels and the GUI scale (GUI coordinates are pixels divided by it). */
public final class Window {
    /**
     * A fixed value here; the game's handle is the GLFW window pointer.
     */
    private final long handle = 1L;
    private final int width;
    private final int height;
    private final int guiScale;

    public Window(int width, int height, int guiScale) {
        this.width = width;
        this.height = height;
        this.guiScale = guiScale;
    }

    public long handle() {
        return handle;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getGuiScale() {
        return guiScale;
    }

    public int getGuiScaledWidth() {
        return width / guiScale;
    }

    public int getGuiScaledHeight() {
        return height / guiScale;
    }

    public float getPixelDensity() {
        return 1.0F;
    }
}
