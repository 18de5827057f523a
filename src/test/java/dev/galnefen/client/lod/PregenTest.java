package dev.galnefen.client.lod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.galnefen.client.InWorld;
import dev.galnefen.client.settings.GalneFenPregenScreen;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.LevelResource;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

/** The pregeneration page runs on the integrated server, and a run left unfinished is offered again. */
@ExtendWith(InWorld.class)
class PregenTest {
    @TempDir
    static Path dir;
    static Minecraft mc;

    @BeforeAll
    static void start() throws Exception {
        mc = InWorld.start(dir);
    }

    @Test
    void thePageGeneratesTheNearestChunksFirstAndAnUnfinishedRunContinuesInTheReopenedWorld() throws Exception {
        InWorld.open(mc, "Run");
        openPage();
        // Radius 6 around chunk (100, 100), far from the player and from the far terrain's own generation.
        InWorld.act(mc, "click Centre chunk X", "press 259", "press 259", "type 100", "click Centre chunk Z", "press 259",
                "press 259", "type 100", "click Radius in chunks", "press 259", "press 259", "press 259", "type 6", "click Start",
                "ticks 10", "click Pause", "ticks 3");
        LodPregen pregen = LodPregen.get();
        assertEquals(LodPregen.State.PAUSED, pregen.state());
        // The square, or the circle in it when an earlier plan chose that shape.
        int total = pregen.totalChunks(), done = pregen.doneChunks();
        // The square is 13 x 13 = 169 chunks; 113 of them lie within radius 6 of the centre.
        assertTrue(total == 169 || total == 113, "total " + total);
        // Paused part-way, so some chunks are made and some are not.
        assertTrue(done > 0 && done < total, "done " + done);
        assertTrue(shown("Paused at "), String.join("\n", mc.frame().lines()));
        // The chunks made so far are the nearest to the centre.
        ServerLevel level = mc.getSingleplayerServer().overworld();
        Path region = mc.getSingleplayerServer().getWorldPath(LevelResource.ROOT).resolve("region");
        List<Integer> made = new ArrayList<>(), missing = new ArrayList<>();
        // A chunk counts as made if it is loaded or its file is on disk. Its squared distance from
        // the centre goes into one list or the other.
        for (int dz = -6; dz <= 6; dz++) for (int dx = -6; dx <= 6; dx++) {
            boolean there = level.getChunkSource().getChunkNow(100 + dx, 100 + dz) != null
                    || Files.exists(region.resolve("c." + (100 + dx) + "." + (100 + dz) + ".nbt"));
            (there ? made : missing).add(dx * dx + dz * dz);
        }
        // Every chunk the run reports as done is found in the square, and no others are.
        assertEquals(done, made.size());
        // Nearest first: no made chunk is farther than any missing one. Chunks at the same
        // distance may fall either way.
        assertTrue(made.stream().mapToInt(i -> i).max().orElseThrow() <= missing.stream().mapToInt(i -> i).min().orElseThrow(), made.toString());
        // Off the page, the HUD tells of the run.
        InWorld.act(mc, "press 256", "press 256");
        // Integer percent, e.g. 50 of 169 done gives 5000 / 169 = 29%.
        assertTrue(shown("Pregeneration paused at " + done * 100 / total + "%"), String.join("\n", mc.frame().lines()));

        // The world is left and opened again: the page offers the run, and it ends without making those chunks again.
        InWorld.open(mc, "Run");
        openPage();
        assertTrue(shown("Centre chunk X = [100]") && shown("Radius in chunks = [6]"), String.join("\n", mc.frame().lines()));
        InWorld.act(mc, "click Continue");
        // Waits at most 150 ticks for the continued run.
        for (int i = 0; i < 30 && pregen.state() == LodPregen.State.RUNNING; i++) InWorld.act(mc, "ticks 5");
        assertEquals(LodPregen.State.DONE, pregen.state());
        assertEquals(total, pregen.doneChunks());
        // The chunks made before the pause count as existing, not as newly generated.
        assertEquals(done, pregen.existingChunks());
        assertTrue(shown("Pregeneration finished"), String.join("\n", mc.frame().lines()));
        // Records are keyed by the world's absolute save path, followed by a closing quote in the
        // JSON.
        assertFalse(Files.readString(dir.resolve("config/galnefen-pregen.json")).contains(saves().resolve("Run") + "\""),
                "a finished run is forgotten");
    }

    @Test
    void aRememberedRunIsOfferedWithItsRadiusCappedAndABrokenRecordOffersNothing() throws Exception {
        Path saves = saves();
        Files.createDirectories(dir.resolve("config"));
        // "Planned" asks for radius 999, above MAX_RADIUS. "Broken" has no radius or dimension.
        Files.writeString(dir.resolve("config/galnefen-pregen.json"), "{\"" + saves.resolve("Planned") + "\": {\"cx\": 7, \"cz\": -9, "
                + "\"radius\": 999, \"shape\": \"CIRCLE\", \"dimension\": \"minecraft:overworld\"}, \"" + saves.resolve("Broken")
                + "\": {\"cx\": 7, \"cz\": -9, \"shape\": \"CIRCLE\"}}");
        InWorld.open(mc, "Planned");
        openPage();
        assertTrue(shown("Continue") && shown("Centre chunk X = [7]") && shown("Centre chunk Z = [-9]")
                && shown("Radius in chunks = [" + LodPregen.MAX_RADIUS + "]") && shown("Shape: Circle"), String.join("\n", mc.frame().lines()));
        InWorld.open(mc, "Broken");
        openPage();
        // The broken record is ignored: the page offers a fresh Start and none of its values.
        assertTrue(shown("Start") && !shown("Continue") && !shown("Centre chunk X = [7]"), String.join("\n", mc.frame().lines()));
    }

    /** Options (the settings key), scrolled down to World, then "Pregenerate world...". */
    private static void openPage() throws InterruptedException {
        InWorld.act(mc, "press 75", "ticks 1", "move 320 200", "scroll -100", "click Pregenerate world...");
        assertInstanceOf(GalneFenPregenScreen.class, mc.gui.screen());
    }

    /** The folder the worlds are saved in, as the records name them. */
    private static Path saves() {
        // Absolute and normalised so the path matches the keys written in the record file.
        return dir.resolve("saves").toAbsolutePath().normalize();
    }

    private static boolean shown(String text) {
        return mc.frame().lines().stream().anyMatch(l -> l.contains(text));
    }
}
