// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.client;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;

/**
 * The mouse, fed in window pixels. With a screen open, buttons, drags and the wheel go to the screen; in the
 * world a click grabs the mouse, and then movement accumulates and turns the player once a frame.
 */
public class MouseHandler {
    private final Minecraft minecraft;
    private double xpos;
    private double ypos;
    private double accumulatedDX;
    private double accumulatedDY;
    private boolean isLeftPressed;
    private boolean mouseGrabbed;

    public MouseHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public double guiX() {
        return xpos / minecraft.getWindow().getGuiScale();
    }

    public double guiY() {
        return ypos / minecraft.getWindow().getGuiScale();
    }

    public void onMove(long window, double x, double y) {
        if (window != minecraft.getWindow().handle()) return;
        double dx = x - xpos;
        double dy = y - ypos;
        xpos = x;
        ypos = y;
        minecraft.getFramerateLimitTracker().onInputReceived();
        Screen screen = minecraft.gui.screen();
        int scale = minecraft.getWindow().getGuiScale();
        if (screen != null) {
            if (isLeftPressed) screen.mouseDragged(new MouseButtonEvent(guiX(), guiY(), 0, 0), dx / scale, dy / scale);
        } else if (mouseGrabbed) {
            accumulatedDX += dx;
            accumulatedDY += dy;
        }
    }

    public void onButton(long window, int button, boolean pressed) {
        if (window != minecraft.getWindow().handle()) return;
        if (button == 0) isLeftPressed = pressed;
        minecraft.getFramerateLimitTracker().onInputReceived();
        Screen screen = minecraft.gui.screen();
        MouseButtonEvent event = new MouseButtonEvent(guiX(), guiY(), button, 0);
        if (screen != null) {
            if (pressed) screen.mouseClicked(event, false);
            else screen.mouseReleased(event);
        } else if (pressed && minecraft.level != null) {
            setGrabbed(true);
        }
    }

    public void onScroll(long window, double xOffset, double yOffset) {
        if (window != minecraft.getWindow().handle()) return;
        double y = minecraft.options.discreteMouseScroll().get() ? Math.signum(yOffset) : yOffset;
        y *= minecraft.options.mouseWheelSensitivity().get();
        minecraft.getFramerateLimitTracker().onInputReceived();
        Screen screen = minecraft.gui.screen();
        // With no screen the scroll is dropped; the game changes the hotbar slot.
        if (screen != null) screen.mouseScrolled(guiX(), guiY(), xOffset, y);
    }

    /** Called once a frame: turns the player by the movement gathered since the last frame. */
    public void handleAccumulatedMovement() {
        // The time goes unused and no mouse sensitivity applies; the game scales the turn by that
        // option.
        turnPlayer(System.nanoTime() / 1e9);
    }

    private void turnPlayer(double now) {
        double dx = accumulatedDX;
        double dy = accumulatedDY;
        accumulatedDX = 0.0;
        accumulatedDY = 0.0;
        if (!mouseGrabbed || minecraft.player == null || dx == 0.0 && dy == 0.0) return;
        // 0.15 degrees a pixel
        minecraft.player.setRot(minecraft.player.getYRot() + (float) dx * 0.15F, minecraft.player.getXRot() + (float) dy * 0.15F);
    }

    public boolean isLeftPressed() {
        return isLeftPressed;
    }

    public boolean isMouseGrabbed() {
        return mouseGrabbed;
    }

    public void setGrabbed(boolean grabbed) {
        mouseGrabbed = grabbed;
    }
}
