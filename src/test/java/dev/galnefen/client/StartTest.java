package dev.galnefen.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.galnefen.client.mixin.DrawSeparateAccessor;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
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
        // Reuses this JVM's agent; orElseThrow fails when the tests run without one.
        String agent = ManagementFactory.getRuntimeMXBean().getInputArguments().stream()
                .filter(a -> a.startsWith("-javaagent:")).findFirst().orElseThrow();
        // Uses the same java binary, with the compiled classes plus every jar in the sibling lib
        // folder. Stderr goes to a file, so it can never fill a pipe and block the game.
        Process game = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), agent,
                "-cp", classes + java.io.File.pathSeparator + classes.resolveSibling("lib").resolve("*"),
                "net.minecraft.client.main.Main", "--gameDir", dir.resolve("run").toString())
                .redirectError(dir.resolve("err.txt").toFile()).start();
        // The player looks at the title screen, clicks the one button the stand-in's own title screen lacks, and looks again.
        BufferedReader out = new BufferedReader(new InputStreamReader(game.getInputStream(), StandardCharsets.UTF_8));
        PrintStream in = new PrintStream(game.getOutputStream(), true, StandardCharsets.UTF_8);
        // Each print request is answered by one screen; it is read only after this request is
        // sent.
        in.println("print");
        List<String> title = screen(out);
        assertTrue(title.getFirst().startsWith("== TitleScreen"), String.join("\n", title));
        // Only button lines count. Removing the title screen's two known labels must leave exactly
        // the mod's one.
        List<String> added = title.stream().filter(l -> l.matches("\\s+Button\\s+\\d+,\\d+\\s+.*"))
                .map(l -> l.replaceFirst("\\s+Button\\s+\\d+,\\d+\\s+", ""))
                .filter(l -> !l.equals("Options...") && !l.equals("Quit Game")).toList();
        assertEquals(1, added.size(), String.join("\n", title));
        in.println("click " + added.getFirst());
        in.println("print");
        List<String> after = screen(out);
        // Quitting and closing stdin lets the game end; the wait then allows it up to 120 seconds.
        in.println("quit");
        in.close();
        assertTrue(game.waitFor(120, TimeUnit.SECONDS));
        String err = Files.readString(dir.resolve("err.txt"));
        // The exit value is checked first, with the error file as the message.
        assertEquals(0, game.exitValue(), err);
        assertTrue(after.getFirst().startsWith("== GalneFenOptionsScreen"), String.join("\n", after));
        // printed holds every line read so far, including the lines before the first header, where
        // the entry point is announced.
        assertTrue(printed.contains("[start] client entry point " + GalneFenClient.class.getName()), String.join("\n", printed));
        assertFalse(err.contains("mixin failed"), err);
    }

    /** The start's lines up to the end of the next printed screen, from its header on. */
    private static final List<String> printed = new ArrayList<>();

    /**
     * Reads up to a bare "==" or the end of the stream; lines before the "== " header go only to
     * printed.
     */
    private static List<String> screen(BufferedReader out) throws IOException {
        List<String> lines = new ArrayList<>();
        for (String l; (l = out.readLine()) != null && !l.equals("=="); ) {
            printed.add(l);
            if (l.startsWith("== ") || !lines.isEmpty()) lines.add(l);
        }
        // At end of stream with no header, this fails with a message instead of on getFirst.
        assertFalse(lines.isEmpty(), "the start printed no screen");
        return lines;
    }

    @Test
    void everyMixinAppliesWhenMixinsAuditForceLoadsTheTargets() {
        // The audit loads every target not yet loaded; a mixin that does not apply makes the agent print
        // "mixin failed" and the load throw, a target loaded without its mixins is logged as an error.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // The audit's stderr is captured, and the finally restores it even if the audit throws.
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
        // The method is matched by its suffix, so a prefix added at merge does not matter.
        assertTrue(Arrays.stream(TitleScreen.class.getDeclaredMethods()).anyMatch(m -> m.getName().endsWith("galnefen$addButton")));
    }
}
