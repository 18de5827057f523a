/*
 * Launches one client in @BeforeAll on a game folder with an earlier config, with several galnefen
 * properties set beforehand as command-line pins. It then checks how file values reach system
 * properties, the settings screens and the saved file. Tests that need other files load
 * GalneFenConfig directly through in(), which points fabric.gameDir at a separate folder during
 * the call, so each test reads and writes its own config/galnefen.json. toSettings first walks
 * back to the title screen, so the UI tests do not depend on which screen another test left open.
 */
package dev.galnefen.client.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.galnefen.client.InWorld;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job: config/galnefen.json is read at the start, snapped, put into properties under the player's -D pins, and written on a change. */
class ConfigTest {
    /**
     * Static and shared: the client's folder and every folder passed to in() sit under it for the
     * whole class.
     */
    @TempDir
    static Path dir;
    /**
     * The one client for the class, launched in start().
     */
    static Minecraft mc;

    @BeforeAll
    static void start() throws Exception {
        // A config of an earlier session with values between the UI's positions; a tune and a render scale on the command line.
        write(dir.resolve("game"), "{\"configVersion\": 2, \"renderScale\": 0.7, \"extendedDistanceChunks\": 100, \"targetFps\": 25,"
                + " \"tune\": {\"sunSize\": 0.1, \"stars\": 0}, \"props\": {\"galnefen.shadowAtlas\": \"2048\"}}");
        // Pins sunSize at 0.2 against the file's 0.1. sharpen has no value in the file, and the
        // render scale pin of 0.5 faces the file's 0.7.
        System.setProperty("galnefen.tune.sunSize", "0.2");
        System.setProperty("galnefen.tune.sharpen", "0.3");
        System.setProperty("galnefen.renderScale", "0.5");
        // Launched after the pins are set, so the config is read under them.
        mc = InWorld.launch(dir.resolve("game"));
    }

    @Test
    void theFileIsReadSnappedAndAppliedAndAChangeIsWritten() throws Exception {
        // The file's stars value of 0 arrives as the property "0.0", and the props entry is copied
        // as written.
        assertEquals("0.0", System.getProperty("galnefen.tune.stars"));
        assertEquals("2048", System.getProperty("galnefen.shadowAtlas"));
        // The pin wins over the file's 0.1.
        assertEquals("0.2", System.getProperty("galnefen.tune.sunSize"));
        toSettings();
        // The file's 100 chunks shows as 96, the nearest step the slider offers.
        assertNotNull(InWorld.shown(mc, "Horizon distance: 96"), String.join("\n", InWorld.screen(mc)));
        InWorld.scrollDown(mc, "click Sky & Clouds...");
        assertNotNull(InWorld.shown(mc, "Sun size: 0.20 (set on the command line) (inactive)"), String.join("\n", InWorld.screen(mc)));
        // Changes stars back to its default; the two Done clicks leave the screens, and the change
        // is written.
        InWorld.act(mc, "click Stars: OFF", "click Done", "click Done");
        JsonObject saved = JsonParser.parseString(Files.readString(dir.resolve("game/config/galnefen.json"))).getAsJsonObject();
        // The file's 0.7 is saved snapped to 0.67, not as the pinned 0.5, so pins do not reach the
        // file.
        assertEquals(0.67f, saved.get("renderScale").getAsFloat());
        // The file's 25 is saved snapped to 20.
        assertEquals(20, saved.get("targetFps").getAsInt());
        // Stars back at its default is stored by absence; the pinned tune keeps the player's own value in the file.
        assertEquals(0.1f, saved.getAsJsonObject("tune").get("sunSize").getAsFloat());
        assertFalse(saved.getAsJsonObject("tune").has("stars"));
    }

    @Test
    void rowsBackedByACommandLineValueShowThatValueAndCannotMove() throws Exception {
        // Sharpness is stored as the "sharpen" tune; the render scale has its own property.
        toSettings();
        InWorld.scrollDown(mc, "click Post-processing...");
        // The row shows the pinned 0.30 and is inactive, though the file sets no sharpen.
        assertNotNull(InWorld.shown(mc, "Sharpness: 0.30 (set on the command line) (inactive)"), String.join("\n", InWorld.screen(mc)));
        InWorld.act(mc, "click Done");
        InWorld.scrollDown(mc, "click Performance & Overlays...");
        // The row shows the pinned 50% rather than the file's value.
        assertNotNull(InWorld.shown(mc, "Render scale: 50% (inactive)"), String.join("\n", InWorld.screen(mc)));
    }

    @Test
    void offGridAndNonFiniteValuesSnapToWhatTheUiOffers() throws Exception {
        Path game = dir.resolve("snap");
        write(game, "{\"configVersion\": 2, \"renderScale\": NaN, \"targetFps\": 7, \"extendedDistanceChunks\": 1000,"
                + " \"extendedGenerateChunks\": 5, \"overlayCorner\": 3, \"settingsOpacity\": 0.05,"
                + " \"tune\": {\"bloomStrength\": Infinity, \"saturation\": \"x\", \"exposureComp\": 0.5}}");
        GalneFenConfig c = in(game, GalneFenConfig::load);
        // NaN falls back to 1.0. Below, 7 fps becomes 0, 1000 chunks is capped at 128, 5 generate
        // chunks becomes 0, corner 3 becomes 0, and opacity 0.05 rises to 0.15.
        assertEquals(1.0f, c.renderScale);
        assertEquals(0, c.targetFps);
        assertEquals(128, c.extendedDistanceChunks);
        assertEquals(0, c.extendedGenerateChunks);
        assertEquals(0, c.overlayCorner);
        assertEquals(0.15f, c.settingsOpacity);
        // Tune entries that are not finite numbers are dropped, which leaves only exposureComp.
        assertEquals(Map.of("exposureComp", 0.5f), c.tune);
    }

    @Test
    void olderFilesAreTakenOver() throws Exception {
        // vitreous.json becomes galnefen.json (no first run); a version-1 file's old default Target FPS 20 becomes 60, once.
        Path old = dir.resolve("vitreous");
        Files.createDirectories(old.resolve("config"));
        Files.writeString(old.resolve("config/vitreous.json"), "{\"showFps\": true, \"targetFps\": 20}");
        // With no galnefen.json present, load reads vitreous.json and writes galnefen.json at
        // version 2.
        GalneFenConfig c = in(old, GalneFenConfig::load);
        assertTrue(c.showFps);
        // The old file has no configVersion, so its 20 is taken as the old default and becomes 60.
        assertEquals(60, c.targetFps);
        // Taking over an old file is not a first run, so no tier is picked and the profile stays
        // ultra.
        assertEquals("ultra", c.profile);
        JsonObject saved = JsonParser.parseString(Files.readString(old.resolve("config/galnefen.json"))).getAsJsonObject();
        assertEquals(2, saved.get("configVersion").getAsInt());
        assertEquals(60, saved.get("targetFps").getAsInt());
        Path current = dir.resolve("current");
        write(current, "{\"configVersion\": 2, \"targetFps\": 20}");
        // A version-2 file keeps 20 as the player's own choice.
        assertEquals(20, in(current, GalneFenConfig::load).targetFps);
    }

    @Test
    void anUnreadableFileIsSetAsideAtTheNextSave() throws Exception {
        Path game = dir.resolve("broken");
        write(game, "{ \"showFps\": tru");
        in(game, () -> {
            // An unreadable file loads as defaults, and the file stays untouched until save.
            GalneFenConfig c = GalneFenConfig.load();
            assertFalse(c.showFps);
            assertEquals("{ \"showFps\": tru", Files.readString(game.resolve("config/galnefen.json")));
            c.save();
            return c;
        });
        // Saving moves the unreadable text to galnefen.json.bad and then writes a fresh file.
        assertEquals("{ \"showFps\": tru", Files.readString(game.resolve("config/galnefen.json.bad")));
        assertTrue(JsonParser.parseString(Files.readString(game.resolve("config/galnefen.json"))).getAsJsonObject().has("configVersion"));
    }

    @Test
    void theFirstRunTakesTheChipsTierUnlessTheCommandLineDecides() throws Exception {
        // A virtual M2 gives MEDIUM; Pro, a two-digit M10 and an Intel chip give HIGH; Ultra gives
        // ULTRA.
        assertEquals(HardwareTier.MEDIUM, HardwareTier.pick("Apple M2 (Virtual)"));
        assertEquals(HardwareTier.HIGH, HardwareTier.pick("Apple M2 Pro"));
        assertEquals(HardwareTier.HIGH, HardwareTier.pick("Apple M10"));
        assertEquals(HardwareTier.ULTRA, HardwareTier.pick("Apple M1 Ultra"));
        assertEquals(HardwareTier.HIGH, HardwareTier.pick("Intel(R) Core(TM) i9-9980HK"));
        // Off macOS, as here, the chip name reads empty, which is no Apple chip: high, below the top tier, so it is saved.
        Path first = dir.resolve("first");
        GalneFenConfig c = in(first, GalneFenConfig::load);
        assertEquals("high", c.profile);
        // A first run that picks a tier below ultra writes its choice to disk.
        assertTrue(Files.exists(first.resolve("config/galnefen.json")));
        // With the first-run tier switched off, the profile stays ultra and no file is written.
        System.setProperty("galnefen.firstRunTier", "false");
        try {
            Path skipped = dir.resolve("skipped");
            assertEquals("ultra", in(skipped, GalneFenConfig::load).profile);
            assertFalse(Files.exists(skipped.resolve("config/galnefen.json")));
        } finally {
            System.clearProperty("galnefen.firstRunTier");
        }
    }

    @Test
    void aCommandLineQualityHoldsForTheSessionAndKeepsWhatIsAlreadySet() throws Exception {
        Path game = dir.resolve("quality");
        write(game, "{\"configVersion\": 2, \"extendedDistanceChunks\": 128}");
        // Records the property names already set, so the finally block clears only the ones this
        // test and the quality step added.
        Set<String> before = new HashSet<>(System.getProperties().stringPropertyNames());
        // Set before the quality is applied, so low must keep this existing value.
        System.setProperty("galnefen.tune.gtaoSteps", "10");
        System.setProperty("galnefen.quality", "low");
        try {
            in(game, () -> {
                GalneFenConfig c = GalneFenConfig.load();
                c.applyCommandLineQuality();
                // Low's 32 chunks replaces the file's 128 for this session.
                assertEquals(32, c.extendedDistanceChunks);
                assertEquals("4", System.getProperty("galnefen.tune.waterOctaves"));
                assertEquals("10", System.getProperty("galnefen.tune.gtaoSteps"));
                c.save();
                return c;
            });
            // The saved file still holds 128, so the command-line quality is not written back.
            assertEquals(128, JsonParser.parseString(Files.readString(game.resolve("config/galnefen.json")))
                    .getAsJsonObject().get("extendedDistanceChunks").getAsInt());
        } finally {
            System.getProperties().stringPropertyNames().stream().filter(k -> !before.contains(k)).forEach(System::clearProperty);
        }
    }

    @Test
    void aPinnedKeyKeepsItsCommandLineValueWhenTheConfigWritesOrClearsIt() throws Exception {
        GalneFenConfig c = in(dir.resolve("pin"), GalneFenConfig::load);
        // Setting a pinned tune changes the config's map but leaves the pinned property at 0.2.
        c.setTune("sunSize", 0.25f);
        assertEquals("0.2", System.getProperty("galnefen.tune.sunSize"));
        assertEquals(0.25f, c.tune.get("sunSize"));
        // Clearing the tune also leaves the pinned property in place.
        c.clearTune("sunSize");
        assertEquals("0.2", System.getProperty("galnefen.tune.sunSize"));
    }

    /** From wherever the player is to the settings screen, through the title screen's button. */
    private static void toSettings() throws Exception {
        while (!(mc.gui.screen() instanceof TitleScreen)) InWorld.act(mc, "press 256");
        // Opens the settings screen from the title screen that the loop above reached.
        InWorld.openSettingsFromTitle(mc);
    }

    private static void write(Path game, String json) throws Exception {
        Files.createDirectories(game.resolve("config"));
        Files.writeString(game.resolve("config/galnefen.json"), json);
    }

    /** Runs {@code body} with the loader's game folder (and so the config folder) at {@code game}. */
    private static <T> T in(Path game, Callable<T> body) throws Exception {
        // Remembers the loader's game folder so the finally block can put it back for later tests.
        String was = System.getProperty("fabric.gameDir");
        System.setProperty("fabric.gameDir", game.toString());
        try {
            return body.call();
        } finally {
            // Runs even when body throws, so a failing test does not leave the game folder
            // pointing at its own directory.
            System.setProperty("fabric.gameDir", was);
        }
    }
}
