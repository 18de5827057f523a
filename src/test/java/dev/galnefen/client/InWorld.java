package dev.galnefen.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.backend.vulkan.VulkanDevice;
import com.mojang.renderpearl.backend.vulkan.VulkanRenderPass;

import dev.galnefen.client.mixin.GpuDeviceAccessor;

import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;

/**
 * The game of one test class, started as the README starts it with the renderer allowed off macOS and a
 * render distance of 4, and a fresh world joined.
 */
public final class InWorld {
    private static final PrintStream OUT = new PrintStream(OutputStream.nullOutputStream());

    private InWorld() {}

    /** Sets the properties (name=value) before anything reads them, starts the game in dir and joins a world. */
    public static Minecraft start(Path dir, String... properties) throws Exception {
        System.setProperty("galnefen.forceNonMac", "true");
        for (String p : properties) System.setProperty(p.substring(0, p.indexOf('=')), p.substring(p.indexOf('=') + 1));
        Files.writeString(Files.createDirectories(dir).resolve("options.txt"), "renderDistance:4\n");
        Minecraft mc = Main.start(new String[] {"--gameDir", dir.toString()}, OUT);
        act(mc, "join");
        return mc;
    }

    /** The player's actions, one a line, as on the start's standard input. */
    public static void act(Minecraft mc, String... lines) throws InterruptedException {
        for (String line : lines) Main.act(mc, line, OUT);
    }

    /** Leaves the world and opens the one of that name in saves/, made first if it is not there, as the world list does. */
    public static void open(Minecraft mc, String name) throws InterruptedException {
        if (mc.level != null) mc.disconnect();
        mc.createWorldOpenFlows().createFreshLevel(name,
                new LevelSettings(name, GameType.CREATIVE, LevelSettings.DifficultySettings.DEFAULT, true, WorldDataConfiguration.DEFAULT),
                new WorldOptions(20260906L, true, false),
                regs -> regs.lookupOrThrow(Registries.WORLD_PRESET).getOrThrow(WorldPresets.NORMAL).value().createWorldDimensions(), null);
        act(mc, "ticks 1");
    }

    /** A command run by the integrated server, as the debug tools run theirs; returns once it ran. */
    public static void command(Minecraft mc, String command) {
        IntegratedServer server = mc.getSingleplayerServer();
        CompletableFuture.runAsync(() -> server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), command), server).join();
    }

    /** The render passes of the last frame the device finished. */
    public static List<VulkanRenderPass> lastFrame() {
        return ((VulkanDevice) ((GpuDeviceAccessor) RenderSystem.getDevice()).galnefen$backend()).lastFrame;
    }
}
