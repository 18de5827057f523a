// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.client.gui;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.resources.Identifier;

/** What one frame of the GUI draws, kept in drawing order so that it can be printed. */
public class GuiGraphicsExtractor {
    private final int guiWidth;
    private final int guiHeight;
    private final List<Drawn> drawn = new ArrayList<>();

    public GuiGraphicsExtractor(int guiWidth, int guiHeight) {
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
    }

    public int guiWidth() {
        return guiWidth;
    }

    public int guiHeight() {
        return guiHeight;
    }

    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        if ((color >>> 24) != 0) drawn.add(new Drawn("text", x, y, font.width(text), font.lineHeight, text));
    }

    public void fill(int x0, int y0, int x1, int y1, int color) {
        drawn.add(new Drawn("fill", x0, y0, x1 - x0, y1 - y0, String.format("#%08X", color)));
    }

    public void outline(int x, int y, int w, int h, int color) {
        drawn.add(new Drawn("outline", x, y, w, h, String.format("#%08X", color)));
    }

    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int x, int y, int w, int h, int color) {
        drawn.add(new Drawn("sprite", x, y, w, h, sprite.toString()));
    }

    /** A widget draws itself as its kind, label, value and state. */
    public void widget(AbstractWidget w) {
        String label = w.getMessage().getString();
        if (w instanceof EditBox box) label = (label.isEmpty() ? "" : label + " = ") + "[" + box.getValue() + "]";
        String state = (w.active ? "" : " (inactive)") + (w.isFocused() ? " (focused)" : "")
                + (w.getAlpha() < 1F ? String.format(" (alpha %.2f)", w.getAlpha()) : "");
        drawn.add(new Drawn(kind(w), w.getX(), w.getY(), w.getWidth(), w.getHeight(), label + state));
    }

    /** A tooltip, a toast or another overlay line. */
    public void note(String kind, int x, int y, String text) {
        drawn.add(new Drawn(kind, x, y, 0, 0, text));
    }

    public List<Drawn> drawn() {
        return drawn;
    }

    /** The frame as text: everything but fills, outlines and sprites. */
    public List<String> lines() {
        List<String> out = new ArrayList<>();
        for (Drawn d : drawn) {
            if (!d.kind().equals("fill") && !d.kind().equals("outline") && !d.kind().equals("sprite")) out.add(d.toString());
        }
        return out;
    }

    private static String kind(AbstractWidget w) {
        Class<?> c = w.getClass();
        while (c.isAnonymousClass() || !c.getName().startsWith("net.minecraft.")) c = c.getSuperclass();
        return c.getSimpleName();
    }

    public record Drawn(String kind, int x, int y, int w, int h, String text) {
        @Override
        public String toString() {
            return String.format("%-12s %4d,%-4d %s", kind, x, y, text.replace("\n", " / "));
        }
    }
}
