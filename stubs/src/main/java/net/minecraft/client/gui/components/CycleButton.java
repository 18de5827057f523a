// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.client.gui.components;

import java.util.List;
import java.util.function.Function;

import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.network.chat.Component;

/** A button that steps through a list of values on each press and shows "name: value". */
public class CycleButton<T> extends AbstractButton {
    private static final int SHIFT = 1;

    private final Component name;
    private final List<T> values;
    private final Function<T, Component> valueText;
    private final Function<T, Tooltip> tooltips;
    private final OnValueChange<T> onValueChange;
    private T value;

    CycleButton(int x, int y, int width, int height, Component name, List<T> values, T value,
            Function<T, Component> valueText, Function<T, Tooltip> tooltips, OnValueChange<T> onValueChange) {
        super(x, y, width, height, name);
        this.name = name;
        this.values = values;
        this.valueText = valueText;
        this.tooltips = tooltips;
        this.onValueChange = onValueChange;
        show(value);
    }

    public static <T> Builder<T> builder(Function<T, Component> valueText, T initial) {
        return new Builder<>(valueText, initial);
    }

    public static Builder<Boolean> onOffBuilder(boolean initial) {
        // The labels are fixed English literals here, where the game uses its translated on and
        // off texts.
        return new Builder<Boolean>(on -> Component.literal(on ? "ON" : "OFF"), initial).withValues(List.of(true, false));
    }

    public T getValue() {
        return value;
    }

    /** Steps to the next value (the previous one with Shift held) and reports it. */
    @Override
    public void onPress(InputWithModifiers input) {
        // Only a press cycles the value in this stub; the game's cycle button also steps back or
        // forward when the mouse wheel turns over it.
        int i = values.indexOf(value);
        int step = (input.modifiers() & SHIFT) != 0 ? -1 : 1;
        show(values.get(Math.floorMod(i + step, values.size())));
        onValueChange.onValueChange(this, value);
    }

    private void show(T v) {
        value = v;
        setMessage(Component.literal(name.getString() + ": " + valueText.apply(v).getString()));
        if (tooltips != null) setTooltip(tooltips.apply(v));
    }

    @FunctionalInterface
    public interface OnValueChange<T> {
        void onValueChange(CycleButton<T> button, T value);
    }

    public static final class Builder<T> {
        private final Function<T, Component> valueText;
        private final T initial;
        private List<T> values;
        private Function<T, Tooltip> tooltips;

        Builder(Function<T, Component> valueText, T initial) {
            this.valueText = valueText;
            this.initial = initial;
            this.values = List.of(initial);
        }

        public Builder<T> withValues(List<T> values) {
            this.values = List.copyOf(values);
            return this;
        }

        @SafeVarargs
        public final Builder<T> withValues(T... values) {
            return withValues(List.of(values));
        }

        public Builder<T> withTooltip(Function<T, Tooltip> tooltips) {
            this.tooltips = tooltips;
            return this;
        }

        public CycleButton<T> create(int x, int y, int width, int height, Component name, OnValueChange<T> onValueChange) {
            return new CycleButton<>(x, y, width, height, name, values, initial, valueText, tooltips, onValueChange);
        }
    }
}
