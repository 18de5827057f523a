// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/** The toasts in the top-right corner; each stays for its display time, counted in ticks. */
public class ToastManager {
    final List<SystemToast> toasts = new ArrayList<>();

    public void tick() {
        for (SystemToast t : toasts) t.ticksShown++;
        toasts.removeIf(t -> t.ticksShown * 50L >= t.id.displayTime);
    }

    public void extractRenderState(GuiGraphicsExtractor graphics) {
        int y = 0;
        // Unlike the game, every toast shows at once, with no queue.
        for (SystemToast t : toasts) {
            graphics.note("toast", graphics.guiWidth() - 160, y, t.title.getString() + ": " + t.message.getString());
            y += 32;
        }
    }
}
