package dev.galnefen.client.settings;

import dev.galnefen.client.gpu.GalneFenPipelines;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.layouts.LinearLayout;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The Advanced page: every tune key with its default and current value, filterable by key.
 * Keys pinned from the command line are shown read-only for the session.
 */
public final class GalneFenAdvancedScreen extends GalneFenSubScreen {
    /** Kept across reopens of the page for the rest of the session. */
    private static String filter = "";

    private EditBox search;
    /** Set when typing in the search box triggered a rebuild, so focus returns to it. */
    private boolean refocusSearch;

    public GalneFenAdvancedScreen(Screen parent) {
        super(parent, Component.literal("Rockstar Shaders: " + Setting.Category.ADVANCED.title));
    }

    @Override
    protected void addTitle() {
        // The key filter sits in the header, below the title.
        LinearLayout header = layout.addToHeader(LinearLayout.vertical().spacing(4));
        header.defaultCellSetting().alignHorizontallyCenter();
        header.addChild(new StringWidget(getTitle(), font));
        layout.setHeaderHeight(44);
        search = header.addChild(new FadingEditBox(font, 0, 0, 200, 20, Component.literal("search")));
        search.setHint(Component.literal("filter by key..."));
        search.setMaxLength(64);
        search.setValue(filter);
        search.setResponder(text -> {
            // The responder also fires on setValue during construction; the equality test stops
            // that from causing a rebuild loop.
            if (!text.equals(filter)) {
                filter = text;
                refocusSearch = true;
                // Rebuilding replaces the widgets, so focus must be restored afterwards by
                // rebuildWidgets.
                rebuildWidgets();
            }
        });
    }

    @Override
    protected void rebuildWidgets() {
        // Clear the layout before the base rebuild, then return focus to the search box when
        // the rebuild came from typing in it.
        layout.removeChildren();
        super.rebuildWidgets();
        if (refocusSearch && search != null) {
            setInitialFocus(search);
            refocusSearch = false;
        }
    }

    @Override
    protected void init() {
        super.init();
        // A reopen with a persisted filter keeps the caret ready for more typing.
        if (search != null && !filter.isEmpty()) setInitialFocus(search);
    }

    @Override
    protected void addOptions() {
        addSeeThroughRow();
        String needle = filter.toLowerCase(Locale.ROOT).trim();
        List<AbstractWidget> row = new ArrayList<>();
        int shown = 0;
        int hiddenDev = 0;
        for (Map.Entry<String, Float> entry : GalneFenPipelines.tuneDefaults().entrySet()) {
            String key = entry.getKey();
            if (!needle.isEmpty() && !key.toLowerCase(Locale.ROOT).contains(needle)) continue;
            // Developer keys are only counted unless SHOW_DEV is set.
            if (!GalneFenConfig.SHOW_DEV && GalneFenConfig.isDevKey(key)) {
                hiddenDev++;
                continue;
            }
            float dflt = entry.getValue();
            float value = GalneFenPipelines.tuneValue(key);
            // Exact float comparison; any difference at all shows the asterisk.
            boolean modified = value != dflt;
            boolean pinned = GalneFenConfig.isPinned(key);

            Button reset = Button.builder(Component.literal((modified ? "* " : "") + key), b -> {
                // Pinned keys are command-line values, so clicking does nothing and the widgets
                // stay as they are.
                if (!pinned) {
                    SettingsAccess.setTune(key, dflt, true);
                    rebuildWidgets();
                }
            }).tooltip(Tooltip.create(Component.literal("Default " + fmt(dflt)
                    + (modified ? ", now " + fmt(value) : "")
                    + (pinned ? "\nSet on the command line for this session." : "\nClick to reset to the default."))))
                    .size(150, 20).build();
            FadingEditBox box = new FadingEditBox(font, 0, 0, 150, 20, Component.literal(key));
            box.setValue(fmt(value));
            box.setMaxLength(16);
            box.setEditable(!pinned);
            // Commit on every change; text that does not parse or is out of range is ignored.
            box.setResponder(text -> {
                try {
                    float parsed = Float.parseFloat(text.trim());
                    // The bound rejects infinities and values whose magnitude exceeds one million
                    // before they are stored.
                    if (Float.isFinite(parsed) && Math.abs(parsed) <= 1_000_000f) {
                        SettingsAccess.setTune(key, parsed, true);
                    }
                } catch (NumberFormatException ignored) {
                    // Mid-typing garbage ("-", "1e", "") is rejected, not applied.
                }
            });
            row.add(reset);
            row.add(box);
            shown++;
        }
        if (shown == 0) {
            row.add(Button.builder(Component.literal("No tune matches \"" + filter + "\""), b -> {
            }).size(310, 20).build());
        }
        if (hiddenDev > 0) {
            Button hint = Button.builder(Component.literal(hiddenDev + " developer key"
                            + (hiddenDev == 1 ? "" : "s") + " hidden"), b -> {
                    })
                    .tooltip(Tooltip.create(Component.literal(
                            "Debug views and freezes. Start with -Dgalnefen.dev=true to list them.")))
                    .size(310, 20).build();
            hint.active = false;
            row.add(hint);
        }
        list.addSmall(row);
    }

    /** Formats a tune value: whole numbers below 1e7 without a fraction, everything else with
     *  up to four decimals and trailing zeros removed. */
    static String fmt(float v) {
        // Whole numbers print without a fraction, e.g. 3.0 gives "3"; the 1e7 bound keeps the int
        // cast exact.
        if (v == Math.rint(v) && Math.abs(v) < 1e7f) return Integer.toString((int) v);
        String s = String.format(Locale.ROOT, "%.4f", v);
        while (s.endsWith("0")) s = s.substring(0, s.length() - 1);
        return s;
    }

    @Override
    protected void addFooter() {
        LinearLayout footer = layout.addToFooter(LinearLayout.horizontal().spacing(8));
        footer.addChild(Button.builder(Component.literal("Clear all overrides"), b -> {
            SettingsAccess.resetAllTunes();
            rebuildWidgets();
        }).width(130).build());
        footer.addChild(applyButton());
        footer.addChild(Button.builder(Component.literal("Done"), b -> onClose()).width(100).build());
    }
}
