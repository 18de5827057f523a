// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.client.gui;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.BossHealthOverlay;
import net.minecraft.client.gui.components.ChatComponent;

/** The in-game HUD: vignette, boss bars, chat, the debug screen and the mods' HUD elements. F1 hides it. */
public class Hud {
    public float vignetteBrightness = 1.0F;
    private final Minecraft minecraft;
    private final BossHealthOverlay bossOverlay = new BossHealthOverlay();
    private final ChatComponent chat = new ChatComponent();
    private boolean hidden;

    public Hud(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void tick() {
        chat.tick();
    }

    public void extractRenderState(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        // With F1 this returns before the debug screen and the mods' HUD elements are drawn, as
        // well as the vignette, boss bars and chat.
        if (hidden) return;
        extractVignette(graphics);
        bossOverlay.extractRenderState(graphics);
        chat.extractRenderState(graphics);
        if (minecraft.debugEntries.isOverlayVisible()) minecraft.gui.debugOverlay.extractRenderState(graphics);
        HudElementRegistry.extractAll(graphics, deltaTracker);
    }

    private void extractVignette(GuiGraphicsExtractor graphics) {
        float brightness = this.vignetteBrightness;
        // A flat translucent black fill here. The game draws a vignette texture instead.
        if (brightness > 0.0F) graphics.fill(0, 0, graphics.guiWidth(), graphics.guiHeight(), (int) (brightness * 0x60) << 24);
    }

    /** Subtitles are drawn after screens; the stand-in plays no sounds, so there are none. */
    public void extractDeferredSubtitles() {
    }

    public BossHealthOverlay getBossOverlay() {
        return bossOverlay;
    }

    public ChatComponent getChat() {
        return chat;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void toggle() {
        hidden = !hidden;
    }
}
