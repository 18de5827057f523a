// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.OptionInstance;
import net.minecraft.client.gui.layouts.HeaderAndFooterLayout;
import net.minecraft.client.gui.screens.options.OptionsSubScreen;
import net.minecraft.network.chat.Component;

/** The rows of an options screen: one wide widget, two side by side, or a header line. */
public class OptionsList extends AbstractSelectionList<OptionsList.Entry> {
    public OptionsList(Minecraft minecraft, int width, OptionsSubScreen screen) {
        super(minecraft, width, screen.layout.getContentHeight(), screen.layout.getHeaderHeight(), 25);
    }

    public void addBig(OptionInstance<?> option) {
        addEntry(new Entry(List.of(option), List.of(option.createButton(minecraft.options))));
    }

    public void addBig(AbstractWidget widget) {
        addEntry(new Entry(List.of(), List.of(widget)));
    }

    public void addSmall(OptionInstance<?>... options) {
        for (int i = 0; i < options.length; i += 2) {
            List<OptionInstance<?>> opts = new ArrayList<>(List.of(options).subList(i, Math.min(i + 2, options.length)));
            addEntry(new Entry(opts, opts.stream().map(o -> o.createButton(minecraft.options)).toList()));
        }
    }

    public void addSmall(List<AbstractWidget> widgets) {
        for (int i = 0; i < widgets.size(); i += 2) addEntry(new Entry(List.of(), widgets.subList(i, Math.min(i + 2, widgets.size()))));
    }

    public void addSmall(AbstractWidget left, AbstractWidget right) {
        addEntry(new Entry(List.of(), right == null ? List.of(left) : List.of(left, right)));
    }

    public void addHeader(Component text) {
        addEntry(new Entry(List.of(), List.of(new StringWidget(310, 20, text, minecraft.font))));
    }

    public AbstractWidget findOption(OptionInstance<?> option) {
        for (Entry e : children()) {
            AbstractWidget w = e.options.get(option);
            if (w != null) return w;
        }
        return null;
    }

    public void updateSize(int width, HeaderAndFooterLayout layout) {
        this.width = width;
        this.height = layout.getContentHeight();
        setY(layout.getHeaderHeight());
    }

    public static class Entry extends AbstractSelectionList.Entry {
        private final List<AbstractWidget> widgets;
        private final Map<OptionInstance<?>, AbstractWidget> options = new LinkedHashMap<>();

        Entry(List<OptionInstance<?>> opts, List<AbstractWidget> widgets) {
            this.widgets = List.copyOf(widgets);
            for (int i = 0; i < opts.size(); i++) options.put(opts.get(i), widgets.get(i));
        }

        @Override
        public List<AbstractWidget> children() {
            return widgets;
        }
    }
}
