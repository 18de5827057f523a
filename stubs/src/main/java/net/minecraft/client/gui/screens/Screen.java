// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.client.gui.screens;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.AbstractContainerEventHandler;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

/** A full-window page of widgets. The game sizes it and calls {@link #init()}; its events go to its children. */
public abstract class Screen extends AbstractContainerEventHandler {
    protected final Component title;
    protected Minecraft minecraft;
    protected Font font;
    public int width;
    public int height;
    private final List<GuiEventListener> children = new ArrayList<>();
    private final List<AbstractWidget> renderables = new ArrayList<>();

    protected Screen(Component title) {
        this.title = title;
    }

    public Component getTitle() {
        return title;
    }

    /** Called by the game when the screen is shown or the window changes size. */
    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        rebuildWidgets();
    }

    protected void init() {
    }

    protected void rebuildWidgets() {
        children.clear();
        renderables.clear();
        setFocused(null);
        init();
    }

    protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
        renderables.add(widget);
        children.add(widget);
        return widget;
    }

    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        extractBackground(graphics, mouseX, mouseY, partialTick);
        for (AbstractWidget w : List.copyOf(renderables)) w.extractRenderState(graphics, mouseX, mouseY, partialTick);
        Tooltip tip = hoveredTooltip(children, mouseX, mouseY);
        if (tip != null) graphics.note("tooltip", mouseX, mouseY, tip.message().getString());
    }

    private static Tooltip hoveredTooltip(List<? extends GuiEventListener> list, int mx, int my) {
        for (GuiEventListener c : list) {
            if (!c.isMouseOver(mx, my)) continue;
            if (c instanceof ContainerEventHandler h) {
                for (GuiEventListener row : h.children()) {
                    if (row instanceof ContainerEventHandler r) {
                        Tooltip t = hoveredTooltip(r.children(), mx, my);
                        if (t != null) return t;
                    }
                }
            }
            if (c instanceof AbstractWidget w && w.getTooltip() != null) return w.getTooltip();
        }
        return null;
    }

    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Only a flat fill, where the game draws a panorama or menu background and, in a world, a
        // blurred transparent one.
        graphics.fill(0, 0, width, height, minecraft.level == null ? 0xFF101010 : 0xA0101010);
    }

    public void tick() {
    }

    public void removed() {
    }

    public void onClose() {
        minecraft.gui.setScreen(null);
    }

    public boolean isPauseScreen() {
        return true;
    }

    public boolean isInGameUi() {
        return false;
    }

    /** The title, and below it the message wrapped to the screen, centred (alert and confirm screens). */
    void extractTitleAndMessage(GuiGraphicsExtractor graphics, Component message) {
        graphics.text(font, title.getString(), width / 2 - font.width(title) / 2, 70, 0xFFFFFFFF, true);
        int y = 90;
        for (String line : font.split(message.getString(), width - 50)) {
            graphics.text(font, line, width / 2 - font.width(line) / 2, y, 0xFFFFFFFF, true);
            y += font.lineHeight;
        }
    }

    protected void setInitialFocus(GuiEventListener listener) {
        setFocused(listener);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Escape always closes here; the game first asks shouldCloseOnEsc, and its keyPressed also
        // moves focus with Tab and the arrow keys, which this stub does not.
        if (event.key() == InputConstants.KEY_ESCAPE) {
            onClose();
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public List<? extends GuiEventListener> children() {
        return children;
    }
}
