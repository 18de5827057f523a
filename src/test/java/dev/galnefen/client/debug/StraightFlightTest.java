package dev.galnefen.client.debug;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.galnefen.client.InWorld;

import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.GameType;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The flight test turns the player into a spectator and flies it in a straight line at the speed asked. */
class StraightFlightTest {
    @Test
    void theFlightGoesTheDistanceAlongTheYawAsked(@TempDir Path dir) throws Exception {
        // 20 blocks a second for half a second, toward -x (yaw 90); it starts 80 ticks into the world.
        Minecraft mc = InWorld.launch(dir, "galnefen.flight=20", "galnefen.flight.seconds=0.5", "galnefen.flight.yaw=90");
        // 95 ticks covers the start at tick 80 plus 10 ticks of flight, half a second at 20 ticks
        // a second.
        InWorld.act(mc, "join", "ticks 95");
        Matcher start = Pattern.compile("flight: start \\(([-0-9.]+), ([-0-9.]+), ([-0-9.]+)\\) yaw 90.0").matcher(InWorld.log());
        assertTrue(start.find(), InWorld.log());
        assertTrue(InWorld.log().contains("flight: finished after 11.0 blocks"), InWorld.log());
        assertEquals(GameType.SPECTATOR, mc.player.gameMode());
        // 20 blocks a second for 0.5 seconds is 10 blocks, all along -x, so y and z keep their
        // starting values.
        assertEquals(Double.parseDouble(start.group(1)) - 10.0, mc.player.getX(), 1e-3);
        assertEquals(Double.parseDouble(start.group(2)), mc.player.getY(), 1e-3);
        assertEquals(Double.parseDouble(start.group(3)), mc.player.getZ(), 1e-3);
    }
}
