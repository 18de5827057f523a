package dev.galnefen.client.settings;

import java.util.Locale;

import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;

/** A continuous tuning slider for one {@link Setting}, snapped to {@link Setting#step()} with a
 *  stickiness band around the default. */
final class TuneSlider extends AbstractSliderButton {
    private final Setting s;
    private float current;

    TuneSlider(int x, int y, int w, int h, Setting s) {
        this(x, y, w, h, s, null);
    }

    /** Blocked rows fold their reason into the tooltip; the caller disables them. */
    TuneSlider(int x, int y, int w, int h, Setting s, String blockedBy) {
        super(x, y, w, h, Component.empty(), 0.0);
        this.s = s;
        // Starts from the stored value, not the snapped one, so an off-grid value is shown as is
        // until the slider moves.
        this.current = SettingsAccess.get(s);
        this.value = toSlider(current);
        setTooltip(Tooltip.create(Component.literal(s.tooltip()
                + "\nDefault: " + fmt(SettingsAccess.defaultOf(s))
                + (blockedBy != null ? "\n" + blockedBy : ""))));
        // Set on the command line this session: the settings screen cannot move it, so build
        // disabled rather than offering a control that does nothing.
        if (GalneFenConfig.isPinned(s.key())) active = false;
        updateMessage();
    }

    private double toSlider(float v) {
        // Maps min..max onto 0..1, clamping values outside the range; min must differ from max or
        // the division is undefined.
        return Math.max(0.0, Math.min(1.0, (double) (v - s.min()) / (s.max() - s.min())));
    }

    private float fromSlider(double t) {
        float raw = (float) (s.min() + t * (s.max() - s.min()));
        // Snaps to step counted from min: with min 0, step 0.25 and raw 0.6 the result is 0.5.
        float snapped = s.min() + Math.round((raw - s.min()) / s.step()) * s.step();
        float def = SettingsAccess.defaultOf(s);
        // Within half a step of the default the default wins, so a default off the step grid can
        // still be reached by dragging.
        if (Math.abs(snapped - def) <= s.step() * 0.5f) snapped = def; // sticky default
        // Clamped last, since snapping up from the top can go past max.
        return Math.max(s.min(), Math.min(s.max(), snapped));
    }

    String fmt(float v) {
        // These two keys format with their own units before the generic rules.
        if (s.key().equals("settingsOpacity")) return Math.round(v) + "%";
        if (s.key().equals("exposureComp")) return String.format(Locale.ROOT, "%+.2f EV", v);
        if (s.isInteger()) return Integer.toString(Math.round(v));
        // Decimal places follow the step: 0.1 or more shows one, 0.01 or more two, finer three.
        if (s.step() >= 0.1f) return String.format(Locale.ROOT, "%.1f", v);
        if (s.step() >= 0.01f) return String.format(Locale.ROOT, "%.2f", v);
        return String.format(Locale.ROOT, "%.3f", v);
    }

    @Override
    protected void updateMessage() {
        String locked = GalneFenConfig.isPinned(s.key()) ? " (set on the command line)" : "";
        setMessage(Component.literal(s.label() + ": " + fmt(current) + locked));
    }

    @Override
    protected void applyValue() {
        // The slider only feeds values through fromSlider, so stored values always land on the
        // grid, the default, or a bound.
        current = fromSlider(this.value);
        SettingsAccess.set(s, current);
    }
}
