/*
 * Drives one client, launched in a temporary game directory and joined to a world once, through
 * key presses, clicks and ticks given to InWorld.act, then checks the drawn lines that
 * InWorld.shown and InWorld.screen return. All tests share that client, so each one first presses
 * Escape until no screen is open.
 */
package dev.galnefen.client.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.galnefen.client.InWorld;
import dev.galnefen.client.lod.LodPregen;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs met in a world: the settings key, the HUD overlay and the pregeneration page's Stop. The pack renders. */
class InWorldTest {
    @TempDir
    static Path dir;
    static Minecraft mc;

    @BeforeAll
    static void start() throws Exception {
        Files.createDirectories(dir.resolve("config"));
        // The config is written before launch. The overlay test expects every line at an x past
        // 320, so corner 1 has to place the overlay on the right.
        Files.writeString(dir.resolve("config/galnefen.json"), "{\"configVersion\": 2, \"showFps\": true, \"fpsExtended\": true,"
                + " \"showCoords\": true, \"showPasses\": true, \"overlayCorner\": 1, \"extendedDistance\": false}");
        Files.writeString(dir.resolve("options.txt"), "renderDistance:2\n");  // short frames
        // Set before launch, this is the switch the settings test's class comment ties to the pack
        // rendering.
        System.setProperty("galnefen.forceNonMac", "true");
        mc = InWorld.launch(dir);
        // The overlay and the settings key are tested in a world, so the client joins one and
        // ticks twice before any test runs.
        InWorld.act(mc, "join", "ticks 2");
    }

    @Test
    void theSettingsKeyOpensTheSettingsWhenNoScreenIsOpen() throws Exception {
        closeScreens();
        // 75 is the key code the settings key is saved with (K), and one tick lets the press be
        // handled.
        InWorld.act(mc, "press 75", "ticks 1");
        assertInstanceOf(GalneFenOptionsScreen.class, mc.gui.screen());
        InWorld.act(mc, "click Done");
        // Opened from the game rather than from another screen, Done leaves no screen open.
        assertNull(mc.gui.screen());
    }

    @Test
    void theOverlayShowsItsLinesInTheChosenCornerAndHidesUnderTheDebugScreen() throws Exception {
        closeScreens();
        String fps = InWorld.shown(mc, " fps (min ");
        assertNotNull(fps, String.join("\n", InWorld.screen(mc)));
        assertTrue(fps.contains("1% low"), fps);
        // See x(): a line drawn at 330,12 gives 330, which is right of 320.
        assertTrue(x(fps) > 320, fps);
        assertTrue(x(InWorld.shown(mc, "XYZ ")) > 320);
        assertNotNull(InWorld.shown(mc, "  biome "));
        assertNotNull(InWorld.shown(mc, "total"));
        assertNotNull(InWorld.shown(mc, "targets"));
        // 292 is F3, and "Facing " comes only from the debug screen, which the overlay must give
        // way to.
        InWorld.act(mc, "press 292");
        // The finally presses F3 again, so a failed assertion does not leave the debug screen up
        // for the next test.
        try {
            assertNotNull(InWorld.shown(mc, "Facing "));
            assertNull(InWorld.shown(mc, " fps (min "), String.join("\n", InWorld.screen(mc)));
            assertNull(InWorld.shown(mc, "XYZ "));
            assertNull(InWorld.shown(mc, "total"));
        } finally {
            InWorld.act(mc, "press 292");
        }
    }

    @Test
    void thePregenerationPagesStopEndsTheRunningRun() throws Exception {
        closeScreens();
        InWorld.act(mc, "press 75", "ticks 1");
        InWorld.scrollDown(mc, "click Pregenerate world...", "click Start");
        assertEquals(LodPregen.State.RUNNING, LodPregen.get().state());
        InWorld.act(mc, "click Stop", "ticks 1");
        assertEquals(LodPregen.State.IDLE, LodPregen.get().state());
        // Matches a button row whose label is Stop, with or without a bracketed suffix, so no form
        // of the Stop button may remain once the run is idle.
        assertTrue(InWorld.screen(mc).stream().noneMatch(l -> l.matches("Button\\s+\\S+\\s+Stop( \\(.*)?")), String.join("\n", InWorld.screen(mc)));
    }

    /** The x of a printed line: "kind  x,y  text". */
    private static int x(String line) {
        // For "kind  330,12  60 fps", trimming and splitting on whitespace gives "330,12" at index
        // 1, and the part before the comma gives 330.
        return Integer.parseInt(line.trim().split("\\s+")[1].split(",")[0]);
    }

    private static void closeScreens() throws Exception {
        while (mc.gui.screen() != null) InWorld.act(mc, "press 256");
    }
}
