/*
 * Launches its own client with a property naming ok_zoomer as installed, opens the settings from
 * the title screen and finds the zoom key row greyed. Hovering over the row shows a tooltip naming
 * that mod. After Done, options.txt must still hold the settings key but no zoom key entry.
 */
package dev.galnefen.client.settings;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.galnefen.client.InWorld;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job: with a zoom mod the code names installed, the mod's zoom key stands down. */
class ZoomStandsDownTest {
    @Test
    void anInstalledZoomModTakesOverTheZoom(@TempDir Path dir) throws Exception {
        // Set before launch, so the client starts with the mod already listed.
        System.setProperty("fabric.standin.mods", "ok_zoomer");
        Minecraft mc = InWorld.launch(dir);
        InWorld.act(mc, "ticks 1");
        InWorld.openSettingsFromTitle(mc);
        String row = InWorld.shown(mc, "Zoom key: ON");
        assertTrue(row.endsWith("(inactive)"), row);
        int x = Integer.parseInt(row.trim().split("\\s+")[1].split(",")[0]);
        int y = Integer.parseInt(row.trim().split("\\s+")[1].split(",")[1]);
        // The row's position "x,y" is split into its two numbers, and the pointer moves 10 past
        // each one to hover over the row.
        InWorld.act(mc, "move " + (x + 10) + " " + (y + 10));
        assertNotNull(InWorld.shown(mc, "Another zoom mod is installed (ok_zoomer)"), String.join("\n", InWorld.screen(mc)));
        InWorld.act(mc, "click Done");
        String options = Files.readString(dir.resolve("options.txt"));
        // The settings key is saved with code 75, while the zoom key is not written at all.
        assertTrue(options.contains("key_key.galnefen.settings:75"), options);
        assertFalse(options.contains("key_key.galnefen.zoom"), options);
    }
}
