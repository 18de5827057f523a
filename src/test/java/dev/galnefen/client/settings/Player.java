package dev.galnefen.client.settings;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.main.Main;

/** A player at the game: started as the README starts it, acting one line at a time; the game's log is kept. */
public final class Player {
    public final Minecraft mc;
    private final ByteArrayOutputStream log = new ByteArrayOutputStream();

    /** Starts the game in {@code dir} with the start's options; the log (stderr) is kept from here on. */
    public Player(Path dir, String... options) throws Exception {
        PrintStream err = System.err;
        System.setErr(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                err.write(b, off, len);
                synchronized (log) { log.write(b, off, len); }
            }
        }, true, StandardCharsets.UTF_8));
        String[] args = Stream.concat(Stream.of("--gameDir", dir.toString()), Stream.of(options)).toArray(String[]::new);
        mc = Main.start(args, new PrintStream(OutputStream.nullOutputStream()));
    }

    public Player act(String... actions) throws InterruptedException {
        for (String a : actions) Main.act(mc, a, System.out);
        return this;
    }

    /** What the last frame shows, one line a drawn thing. */
    public List<String> screen() {
        return mc.frame().lines();
    }

    /** The line of the last frame that contains {@code text}, or null. */
    public String shown(String text) {
        return screen().stream().filter(l -> l.contains(text)).findFirst().orElse(null);
    }

    public String log() {
        synchronized (log) { return log.toString(StandardCharsets.UTF_8); }
    }

    /** Opens the settings from the title screen with the button the mod adds there (read at run time, not by name). */
    public Player openSettingsFromTitle() throws InterruptedException {
        List<?> widgets = mc.gui.screen().children();
        return act("click " + ((AbstractWidget) widgets.getLast()).getMessage().getString());
    }

    /** Scrolls the open settings list to its end. */
    public Player scrollDown() throws InterruptedException {
        return act("move 320 200", "scroll -30");
    }
}
