package dev.galnefen.client.lod;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.galnefen.client.InWorld;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

/** {@code galnefen.pregen=cx,cz,r,shape,parallelism} starts a run once a single-player world is open. */
@ExtendWith(InWorld.class)
class PregenPropertyTest {
    @TempDir
    static Path dir;
    static Minecraft mc;

    @Test
    void thePropertyPlansAndRunsTheAreaWhenTheWorldOpens() throws Exception {
        // Spaces after commas and the shape's mixed case are accepted: centre (-20, 30), radius 2,
        // parallelism 3.
        mc = InWorld.start(dir, "galnefen.pregen=-20, 30,2,Circle,3");
        InWorld.act(mc, "ticks 1");
        LodPregen pregen = LodPregen.get();
        assertEquals(-20, pregen.centreCx());
        assertEquals(30, pregen.centreCz());
        assertEquals(LodPregen.Shape.CIRCLE, pregen.shape());
        assertEquals(3, pregen.parallelism());
        // A circle of radius 2 holds its centre, 3 x 3 and the 4 chunks 2 out along the axes.
        assertEquals(13, pregen.totalChunks());
        // Waits at most 100 ticks for the run to end.
        for (int i = 0; i < 20 && pregen.busy(); i++) InWorld.act(mc, "ticks 5");
        assertEquals(LodPregen.State.DONE, pregen.state());
        assertEquals(13, pregen.doneChunks());
    }
}
