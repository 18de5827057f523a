// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.player.ChatVisiblity;

/** The player's options and key bindings, read from and saved to options.txt in the game folder as key:value lines. */
public class Options {
    public final KeyMapping keyToggleGui = new KeyMapping("key.hideGui", InputConstants.Type.KEYBOARD, InputConstants.KEY_F1, KeyMapping.Category.MISC);
    public final KeyMapping keySaveHotbarActivator = new KeyMapping("key.saveToolbarActivator", InputConstants.Type.KEYBOARD, 'C', KeyMapping.Category.MISC);

    private final List<OptionInstance<?>> all = new ArrayList<>();
    private final OptionInstance<PreferredGraphicsApi> preferredGraphicsBackend =
            add(new OptionInstance<>("preferredGraphicsBackend", "Graphics API", PreferredGraphicsApi.DEFAULT, List.of(PreferredGraphicsApi.values()), 0, 0));
    private final OptionInstance<Integer> renderDistance = range("renderDistance", "Render Distance", 12, 2, 32);
    private final OptionInstance<Integer> simulationDistance = range("simulationDistance", "Simulation Distance", 12, 5, 32);
    private final OptionInstance<Integer> fov = range("fov", "FOV", 70, 30, 110);
    private final OptionInstance<Integer> mipmapLevels = range("mipmapLevels", "Mipmap Levels", 4, 0, 4);
    private final OptionInstance<Boolean> improvedTransparency = onOff("improvedTransparency", "Improved Transparency", false);
    private final OptionInstance<Boolean> entityShadows = onOff("entityShadows", "Entity Shadows", true);
    private final OptionInstance<Double> chunkSectionFadeInTime = range("chunkSectionFadeInTime", "Chunk Fade-in", 0.75, 0.0, 1.0);
    private final OptionInstance<Boolean> hideLightningFlash = onOff("hideLightningFlashes", "Hide Lightning Flashes", false);
    private final OptionInstance<CloudStatus> cloudStatus =
            add(new OptionInstance<>("renderClouds", "Clouds", CloudStatus.FANCY, List.of(CloudStatus.values()), 0, 0));
    private final OptionInstance<Boolean> discreteMouseScroll = onOff("discrete_mouse_scroll", "Discrete Scrolling", false);
    private final OptionInstance<Double> mouseWheelSensitivity = range("mouseWheelSensitivity", "Scroll Sensitivity", 1.0, 0.01, 10.0);
    private final OptionInstance<ChatVisiblity> chatVisibility =
            add(new OptionInstance<>("chatVisibility", "Chat", ChatVisiblity.FULL, List.of(ChatVisiblity.values()), 0, 0));
    private final OptionInstance<Double> chatHeightUnfocused = range("chatHeightUnfocused", "Unfocused Height", 0.4375, 0.0, 1.0);
    private final OptionInstance<Double> chatScale = range("chatScale", "Chat Text Size", 1.0, 0.0, 1.0);
    private final Path file;
    private final Map<String, String> saved = new HashMap<>();
    private CameraType cameraType = CameraType.FIRST_PERSON;

    public Options(Path gameDir) {
        this.file = gameDir.resolve("options.txt");
        load();
    }

    private <T> OptionInstance<T> add(OptionInstance<T> option) {
        all.add(option);
        return option;
    }

    private <T> OptionInstance<T> range(String key, String caption, T initial, double min, double max) {
        return add(new OptionInstance<>(key, caption, initial, null, min, max));
    }

    private OptionInstance<Boolean> onOff(String key, String caption, boolean initial) {
        return add(new OptionInstance<>(key, caption, initial, List.of(true, false), 0, 0));
    }

    private void load() {
        if (!Files.isRegularFile(file)) return;
        try {
            for (String line : Files.readAllLines(file)) {
                int c = line.indexOf(':');
                if (c > 0) saved.put(line.substring(0, c), line.substring(c + 1));
            }
        } catch (IOException e) {
            return;
        }
        for (OptionInstance<?> o : all) if (saved.containsKey(o.key)) o.deserialize(saved.get(o.key));
        for (KeyMapping k : KeyMapping.ALL.values()) loadKey(k);
    }

    /** Applies the saved binding of a key mapping, if options.txt has one. */
    public void loadKey(KeyMapping mapping) {
        String code = saved.get("key_" + mapping.getName());
        if (code == null) return;
        try {
            // Bindings are read as plain keyboard key codes, so a mouse binding cannot come back;
            // the game's options.txt names keys instead, as in key.keyboard.f1, and such a line
            // fails to parse here and keeps the default.
            mapping.setKey(new InputConstants.Key(InputConstants.Type.KEYBOARD, Integer.parseInt(code)));
            KeyMapping.resetMapping();
        } catch (NumberFormatException ignored) {
            // an unreadable binding keeps the default
        }
    }

    public void save() {
        List<String> lines = new ArrayList<>();
        for (OptionInstance<?> o : all) lines.add(o.key + ":" + o.serialize());
        for (KeyMapping k : KeyMapping.ALL.values()) lines.add("key_" + k.getName() + ":" + k.getKey().value());
        try {
            Files.createDirectories(file.toAbsolutePath().getParent());
            Files.write(file, lines);
        } catch (IOException e) {
            // A failed write throws here, while the game only logs the error and goes on.
            throw new java.io.UncheckedIOException("Failed to save options to " + file, e);
        }
    }

    /** Sends the options the server needs; the integrated server reads them from here. */
    public void broadcastOptions() {
    }

    public int getEffectiveRenderDistance() {
        // Returns the option alone, while the game also caps it at the view distance the server
        // sends, when there is one.
        return renderDistance.get();
    }

    public CameraType getCameraType() {
        return cameraType;
    }

    public CloudStatus getCloudStatus() {
        return cloudStatus.get();
    }

    public OptionInstance<PreferredGraphicsApi> preferredGraphicsBackend() {
        return preferredGraphicsBackend;
    }

    public OptionInstance<Integer> renderDistance() {
        return renderDistance;
    }

    public OptionInstance<Integer> simulationDistance() {
        return simulationDistance;
    }

    public OptionInstance<Integer> fov() {
        return fov;
    }

    public OptionInstance<Integer> mipmapLevels() {
        return mipmapLevels;
    }

    public OptionInstance<Boolean> improvedTransparency() {
        return improvedTransparency;
    }

    public OptionInstance<Boolean> entityShadows() {
        return entityShadows;
    }

    public OptionInstance<Double> chunkSectionFadeInTime() {
        return chunkSectionFadeInTime;
    }

    public OptionInstance<Boolean> hideLightningFlash() {
        return hideLightningFlash;
    }

    public OptionInstance<Boolean> discreteMouseScroll() {
        return discreteMouseScroll;
    }

    public OptionInstance<Double> mouseWheelSensitivity() {
        return mouseWheelSensitivity;
    }

    public OptionInstance<ChatVisiblity> chatVisibility() {
        return chatVisibility;
    }

    public OptionInstance<Double> chatHeightUnfocused() {
        return chatHeightUnfocused;
    }

    public OptionInstance<Double> chatScale() {
        return chatScale;
    }
}
