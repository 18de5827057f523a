/*
 * Starts the game with a resource pack whose terrain fragment shader has no entry point, joins a
 * world and checks that the first level frame leaves the pack off with a reason naming the failed
 * pipelines and an on-screen message, and that the next frames run no galnefen pass while
 * vanilla's Main pass keeps drawing.
 */
package dev.galnefen.client.gpu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.galnefen.client.GalneFenClient;
import dev.galnefen.client.InWorld;

import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A core shader that does not compile: the first level frame falls back to vanilla with the toast. */
class CoreFailureTest {
    @Test
    void aBrokenTerrainShaderKeepsVanillaRendering(@TempDir Path dir) throws Exception {
        System.setProperty("galnefen.forceNonMac", "true");
        // The options file is written before start so the game reads render distance 4 at launch.
        Files.writeString(Files.createDirectories(dir.resolve("game")).resolve("options.txt"), "renderDistance:4\n");
        Path pack = ActivationTestPacks.brokenShader(dir, "pack", "gbuffers/terrain");
        // The pack is given on the command line, so it is loaded before the first level frame
        // compiles the pipelines; the game's printed output goes to a null stream.
        Minecraft mc = Main.start(new String[] {"--gameDir", dir.resolve("game").toString(), "--resourcePack", pack.toString()},
                new PrintStream(OutputStream.nullOutputStream()));
        InWorld.act(mc, "join", "ticks 2");

        assertFalse(GalneFenClient.isActive());
        // One broken shader, gbuffers/terrain, fails both the solid and the cutout terrain
        // pipeline, and both are named in this order.
        assertEquals("stopped (could not start: core GalneFen pipelines failed to compile: galnefen:pipeline/galnefen_terrain_solid, "
                + "galnefen:pipeline/galnefen_terrain_cutout)", GalneFenClient.offReason());
        assertTrue(mc.frame().lines().stream().anyMatch(l -> l.contains("could not start: core")), String.join("\n", mc.frame().lines()));
        assertTrue(InWorld.lastFrame().stream().noneMatch(p -> p.label().startsWith("galnefen/")));
        // Vanilla keeps drawing the level; later frames do not try again.
        InWorld.act(mc, "ticks 2");
        assertFalse(GalneFenClient.isActive());
        assertTrue(InWorld.lastFrame().stream().anyMatch(p -> p.label().equals("Main")));
    }
}
