// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/** The chat lines at the bottom left; a line shows for 200 ticks after it arrives. */
public class ChatComponent {
    private final List<Component> lines = new ArrayList<>();
    private final List<Integer> addedAt = new ArrayList<>();
    private int ticks;

    public static double getHeight(double scale) {
        return Math.floor(scale * 160.0 + 20.0);
    }

    public void addMessage(Component message) {
        // Lines are never dropped here. The game keeps only the most recent 100.
        lines.add(message);
        addedAt.add(ticks);
    }

    public void tick() {
        ticks++;
    }

    public void extractRenderState(GuiGraphicsExtractor graphics) {
        int y = graphics.guiHeight() - 40;
        for (int i = lines.size() - 1; i >= 0 && ticks - addedAt.get(i) < 200; i--) {
            y -= 9;
            graphics.note("chat", 2, y, lines.get(i).getString());
        }
    }
}
