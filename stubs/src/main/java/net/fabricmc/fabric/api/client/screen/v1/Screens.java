// Stand-in for Fabric API, written from GalneFen's callers; not Fabric's code.
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;

public final class Screens {
    private Screens() {
    }

    /** The screen's own widgets (the top-level ones; a list's rows are inside it). */
    public static List<AbstractWidget> getWidgets(Screen screen) {
        List<AbstractWidget> out = new ArrayList<>();
        for (GuiEventListener c : screen.children()) if (c instanceof AbstractWidget w) out.add(w);
        return out;
    }
}
