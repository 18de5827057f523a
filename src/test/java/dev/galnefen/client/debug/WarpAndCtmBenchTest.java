/*
 * Launches with a warp to 1021 142 1010 facing yaw 180 and pitch 10, the time set to 13000 and
 * frozen, and the bench turned on. The 130 ticks cover the warp at tick 40 and the bench's retry
 * 40 ticks after that, and both tests only read the state that results.
 */
package dev.galnefen.client.debug;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.galnefen.client.InWorld;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.gamerules.GameRules;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** PlayWarp takes the player to the connected-texture bench, and CtmBench builds its panels once the player is near. */
class WarpAndCtmBenchTest {
    @TempDir
    static Path dir;
    static Minecraft mc;

    @BeforeAll
    static void warpToTheBench() throws Exception {
        mc = InWorld.launch(dir, "galnefen.warp=1021,142,1010,180,10", "galnefen.warp.time=13000", "galnefen.warp.timeFreeze=1",
                "galnefen.ctmbench=1");
        InWorld.act(mc, "join", "ticks 130");
    }

    @Test
    void afterFortyTicksTheWarpPutsThePlayerThereInCreativeAtTheTimeAsked() {
        assertEquals(1021.0, mc.player.getX(), 1e-6);
        assertEquals(1010.0, mc.player.getZ(), 1e-6);
        // The last two warp values become the yaw and pitch exactly.
        assertEquals(180f, mc.player.getYRot());
        assertEquals(10f, mc.player.getXRot());
        assertEquals(GameType.CREATIVE, mc.player.gameMode());
        assertEquals(13000L, mc.level.getOverworldClockTime());
        // The setting timeFreeze=1 shows up as the advance-time rule switched off.
        assertFalse(mc.getSingleplayerServer().getGameRules().get(GameRules.ADVANCE_TIME));
        assertTrue(InWorld.log().contains("warp: placed at 1021 142 1010 180 10"), InWorld.log());
    }

    @Test
    void theBenchStandsOnceTheWarpedPlayersChunksAreThere() {
        // The first try, on the warp's own tick, finds the chunks not yet loaded; the retry 40 ticks later builds it.
        assertTrue(InWorld.log().contains("ctm bench: built 6 panels at (1000, 140, 1000), 0 command(s) rejected"), InWorld.log());
        String[] panels = {"glass", "glass_pane", "bookshelf", "sandstone", "stone", "dirt"};
        for (int i = 0; i < panels.length; i++) {
            // Panel i starts at X + i * PITCH, and each one is checked high in its face at Y+5 and
            // low at Y+1, three blocks out at Z+3.
            assertEquals(panels[i], block(CtmBench.X + i * CtmBench.PITCH + 4, CtmBench.Y + 5, CtmBench.Z));
            assertEquals(panels[i], block(CtmBench.X + i * CtmBench.PITCH, CtmBench.Y + 1, CtmBench.Z + 3));
        }
        assertEquals("smooth_stone", block(CtmBench.X - 6, CtmBench.Y, CtmBench.Z + 10));
        // One block west of the fifth panel, at Y+1, there is grass rather than any panel block.
        assertEquals("grass_block", block(CtmBench.X + 4 * CtmBench.PITCH - 1, CtmBench.Y + 1, CtmBench.Z));
    }

    private static String block(int x, int y, int z) {
        // The key's path leaves out the namespace, so blocks compare as bare names such as glass.
        return BuiltInRegistries.BLOCK.getKey(mc.level.getBlockState(new BlockPos(x, y, z)).getBlock()).getPath();
    }
}
