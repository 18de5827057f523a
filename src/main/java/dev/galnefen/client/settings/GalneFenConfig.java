package dev.galnefen.client.settings;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.galnefen.client.GalneFenClient;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;

public final class GalneFenConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private static GalneFenConfig instance;

    public final Map<String, Float> tune = new LinkedHashMap<>();
    public final Map<String, String> props = new LinkedHashMap<>();

    public boolean enabled = true;
    public boolean showFps = false;
    public boolean showPasses = false;
    public boolean showCoords = false;
    public boolean fpsExtended = false;
    public int overlayCorner = 0;
    public boolean zoomEnabled = true;
    public boolean dynamicLights = true;
    public boolean playerShadow = true;
    public boolean playerReflection = true;
    public boolean extendedDistance = true;
    public int extendedDistanceChunks = 64;
    public int extendedGenerateChunks = 64;
    public boolean settingsSeeThrough = false;
    public float settingsOpacity = 0.60f;

    // fraction of the window resolution the shaders render at (1.0 = native)
    public float renderScale = 0.75f;
    public int targetFps = 60;

    /** the file format version written by save(); a file without this entry is treated as version 1. */
    public static final int CONFIG_VERSION = 2;
    private static final int OLD_DEFAULT_TARGET_FPS = 20;

    // leaf culling (fast leaves)
    public boolean leafCulling = true;

    // the performance profile the live values were last built from; saved so the menu can show it
    public String profile = "ultra";

    /** whether the zoom key conflict has already been resolved */
    public boolean zoomKeyConflictResolved = false;
    /** the user declined the switch to the Vulkan backend, so we don't keep nagging*/
    public boolean backendPromptDismissed = false;
    public long vulkanSwitchRequestedAt = 0L;

    // develop/debug settings are shown only when galnefen.dev is set, or, without it, in a development
    // environment or an autopilot run
        public static final boolean SHOW_DEV =
                System.getProperty("galnefen.dev") != null
                        ? Boolean.getBoolean("galnefen.dev")
                        : FabricLoader.getInstance().isDevelopmentEnvironment()
                        || "1".equals(System.getProperty("galnefen.autopilot"));

    private static boolean loadFailed;
    private static boolean migrated;

    public static boolean isDevKey(String key) {
        return key.toLowerCase(Locale.ROOT).contains("debug")
                || key.equals("rippleFreeze") || key.equals("heatForce");
    }

    public static GalneFenConfig get() {
        if (instance == null) {
            instance = load();
        }

        return instance;
    }

    public static Path path() {
        return FabricLoader.getInstance().getConfigDir().resolve("galnefen.json");
    }

    static GalneFenConfig load() {
        GalneFenConfig config = new GalneFenConfig();
        Path path = path();
        if (!Files.exists(path)) {
            // an older config file named vitreous.json is copied over
            Path legacy = path.resolveSibling("vitreous.json");
            if (Files.exists(legacy)) {
                try {
                    Files.copy(legacy, path);
                    GalneFenClient.LOG.info("settings: migrated {} to {}", legacy.getFileName(), path.getFileName());
                } catch (IOException e) {
                    GalneFenClient.LOG.warn("settings: could not migrate {}: {}", legacy, e.toString());
                }
            }
        }
        // no file before reading means this is the first launch, and the hardware gets its first word in
        boolean firstRun = !Files.exists(path);
        if (Files.exists(path)) {
            try {
                JsonObject root = JsonParser.parseString(Files.readString(path, StandardCharsets.UTF_8))
                        .getAsJsonObject();
                if (root.has("enabled")) {
                    config.enabled = root.get("enabled").getAsBoolean();
                }
                if (root.has("showFps")) {
                    config.showFps = root.get("showFps").getAsBoolean();
                }
                if (root.has("showPasses")) {
                    config.showPasses = root.get("showPasses").getAsBoolean();
                }
                if (root.has("showCoords")) {
                    config.showCoords = root.get("showCoords").getAsBoolean();
                }
                if (root.has("fpsExtended")) {
                    config.fpsExtended = root.get("fpsExtended").getAsBoolean();
                }
                if (root.has("overlayCorner")) {
                    config.overlayCorner = root.get("overlayCorner").getAsInt();
                }
                if (root.has("zoomEnabled")) {
                    config.zoomEnabled = root.get("zoomEnabled").getAsBoolean();
                }
                if (root.has("dynamicLights")) {
                    config.dynamicLights = root.get("dynamicLights").getAsBoolean();
                }
                if (root.has("playerShadow")) {
                    config.playerShadow = root.get("playerShadow").getAsBoolean();
                }
                if (root.has("playerReflection")) {
                    config.playerReflection = root.get("playerReflection").getAsBoolean();
                }
                if (root.has("extendedDistance")) {
                    config.extendedDistance = root.get("extendedDistance").getAsBoolean();
                }
                if (root.has("extendedDistanceChunks")) {
                    config.extendedDistanceChunks = root.get("extendedDistanceChunks").getAsInt();
                }
                if (root.has("extendedGenerateChunks")) {
                    config.extendedGenerateChunks = root.get("extendedGenerateChunks").getAsInt();
                }
                if (root.has("settingsSeeThrough")) {
                    config.settingsSeeThrough = root.get("settingsSeeThrough").getAsBoolean();
                }
                if (root.has("settingsOpacity")) {
                    config.settingsOpacity = root.get("settingsOpacity").getAsFloat();
                }
                if (root.has("renderScale")) {
                    config.renderScale = root.get("renderScale").getAsFloat();
                }
                if (root.has("targetFps")) {
                    config.targetFps = root.get("targetFps").getAsInt();
                }
                if (root.has("leafCulling")) {
                    config.leafCulling = root.get("leafCulling").getAsBoolean();
                }
                if (root.has("profile")) {
                    config.profile = root.get("profile").getAsString();
                }
                if (root.has("backendPromptDismissed")) {
                    config.backendPromptDismissed = root.get("backendPromptDismissed").getAsBoolean();
                }
                if (root.has("vulkanSwitchRequestedAt")) {
                    config.vulkanSwitchRequestedAt = root.get("vulkanSwitchRequestedAt").getAsLong();
                }
                if (root.has("zoomKeyConflictResolved")) {
                    config.zoomKeyConflictResolved = root.get("zoomKeyConflictResolved").getAsBoolean();
                }
                // The tune map is filled before clamping, which drops its non-finite values.
                if (root.has("tune")) {
                    for (Map.Entry<String, JsonElement> entry : root.getAsJsonObject("tune").entrySet()) {
                        try {
                            // A tune entry that is not a number is skipped alone; the rest of the
                            // file still loads.
                            config.tune.put(entry.getKey(), entry.getValue().getAsFloat());
                        } catch (RuntimeException ignored) {
                        }
                    }
                }
                if (root.has("props")) {
                    for (Map.Entry<String, JsonElement> entry : root.getAsJsonObject("props").entrySet()) {
                        try {
                            config.props.put(entry.getKey(), entry.getValue().getAsString());
                        } catch (RuntimeException ignored) {
                        }
                    }
                }
                // Clamping runs before the version check, so the targetFps compared against the
                // old default is already snapped: a stored 19 becomes 20 and is migrated too.
                config.clampLoaded();
                // a file older than CONFIG_VERSION holding the old default target fps gets the new default once;
                // -Dgalnefen.config.migrate=false turns this off
                int fileVersion = root.has("configVersion") ? root.get("configVersion").getAsInt() : 1;
                if (fileVersion < CONFIG_VERSION && config.targetFps == OLD_DEFAULT_TARGET_FPS
                        && !"false".equals(System.getProperty("galnefen.config.migrate"))) {
                    // The new default is read from a fresh instance so it follows the field
                    // initializer instead of repeating the number 60.
                    config.targetFps = new GalneFenConfig().targetFps;
                    // A static flag: once set it stays set for the rest of the process, and load()
                    // saves after reading so the file records the new version and value.
                    migrated = true;
                    GalneFenClient.LOG.info("settings: Target FPS {} was the old default; now {}",
                            OLD_DEFAULT_TARGET_FPS, config.targetFps);
                }
                GalneFenClient.LOG.info("settings: loaded {} tune override(s) and {} propert(ies) from {}",
                        config.tune.size(), config.props.size(), path);
            } catch (IOException | RuntimeException e) {
                GalneFenClient.LOG.warn("settings: could not read {}: {}", path, e.toString());
                // remembered so the next save sets the unreadable file aside instead of overwriting it
                loadFailed = true;
            }
        }
        // The first-run branch saves inside applyFirstRunTier only when it changes something;
        // otherwise no file is written on first launch.
        if (firstRun) {
            config.applyFirstRunTier();
        } else if (migrated) {
            config.save();
        }
        return config;
    }

    /** the first-run tier: read the chip name, pick one of {@link HardwareTier#NAMES}, and apply that profile.
     * the top tier keeps the defaults; a quality set on the command line or an autopilot run skips this step */
    private void applyFirstRunTier() {
        if ("false".equals(System.getProperty("galnefen.firstRunTier"))) {
            return;
        }
        // an explicit quality or the autopilot decides instead of the hardware
        if (System.getProperty("galnefen.quality") != null
                || "1".equals(System.getProperty("galnefen.autopilot"))) {
            return;
        }
        String chip = HardwareTier.chip();
        int tier = HardwareTier.pick(chip);
        GalneFenClient.LOG.info(
                "settings: first run on '{}' (hardware ray tracing expected: {}): quality {}",
                chip.isEmpty() ? "an unreadable chip" : chip, HardwareTier.hardwareRt(chip), HardwareTier.NAMES[tier]);
        // Tier 3 and above is the top tier, which keeps the field defaults and leaves profile at
        // its initial value.
        if (tier >= 3) {
            return;
        }
        for (Map.Entry<String, Float> e : GalneFenSettings.profile(tier).entrySet()) {
            String key = e.getKey();
            float value = e.getValue();
            switch (key) {
                case "renderScale" -> renderScale = value;
                // The float profile value is truncated, e.g. 48.9 becomes 48; it is not passed
                // through clampLoaded.
                case "extendedDistanceChunks" -> extendedDistanceChunks = (int) value;
                case "extendedGenerateChunks" ->
                        // only lowers a nonzero generate radius, never turns generation on
                        extendedGenerateChunks = extendedGenerateChunks > 0
                                ? Math.min(extendedGenerateChunks, (int) value) : extendedGenerateChunks;
                default -> {
                    Setting setting = GalneFenSettings.byKey(key);
                    if (setting != null && setting.scope() == Setting.Scope.FLAG) {
                        // a flag field this step has no case for is logged rather than silently dropped
                        GalneFenClient.LOG.warn(
                                "settings: the first-run step does not know the field {}; left alone", key);
                    } else if (key.startsWith("galnefen.")) {
                        // Whole numbers are written without a fraction, e.g. 2.0 becomes "2" while
                        // 0.5 stays "0.5".
                        props.put(key, value == Math.rint(value)
                                ? Integer.toString((int) value) : Float.toString(value));
                    } else {
                        tune.put(key, value);
                    }
                }
            }
        }
        // Set only after all entries are applied, so a profile that throws partway leaves the old
        // profile name.
        profile = HardwareTier.NAMES[tier];
        save();
    }

    /** values read from the file are snapped to the nearest position the UI can produce, and non-finite tune
     * values are dropped */
    void clampLoaded() {
        renderScale = snap(renderScale, new float[]{0.5f, 0.58f, 0.67f, 0.75f, 0.83f, 0.92f, 1.0f});
        // targetFps 0 is a valid position, so a file value of 7 snaps to 0 rather than 20; 25
        // snaps to 20 because the tie with 30 keeps the earlier entry.
        targetFps = (int) snap(targetFps, new float[]{0.0f, 20.0f, 30.0f, 45.0f, 60.0f, 90.0f, 120.0f});
        extendedDistanceChunks = (int) snap(extendedDistanceChunks, new float[]{32.0f, 48.0f, 64.0f, 96.0f, 128.0f});
        // 0 is kept here as a valid generate radius, unlike extendedDistanceChunks whose smallest
        // position is 32.
        extendedGenerateChunks = (int) snap(extendedGenerateChunks, new float[]{0.0f, 16.0f, 32.0f, 48.0f, 64.0f});
        overlayCorner = (overlayCorner == 1) ? 1 : 0;
        // Written as a negated range test so NaN, which fails every comparison, also enters the
        // branch and gets 0.6 instead of being clamped.
        if (!(settingsOpacity >= 0.15f && settingsOpacity <= 1.0f)) {
            settingsOpacity = Float.isNaN(settingsOpacity) ? 0.6f : Math.max(0.15f, Math.min(1.0f, settingsOpacity));
        }
        // Runs after the tune map is filled only on reads via load() ordering; entries added later
        // by setTune are not filtered here.
        tune.entrySet().removeIf(e -> e.getValue() == null || !Float.isFinite(e.getValue()));
    }

    private static float snap(float value, float[] valid) {
        // a non-finite value snaps to the largest valid value
        if (!Float.isFinite(value)) {
            // NaN or infinity becomes the top entry, e.g. a render scale of NaN loads as 1.0 and a
            // targetFps that overflowed to infinity loads as 120.
            return valid[valid.length - 1];
        }
        float best = valid[0];
        for (float v : valid) {
            if (Math.abs(v - value) < Math.abs(best - value)) {
                // Strict less-than keeps the earlier entry on a tie: a render scale of 0.625 is
                // 0.045 from 0.58 and 0.045 from 0.67 in float terms only roughly, so exact
                // halfway values resolve toward the lower entry.
                best = v;
            }
        }
        return best;
    }

    public void save() {
        JsonObject root = new JsonObject();
        root.addProperty("enabled", enabled);
        root.addProperty("showFps", showFps);
        root.addProperty("showPasses", showPasses);
        root.addProperty("showCoords", showCoords);
        root.addProperty("fpsExtended", fpsExtended);
        root.addProperty("overlayCorner", overlayCorner);
        root.addProperty("zoomEnabled", zoomEnabled);
        root.addProperty("dynamicLights", dynamicLights);
        root.addProperty("playerShadow", playerShadow);
        root.addProperty("playerReflection", playerReflection);
        root.addProperty("extendedDistance", extendedDistance);
        // a session-only profile saves the distances it replaced, not its own
        root.addProperty("extendedDistanceChunks", transientFields.containsKey("extendedDistanceChunks")
                ? transientFields.get("extendedDistanceChunks").intValue() : extendedDistanceChunks);
        root.addProperty("extendedGenerateChunks", transientFields.containsKey("extendedGenerateChunks")
                ? transientFields.get("extendedGenerateChunks").intValue() : extendedGenerateChunks);
        root.addProperty("settingsSeeThrough", settingsSeeThrough);
        root.addProperty("settingsOpacity", settingsOpacity);
        root.addProperty("renderScale", renderScale);
        root.addProperty("targetFps", targetFps);
        root.addProperty("leafCulling", leafCulling);
        root.addProperty("profile", profile);
        root.addProperty("backendPromptDismissed", backendPromptDismissed);
        root.addProperty("vulkanSwitchRequestedAt", vulkanSwitchRequestedAt);
        root.addProperty("zoomKeyConflictResolved", zoomKeyConflictResolved);
        root.addProperty("configVersion", CONFIG_VERSION);
        JsonObject tune = new JsonObject();
        for (Map.Entry<String, Float> e : this.tune.entrySet()) {
            // develop options are only written when SHOW_DEV is on
            if (!SHOW_DEV && isDevKey(e.getKey())) {
                continue;
            }
            tune.addProperty(e.getKey(), e.getValue());
        }
        root.add("tune", tune);
        JsonObject props = new JsonObject();
        for (Map.Entry<String, String> e : this.props.entrySet()) {
            props.addProperty(e.getKey(), e.getValue());
        }
        root.add("props", props);
        try {
            Files.createDirectories(path().getParent());
            // a file that could not be read is set aside before being overwritten
            if (loadFailed && Files.exists(path())) {
                Path backup = path().resolveSibling("galnefen.json.bad");
                Files.move(path(), backup, StandardCopyOption.REPLACE_EXISTING);
                GalneFenClient.LOG.warn("settings: the unreadable {} was kept as {}", path(), backup);
                // Cleared only after the move succeeds, so a failed move retries on the next save.
                loadFailed = false;
            }
            Files.writeString(path(), GSON.toJson(root), StandardCharsets.UTF_8);
        } catch (IOException e) {
            GalneFenClient.LOG.warn("settings: could not write {}: {}", path(), e.toString());
        }
    }

    /** copies the tune values and props into system properties; properties set from outside are pinned instead */
    public void applyToProperties() {
        for (String name : System.getProperties().stringPropertyNames()) {
            // A tune property already present that this config did not write came from outside, so
            // it is pinned before any config value can overwrite it.
            if (name.startsWith("galnefen.tune.") && !fromConfig.contains(name)) {
                pinned.add(name);
            }
        }
        // a prop-scoped setting present in the properties but not written by the config is pinned too
        for (Setting setting : GalneFenSettings.all()) {
            if (setting.scope() == Setting.Scope.PROP && System.getProperty(setting.key()) != null
                    && !fromConfig.contains(setting.key())) {
                pinned.add(setting.key());
            }
        }
        for (Map.Entry<String, Float> e : tune.entrySet()) {
            String key = "galnefen.tune." + e.getKey();
            // Pinned keys are skipped even if fromConfig also holds them, so a pin always outranks
            // a later call.
            if (System.getProperty(key) != null && pinned.contains(key)) {
                continue;
            }
            if (System.getProperty(key) != null && !fromConfig.contains(key)) {
                // a user -D parameter pins the value for the session instead of being overwritten
                pinned.add(key);
                continue;
            }
            System.setProperty(key, Float.toString(e.getValue()));
            fromConfig.add(key);
        }
        for (Map.Entry<String, String> e : props.entrySet()) {
            String key = e.getKey();
            if (System.getProperty(key) != null && !fromConfig.contains(key)) {
                pinned.add(key);
                continue;
            }
            System.setProperty(key, e.getValue());
            fromConfig.add(key);
        }
        // Runs last so the command-line quality only fills properties the config and the user left
        // unset.
        applyCommandLineQuality();
    }

    /** galnefen.tune.* keys (and direct props) the user set with -D for this session. */
    public static final Set<String> pinned = new HashSet<>();
    /** keys this config wrote into the system properties */
    private static final Set<String> fromConfig = new HashSet<>();

    /** true when the field's tune key or prop is pinned, or when the field's dedicated property is set. */
    public static boolean isPinned(String propertyName) {
        // Accepts both a bare tune field name and a full property key, checked as tune key first;
        // the curated Sharpness row is backed by the "sharpen" tune.
        if (pinned.contains("galnefen.tune." + ("sharpness".equals(propertyName) ? "sharpen" : propertyName))
                || pinned.contains(propertyName)) {
            return true;
        }
        // a field with a dedicated property counts as pinned whenever that property is set
        String flagKey = FLAG_OVERRIDES.get(propertyName);
        return flagKey != null && System.getProperty(flagKey) != null;
    }

    /** the dedicated system property for each of these fields. */
    private static final Map<String, String> FLAG_OVERRIDES = Map.of(
            "renderScale",         "galnefen.renderScale",
            "targetFps",           "galnefen.targetFps",
            "extendedDistance",    "galnefen.lod",
            "leafCulling",         "galnefen.leafCulling");

    /** applies -Dgalnefen.quality for this session only; properties that are already set are kept */
    public void applyCommandLineQuality() {
        String quality = System.getProperty("galnefen.quality");
        if (quality == null) {
            return;
        }
        // Any unrecognised quality string, including empty, falls to 3 and is treated like ultra
        // without the render scale pin.
        int lvl = switch (quality.trim().toLowerCase(Locale.ROOT)) {
            case "low" -> 0;
            case "medium" -> 1;
            case "high" -> 2;
            default -> 3;
        };
        // ultra has no profile row: it uses this class's defaults
        if (lvl >= 3) {
            // explicit ultra pins the default render scale; -Dgalnefen.quality.ultraScale=false turns this off
            if (quality.trim().equalsIgnoreCase("ultra")
                    && !"false".equals(System.getProperty("galnefen.quality.ultraScale"))
                    && System.getProperty("galnefen.renderScale") == null) {
                System.setProperty("galnefen.renderScale", Float.toString(new GalneFenConfig().renderScale));
                profile = "ultra";
                GalneFenClient.LOG.info(
                        "settings: quality 'ultra' from the command line pins render scale {}",
                        System.getProperty("galnefen.renderScale"));
            }
            return;
        }
        for (Map.Entry<String, Float> e : GalneFenSettings.profile(lvl).entrySet()) {
            String key = e.getKey();
            float value = e.getValue();
            String text = value == Math.rint(value) ? Integer.toString((int) value) : Float.toString(value);
            switch (key) {
                case "renderScale" -> {
                    if (System.getProperty("galnefen.renderScale") == null) {
                        System.setProperty("galnefen.renderScale", text);
                    }
                }
                case "extendedDistanceChunks" -> {
                    // putIfAbsent keeps the value from before the first session profile, so
                    // calling this twice still saves the original distance.
                    transientFields.putIfAbsent(key, (float) extendedDistanceChunks);
                    extendedDistanceChunks = (int) value;
                }
                case "extendedGenerateChunks" -> {
                    transientFields.putIfAbsent(key, (float) extendedGenerateChunks);
                    extendedGenerateChunks = (int) value;
                }
                default -> {
                    String prop = key.startsWith("galnefen.") ? key : "galnefen.tune." + key;
                    if (System.getProperty(prop) == null) {
                        System.setProperty(prop, text);
                    }
                }
            }
        }
        // The profile name is the normalised quality string, so " High " is stored as "high".
        profile = quality.trim().toLowerCase(Locale.ROOT);
        GalneFenClient.LOG.info("settings: quality '{}' applied from the command line for this session only",
                profile);
    }

    /** the distance fields a session-only profile replaced, each with the value it held, so save() writes those */
    private final Map<String, Float> transientFields = new HashMap<>();

    /** removes a tune override; the system property is cleared only if the config set it */
    public void clearTune(String field) {
        tune.remove(field);
        String key = "galnefen.tune." + field;
        // only a property the config wrote is undone, a user's -D stays
        if (fromConfig.remove(key)) {
            System.clearProperty(key);
        }
    }

    public void setTune(String field, float value) {
        tune.put(field, value);
        String key = "galnefen.tune." + field;
        // a -D pin wins for the running session, but the value is still stored
        if (!pinned.contains(key)) {
            System.setProperty(key, Float.toString(value));
            fromConfig.add(key);
        }
    }

    public void clearProp(String key) {
        props.remove(key);
        if (fromConfig.remove(key)) {
            System.clearProperty(key);
        }
    }

    public void setProp(String key, String value) {
        props.put(key, value);
        // a -D pin outranks the GUI the same as it outranks the config file: session override wins
        if (!pinned.contains(key)) {
            System.setProperty(key, value);
            fromConfig.add(key);
        }
    }
}
