/*
 * Starts at the title screen with Mipmap Levels at 2, focuses its slider and steps it to 3, to 4
 * and back to 3, then counts each level's warnings in the captured log: every change onto a level
 * below 4 warns once.
 */
package dev.galnefen.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job: a warning when Mipmap Levels is below 4, once per change. */
class MipmapWarningTest {
    @Test
    void aMipmapLevelBelow4IsWarnedOncePerChange(@TempDir Path dir) throws Exception {
        Files.writeString(dir.resolve("options.txt"), "mipmapLevels:2\n");
        Minecraft mc = InWorld.launch(dir);
        InWorld.act(mc, "ticks 2", "click Options...", "click Mipmap Levels");
        // Before any key is pressed, level 2 has been warned exactly once.
        assertEquals(1, warnings(2));
        // Arrow keys step the focused slider: to 3, to 4, then back down to 3.
        for (String key : new String[] {"262", "262", "263"}) {
            int level = mc.options.mipmapLevels().get();
            while (mc.options.mipmapLevels().get() == level) InWorld.act(mc, "press " + key);
            InWorld.act(mc, "ticks 2");
        }
        assertEquals(1, warnings(2));
        assertEquals(2, warnings(3));
        assertEquals(0, warnings(4));
    }

    private static int warnings(int level) {
        // A limit of -1 keeps trailing empty pieces, so a log that ends in the phrase still
        // counts: two occurrences give three pieces, and 3 - 1 = 2.
        return InWorld.log().split(Pattern.quote("Mipmap Levels is " + level + ":"), -1).length - 1;
    }
}
