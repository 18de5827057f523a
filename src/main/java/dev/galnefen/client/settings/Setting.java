package dev.galnefen.client.settings;

/**
 * One option in the settings menu: a {@link Kind#TOGGLE}, a {@link Kind#SLIDER} or a
 * {@link Kind#CHOICE}.
 */
public record Setting(
        String key,
        Setting.Category category,
        Setting.Kind kind,
        Setting.Scope scope,
        String label,
        String tooltip,
        float def,
        float min,
        float max,
        // Slider step, also the snap grain.
        float step,
        // Null except for choices; parallel to choiceValues.
        String[] choiceLabels,
        float[] choiceValues) {

    /** Settings menu tabs, each with its title. */
    public enum Category {
        /**
         * Declaration order is the tab order; each title is the text on the tab.
         */
        GENERAL("General"),
        DISTANCE("View Distance"),
        SKY("Sky & Clouds"),
        WATER("Water"),
        LIGHTING("Lighting & Shadows"),
        REFLECTIONS("Reflections & Materials"),
        VOLUMETRICS("Fog & Volumetrics"),
        FOLIAGE("Foliage & Weather"),
        TEXTURES("Textures & Details"),
        POST("Post-processing"),
        PERFORMANCE("Performance & Overlays"),
        ADVANCED("Advanced"),
        MENU("Menu");

        public final String title;

        Category(String title) { this.title = title; }
    }

    public enum Kind { TOGGLE, SLIDER, CHOICE }

    /** How a change takes effect. */
    public enum Scope { TUNE, PROP, FLAG }

    /**
     * Toggles are stored as 0 or 1 on a 0..1 range with step 1.
     */
    public static Setting toggle(String key, Category category, Scope scope, String label, String tooltip, boolean def) {
        return new Setting(key, category, Kind.TOGGLE, scope, label, tooltip, def ? 1f : 0f, 0f, 1f, 1f, null, null);
    }

    public static Setting slider(String key, Category category, String label, String tooltip,
            float def, float min, float max, float step) {
        // Sliders always take effect through the TUNE scope.
        return new Setting(key, category, Kind.SLIDER, Scope.TUNE, label, tooltip, def, min, max, step, null, null);
    }

    /** A discrete option: each label pairs with the value at the same index. */
    public static Setting choice(String key, Category category, Scope scope, String label, String tooltip,
            float def, String[] labels, float[] values) {
        // min, max and step stay 0 for choices; labels and values must be the same length, since
        // widgets index one by the other.
        return new Setting(key, category, Kind.CHOICE, scope, label, tooltip, def, 0f, 0f, 0f, labels, values);
    }

    /**
     * A slider counts as integer only when its step is at least 1 and its default is whole; the
     * display then rounds to an integer.
     */
    public boolean isInteger() {
        return step >= 1f && def == Math.floor(def);
    }
}
