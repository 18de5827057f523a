// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.client.gui.components.debug;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;

/** Which debug entries are on, and whether the debug screen is open. */
public class DebugScreenEntryList {
    private final Map<Identifier, DebugScreenEntryStatus> statuses = new LinkedHashMap<>();
    private boolean overlayVisible;

    public boolean isOverlayVisible() {
        return overlayVisible;
    }

    public void toggleOverlay() {
        overlayVisible = !overlayVisible;
    }

    public void setStatus(Identifier entry, DebugScreenEntryStatus status) {
        statuses.put(entry, status);
    }

    public List<Identifier> getCurrentlyEnabled() {
        List<Identifier> out = new ArrayList<>();
        statuses.forEach((id, s) -> {
            if (s == DebugScreenEntryStatus.ALWAYS_ON) out.add(id);
        });
        return out;
    }
}
