package dev.galnefen.client.debug;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.gamerules.GameRules;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** With the renderer on: a profile run freezes the clock and logs its averages; diag and a stall report in the log. */
class ProfileAndDiagTest {
    @TempDir
    static Path dir;
    static Minecraft mc;

    @BeforeAll
    static void profileAWorld() throws Exception {
        mc = Play.start(dir, "galnefen.forceNonMac=true", "galnefen.profile=0.5", "galnefen.diag=true");
        Play.act(mc, "join", "ticks 12");
        // The game stalls for six seconds, far above its typical frame.
        Thread.sleep(6000);
        Play.act(mc, "ticks 2");
    }

    @Test
    void theClockAndWeatherAreFrozenAndTheAveragesLoggedThenThawedOnLeaving() throws Exception {
        GameRules rules = mc.getSingleplayerServer().getGameRules();
        assertFalse(rules.get(GameRules.ADVANCE_TIME));
        assertFalse(rules.get(GameRules.ADVANCE_WEATHER));
        assertEquals(1899L, mc.level.getOverworldClockTime());
        assertTrue(Play.log().contains("profile: clock stopped at 1899; timings are comparable between builds"), Play.log());
        assertTrue(Play.log().matches("(?s).*profile: gpu-avg-ms\\(\\d+f\\): frame_span=.*"), Play.log());
        Play.act(mc, "leave");
        assertTrue(Play.log().contains("profile: advance_time and advance_weather set back to true and true"), Play.log());
    }

    @Test
    void diagReportsTheShadowCullAndTheStallIsLoggedAsAHitch() {
        assertTrue(Play.log().matches("(?s).*shadow cull: .* this frame \\(\\d+ draws issued\\).*"), Play.log());
        assertTrue(Play.log().matches("(?s).*hitch: frame ([6-9]\\d{3}|\\d{5,})\\.\\d ms \\(typical .*"), Play.log());
    }
}
