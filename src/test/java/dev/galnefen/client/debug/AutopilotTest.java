package dev.galnefen.client.debug;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.galnefen.client.InWorld;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The autopilot makes its world, walks a one-shot script with the renderer on, writes the capture and stops the game. */
class AutopilotTest {
    @Test
    void aFilteredRunCapturesItsShotAndStopsTheGame(@TempDir Path dir) throws Exception {
        // The pan 9ZG_turn alone, as the diagnostic shot named beside it is not in the script; the far-terrain ring
        // is off so the still frame does not wait for it to settle, and a short render distance leaves few sections
        // to build before the anchor.
        Files.writeString(dir.resolve("options.txt"), "renderDistance:4\n");
        // forceNonMac lets the renderer run. Of the two shot names, only the one in the script is
        // captured.
        Minecraft mc = InWorld.launch(dir, "galnefen.forceNonMac=true", "galnefen.autopilot=1", "galnefen.autopilot.shots=9ZG,9N_night_0",
                "galnefen.autopilot.out=" + dir.resolve("shots"), "galnefen.lod=false");
        // Ticks run until the game stops: the world after 40, the anchor once its sections are built, 120 to settle, the stop.
        InWorld.act(mc, "ticks 1200");
        // A stopped game shows the autopilot ended the run itself.
        assertFalse(mc.isRunning(), InWorld.log());
        // As the start does once the game stops: the world is left and saved.
        InWorld.act(mc, "leave");
        assertTrue(Files.exists(dir.resolve("saves/GalneFenTest/level.dat")));
        BufferedImage shot = ImageIO.read(dir.resolve("shots/screenshots/9ZG_turn.png").toFile());
        // The capture has the window's full width.
        assertEquals(mc.getWindow().getWidth(), shot.getWidth());
        // The count covers only the shots the script holds.
        assertTrue(InWorld.log().contains("autopilot: all 1 shots captured"), InWorld.log());
        // The pan turns 0.75 degrees a tick and stops at the capture, 120 ticks in.
        assertTrue(InWorld.log().matches("(?s).*9ZG_turn\\.png camera=\\([-0-9.]+, 103\\.0, [-0-9.]+\\) yaw=90 pitch=4 .*"), InWorld.log());
    }
}
