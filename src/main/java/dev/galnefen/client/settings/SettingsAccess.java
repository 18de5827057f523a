package dev.galnefen.client.settings;

import com.mojang.blaze3d.pipeline.PipelineCache;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.pipeline.ShaderSource;

import dev.galnefen.client.GalneFenClient;
import dev.galnefen.client.gpu.NacreRenderer;
import dev.galnefen.client.gpu.PipelineStatus;
import dev.galnefen.client.gpu.GalneFenPipelines;
import dev.galnefen.client.mixin.PipelineCacheAccessor;
import dev.galnefen.client.mixin.RenderSystemAccessor;
import dev.galnefen.client.rt.RtShadow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;

/** The single read and write path over {@link GalneFenConfig}: curated
 *  settings, tunes, system-property backed PROPs and quality steps. */
public final class SettingsAccess {

    private static boolean tuneDirty, rendererDirty, restartNeeded;
    // Set when a change only takes effect after the game restarts.
    public static boolean restartNeeded() { return restartNeeded; }
    // Auto-recovery: after a failed renderer build, retry it once per failure
    // reason when pending changes are applied. Disable with
    // -Dgalnefen.applyRetries=false.
    private static final boolean APPLY_RETRIES =
            !"false".equals(System.getProperty("galnefen.applyRetries"));
    private static String lastRetried;
    /** One-shot flag: the settings page should refresh its contents. */
    static boolean pageDirty;
    private static long lastChangeNs;
    public static boolean pending() { return tuneDirty || rendererDirty; }
    static long lastChangeNs() { return lastChangeNs; }

    // PROPs that apply live; every other PROP change needs a restart.
    private static final Set<String> LIVE_PROPS = Set.of("galnefen.mfx", "galnefen.mfx.scale");
    /** The curated Sharpness slider's key; it is backed by the internal "sharpen" tune.
     *  Setting it also writes "upscaleSharpen" at this fixed ratio. */
    private static final String SHARPNESS = "sharpness";
    /**
     * Sharpness and upscaleSharpen are kept in step by this ratio. Example: sharpness 0.48 gives
     * 0.48 × 1.4583334 = 0.70, rounded to two decimals.
     */
    private static final float UPSCALE_SHARPEN_RATIO = 1.4583334f;

    /** The current value of {@code s}. */
    public static float get(Setting s) {
        GalneFenConfig c = GalneFenConfig.get();
        return switch (s.scope()) {
            case TUNE -> switch (s.key()) {
                // The curated Sharpness slider tracks the internal "sharpen" tune.
                case SHARPNESS -> GalneFenPipelines.tuneValue("sharpen");
                default -> GalneFenPipelines.tuneValue(s.key());
            };
            // A CHOICE is read back as a number, a toggle as on/off.
            case PROP -> s.kind() == Setting.Kind.CHOICE
                    ? propNumber(s.key(), s.def()) : (propOn(s.key(), s.def() != 0) ? 1 : 0);
            case FLAG -> switch (s.key()) {
                case "enabled" -> c.enabled ? 1 : 0;
                case "quality" -> currentProfile();
                case "showFps" -> c.showFps ? 1 : 0;
                case "showPasses" -> c.showPasses ? 1 : 0;
                case "showCoords" -> c.showCoords ? 1 : 0;
                case "fpsExtended" -> c.fpsExtended ? 1 : 0;
                case "overlayCorner" -> c.overlayCorner;
                case "zoomEnabled" -> c.zoomEnabled ? 1 : 0;
                case "dynamicLights" -> c.dynamicLights ? 1 : 0;
                case "playerShadow" -> c.playerShadow ? 1 : 0;
                case "playerReflection" -> c.playerReflection ? 1 : 0;
                case "extendedDistance" -> c.extendedDistance ? 1 : 0;
                case "extendedDistanceChunks" -> c.extendedDistanceChunks;
                case "extendedGenerateChunks" -> c.extendedGenerateChunks;
                case "settingsOpacity" -> Math.round(c.settingsOpacity * 100);
                // A galnefen.renderScale property (-D or a session quality) is the scale in force.
                case "renderScale" -> propNumber("galnefen.renderScale", c.renderScale);
                case "targetFps" -> c.targetFps;
                case "leafCulling" -> c.leafCulling ? 1 : 0;
                case "settingsSeeThrough" -> c.settingsSeeThrough ? 1 : 0;
                default -> s.def();
            };
        };
    }

    /** The default of {@code s}: the builder's registered tune default when one
     *  exists, otherwise the declared default. */
    public static float defaultOf(Setting s) {
        if (s.scope() == Setting.Scope.TUNE) {
            // The curated Sharpness slider reads the internal "sharpen" tune's default.
            Float builder = GalneFenPipelines.tuneDefaults()
                    .get(s.key().equals(SHARPNESS) ? "sharpen" : s.key());
            if (builder != null) return builder;
        }
        return s.def();
    }

    /** The default behind a raw key, whether or not a curated setting surfaces it. */
    public static float defaultOfKey(String key) {
        Setting s = GalneFenSettings.byKey(key);
        if (s != null) return defaultOf(s);
        // The one uncurated property with its own default.
        if (key.equals("galnefen.ripple.n")) return 1024f;
        Float builder = GalneFenPipelines.tuneDefaults().get(key);
        return builder != null ? builder : 0f;
    }

    /** The current value behind a raw key: a curated setting's value, a
     *  galnefen.* system property, or otherwise a tune. */
    private static float valueOfKey(String key) {
        Setting st = GalneFenSettings.byKey(key);
        if (st != null) return get(st);
        if (key.startsWith("galnefen.")) {
            return propNumber(key, defaultOfKey(key));
        }
        return GalneFenPipelines.tuneValue(key);
    }

    /** The quality step the settings currently match, as an index into
     *  {@link #PROFILE_NAMES}, checked from the highest step down; 4 (custom)
     *  when no step matches. */
    public static int currentProfile() {
        outer:
        for (int step = PROFILE_NAMES.length - 2; step >= 0; step--) {
            for (var e : GalneFenSettings.profile(step).entrySet()) {
                // The generation cap is left out of the match (see applyProfile).
                if (GEN_OPT_OUT_KEPT && e.getKey().equals(GEN_KEY)) continue;
                // The 1e-4 tolerance absorbs float rounding from the stored text, so 0.7 read back
                // as 0.70000005 still matches.
                if (Math.abs(valueOfKey(e.getKey()) - e.getValue()) > 1e-4f) continue outer;
            }
            return step;
        }
        // No step matched, so the result is custom.
        return 4;
    }

    /** PROP settings are stored as the property that reaches the renderer; read it back. */
    private static float propNumber(String prop, float def) {
        String v = System.getProperty(prop);
        if (v == null) return def;
        // Unparseable text falls back to the default instead of throwing out of a getter.
        try { return Float.parseFloat(v.trim()); }
        catch (NumberFormatException e) { return def; }
    }

    /** Reads a PROP toggle back: an explicit "false" is off; otherwise it is on
     *  when the default is on or the value is "true". */
    private static boolean propOn(String prop, boolean def) {
        String v = System.getProperty(prop);
        if (v == null) return def;
        // Any explicit "false" is off. For a default-off toggle, only "true" turns it on, so
        // garbage text keeps it off.
        return !"false".equalsIgnoreCase(v.trim())
                && (def || "true".equalsIgnoreCase(v.trim()));
    }

    /** The step index for a profile name; unknown names and null map to custom (4). */
    public static int profileIndex(String name) {
        return switch (name == null ? "custom" : name.toLowerCase(Locale.ROOT)) {
            case "low" -> 0;
            case "medium" -> 1;
            case "high" -> 2;
            case "ultra" -> 3;
            default -> 4;
        };
    }

    /** The named quality steps in order; the last entry is custom. */
    private static final String[] PROFILE_NAMES = {"low", "medium", "high", "ultra", "custom"};

    /** Writes a setting's new value. */
    public static void set(Setting s, float value) {
        GalneFenConfig c = GalneFenConfig.get();
        switch (s.scope()) {
            case TUNE -> {
                if (s.key().equals(SHARPNESS)) {
                    // Curated Sharpness writes both "sharpen" and the derived "upscaleSharpen".
                    setTune("sharpen", value, true);
                    // Rounding to two decimals keeps the derived value on the slider's step.
                    // Without it, float noise could make a later equality check in setTune see a
                    // change that isn't there.
                    setTune("upscaleSharpen", (Math.round(value * UPSCALE_SHARPEN_RATIO * 100f) / 100f), true);
                } else {
                    setTune(s.key(), value, true);
                }
            }
            case PROP -> setProp(s, value);
            case FLAG -> {
                switch (s.key()) {
                    case "enabled" -> {
                        // The renderer is only marked dirty on a real change, so setting the same
                        // value again does no reload.
                        if (c.enabled != (value != 0)) {
                            c.enabled = value != 0;
                            rendererDirty = true;
                            lastChangeNs = System.nanoTime();
                            // Turning GalneFen on re-arms the backend prompt.
                            if (c.enabled) c.backendPromptDismissed = false;
                        }
                    }
                    case "quality" -> {
                        applyProfile((int) value);
                        pageDirty = true;
                    }
                    case "showFps" -> { c.showFps = value != 0; }
                    case "showPasses" -> {
                        if (c.showPasses != (value != 0)) {
                            c.showPasses = value != 0;
                            NacreRenderer r = GalneFenClient.renderer();
                            // Showing pass timings needs a renderer built with its timer enabled.
                            if (c.showPasses && (r == null || !r.timer().enabled())) {
                                rendererDirty = true;
                                lastChangeNs = System.nanoTime();
                            }
                        }
                    }
                    case "showCoords" -> { c.showCoords = value != 0; }
                    case "fpsExtended" -> { c.fpsExtended = value != 0; }
                    case "overlayCorner" -> { c.overlayCorner = (int) value; }
                    case "zoomEnabled" -> { c.zoomEnabled = value != 0; }
                    case "dynamicLights" -> { c.dynamicLights = value != 0; }
                    case "playerShadow" -> { c.playerShadow = value != 0; }
                    case "playerReflection" -> { c.playerReflection = value != 0; }
                    case "extendedDistance" -> {
                        c.extendedDistance = value != 0;
                    }
                    case "extendedDistanceChunks" -> { c.extendedDistanceChunks = (int) value; pageDirty = true; }
                    case "extendedGenerateChunks" -> { c.extendedGenerateChunks = (int) value; pageDirty = true; }
                    // Opacity is kept between 15% and 100%. Example: 5 becomes 0.15 and 120
                    // becomes 1.0.
                    case "settingsOpacity" -> { c.settingsOpacity = Math.max(0.15f, Math.min(1f, value / 100f)); }
                    case "renderScale" -> { c.renderScale = value; pageDirty = true; }
                    case "targetFps" -> { c.targetFps = (int) value; }
                    case "leafCulling" -> {
                        if (c.leafCulling != (value != 0)) {
                            // Leaf culling changes the chunk meshes, so request a full
                            // rebuild; the level extractor may not exist yet.
                            c.leafCulling = value != 0;
                            var mc = Minecraft.getInstance();
                            if (mc.levelExtractor != null) mc.levelExtractor.allChanged();
                        }
                    }
                    case "settingsSeeThrough" -> { c.settingsSeeThrough = value != 0; }
                    case "profile" -> applyProfile((int) value);
                    default -> {}
                }
            }
        }
    }

    /** The PROP path: curated PROPs reach the renderer as system properties. */
    private static void setProp(Setting s, float value) {
        GalneFenConfig c = GalneFenConfig.get();
        // An unchanged value is skipped. A CHOICE whose stored key is still absent is written
        // anyway, so picking the value that equals the default still pins it into the config.
        if (get(s) == value && (s.kind() != Setting.Kind.CHOICE || c.props.containsKey(s.key()))) return;
        if (PACK_FEATURES.contains(s.key())) {
            // On is the default and is stored by clearing; off is stored as an explicit "false".
            if (value != 0) c.clearProp(s.key()); else c.setProp(s.key(), "false");
            if (PACK_RELOAD.contains(s.key())) {
                // These take effect through a resource pack reload.
                ctmReload = true;
                tuneDirty = true;
                lastChangeNs = System.nanoTime();
            } else {
                restartNeeded = true;
            }
        } else {
            // A CHOICE is stored as its number, a toggle as "true"/"false".
            c.setProp(s.key(), s.kind() == Setting.Kind.CHOICE
                    ? (value == Math.rint(value)
                            ? Integer.toString((int) value) : Float.toString(value))
                    : (value != 0 ? "true" : "false"));
            if (LIVE_PROPS.contains(s.key())) pageDirty = true;
            else restartNeeded = true;
        }
    }

    /** Sets one tune; {@code markCustom} switches the profile to custom. */
    public static void setTune(String key, float value, boolean markCustom) {
        GalneFenConfig c = GalneFenConfig.get();
        // Writing the current value again must not dirty anything. Otherwise a slider drag that
        // ends where it started would force an apply.
        if (GalneFenPipelines.tuneValue(key) == value) return;
        // A value equal to the builder default is stored by removing the key.
        Float def = GalneFenPipelines.tuneDefaults().get(key);
        // This is boxed-to-primitive equality, so the Float default is unboxed and compared
        // exactly. A value that is only close to the default is stored, not cleared.
        if (def != null && def == value) c.clearTune(key);
        else c.setTune(key, value);
        tuneDirty = true;
        // These CTM tunes need a resource pack reload to take effect.
        if (CTM_LIVE && ("ctmGlass".equals(key) || "ctmSandstone".equals(key)
                || "glassStreaks".equals(key))) ctmReload = true;
        lastChangeNs = System.nanoTime();
        // Only user edits flip the profile to custom. applyProfile passes false here and names the
        // step itself once the loop ends.
        if (markCustom) c.profile = "custom";
    }

    /** PROPs that toggle resource pack features; they are stored as an explicit
     *  "false" when off and cleared when on. */
    static final java.util.Set<String> PACK_FEATURES = java.util.Set.of(
            "galnefen.ctm", "galnefen.cem", "galnefen.customSky",
            "galnefen.randomEntities", "galnefen.emissiveEntities");
    /** The pack features that apply through a resource pack reload; the others
     *  need a restart. */
    private static final java.util.Set<String> PACK_RELOAD =
            java.util.Set.of("galnefen.ctm",
                             "galnefen.cem", "galnefen.customSky");

    /** Whether CTM tune changes trigger a resource pack reload; opt out with
     *  {@code -Dgalnefen.ctmLiveReload=false}. */
    private static final boolean CTM_LIVE =
            !"false".equals(System.getProperty("galnefen.ctmLiveReload"));
    private static boolean ctmReload;

    private static final String GEN_KEY = "extendedGenerateChunks";

    /** When set, a quality step keeps a generation cap the user turned off (0)
     *  and never raises a lower one; it is also ignored when matching steps. */
    private static final boolean GEN_OPT_OUT_KEPT = !"false"
            .equals(System.getProperty("galnefen.settings.genOptOutKept"));

    /** Applies a quality step: writes every value the step names, and nothing else.
     *  Step 4 (custom) only marks the profile as custom. */
    public static void applyProfile(int step) {
        GalneFenConfig c = GalneFenConfig.get();
        // Out-of-range steps are clamped: -1 becomes low (0), 9 becomes custom (4).
        step = Math.max(0, Math.min(PROFILE_NAMES.length - 1, step));
        if (step == 4) { c.profile = "custom"; return; }
        for (var e : GalneFenSettings.profile(step).entrySet()) {
            String key = e.getKey();
            float v = e.getValue();

            // The generation cap: an off cap stays off, and a step never raises it.
            if (GEN_OPT_OUT_KEPT && key.equals(GEN_KEY)) {
                float prefEstimate = valueOfKey(key);
                // A cap of 0 or less means the user turned generation off, and a quality step must
                // not turn it back on.
                if (prefEstimate <= 0) continue;
                // Example: the step asks for 16, the user has 8, so 8 is kept. A step never raises
                // the cap.
                v = Math.min(v, prefEstimate);
            }
            Setting curated = GalneFenSettings.byKey(key);
            if (curated != null && curated.scope() != Setting.Scope.TUNE) {
                // FLAG/PROP go through the same writer the settings panel uses.
                set(curated, v);
                continue;
            }
            if (key.startsWith("galnefen.")) {
                // Raw property: skip when unchanged, unless a stored pin equals the default.
                float current = propNumber(key, defaultOfKey(key));
                // The write runs when the value differs. It also runs when the value equals the
                // default but a stored entry still exists, so the stored entry is dropped and the
                // config goes back to default-by-absence.
                if (!(Math.abs(current - v) > 1e-4f)
                        && !(c.props.containsKey(key) && v == defaultOfKey(key))) continue;
                if (v == defaultOfKey(key)) {
                    // The default is stored by removing the key; the system property is
                    // cleared too unless it is pinned.
                    c.props.remove(key);
                    // A pinned key keeps its system property, so only the stored override is
                    // removed.
                    if (!GalneFenConfig.isPinned(key)) System.clearProperty(key);
                } else {
                    c.setProp(key, v == Math.rint(v) ? Integer.toString((int) v) : Float.toString(v));
                }
                // A raw property only reaches the renderer at launch. A real change needs a
                // restart, but removing a stale pin with no value change does not.
                if (Math.abs(current - v) > 1e-4f) {
                    restartNeeded = true;
                }
                continue;
            }
            setTune(key, v, false);
        }
        c.profile = PROFILE_NAMES[step];
        // restartNeeded is static and sticky, so this suffix also shows when an earlier change,
        // not this step, caused the restart.
        GalneFenClient.LOG.info("settings: quality {} applied{}", PROFILE_NAMES[step],
                restartNeeded ? " (the ripple window follows at the next launch)" : "");
    }

    /** Clears every stored tune back to its builder default and sets the
     *  profile to ultra. */
    public static void resetAllTunes() {
        GalneFenConfig c = GalneFenConfig.get();
        // The keys are copied first because clearTune changes c.tune while it is being iterated.
        for (String k : new ArrayList<>(c.tune.keySet())) c.clearTune(k);
        // This resolves to "ultra" through the name table, so it stays correct if the order of
        // PROFILE_NAMES changes.
        c.profile = PROFILE_NAMES[java.util.Arrays.asList(PROFILE_NAMES).indexOf("ultra")];
        tuneDirty = true;
        lastChangeNs = System.nanoTime();
    }

    /** Restores tunes, flags and stored PROPs to their defaults. "enabled",
     *  "quality" and pinned keys are left alone. */
    public static void resetEverything() {
        GalneFenConfig c = GalneFenConfig.get();
        resetAllTunes();
        for (Setting s : GalneFenSettings.all()) {
            if (s.scope() != Setting.Scope.FLAG) continue;
            if (s.key().equals("enabled") || s.key().equals("quality")
                    || GalneFenConfig.isPinned(s.key())) continue;
            // A generation cap the user turned off stays off.
            if (GEN_OPT_OUT_KEPT && s.key().equals(GEN_KEY) && get(s) <= 0) continue;
            set(s, s.def());
        }
        // The copy avoids concurrent modification while removing. Pinned properties are left as
        // the user set them.
        for (String k : new ArrayList<>(c.props.keySet())) {
            if (GalneFenConfig.isPinned(k)) continue;
            c.props.remove(k);
            System.clearProperty(k);
            // A live property is picked up without a restart; any other cleared property only
            // reverts at the next launch.
            if (!LIVE_PROPS.contains(k)) restartNeeded = true;
        }
        pageDirty = true;
    }

    /** Whether tune-only changes are applied in place; {@code -Dgalnefen.settings.softApply=false}
     *  forces every apply through a full renderer reload. */
    private static final boolean SOFT_APPLY =
            !"false".equals(System.getProperty("galnefen.settings.softApply"));

    /** The settings self-check runs once per session. */
    private static boolean selfChecked;

    /** Saves the config and applies pending changes: tune-only changes in
     *  place, anything else through a full renderer reload. Cheap to call when
     *  nothing is pending. */
    public static void applyPending() {
        GalneFenConfig.get().save();
        // Auto-recovery: a failed build is retried once per failure reason.
        String fail = !GalneFenClient.isActive() && GalneFenClient.lastFailure() != null
                ? GalneFenClient.lastFailure() : RtShadow.failureReason();
        // The retry only runs when nothing else is pending and the failure text differs from the
        // last one retried. The same failure is never retried twice in a row, which avoids a
        // reload loop.
        if (!tuneDirty && !rendererDirty && APPLY_RETRIES && GalneFenConfig.get().enabled
                && fail != null && !fail.equals(lastRetried)) {
            lastRetried = fail;
            GalneFenClient.reload();
            return;
        }
        if (!tuneDirty && !rendererDirty) return;
        // A soft apply needs a running renderer. Any non-tune change, a disabled soft apply, or a
        // missing or inactive renderer falls back to a full reload.
        boolean full = rendererDirty || !SOFT_APPLY
                || GalneFenClient.renderer() == null
                || !GalneFenClient.isActive();
        // The flags are cleared before reloading, so changes made during the reload are kept as
        // pending and not lost.
        tuneDirty = rendererDirty = false;
        if (full) GalneFenClient.reload();
        else softReload();
        // The pack reload runs after the renderer apply, so the reloaded packs see the new tunes.
        if (ctmReload) {
            // Resource pack reload, deferred to the next task on the main thread.
            ctmReload = false;
            var mcCtm = Minecraft.getInstance();
            mcCtm.execute(mcCtm::reloadResourcePacks);
        }
    }

    /** The in-place apply: rebuilds the pipeline set, recompiles only the
     *  pipelines that changed and keeps the renderer running. A broken core
     *  pipeline or an exception falls back to a full renderer reload. */
    private static void softReload() {
        var mc = Minecraft.getInstance();
        // The work is deferred to the main thread, where pipelines and the cache are used. The
        // state is checked again there, since it may have changed before this task runs.
        mc.execute(() -> {
        if (!GalneFenClient.isActive() || GalneFenClient.renderer() == null) {
            GalneFenClient.reload();
            return;
        }
        long t0 = System.nanoTime();
        int generation = GalneFenPipelines.generation();
        try {
            // Capture the current pipelines by location before the rebuild replaces them.
            Map<String, RenderPipeline> oldCore = new HashMap<>();
            Set<RenderPipeline> oldOk = new HashSet<>();
            for (RenderPipeline p : GalneFenPipelines.all()) {
                oldCore.put(p.getLocation().toString(), p);
                if (PipelineStatus.usable(p)) oldOk.add(p);
            }
            GalneFenPipelines.rebuild();
            // oldOk lets pipelines that were usable before and are unchanged be kept without
            // recompiling.
            List<RenderPipeline> changed = GalneFenPipelines.keepUnchanged(oldCore, oldOk);
            Set<RenderPipeline> compiledNow = new HashSet<>(List.of(GalneFenPipelines.all()));
            int redone = 0, limp = 0;
            PipelineCache cache = RenderSystemAccessor.galnefen$currentPipelineCache();
            ShaderSource source = ((PipelineCacheAccessor) cache).galnefen$shaderSource();
            GpuDevice device = RenderSystem.getDevice();
            List<RenderPipeline> toCompile = new ArrayList<>();
            for (RenderPipeline p : changed) {
                // Only changed pipelines that are still in the rebuilt set get compiled. A
                // pipeline that was dropped is not compiled.
                if (compiledNow.contains(p)) toCompile.add(p);
            }
            List<? extends CompletableFuture<?>> futures = GalneFenClient.submitAll(device,
                    toCompile.toArray(new RenderPipeline[0]), source);
            // futures are read by index, which relies on submitAll returning them in the same
            // order as toCompile.
            for (int i = 0; i < toCompile.size(); i++) {
                RenderPipeline p = toCompile.get(i);
                CompiledRenderPipeline compiled = null;
                try {
                    // Without a batch submission, compile synchronously on this thread.
                    CompiledRenderPipeline.Pending pending = futures != null
                            ? (CompiledRenderPipeline.Pending) futures.get(i).join()
                            : (CompiledRenderPipeline.Pending) device.compilePipeline(p, source, Runnable::run).join();
                    // A null pending result, a closed result, or a thrown exception each marks the
                    // pipeline broken instead of inserting it.
                    compiled = pending == null ? null : pending.finishCompile();
                } catch (RuntimeException e) {
                    GalneFenClient.LOG.error("Pipeline {} threw while compiling: {}",
                            p.getLocation(), e.toString());
                }
                if (compiled != null && !compiled.isClosed()) {
                    cache.insert(p, compiled);
                    redone++;
                } else {
                    PipelineStatus.markBroken(p);
                    limp++;
                }
            }
            // Every core pipeline must be usable, otherwise fall back to a full rebuild.
            for (RenderPipeline p : GalneFenPipelines.core()) {
                if (!PipelineStatus.usable(p)) {
                    GalneFenClient.LOG.warn("settings: core pipeline {} did not compile with the new tunes; rebuilding the renderer",
                        p.getLocation());
                    GalneFenClient.reload();
                    return;
                }
            }
            long ms = (System.nanoTime() - t0) / 1_000_000L;
            GalneFenClient.LOG.info("GalneFen applied tunes in place (generation {} -> {}): {} pipeline(s) recompiled, {} failed, the rest kept, {} ms; the renderer and its histories were kept",
                    generation, GalneFenPipelines.generation(), redone, limp, ms);
        } catch (RuntimeException e) {
            GalneFenClient.LOG.warn("settings: in-place apply failed ({}); rebuilding the renderer", e.toString());
            GalneFenClient.reload();
        }
        });
    }

    /** Checks the curated settings against their sources: each TUNE default
     *  against the builder registry, each FLAG default against a fresh config's
     *  field, tunes registered with two defaults, and quality step keys that
     *  nothing reads. Returns one line per problem; empty means clean. */
    public static java.util.List<String> selfCheck() {
        java.util.List<String> drift = new java.util.ArrayList<>();
        Map<String, Float> builder = GalneFenPipelines.tuneDefaults();
        GalneFenConfig fresh = new GalneFenConfig();
        for (Setting s : GalneFenSettings.all()) {
            switch (s.scope()) {
                // The curated Sharpness row is checked under the internal "sharpen" key.
                case TUNE -> {
                    String k = s.key().equals(SHARPNESS) ? "sharpen" : s.key();
                    Float b = builder.get(k);
                    if (b == null) drift.add("TUNE " + k + " is not read by any builder");
                    else if (Math.abs(b - s.def()) > 1e-4f)
                        drift.add("TUNE " + k + " declared " + s.def() + ", builder " + b);
                }
                case FLAG -> {
                    Float live = flagField(fresh, s.key());
                    // A FLAG that flagField does not know returns null and is skipped, not
                    // reported.
                    if (live != null && Math.abs(live - s.def()) > 1e-4f)
                        drift.add("FLAG " + s.key() + " declared " + s.def() + ", field " + live);
                }
                case PROP -> {}
            }
        }
        for (String line : GalneFenPipelines.tuneConflicts())
            drift.add("TUNE " + line + " is registered with two defaults");
        // A step key that is not curated, not a galnefen.* property and not
        // read by any builder would apply to nothing.
        for (int step = 0; step < 3; step++) {
            Map<String, Float> p = GalneFenSettings.profile(step);
            for (String key : p.keySet()) {
                if (GalneFenSettings.byKey(key) == null && !key.startsWith("galnefen.") && !builder.containsKey(key)) {
                    drift.add("quality step " + PROFILE_NAMES[step] + " names " + key
                            + ", which no builder reads");
                }
            }
        }
        return drift;
    }

    /** The live config field behind a FLAG setting key (null = no such FLAG). */
    private static Float flagField(GalneFenConfig c, String key) {
        return switch (key) {
            case "enabled" -> c.enabled ? 1f : 0f;
            case "showFps" -> c.showFps ? 1f : 0f;
            case "showPasses" -> c.showPasses ? 1f : 0f;
            case "showCoords" -> c.showCoords ? 1f : 0f;
            case "fpsExtended" -> c.fpsExtended ? 1f : 0f;
            case "overlayCorner" -> (float) c.overlayCorner;
            case "zoomEnabled" -> c.zoomEnabled ? 1f : 0f;
            case "dynamicLights" -> c.dynamicLights ? 1f : 0f;
            case "playerShadow" -> c.playerShadow ? 1f : 0f;
            case "playerReflection" -> c.playerReflection ? 1f : 0f;
            case "extendedDistance" -> c.extendedDistance ? 1f : 0f;
            case "extendedDistanceChunks" -> (float) c.extendedDistanceChunks;
            case "extendedGenerateChunks" -> (float) c.extendedGenerateChunks;
            // This rounds the same way get() does, so the declared percent compares against the
            // same number.
            case "settingsOpacity" -> (float) Math.round(c.settingsOpacity * 100f);
            case "renderScale" -> c.renderScale;
            case "targetFps" -> (float) c.targetFps;
            case "leafCulling" -> c.leafCulling ? 1f : 0f;
            default -> null;
        };
    }

    /** Runs the self-check once per session and logs the result. */
    static void selfCheckOnce() {
        // The flag is set before the check runs, so an exception in selfCheck does not cause it to
        // run again.
        if (selfChecked) return;
        selfChecked = true;
        java.util.List<String> drift = selfCheck();
        if (drift.isEmpty()) {
            GalneFenClient.LOG.info("settings: {} curated settings agree with their sources",
                    GalneFenSettings.all().size());
        } else {
            for (String line : drift) GalneFenClient.LOG.error("settings: DRIFT: {}", line);
        }
    }
}
