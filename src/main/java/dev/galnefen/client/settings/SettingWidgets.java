package dev.galnefen.client.settings;

import dev.galnefen.client.DynamicLights;
import dev.galnefen.client.GalneFenClient;
import dev.galnefen.client.gpu.LabPbrMaps;
import dev.galnefen.client.rt.RtSystem;
import dev.galnefen.client.rt.RtUpscale;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * What a {@link Setting} is as a widget: toggles become on/off cycle buttons, choices become
 * value cyclers, sliders become {@link TuneSlider}s, all with the tooltip. Settings pinned on the
 * command line or blocked (see {@link #blockedBy}) build disabled with the reason on the tooltip.
 */
final class SettingWidgets {
    private SettingWidgets() {}

    /**
     * Default width and height for every setting widget.
     */
    static final int W = 150;
    static final int H = 20;

    // Quality cycles downward, offering its top tier only while it is selected;
    // -Dgalnefen.settings.qualityStepDown=false keeps the declared order.
    private static final boolean QUALITY_STEP_DOWN =
            !"false".equals(System.getProperty("galnefen.settings.qualityStepDown"));

    /** Gate (-Dgalnefen.settings.shadowRowsGate=false turns it off): entity and player
     *  shadow rows grey out while the shadows they depend on are off. */
    private static final boolean SHADOW_ROWS_GATE =
            !"false".equals(System.getProperty("galnefen.settings.shadowRowsGate"));

    /** Gate (-Dgalnefen.settings.parentGate=false turns it off): rows grey out and name their
     *  parent while the parent toggle is off. Display-only, no underlying value changes. */
    private static final boolean PARENT_GATE =
            !"false".equals(System.getProperty("galnefen.settings.parentGate"));

    /** Child config key to its parent toggle's key and on-screen label (the label names the parent
     *  in the grey-row tooltip). */
    private static final Map<String, String[]> PARENTS = Map.of(
            "cloudShadowMin", new String[] {"cloudShadows", "Cloud shadows"},
            "waterSprayStrength", new String[] {"waterSpray", "Spray over falls"},
            "waterFoam", new String[] {"waterWhite", "Foam and white water"},
            "dofStrength", new String[] {"dof", "Depth of field"},
            "dofTaps", new String[] {"dof", "Depth of field"},
            "labpbrNormal", new String[] {"labpbr", "Resource pack normal and specular maps"},
            "galnefen.rt.fog", new String[] {"galnefen.rt.shadow", "Ray-traced shadows"},
            "galnefen.rt.reflect", new String[] {"galnefen.rt.shadow", "Ray-traced shadows"});

    /** Gate (-Dgalnefen.settings.rtRowsGate=false turns it off): RT rows grey out while
     *  ray tracing is unavailable. */
    private static final boolean RT_ROWS_GATE =
            !"false".equals(System.getProperty("galnefen.settings.rtRowsGate"));

    static AbstractWidget of(Setting s) {
        Component label = Component.literal(s.label());
        boolean pinned = GalneFenConfig.isPinned(s.key());
        // Worked out once at build time, so a row's grey state and reason do not change until the
        // widget is rebuilt.
        String blockedBy = blockedBy(s);
        // Defaults ride above the note and under the lock text. Sliders already show the default
        // in their own tooltip, so only toggles and choices get this line.
        String tip = tooltipOf(s)
                + (s.kind() != Setting.Kind.SLIDER ? "\nDefault: " + defaultLabel(s) : "")
                + (pinned ? "\nSet on the command line for this session; the screen cannot move it." : "")
                + (blockedBy != null ? "\n" + blockedBy : "");

        AbstractWidget w = switch (s.kind()) {
            case TOGGLE -> CycleButton.onOffBuilder(SettingsAccess.get(s) != 0f)
                    .withTooltip(v -> Tooltip.create(Component.literal(tip)))
                    .create(0, 0, W, H, label,
                            (b, on) -> SettingsAccess.set(s, on ? 1f : 0f));
            case CHOICE -> {
                List<Integer> values = new ArrayList<>();
                int current = nearestChoice(s, SettingsAccess.get(s));
                // The quality list shown is fixed to indices 4..0, so this assumes a quality
                // choice with five entries.
                if (QUALITY_STEP_DOWN && s.key().equals("quality")) {
                    // Tier 4 is offered only while it is the current pick; the rest step down from 3.
                    if (current == 4) values.add(4);
                    for (int i = 3; i >= 0; i--) values.add(i);
                } else {
                    for (int i = 0; i < s.choiceLabels().length; i++) values.add(i);
                }
                // The cycler works on indices; only the chosen index's float from choiceValues is
                // stored.
                yield CycleButton.builder((Integer v) -> Component.literal(s.choiceLabels()[v]), current)
                        .withValues(values)
                        .withTooltip(v -> Tooltip.create(Component.literal(tip)))
                        .create(0, 0, W, H, label,
                                (b, v) -> SettingsAccess.set(s, s.choiceValues()[v]));
            }
            case SLIDER -> new TuneSlider(0, 0, W, H, s, blockedBy);
        };
        // Pinned or blocked rows are disabled after building, so every kind shares this rule.
        if (pinned || blockedBy != null) w.active = false;
        return w;
    }

    /** Index of the choice whose float value sits nearest the given one. */
    static int nearestChoice(Setting s, float v) {
        // On equal distance the lower index wins because the comparison is strict; an empty value
        // array gives 0.
        int best = 0;
        for (int i = 0; i < s.choiceValues().length; i++) {
            if (Math.abs(s.choiceValues()[i] - v) < Math.abs(s.choiceValues()[best] - v)) best = i;
        }
        return best;
    }

    /** The tip line's default: "ON"/"OFF" for toggles, the def value's choice label for choices. */
    private static String defaultLabel(Setting s) {
        float def = SettingsAccess.defaultOf(s);
        if (s.kind() == Setting.Kind.TOGGLE) return def != 0f ? "ON" : "OFF";
        // A def value that is not an exact choice still gets the label of the nearest one.
        return s.choiceLabels()[nearestChoice(s, def)];
    }

    /** Full-sentence tooltip. The zoom row names whatever key the player actually bound so
     *  the sentence stays true after a rebind in Controls. */
    private static String tooltipOf(Setting s) {
        if (s.key().equals("zoomEnabled")) {
            return "Hold the zoom key (" + GalneFenZoom.keyName()
                    + ", Controls > Miscellaneous) to zoom in 4x, eased, with the mouse slowed to"
                    + " match. Scroll while holding it for 1.7x to 20x; each new zoom starts at 4x.";
        }
        return s.tooltip();
    }

    /** True when the toggle with this key is currently OFF. Absent keys read as on, so gates
     *  fail open. */
    private static boolean isOff(String key) {
        var w = GalneFenSettings.byKey(key);
        return w != null && SettingsAccess.get(w) == 0f;
    }

    /** Why a setting is inert right now, or null. */
    static String blockedBy(Setting s) {
        // Only applies while the shaders are active; otherwise RT rows keep their normal gates
        // below.
        if (RT_ROWS_GATE && s.key().startsWith("galnefen.rt.") && GalneFenClient.isActive()
                && !RtSystem.available()) {
            return "Ray tracing is unavailable on this Mac: " + RtSystem.status();
        }
        String[] parent = PARENT_GATE ? PARENTS.get(s.key()) : null;
        // Parent gates are checked before the per-key cases, so a row with an off parent shows
        // that reason instead of its own.
        if (parent != null && isOff(parent[0])) return "Only used while " + parent[1] + " is on.";
        return switch (s.key()) {
            // MetalFX renders the frame at its own scale, so these do nothing while it is on.
            case "renderScale", "targetFps" -> RtUpscale.enabled()
                    ? "MetalFX is rendering the frame at its own scale, so this does nothing"
                        + " until MetalFX is off."
                    : null;
            case "galnefen.mfx.scale" -> RtUpscale.requested() ? null
                    : "Used only while MetalFX is on.";
            case "zoomEnabled" -> GalneFenZoom.otherZoomMod() != null
                    ? "Another zoom mod is installed (" + GalneFenZoom.otherZoomMod()
                        + "), so this zoom stands down and that mod's key zooms."
                    : null;
            case "settingsOpacity" -> GalneFenSubScreen.seeThrough() ? null
                    : "Only used while See-through is on.";
            case "labpbrNormal" -> LabPbrMaps.present() ? null
                    : "No active resource pack has normal or specular maps.";
            // Mob and player shadows need shadow maps; player shadows also need mob shadows.
            case "galnefen.entityShadows", "playerShadow" -> SHADOW_ROWS_GATE
                    && isOff("galnefen.shadows")
                    ? "Needs Shadow maps: mob and player shadows are drawn into the shadow cascades."
                    : (SHADOW_ROWS_GATE && s.key().equals("playerShadow")
                            && isOff("galnefen.entityShadows"))
                        ? "Needs Shadows from mobs and items."
                        : null;
            // Greys the row when LambDynamicLights lights the world.
            case "dynamicLights" -> DynamicLights.LDL_OWNS
                    ? "LambDynamicLights is installed and lights the world, so this stands down."
                    : null;
            default -> null;
        };
    }
}
