package dev.galnefen.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.galnefen.client.mixin.DrawSeparateAccessor;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.renderer.chunk.ChunkSectionsToRender;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.spongepowered.asm.mixin.MixinEnvironment;

/** The game starts as the README starts it, and every mixin applies to the stand-in. */
class StartTest {
    @Test
    void theStartRunsTheEntryPointAndTheTitleScreenShowsTheModsButton(@TempDir Path dir) throws Exception {
        // The README's command: java -javaagent:<stubs jar> -cp "mod/target/classes:mod/target/lib/*" net.minecraft.client.main.Main
        Path classes = Path.of(GalneFenClient.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        String agent = ManagementFactory.getRuntimeMXBean().getInputArguments().stream()
                .filter(a -> a.startsWith("-javaagent:")).findFirst().orElseThrow();
        Process game = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), agent,
                "-cp", classes + java.io.File.pathSeparator + classes.resolveSibling("lib").resolve("*"),
                "net.minecraft.client.main.Main", "--gameDir", dir.resolve("run").toString())
                .redirectError(dir.resolve("err.txt").toFile()).start();
        game.getOutputStream().write("print\nquit\n".getBytes(StandardCharsets.UTF_8));
        game.getOutputStream().close();
        List<String> out = List.of(new String(game.getInputStream().readAllBytes(), StandardCharsets.UTF_8).split("\n"));
        assertTrue(game.waitFor(120, TimeUnit.SECONDS));
        String err = Files.readString(dir.resolve("err.txt"));
        assertEquals(0, game.exitValue(), err);
        assertTrue(out.contains("[start] client entry point " + GalneFenClient.class.getName()), String.join("\n", out));
        assertTrue(out.stream().anyMatch(l -> l.startsWith("== TitleScreen")), String.join("\n", out));
        assertTrue(out.stream().anyMatch(l -> l.matches("\\s+Button\\s+\\d+,\\d+\\s+Rockstar Shaders")), String.join("\n", out));
        assertFalse(err.contains("mixin failed"), err);
    }

    @Test
    void everyMixinAppliesWhenMixinsAuditForceLoadsTheTargets() {
        // The audit loads every target not yet loaded; a mixin that does not apply makes the agent print
        // "mixin failed" and the load throw, a target loaded without its mixins is logged as an error.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
        try {
            MixinEnvironment.getCurrentEnvironment().audit();
        } finally {
            System.setErr(err);
        }
        String audit = log.toString(StandardCharsets.UTF_8);
        assertFalse(audit.contains("mixin failed") || audit.contains("Could not force-load"), audit);
        // Each kind of mixin left its mark: an accessor, an injection of the title screen.
        assertTrue(DrawSeparateAccessor.class.isAssignableFrom(ChunkSectionsToRender.class));
        assertTrue(Arrays.stream(TitleScreen.class.getDeclaredMethods()).anyMatch(m -> m.getName().endsWith("galnefen$addButton")));
    }
}
