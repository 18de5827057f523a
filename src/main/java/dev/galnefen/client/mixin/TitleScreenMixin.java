package dev.galnefen.client.mixin;

import dev.galnefen.client.settings.GalneFenOptionsScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Adds the engine's settings to the title screen: a plain button beside Realms (or in a free
 * corner), with the engine's name and this release centred along the bottom.
 */
@Mixin(TitleScreen.class)
public abstract class TitleScreenMixin extends Screen {

    /** The engine's name, shown in the bottom branding line. */
    private static final String NAME = "Rockstar Shaders Rendering Engine";

    /** This release, shown after the name. */
    private static final String ALPHA = "Release 1.0";

    /** @param ignored internal */
    protected TitleScreenMixin(final Component ignored) {
        // Never called at runtime; it exists only so the mixin class compiles against Screen.
        super(ignored);
    }

    /**
     * Adds the settings button. With the title layout enabled it takes the first of a few candidate
     * spots that fits on screen and overlaps no visible widget; otherwise the bottom-left corner.
     *
     * @param ci the injection callback
     */
    @Inject(method = "init", at = @At("TAIL"), require = 0)
    private void galnefen$addButton(final CallbackInfo ci) {
        // The cast lets the button's callback hand the title screen back as the parent of the
        // options screen.
        final Screen self = (Screen) (Object) this;
        // Width and height match the button bounds used for both the overlap test and the final
        // placement.
        final int SLOT_W = 120;
        final int BTN_H = 20;
        int sx = 6;
        // Default is the bottom-left corner, used when the layout is off or no candidate fits.
        int sy = height - 48;
        // Runs at init TAIL so every vanilla widget already exists for the overlap test.
        if (TITLE_LAYOUT) {
            final int[][] homes = {
                {width / 2 + 104, height / 4 + 144},   // beside Realms
                {6, height - 48},                       // bottom-left corner
                {6, 6},                                 // top-left corner
            };
            // Candidates are tried in order; the first that fits and overlaps nothing wins. If
            // none qualifies, the bottom-left default is kept even if it overlaps.
            for (final int[] h : homes) {
                // Keeps a 4 pixel right margin; with width 320, a spot at x 264 gives 384 and is
                // rejected.
                if (h[0] + SLOT_W <= width - 4
                        && h[1] + BTN_H <= height
                        && !galnefen$hits(h[0], h[1], SLOT_W, BTN_H)) {
                    sx = h[0];
                    sy = h[1];
                    break;
                }
            }
        }
        addRenderableWidget(Button.builder(Component.literal("Rockstar Shaders"),
                b -> Minecraft.getInstance().gui.setScreen(new GalneFenOptionsScreen(self)))
                .tooltip(Tooltip.create(Component.literal(
                        "The rendering engine's settings: render distance and the extended horizon, water, sky, lighting, world pregeneration, and every tune.")))
                .bounds(sx, sy, SLOT_W, BTN_H)
                .build());
    }

    /** Collision-aware placement; {@code -Dgalnefen.titleLayout=false} turns it off. */
    @Unique
    private static final boolean TITLE_LAYOUT = !"false".equals(System.getProperty("galnefen.titleLayout"));

    /** Whether the given rectangle overlaps any visible widget on this screen. */
    @Unique
    private boolean galnefen$hits(final int x, final int y, final int w, final int h) {
        // Only visible AbstractWidgets count; other listeners and hidden widgets never block a
        // spot.
        for (final GuiEventListener c : children()) {
            // Strict comparisons, so rectangles that merely share an edge do not count as
            // overlapping.
            if (c instanceof AbstractWidget a && a.visible
                    && x < a.getX() + a.getWidth() && a.getX() < x + w
                    && y < a.getY() + a.getHeight() && a.getY() < y + h) {
                return true;
            }
        }
        return false;
    }

    /**
     * Draws the branding line, centred along the bottom edge in a dim blue-grey.
     *
     * @param graphics the GUI graphics extractor
     * @param mouseX   ignored
     * @param mouseY   ignored
     * @param partial  ignored
     * @param ci       the injection callback
     */
    @Inject(method = "extractRenderState", at = @At("TAIL"), require = 0)
    private void galnefen$drawName(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final float partial, final CallbackInfo ci) {
        // Branding is built each frame from the two constants; changing either updates the line.
        final String line = NAME + "  ·  " + ALPHA;
        final int x = width / 2 - font.width(line) / 2;
        // The line is 9 pixels tall at 22 above the bottom; when it would overlap a widget it is
        // skipped rather than moved.
        if (TITLE_LAYOUT && galnefen$hits(x, height - 22, font.width(line), 9)) {
            return;
        }
        // Colour is opaque ARGB; the last argument draws a drop shadow.
        graphics.text(font, line, x, height - 22, 0xFFB9C7D6, true);
    }
}
