// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.events.AbstractContainerEventHandler;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/** A scrolling column of rows; only the rows inside its box are drawn and take clicks. */
public abstract class AbstractSelectionList<E extends AbstractSelectionList.Entry> extends AbstractWidget implements ContainerEventHandler {
    protected final Minecraft minecraft;
    protected final int itemHeight;
    private final List<E> entries = new ArrayList<>();
    private double scrollAmount;
    private GuiEventListener focused;
    private boolean dragging;

    public AbstractSelectionList(Minecraft minecraft, int width, int height, int y, int itemHeight) {
        super(0, y, width, height, Component.empty());
        this.minecraft = minecraft;
        this.itemHeight = itemHeight;
    }

    protected int addEntry(E entry) {
        entries.add(entry);
        positionRows();
        return entries.size() - 1;
    }

    @Override
    public List<E> children() {
        return entries;
    }

    private int maxScroll() {
        return Math.max(0, entries.size() * itemHeight + 8 - height);
    }

    private int rowTop(int i) {
        return getY() + 4 + i * itemHeight - (int) scrollAmount;
    }

    /** Places every row at the current scroll, so that its widgets are where a click finds them. */
    private void positionRows() {
        for (int i = 0; i < entries.size(); i++) entries.get(i).place(getX() + width / 2, rowTop(i));
    }

    /** The rows wholly inside the box. */
    private List<E> visibleRows() {
        List<E> out = new ArrayList<>();
        for (int i = 0; i < entries.size(); i++) {
            // Only rows wholly inside the box are drawn and take clicks in this stub; the game
            // clips rows that are partly in view rather than leaving them out.
            if (rowTop(i) >= getY() && rowTop(i) + itemHeight - 4 <= getY() + height) out.add(entries.get(i));
        }
        return out;
    }

    @Override
    public void setX(int x) {
        super.setX(x);
        positionRows();
    }

    @Override
    public void setY(int y) {
        super.setY(y);
        positionRows();
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // No scrollbar is drawn here, while the game's list shows one when its rows overflow the
        // box.
        extractListBackground(graphics);
        for (E row : visibleRows()) {
            for (AbstractWidget w : row.children()) w.extractRenderState(graphics, mouseX, mouseY, partialTick);
        }
        extractListSeparators(graphics);
    }

    protected void extractListBackground(GuiGraphicsExtractor graphics) {
        graphics.fill(getX(), getY(), getX() + width, getY() + height, 0x80000000);
    }

    protected void extractListSeparators(GuiGraphicsExtractor graphics) {
        graphics.fill(getX(), getY() - 1, getX() + width, getY(), 0xFF7F7F7F);
        graphics.fill(getX(), getY() + height, getX() + width, getY() + height + 1, 0xFF7F7F7F);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (!visible || !isMouseOver(event.x(), event.y())) return false;
        for (E row : visibleRows()) {
            if (row.mouseClicked(event, doubleClick)) {
                setFocused(row);
                setDragging(true);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        return ContainerEventHandler.super.mouseReleased(event);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        return ContainerEventHandler.super.mouseDragged(event, dx, dy);
    }

    @Override
    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        scrollAmount = Math.clamp(scrollAmount - scrollY * itemHeight / 2.0, 0, maxScroll());
        positionRows();
        return true;
    }

    @Override
    public GuiEventListener getFocused() {
        return focused;
    }

    @Override
    public void setFocused(GuiEventListener child) {
        if (focused != null && focused != child) focused.setFocused(false);
        focused = child;
        if (child != null) child.setFocused(true);
    }

    @Override
    public void setFocused(boolean focused) {
        super.setFocused(focused);
        if (!focused) setFocused(null);
    }

    @Override
    public boolean isDragging() {
        return dragging;
    }

    @Override
    public void setDragging(boolean dragging) {
        this.dragging = dragging;
    }

    /** A row: its widgets side by side, centred on the list. */
    public abstract static class Entry extends AbstractContainerEventHandler {
        private boolean isFocused;

        @Override
        public abstract List<? extends AbstractWidget> children();

        void place(int centreX, int top) {
            int total = -10;
            for (AbstractWidget w : children()) total += w.getWidth() + 10;
            int x = centreX - total / 2;
            for (AbstractWidget w : children()) {
                w.setX(x);
                w.setY(top);
                x += w.getWidth() + 10;
            }
        }

        @Override
        public void setFocused(boolean focused) {
            isFocused = focused;
            if (!focused) setFocused(null);
        }

        @Override
        public boolean isFocused() {
            return isFocused;
        }
    }
}
