// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.client.gui.layouts;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.components.AbstractWidget;

/** A row or a column of elements with a gap between them; placing it places its children. */
public class LinearLayout implements LayoutElement {
    private final boolean horizontal;
    private final List<LayoutElement> children = new ArrayList<>();
    private final LayoutSettings defaults = new LayoutSettings();
    private int spacing;
    private int x;
    private int y;

    private LinearLayout(boolean horizontal) {
        this.horizontal = horizontal;
    }

    public static LinearLayout horizontal() {
        return new LinearLayout(true);
    }

    public static LinearLayout vertical() {
        return new LinearLayout(false);
    }

    public LinearLayout spacing(int spacing) {
        this.spacing = spacing;
        return this;
    }

    public LayoutSettings defaultCellSetting() {
        return defaults;
    }

    public <T extends LayoutElement> T addChild(T child) {
        children.add(child);
        arrange();
        return child;
    }

    private void arrange() {
        int along = 0;
        for (LayoutElement c : children) {
            if (horizontal) {
                c.setX(x + along);
                // Rows always centre children vertically; the game top-aligns a cell unless its
                // settings say otherwise.
                c.setY(y + (getHeight() - c.getHeight()) / 2);
                along += c.getWidth() + spacing;
            } else {
                // Defaults are read on each arrangement, so they reach earlier children too; the
                // game copies them into each cell when added.
                c.setX(defaults.centreHorizontally ? x + (getWidth() - c.getWidth()) / 2 : x);
                c.setY(y + along);
                along += c.getHeight() + spacing;
            }
        }
    }

    @Override
    public void setX(int x) {
        this.x = x;
        arrange();
    }

    @Override
    public void setY(int y) {
        this.y = y;
        arrange();
    }

    @Override
    public int getX() {
        return x;
    }

    @Override
    public int getY() {
        return y;
    }

    @Override
    public int getWidth() {
        int w = 0;
        for (LayoutElement c : children) w = horizontal ? w + c.getWidth() : Math.max(w, c.getWidth());
        return horizontal ? w + spacing * Math.max(0, children.size() - 1) : w;
    }

    @Override
    public int getHeight() {
        int h = 0;
        for (LayoutElement c : children) h = horizontal ? Math.max(h, c.getHeight()) : h + c.getHeight();
        return horizontal ? h : h + spacing * Math.max(0, children.size() - 1);
    }

    @Override
    public void visitWidgets(Consumer<AbstractWidget> visitor) {
        for (LayoutElement c : children) c.visitWidgets(visitor);
    }
}
