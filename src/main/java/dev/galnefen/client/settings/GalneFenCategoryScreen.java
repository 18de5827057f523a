package dev.galnefen.client.settings;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** One category page of the Rockstar Shaders settings: a widget for each setting in the
 *  category. */
public final class GalneFenCategoryScreen extends GalneFenSubScreen {
    private final Setting.Category category;

    public GalneFenCategoryScreen(Screen parent, Setting.Category category) {
        super(parent, Component.literal("Rockstar Shaders: " + category.title));
        this.category = category;
    }

    @Override
    protected void addOptions() {
        addSeeThroughRow();
        List<AbstractWidget> row = new ArrayList<>();
        for (Setting setting : GalneFenSettings.in(category)) {
            row.add(SettingWidgets.of(setting));
        }
        list.addSmall(row);
    }

    @Override
    public void tick() {
        super.tick();
        // Rebuild when the settings flag the page as changed.
        if (SettingsAccess.pageDirty) {
            // Cleared before the rebuild so a flag set during the rebuild is kept for the next
            // tick.
            SettingsAccess.pageDirty = false;
            rebuildWidgets();
        }
    }
}
