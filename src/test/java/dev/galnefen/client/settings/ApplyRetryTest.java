package dev.galnefen.client.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import dev.galnefen.client.InWorld;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job: Apply retries a failed start once per reason; here the start fails because a core pass is switched off (-Dgalnefen.disable). */
class ApplyRetryTest {
    @Test
    void applyRetriesAFailedStartOncePerReason(@TempDir Path dir) throws Exception {
        System.setProperty("galnefen.forceNonMac", "true");
        System.setProperty("galnefen.disable", "lighting");
        Files.writeString(dir.resolve("options.txt"), "renderDistance:2\n");  // short frames
        Minecraft mc = InWorld.launch(dir);
        InWorld.act(mc, "join", "ticks 1", "press 75", "ticks 1");
        assertNotNull(InWorld.shown(mc, "Not rendering: stopped (could not start"), String.join("\n", InWorld.screen(mc)));
        // The first Apply retries. The second meets the same failure reason and does nothing.
        InWorld.act(mc, "click Apply", "ticks 1", "click Apply", "ticks 1");
        // One reload (the retry); the start failed again for the same reason, and the second Apply left it alone.
        assertEquals(1, InWorld.log().split(Pattern.quote("reload: rebuilding pipelines"), -1).length - 1, InWorld.log());
        // Two failures: the first start and the one retry.
        assertEquals(2, InWorld.log().split(Pattern.quote("failed to initialise"), -1).length - 1);
    }
}
