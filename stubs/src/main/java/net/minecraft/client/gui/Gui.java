// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.client.gui;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.DebugScreenOverlay;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;

/** The game's GUI: the open screen (or none), the HUD below it, the toasts above it. */
public class Gui {
    public final Hud hud;
    public final DebugScreenOverlay debugOverlay = new DebugScreenOverlay();
    private final ToastManager toastManager = new ToastManager();
    private final Minecraft minecraft;
    private Screen screen;
    private Overlay overlay;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
        this.hud = new Hud(minecraft);
    }

    public Screen screen() {
        return screen;
    }

    public Overlay overlay() {
        return overlay;
    }

    public ToastManager toastManager() {
        return toastManager;
    }

    /** Closes the open screen and shows another; with no world open, "none" is the title screen. */
    public void setScreen(Screen next) {
        if (next == null && minecraft.level == null) next = new TitleScreen();
        Screen old = screen;
        if (old != null) old.removed();
        screen = next;
        if (next != null) next.init(minecraft, minecraft.getWindow().getGuiScaledWidth(), minecraft.getWindow().getGuiScaledHeight());
        minecraft.mouseHandler.setGrabbed(screen == null && minecraft.level != null);
    }

    public void tick() {
        if (screen != null) screen.tick();
        hud.tick();
        toastManager.tick();
    }

    public void extractRenderState(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker, int mouseX, int mouseY) {
        if (minecraft.level != null) hud.extractRenderState(graphics, deltaTracker);
        if (screen != null) screen.extractRenderState(graphics, mouseX, mouseY, deltaTracker.getGameTimeDeltaPartialTick(false));
        toastManager.extractRenderState(graphics);
    }
}
