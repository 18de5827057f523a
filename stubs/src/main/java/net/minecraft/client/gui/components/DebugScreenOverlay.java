// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.client.gui.components;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/** The debug screen (F3): frame rate from the logged frame durations, the player's facing and the view's FOV, and the enabled entries. */
public class DebugScreenOverlay {
    private final long[] frames = new long[240];
    private int frameCount;

    public void logFrameDuration(long frameDurationNs) {
        frames[frameCount++ % frames.length] = frameDurationNs;
    }

    public void extractRenderState(GuiGraphicsExtractor graphics) {
        int n = Math.min(frameCount, frames.length);
        long sum = 0;
        for (int i = 0; i < n; i++) sum += frames[i];
        int fps = sum == 0 ? 0 : (int) Math.round(n * 1e9 / sum);
        Minecraft mc = Minecraft.getInstance();
        // Only a few text lines here. The game's debug screen shows much more, including graphs.
        graphics.note("debug", 2, 2, "Minecraft stand-in (" + fps + " fps)");
        int y = 11;
        if (mc.player != null) {
            graphics.note("debug", 2, y, String.format(Locale.ROOT, "Facing %.1f / %.1f, FOV %.1f",
                    mc.player.getYRot(), mc.player.getXRot(), mc.gameRenderer.mainCamera().fov()));
            y += 9;
        }
        for (var id : mc.debugEntries.getCurrentlyEnabled()) {
            graphics.note("debug", 2, y, id.toString());
            y += 9;
        }
    }
}
