package dev.galnefen.client.debug;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;

/** The game of one test class, started as the README starts it with a tool's properties; its log is kept. */
final class Play {
    private static final ByteArrayOutputStream LOG = new ByteArrayOutputStream();
    private static final PrintStream OUT = new PrintStream(OutputStream.nullOutputStream());

    private Play() {}

    /** Sets the properties (name=value) before anything reads them, then starts the game in dir. */
    static Minecraft start(Path dir, String... properties) throws Exception {
        for (String p : properties) System.setProperty(p.substring(0, p.indexOf('=')), p.substring(p.indexOf('=') + 1));
        System.setErr(new PrintStream(LOG, true, StandardCharsets.UTF_8));
        return Main.start(new String[] {"--gameDir", dir.toString()}, OUT);
    }

    /** The player's actions, one a line, as on the start's standard input. */
    static void act(Minecraft mc, String... lines) throws InterruptedException {
        for (String line : lines) Main.act(mc, line, OUT);
    }

    /** Everything logged since the start. */
    static String log() {
        return LOG.toString(StandardCharsets.UTF_8);
    }

    /** The chat lines the last frame shows. */
    static String chat(Minecraft mc) {
        return String.join("\n", mc.frame().lines().stream().filter(l -> l.startsWith("chat")).toList());
    }
}
