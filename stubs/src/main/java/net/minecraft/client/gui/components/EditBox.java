// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.client.gui.components;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

/** A one-line text field: typed characters go in at the end while it has focus, Backspace takes one out. */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private boolean isEditable = true;
    private Consumer<String> responder;
    private Component hint;
    private int textColor = 0xE0E0E0;
    private int textColorUneditable = 0x707070;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        if (responder != null) responder.accept(value);
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) setValue(value);
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public void setEditable(boolean editable) {
        this.isEditable = editable;
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public boolean isBordered() {
        // Always true in this stub; the game's box keeps a bordered flag that can be turned off.
        return true;
    }

    public void setTextColor(int color) {
        this.textColor = color;
    }

    public void setTextColorUneditable(int color) {
        this.textColorUneditable = color;
    }

    public boolean canConsumeInput() {
        return visible && isFocused() && isEditable;
    }

    @Override
    public boolean charTyped(int codePoint) {
        if (!canConsumeInput()) return false;
        // Characters always go on the end here, with no check on which ones may be typed; the
        // game's box inserts at its cursor and drops characters not allowed in chat.
        if (value.length() < maxLength) setValue(value + Character.toString(codePoint));
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!canConsumeInput()) return false;
        // Backspace only ever removes the last character in this stub, because the box keeps no
        // cursor or selection as the game's box does.
        if (event.key() == InputConstants.KEY_BACKSPACE && !value.isEmpty()) setValue(value.substring(0, value.length() - 1));
        return event.key() != InputConstants.KEY_ESCAPE;
    }

    @Override
    public void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.widget(this);
        if (value.isEmpty() && hint != null && !isFocused()) graphics.text(font, hint.getString(), getX() + 4, getY() + (height - 8) / 2, 0xFF707070, false);
    }
}
