// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.client.gui.components;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/** The boss bars along the top of the HUD, one every 19 pixels from y 12. */
public class BossHealthOverlay {
    private final Map<UUID, LerpingBossEvent> events = new LinkedHashMap<>();

    public void extractRenderState(GuiGraphicsExtractor graphics) {
        int y = 12;
        for (LerpingBossEvent e : events.values()) {
            // Only a text note here. The game draws the bar itself.
            graphics.note("boss", graphics.guiWidth() / 2 - 91, y, "boss bar");
            y += 19;
        }
    }
}
