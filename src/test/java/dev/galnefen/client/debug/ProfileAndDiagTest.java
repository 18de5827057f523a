/*
 * Launches once with profiling at 0.5 and diag on, joins a world, then stalls the test thread for
 * six seconds before two more ticks, so that one frame spans the pause. Both tests then read the
 * log kept since launch, so the second one does not depend on whether the first has already left
 * the world.
 */
package dev.galnefen.client.debug;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.galnefen.client.InWorld;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.gamerules.GameRules;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** With the renderer on: a profile run freezes the clock and logs its averages; diag and a stall report in the log. */
class ProfileAndDiagTest {
    static Minecraft mc;

    @BeforeAll
    static void profileAWorld(@TempDir Path dir) throws Exception {
        mc = InWorld.launch(dir, "galnefen.forceNonMac=true", "galnefen.profile=0.5", "galnefen.diag=true");
        InWorld.act(mc, "join", "ticks 12");
        // The game stalls for six seconds, far above its typical frame.
        Thread.sleep(6000);
        // The first frame after the sleep is the one that spans it.
        InWorld.act(mc, "ticks 2");
    }

    @Test
    void theClockAndWeatherAreFrozenAndTheAveragesLoggedThenThawedOnLeaving() throws Exception {
        GameRules rules = mc.getSingleplayerServer().getGameRules();
        assertFalse(rules.get(GameRules.ADVANCE_TIME));
        assertFalse(rules.get(GameRules.ADVANCE_WEATHER));
        // The clock must read the same value the profile log reports stopping at.
        assertEquals(1899L, mc.level.getOverworldClockTime());
        assertTrue(InWorld.log().contains("profile: clock stopped at 1899; timings are comparable between builds"), InWorld.log());
        assertTrue(InWorld.log().matches("(?s).*profile: gpu-avg-ms\\(\\d+f\\): frame_span=.*"), InWorld.log());
        // Leaving the world is what restores both rules, so the restore line is checked only after
        // it.
        InWorld.act(mc, "leave");
        assertTrue(InWorld.log().contains("profile: advance_time and advance_weather set back to true and true"), InWorld.log());
    }

    @Test
    void diagReportsTheShadowCullAndTheStallIsLoggedAsAHitch() {
        assertTrue(InWorld.log().matches("(?s).*shadow cull: .* this frame \\(\\d+ draws issued\\).*"), InWorld.log());
        // The pattern [6-9]\d{3} covers 6000 to 9999 ms and \d{5,} covers anything from 10000 up,
        // so only a frame at least as long as the sleep matches.
        assertTrue(InWorld.log().matches("(?s).*hitch: frame ([6-9]\\d{3}|\\d{5,})\\.\\d ms \\(typical .*"), InWorld.log());
    }
}
