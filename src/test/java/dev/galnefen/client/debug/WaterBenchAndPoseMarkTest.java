package dev.galnefen.client.debug;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.galnefen.client.InWorld;

import java.nio.file.Path;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The water bench builds its pond and steps its views by its keys; the pose key logs where the player stands. */
class WaterBenchAndPoseMarkTest {
    /**
     * One game serves both tests, and it is built once in the static setup, so the directory must
     * be static as well.
     */
    @TempDir
    static Path dir;
    static Minecraft mc;

    @BeforeAll
    static void buildThePond() throws Exception {
        // The bench is switched on and the pose key is enabled at launch, because both are read
        // from the launch properties.
        mc = InWorld.launch(dir, "galnefen.bench=1", "galnefen.poseMark=true");
        // 20 ticks in, the player is set up; at 100 the pond is built; 40 ticks later the first view.
        InWorld.act(mc, "join", "ticks 145");
    }

    @Test
    void thePondStandsAndTheNextKeyStepsToTheSecondView() throws Exception {
        // The tag is followed by the §r reset code before the view text, so the check includes it.
        assertTrue(InWorld.chat(mc).contains("[bench] \u00a7r[1/15] E shore, across the pond"), InWorld.chat(mc));
        // ] is held for a tick; the bench reads the raw key at the end of the tick.
        InWorld.act(mc, "hold 93", "ticks 1", "release 93", "ticks 1");
        assertTrue(InWorld.chat(mc).contains("[2/15] W shore, across the pond"), InWorld.chat(mc));
        // The second view stands four blocks west of the pond's west edge. Its height is Y + 1.8,
        // and its yaw of -90 faces +X, back across the pond.
        assertEquals(WaterBench.CX - WaterBench.POND - 4, mc.player.getX(), 1e-6);
        assertEquals(WaterBench.Y + 1.8, mc.player.getY(), 1e-6);
        assertEquals(-90f, mc.player.getYRot());
        // The log line lists the command count and the origin. It must report no rejected
        // commands, or the blocks checked below would be missing.
        assertTrue(InWorld.log().contains("bench: built 56 commands at (400, 80, 400), 0 rejected"), InWorld.log());
        assertTrue(InWorld.log().contains("bench: bathymetry OK"), InWorld.log());
        assertEquals("water", block(WaterBench.CX, WaterBench.Y, WaterBench.CZ));
        assertEquals("white_concrete", block(WaterBench.CX - 23, WaterBench.Y + 9, WaterBench.CZ - 23));
    }

    @Test
    void thePoseKeyLogsThePoseAndEchoesItToTheChat() throws Exception {
        // The key is held for exactly one tick. The log line and the chat echo must both appear
        // within that tick.
        InWorld.act(mc, "hold 80", "ticks 1", "release 80");
        // The pattern expects five numbers that may be signed or fractional, each followed by a
        // comma, and then one whole number that is not checked against the player.
        Matcher logged = Pattern.compile("POSE galnefen.autopilot.pose=(([-0-9.]+,){5}[0-9]+)").matcher(InWorld.log());
        assertTrue(logged.find(), InWorld.log());
        String pose = logged.group(1);
        // The logged height is the eye height, not the feet. Position is printed to three decimals
        // and the rotations to one, with Locale.ROOT so the separator is always '.'.
        assertTrue(pose.startsWith(String.format(Locale.ROOT, "%.3f,%.3f,%.3f,%.1f,%.1f,", mc.player.getX(), mc.player.getEyeY(),
                mc.player.getZ(), mc.player.getYRot(), mc.player.getXRot())), pose);
        assertTrue(InWorld.chat(mc).contains("[pose] \u00a7r" + pose), InWorld.chat(mc));
    }

    /**
     * This returns the block's registry path without its namespace, for example "water".
     */
    private static String block(int x, int y, int z) {
        return BuiltInRegistries.BLOCK.getKey(mc.level.getBlockState(new BlockPos(x, y, z)).getBlock()).getPath();
    }
}
