package dev.galnefen.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.backend.vulkan.VulkanDevice;
import com.mojang.renderpearl.backend.vulkan.VulkanRenderPass;

import dev.galnefen.client.mixin.GpuDeviceAccessor;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.main.Main;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;

import org.junit.jupiter.api.extension.AfterAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

/**
 * The game of one test class, started as the README starts it, at the title screen or (with the renderer allowed off macOS
 * and a render distance of 4) in a fresh world; the game's log (stderr) is kept from the start on. As a test class's
 * extension it leaves the world after the class's tests, so that nothing writes into the folder once they are over.
 */
public final class InWorld implements AfterAllCallback {
    /**
     * The start's own output goes nowhere; act passes System.out to each action instead.
     */
    private static final PrintStream OUT = new PrintStream(OutputStream.nullOutputStream());
    /**
     * Captured once when the class loads, so a second launch replaces the tee of the first instead
     * of wrapping it.
     */
    private static final PrintStream ERR = System.err;
    /**
     * Game threads write this while the test reads it, so every access holds its monitor.
     */
    private static final ByteArrayOutputStream LOG = new ByteArrayOutputStream();
    /**
     * Only the game launched last is left by afterAll.
     */
    private static Minecraft started;

    @Override
    public void afterAll(ExtensionContext context) throws Exception {
        act(started, "leave");
    }

    /** Sets the properties (name=value) before anything reads them, starts the game in dir and joins a world. */
    public static Minecraft start(Path dir, String... properties) throws Exception {
        // Set before launch, so a "galnefen.forceNonMac=..." among the properties overrides it.
        System.setProperty("galnefen.forceNonMac", "true");
        // Written before the game reads its options; this replaces any options.txt already in dir.
        Files.writeString(Files.createDirectories(dir).resolve("options.txt"), "renderDistance:4\n");
        Minecraft mc = launch(dir, properties);
        act(mc, "join");
        return mc;
    }

    /** Sets the properties (name=value) before anything reads them, then starts the game in dir at the title screen. */
    public static Minecraft launch(Path dir, String... properties) throws Exception {
        // Each property splits at its first '=', so a value may itself contain '='. An argument
        // without '=' throws StringIndexOutOfBoundsException.
        for (String p : properties) System.setProperty(p.substring(0, p.indexOf('=')), p.substring(p.indexOf('=') + 1));
        // Cleared here, so log() covers only this launch.
        synchronized (LOG) { LOG.reset(); }
        // Every write goes both to the real stderr and to LOG, in UTF-8, which log() also decodes
        // with.
        System.setErr(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                // A single byte takes the array path, so both targets see it in the same order.
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                ERR.write(b, off, len);
                synchronized (LOG) { LOG.write(b, off, len); }
            }
        }, true, StandardCharsets.UTF_8));
        // Only the game folder is passed; the game is recorded for afterAll.
        return started = Main.start(new String[] {"--gameDir", dir.toString()}, OUT);
    }

    /** The player's actions, one a line, as on the start's standard input. */
    public static void act(Minecraft mc, String... lines) throws InterruptedException {
        for (String line : lines) Main.act(mc, line, System.out);
    }

    /** Everything logged since the start. */
    public static String log() {
        synchronized (LOG) { return LOG.toString(StandardCharsets.UTF_8); }
    }

    /** What the last frame shows, one line a drawn thing. */
    public static List<String> screen(Minecraft mc) {
        return mc.frame().lines();
    }

    /** The line of the last frame that contains {@code text}, or null. */
    public static String shown(Minecraft mc, String text) {
        return screen(mc).stream().filter(l -> l.contains(text)).findFirst().orElse(null);
    }

    /** The chat lines the last frame shows. */
    public static String chat(Minecraft mc) {
        return String.join("\n", screen(mc).stream().filter(l -> l.startsWith("chat")).toList());
    }

    /** Opens the settings from the title screen with the button the mod adds there (read at run time, not by name). */
    public static void openSettingsFromTitle(Minecraft mc) throws InterruptedException {
        // The mod's button is taken as the title screen's last child, so it must stay the last one
        // added.
        act(mc, "click " + ((AbstractWidget) mc.gui.screen().children().getLast()).getMessage().getString());
    }

    /** Scrolls the open settings list to its end, then acts. */
    public static void scrollDown(Minecraft mc, String... then) throws InterruptedException {
        // The scroll goes to what is under the pointer, so the pointer is put over the list first.
        act(mc, "move 320 200", "scroll -30");
        act(mc, then);
    }

    /** Leaves the world and opens the one of that name in saves/, made first if it is not there, as the world list does. */
    public static void open(Minecraft mc, String name) throws InterruptedException {
        // Disconnects only when a world is open.
        if (mc.level != null) mc.disconnect();
        // A fixed seed makes every run generate the same world. The name is both the folder and
        // the world name, with structures on and no bonus chest.
        mc.createWorldOpenFlows().createFreshLevel(name,
                new LevelSettings(name, GameType.CREATIVE, LevelSettings.DifficultySettings.DEFAULT, true, WorldDataConfiguration.DEFAULT),
                new WorldOptions(20260906L, true, false),
                regs -> regs.lookupOrThrow(Registries.WORLD_PRESET).getOrThrow(WorldPresets.NORMAL).value().createWorldDimensions(), null);
        // One tick lets the new world load before further actions.
        act(mc, "ticks 1");
    }

    /** A command run by the integrated server, as the debug tools run theirs; returns once it ran. */
    public static void command(Minecraft mc, String command) {
        IntegratedServer server = mc.getSingleplayerServer();
        // Using the server as the executor runs the command on the server thread. join blocks
        // until it is done and rethrows any failure wrapped in a CompletionException.
        CompletableFuture.runAsync(() -> server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), command), server).join();
    }

    /** The render passes of the last frame the device finished. */
    public static List<VulkanRenderPass> lastFrame() {
        return ((VulkanDevice) ((GpuDeviceAccessor) RenderSystem.getDevice()).galnefen$backend()).lastFrame;
    }
}
