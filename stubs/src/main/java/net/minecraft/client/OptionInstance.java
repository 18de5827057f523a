// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.client;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.network.chat.Component;

/** One option's value: a choice from a list (a cycle button) or a number in a range (a slider). */
public final class OptionInstance<T> {
    final String key;
    private final String caption;
    private final List<T> values;
    private final double min;
    private final double max;
    private T value;

    OptionInstance(String key, String caption, T initial, List<T> values, double min, double max) {
        this.key = key;
        this.caption = caption;
        this.values = values;
        this.min = min;
        this.max = max;
        this.value = initial;
    }

    public T get() {
        return value;
    }

    @SuppressWarnings("unchecked")
    public void set(T v) {
        // Out-of-range numbers are clamped here, while the game rejects such a value, logs an
        // error and falls back to the option's initial value.
        if (v instanceof Integer i) v = (T) (Integer) (int) Math.clamp(i, min, max);
        else if (v instanceof Double d) v = (T) (Double) Math.clamp(d, min, max);
        value = v;
    }

    String text(T v) {
        if (v instanceof Boolean b) return b ? "ON" : "OFF";
        if (v instanceof Double d) return String.format(Locale.ROOT, "%.2f", d);
        return v instanceof Enum<?> e ? e.name().charAt(0) + e.name().substring(1).toLowerCase(Locale.ROOT) : String.valueOf(v);
    }

    String serialize() {
        return value instanceof Enum<?> e ? e.name().toLowerCase(Locale.ROOT) : String.valueOf(value);
    }

    @SuppressWarnings("unchecked")
    void deserialize(String s) {
        try {
            if (value instanceof Boolean) set((T) Boolean.valueOf(s));
            else if (value instanceof Integer) set((T) Integer.valueOf(s));
            else if (value instanceof Double) set((T) Double.valueOf(s));
            else for (T v : values) if (v instanceof Enum<?> e && e.name().equalsIgnoreCase(s)) set(v);
        } catch (NumberFormatException ignored) {
            // an unreadable line keeps the current value
        }
    }

    public AbstractWidget createButton(Options options) {
        Component name = Component.literal(caption);
        if (values != null) {
            return CycleButton.builder((T v) -> Component.literal(text(v)), value).withValues(values)
                    .create(0, 0, 150, 20, name, (b, v) -> set(v));
        }
        return new AbstractSliderButton(0, 0, 150, 20, name, (((Number) value).doubleValue() - min) / (max - min)) {
            {
                updateMessage();
            }

            @Override
            protected void updateMessage() {
                setMessage(Component.literal(caption + ": " + text(get())));
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void applyValue() {
                double v = min + this.value * (max - min);
                set((T) (OptionInstance.this.value instanceof Integer ? (Object) (int) Math.round(v) : (Object) v));
            }
        };
    }
}
