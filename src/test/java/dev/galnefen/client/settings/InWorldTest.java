package dev.galnefen.client.settings;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs met in a world: the settings key, the HUD overlay, the pregeneration page and its HUD line. The pack renders. */
class InWorldTest {
    @TempDir
    static Path dir;
    static Player player;

    @BeforeAll
    static void start() throws Exception {
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/galnefen.json"), "{\"configVersion\": 2, \"showFps\": true, \"fpsExtended\": true,"
                + " \"showCoords\": true, \"showPasses\": true, \"overlayCorner\": 1, \"extendedDistance\": false}");
        Files.writeString(dir.resolve("options.txt"), "renderDistance:2\n");  // short frames
        System.setProperty("galnefen.forceNonMac", "true");
        player = new Player(dir).act("join", "ticks 2");
    }

    @Test
    void theSettingsKeyOpensTheSettingsWhenNoScreenIsOpen() throws Exception {
        closeScreens();
        player.act("press 14", "ticks 1");
        assertInstanceOf(GalneFenOptionsScreen.class, player.mc.gui.screen());
        player.act("click Done");
        assertNull(player.mc.gui.screen());
    }

    @Test
    void theOverlayShowsItsLinesInTheChosenCornerAndHidesUnderTheDebugScreen() throws Exception {
        closeScreens();
        String fps = player.shown(" fps (min ");
        assertNotNull(fps, String.join("\n", player.screen()));
        assertTrue(fps.contains("1% low"), fps);
        assertTrue(x(fps) > 320, fps);
        assertTrue(x(player.shown("XYZ ")) > 320);
        assertNotNull(player.shown("  biome "));
        assertNotNull(player.shown("total"));
        assertNotNull(player.shown("targets"));
        player.act("press 292");
        try {
            assertNotNull(player.shown("Facing "));
            assertNull(player.shown(" fps (min "), String.join("\n", player.screen()));
            assertNull(player.shown("XYZ "));
            assertNull(player.shown("total"));
        } finally {
            player.act("press 292");
        }
    }

    @Test
    void thePregenerationPageStartsARunThatTheOverlayFollows() throws Exception {
        closeScreens();
        player.act("press 14", "ticks 1").scrollDown().act("click Pregenerate world...", "click Radius in chunks");
        assertInstanceOf(GalneFenPregenScreen.class, player.mc.gui.screen());
        while (!player.shown("Radius in chunks = [").contains("[]")) player.act("press 259");
        player.act("type 2");
        assertNotNull(player.shown("25 chunks planned"), String.join("\n", player.screen()));
        player.act("click Start");
        assertTrue(player.screen().stream().anyMatch(l -> l.matches("Button\\s+\\S+\\s+Stop( \\(.*)?")), String.join("\n", player.screen()));
        player.act("click Done", "click Done");
        assertNotNull(player.shown("Pregenerating "), String.join("\n", player.screen()));
        player.act("press 14", "ticks 1").scrollDown().act("click Pregenerate world...", "click Stop", "ticks 1");
        assertTrue(player.screen().stream().noneMatch(l -> l.matches("Button\\s+\\S+\\s+Stop( \\(.*)?")), String.join("\n", player.screen()));
    }

    /** The x of a printed line: "kind  x,y  text". */
    private static int x(String line) {
        return Integer.parseInt(line.trim().split("\\s+")[1].split(",")[0]);
    }

    private static void closeScreens() throws Exception {
        while (player.mc.gui.screen() != null) player.act("press 256");
    }
}
