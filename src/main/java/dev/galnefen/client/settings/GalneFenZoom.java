package dev.galnefen.client.settings;

import com.mojang.blaze3d.platform.InputConstants;

import dev.galnefen.client.GalneFenClient;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;

/**
 * Zoom on a hold key: hold the key to zoom (eased). Each new zoom starts at 4x; scrolling
 * while held retunes it live, clamped to about 1.7x to 20x. Without the key held the view
 * uses full FOV.
 */
public final class GalneFenZoom {
    private GalneFenZoom() {}

    private static KeyMapping key;

    /** FOV fraction a fresh zoom starts at (0.25 = 4x) and scroll moves from, clamped to [0.05, 0.60]. */
    private static float zoomed = 0.25f;

    /** Ease time constant in seconds. */
    private static final float EASE_SECONDS = 0.12f;

    /** Current eased FOV multiplier. 1 = no zoom. */
    private static float factor = 1f;

    private static long lastNs;

    /** Other mods that already ship a zoom key; when one is present this zoom stands down and
     *  leaves zooming entirely to that mod. */
    private static final String[] OTHER_ZOOM_MODS =
            {"zoomify", "ok_zoomer", "logical_zoom", "wi_zoom"};

    /** The installed zoom mod's id, or null. */
    private static String otherZoomMod;

    /** The installed zoom mod's id, or null when Rockstar Shaders zooms. */
    public static String otherZoomMod() {
        return otherZoomMod;
    }

    public static void register() {
        // The first listed mod found wins; order of OTHER_ZOOM_MODS decides which id is reported.
        for (String id : OTHER_ZOOM_MODS) {
            if (FabricLoader.getInstance().isModLoaded(id)) {
                otherZoomMod = id;
                break;
            }
        }
        if (otherZoomMod != null) {
            GalneFenClient.LOG.info(
                    "zoom: '{}' is installed; Rockstar Shaders' own zoom key stands down", otherZoomMod);
            return;
        }
        key = KeyMappingHelper.registerKeyMapping(new KeyMapping("key.galnefen.zoom",
                InputConstants.Type.KEYBOARD, InputConstants.KEY_C, KeyMapping.Category.MISC));
        // The conflict check runs on every client tick but returns at once after the first pass
        // that finds options loaded.
        ClientTickEvents.END_CLIENT_TICK.register(GalneFenZoom::resolveKeyConflictOnce);
    }

    /** If vanilla's Save Hotbar Activator shares the zoom key, unbind vanilla's copy (rebindable
     *  in Controls) so holding zoom only zooms. Runs once, on the first tick with options loaded. */
    private static void resolveKeyConflictOnce(Minecraft mc) {
        var cfg = GalneFenConfig.get();
        // Options can be null on early ticks; waiting keeps the check from being spent before
        // vanilla's key exists.
        if (cfg.zoomKeyConflictResolved || key == null || mc.options == null) return;
        // Marked resolved before acting, so a player who rebinds the conflict by hand is never
        // unbound again.
        cfg.zoomKeyConflictResolved = true;
        // The system property skips the unbinding but still records the check as done.
        if (Boolean.getBoolean("galnefen.zoom.keepConflict")) {
            cfg.save();
            return;
        }
        KeyMapping vanilla = mc.options.keySaveHotbarActivator;
        if (vanilla != null && !vanilla.isUnbound() && vanilla.same(key)) {
            vanilla.setKey(InputConstants.UNKNOWN); // UNKNOWN = unbound-but-present, stays in saves
            KeyMapping.resetMapping(); // getMapping cache still points at the old key
            mc.options.save();
            GalneFenClient.LOG.info(
                    "zoom: unbound vanilla's Save Hotbar Activator from {}, which the zoom key uses"
                            + " (rebind either in Controls)", key.getTranslatedKeyMessage().getString());
        }
        cfg.save();
    }

    /** Eased FOV multiplier: 1 when not zooming, the live scroll fraction while zooming.
     *  Reading it advances the ease. */
    public static float factor() {
        // With no key registered (another zoom mod present) only force() can zoom; this early
        // return also leaves lastNs and factor untouched.
        if (key == null && !forced) return 1f;
        long now = System.nanoTime();
        // The first read after a reset has no previous timestamp, so it advances nothing; later
        // gaps are capped at 0.1 s so a stall or pause cannot jump the ease in one step.
        float dt = lastNs == 0 ? 0f : Math.min((now - lastNs) * 1e-9f, 0.1f);
        lastNs = now;
        boolean target = (forced || (key != null && key.isDown())) && GalneFenConfig.get().zoomEnabled;
        float want = target ? zoomed : 1f;
        // Frame-rate independent exponential ease: at 60 fps dt is about 0.0167 s, so a is about
        // 0.13 and each frame closes roughly 13% of the gap; after 0.12 s about 63% is closed.
        float a = 1f - (float) Math.exp(-dt / EASE_SECONDS);
        factor += (want - factor) * a;
        // Snaps the last thousandth so factor reaches exactly 1, which the reset below and
        // zooming() depend on.
        if (Math.abs(factor - want) < 0.001f) factor = want;
        // Collapsed fully back: restart from the default, so the next zoom is 4x again.
        if (!target && factor == 1f) zoomed = 0.25f;
        return factor;
    }

    // View-bobbing scale that follows the zoom factor; -Dgalnefen.zoom.relativeBob=false keeps it at 1.
    private static final boolean RELATIVE_BOB =
            !"false".equals(System.getProperty("galnefen.zoom.relativeBob"));

    public static float relativeBobScale() {
        if (!RELATIVE_BOB) return 1f;
        // Reads the last eased value without advancing the ease, unlike factor().
        float f = factor;
        return Math.max(0f, Math.min(1f, f));
    }

    // Holds the zoom on with no key held; see force().
    private static boolean forced;

    public static boolean zooming() {
        // True while easing in or out, not only while the key is held.
        return factor < 0.999f;
    }

    public static boolean keyHeld() {
        return key != null && key.isDown() && GalneFenConfig.get().zoomEnabled;
    }

    /** The bound zoom key, as the player sees it in Controls. */
    public static String keyName() {
        // C is only the label shown when no key was registered.
        return key == null ? "C" : key.getTranslatedKeyMessage().getString();
    }

    /** Scroll retunes the zoom live: positive notches zoom in (smaller fraction), negative out.
     *  Each notch scales by 0.8; clamped to [0.05, 0.60], about 20x to 1.7x. */
    public static void scroll(double notches) {
        // Example: 0.25 with one notch in becomes 0.20 (5x); the clamp keeps it between 0.05 (20x)
        // and 0.6 (about 1.7x). A fractional notch count scales by the matching fractional power.
        zoomed = (float) Math.clamp(zoomed * Math.pow(0.8, notches), 0.05, 0.6);
    }

    /** Force the zoom on with no key held. */
    public static void force(boolean on) {
        forced = on;
    }
}
