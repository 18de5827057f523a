package dev.galnefen.client.packs;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.renderpearl.api.device.GpuDebugOptions;
import com.mojang.renderpearl.backend.vulkan.VulkanBackend;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;

/** A resource-pack folder a test writes under {@code assets/minecraft/}, and a client that loads it. */
public final class TestPack {
    private TestPack() {}

    public static void write(Path pack, String path, String text) throws IOException {
        Path file = pack.resolve("assets/minecraft").resolve(path);
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    /** A w x h PNG of one ARGB colour. */
    public static void png(Path pack, String path, int w, int h, int argb) throws IOException {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        // Every pixel gets the same colour.
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) image.setRGB(x, y, argb);
        Path file = pack.resolve("assets/minecraft").resolve(path);
        Files.createDirectories(file.getParent());
        ImageIO.write(image, "png", file.toFile());
    }

    /** A client (with the in-memory device) in an empty overworld, the pack selected on top and the resources reloaded. */
    public static Minecraft client(Path pack) throws Exception {
        // The render device is global. Only the first client creates it, and later clients reuse
        // it.
        if (RenderSystem.tryGetDevice() == null) RenderSystem.initRenderer(new VulkanBackend().createDevice(new GpuDebugOptions(0, false, false)));
        // Each client gets its own game folder beside the pack.
        Minecraft mc = new Minecraft(Files.createTempDirectory(pack.getParent(), "game"), null);
        mc.level = new ClientLevel(null, Level.OVERWORLD, DimensionType.OVERWORLD);
        // The pack is added before the reload so its assets take part in it.
        mc.getResourcePackRepository().addFolder(pack);
        mc.reloadResourcePacks();
        return mc;
    }

    /** What the entity submits in a frame, extracted and submitted through the entity render dispatcher. */
    public static SubmitNodeStorage submit(Minecraft mc, Entity entity) {
        SubmitNodeStorage nodes = new SubmitNodeStorage();
        // Partial tick 0 and a default camera at the origin.
        mc.getEntityRenderDispatcher().submit(mc.getEntityRenderDispatcher().extractEntity(entity, 0f), new CameraRenderState(),
                0, 0, 0, new PoseStack(), nodes);
        return nodes;
    }
}
