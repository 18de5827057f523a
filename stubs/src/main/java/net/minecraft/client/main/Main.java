// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.client.main;

import com.mojang.blaze3d.pipeline.PipelineCache;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.device.BackendCreationException;
import com.mojang.renderpearl.api.device.GpuDebugOptions;
import com.mojang.renderpearl.api.pipeline.ShaderSource;
import com.mojang.renderpearl.backend.vulkan.VulkanBackend;
import com.mojang.renderpearl.backend.vulkan.VulkanDevice;
import com.mojang.renderpearl.backend.vulkan.VulkanRenderPass;
import com.mojang.renderpearl.frontend.FrontendGpuDevice;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.packs.resources.ReloadableResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;

/**
 * The start: the device, the client with its game folder, the shaders' pipeline cache, the mods' {@code client}
 * entry points, the resources, the title screen; then a player's actions, one a line, on standard input.
 * Options: {@code --gameDir DIR} (default {@code run}), {@code --resourcePack DIR} (repeatable), {@code --backend NAME}
 * (default Vulkan), {@code --vulkanError REASON} (Vulkan was tried and failed for that reason).
 * Actions: {@code press|hold|release CODE}, {@code move X Y}, {@code scroll DY}, {@code click LABEL}, {@code type TEXT},
 * {@code join [SEED]}, {@code open NAME}, {@code command TEXT}, {@code leave}, {@code reload}, {@code ticks N},
 * {@code frames N}, {@code print}, {@code quit}; each before {@code ticks} is followed by one frame. End of input quits.
 */
public final class Main {
    private Main() {}

    public static void main(String[] args) throws Exception {
        System.exit(run(args, System.in, System.out));
    }

    public static int run(String[] args, InputStream in, PrintStream out) throws Exception {
        Minecraft mc = start(args, out);
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        try {
            for (String line; mc.isRunning() && (line = reader.readLine()) != null; ) {
                line = line.strip();
                if (!line.isEmpty() && !line.startsWith("#")) act(mc, line, out);
            }
        } catch (RuntimeException | Error e) {
            // Unlike the game, which writes a crash report file, this prints only the system
            // details and returns 1.
            out.println("[start] the game crashed: " + e);
            e.printStackTrace();
            out.print("-- System Details --\n" + new net.minecraft.SystemReport().toLineSeparatedString());
            return 1;
        } finally {
            if (mc.level != null) mc.disconnect();
            out.flush();
        }
        return 0;
    }

    /** Starts the game up to its first frame on the title screen; tests drive it further with {@link #act}. */
    public static Minecraft start(String[] args, PrintStream out) throws Exception {
        // The game's own default for --gameDir is the working folder; this stub uses run.
        Path gameDir = Path.of("run");
        List<Path> packs = new ArrayList<>();
        String vulkanError = null;
        // Options are read in pairs, so a lone last option is skipped; an unknown one throws here,
        // where the game's parser ignores it.
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--gameDir" -> gameDir = Path.of(args[i + 1]);
                case "--resourcePack" -> packs.add(Path.of(args[i + 1]));
                case "--backend" -> System.setProperty("standin.backend", args[i + 1]);
                case "--vulkanError" -> vulkanError = args[i + 1];
                default -> throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        Files.createDirectories(gameDir);
        System.setProperty("fabric.gameDir", gameDir.toAbsolutePath().toString());
        RenderSystem.initRenderer(new VulkanBackend().createDevice(new GpuDebugOptions(0, false, false)));
        Minecraft mc = new Minecraft(gameDir, vulkanError == null ? null : new BackendCreationException(vulkanError, List.of()));
        // As the shader manager does: every resource reload replaces the pipeline cache, whose shaders come from the packs.
        ((ReloadableResourceManager) mc.getResourceManager()).registerReloadListener(rm -> RenderSystem.setPipelineCache(new PipelineCache(shaders(rm))));
        for (ClientModInitializer init : FabricLoader.getInstance().getEntrypoints("client", ClientModInitializer.class)) {
            out.println("[start] client entry point " + init.getClass().getName());
            init.onInitializeClient();
        }
        for (Path pack : packs) out.println("[start] resource pack " + mc.getResourcePackRepository().addFolder(pack));
        mc.reloadResourcePacks();
        mc.gui.setScreen(null);
        mc.renderFrame();
        return mc;
    }

    /** One player action, as a line of the start's standard input. */
    public static void act(Minecraft mc, String line, PrintStream out) throws InterruptedException {
        String[] w = line.split("\\s+", 2);
        String rest = w.length > 1 ? w[1] : "";
        long window = mc.getWindow().handle();
        int scale = mc.getWindow().getGuiScale();
        switch (w[0]) {
            case "press" -> { mc.keyPress(Integer.parseInt(rest)); mc.keyRelease(Integer.parseInt(rest)); }
            case "hold" -> mc.keyPress(Integer.parseInt(rest));
            case "release" -> mc.keyRelease(Integer.parseInt(rest));
            case "move" -> {
                String[] xy = rest.split("\\s+");
                mc.mouseHandler.onMove(window, Double.parseDouble(xy[0]) * scale, Double.parseDouble(xy[1]) * scale);
            }
            case "scroll" -> mc.mouseHandler.onScroll(window, 0, Double.parseDouble(rest));
            case "type" -> rest.codePoints().forEach(mc::typeChar);
            case "click" -> click(mc, rest, out);
            case "join" -> join(mc, rest.isEmpty() ? 20260906L : Long.parseLong(rest));
            case "open" -> open(mc, rest, out);
            case "command" -> {
                if (mc.getConnection() != null) mc.getConnection().sendCommand(rest);
                else out.println("[start] no world to run a command in");
            }
            case "leave" -> mc.disconnect();
            case "reload" -> mc.reloadResourcePacks();
            case "ticks" -> {
                long next = System.nanoTime();
                for (int i = Integer.parseInt(rest); i > 0 && mc.isRunning(); i--) {
                    // Twenty ticks a second, as the integrated server runs.
                    next += 50_000_000L;
                    long wait = next - System.nanoTime();
                    if (wait > 0) Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
                    mc.runTick();
                    mc.renderFrame();
                }
                return;
            }
            case "frames" -> {
                for (int i = Integer.parseInt(rest); i > 0; i--) mc.renderFrame();
                return;
            }
            case "print" -> {
                print(mc, out);
                return;
            }
            case "quit" -> {
                mc.stop();
                return;
            }
            default -> {
                out.println("[start] unknown action: " + line);
                return;
            }
        }
        if (mc.isRunning()) mc.renderFrame();
    }

    /** Clicks the middle of the first widget the last frame drew with this label (exactly, or else starting so). */
    private static void click(Minecraft mc, String label, PrintStream out) {
        GuiGraphicsExtractor.Drawn hit = null;
        for (GuiGraphicsExtractor.Drawn d : mc.frame().drawn()) {
            if (!Character.isUpperCase(d.kind().charAt(0))) continue; // widgets are drawn as their class, notes in lower case
            String text = d.text().replaceAll("( \\((inactive|focused|alpha [0-9.]+)\\))+$", "");
            if (text.equalsIgnoreCase(label)) {
                hit = d;
                break;
            }
            if (hit == null && text.toLowerCase().startsWith(label.toLowerCase())) hit = d;
        }
        if (hit == null) {
            out.println("[start] no widget labelled '" + label + "' on the screen");
            return;
        }
        long window = mc.getWindow().handle();
        int scale = mc.getWindow().getGuiScale();
        mc.mouseHandler.onMove(window, (hit.x() + hit.w() / 2.0) * scale, (hit.y() + hit.h() / 2.0) * scale);
        mc.mouseHandler.onButton(window, 0, true);
        mc.mouseHandler.onButton(window, 0, false);
    }

    /** A fresh creative world, "New World" or the first free "New World (n)" in saves/, joined at once. */
    private static void join(Minecraft mc, long seed) {
        String name = "New World";
        for (int n = 2; Files.exists(saves().resolve(name)); n++) name = "New World (" + n + ")";
        enter(mc, name, seed);
    }

    /** The saved world in saves/NAME, as the world list opens it: its level.dat gives its seed and settings. */
    private static void open(Minecraft mc, String folder, PrintStream out) {
        if (folder.isEmpty() || !Files.exists(saves().resolve(folder).resolve("level.dat"))) {
            out.println("[start] no saved world '" + folder + "' in " + saves());
            return;
        }
        enter(mc, folder, 20260906L);
    }

    private static Path saves() {
        return Path.of(System.getProperty("fabric.gameDir")).resolve("saves");
    }

    /** Leaves the world the player is in, then starts the integrated server on saves/NAME (made when new) and joins it. */
    private static void enter(Minecraft mc, String name, long seed) {
        if (mc.level != null) mc.disconnect();
        mc.createWorldOpenFlows().createFreshLevel(name,
                new LevelSettings(name, GameType.CREATIVE, LevelSettings.DifficultySettings.DEFAULT, true, WorldDataConfiguration.DEFAULT),
                new WorldOptions(seed, true, false),
                regs -> regs.lookupOrThrow(Registries.WORLD_PRESET).getOrThrow(WorldPresets.NORMAL).value().createWorldDimensions(), null);
    }

    private static void print(Minecraft mc, PrintStream out) {
        Screen screen = mc.gui.screen();
        out.println("== " + (screen == null ? "no screen" : screen.getClass().getSimpleName() + " \"" + screen.getTitle().getString() + "\"")
                + (mc.level != null ? ", in a world" : ""));
        for (String line : mc.frame().lines()) out.println("  " + line);
        List<String> passes = passes();
        if (!passes.isEmpty()) out.println("  passes          " + String.join(", ", passes));
        out.println("==");
    }

    /**
     * The labels of the render passes the in-memory device recorded in the last frame, each once, in order. The game's
     * device does not hand out its backend (the mod reads it through an accessor), so the start reads the field.
     */
    private static List<String> passes() {
        try {
            Field backend = FrontendGpuDevice.class.getDeclaredField("backend");
            backend.setAccessible(true);
            return ((VulkanDevice) backend.get(RenderSystem.getDevice())).lastFrame.stream().map(VulkanRenderPass::label).distinct().toList();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The packs' shader files: {@code assets/<namespace>/shaders/<path>.vsh} and {@code .fsh}; null when absent. */
    private static ShaderSource shaders(ResourceManager resources) {
        return (id, type) -> resources.getResource(id.withPath(p -> "shaders/" + p + (type == ShaderSource.ShaderType.VERTEX ? ".vsh" : ".fsh")))
                .map(r -> {
                    try (InputStream s = r.open()) {
                        return new String(s.readAllBytes(), StandardCharsets.UTF_8);
                    } catch (IOException e) {
                        return null;
                    }
                }).orElse(null);
    }
}
