/*
 * Builds a resource pack with a grey stone texture and its labPBR normal (_n) and specular (_s)
 * companions, starts the game with it and ticks until the G-buffer pass draws solid terrain. It
 * then checks that the pack is active, that the labPBR maps are on, and that the normal atlas
 * bound to that terrain draw holds stone_n's texels.
 */
package dev.galnefen.client.gpu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.backend.vulkan.VulkanRenderPass;

import dev.galnefen.client.GalneFenClient;
import dev.galnefen.client.InWorld;
import dev.galnefen.client.packs.TestPack;

import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A resource pack's labPBR maps in the renderer's frame. */
class PackFeaturesFrameTest {
    /** The last frame's first terrain draw into the G-buffer, or null. */
    static VulkanRenderPass.Recorded terrain() {
        // Only the first TERRAIN_SOLID draw of the galnefen/gbuffer pass is returned; null until
        // chunks have drawn, which the waiting loop in the test relies on.
        return InWorld.lastFrame().stream().filter(p -> p.label().equals("galnefen/gbuffer")).flatMap(p -> p.draws.stream())
                .filter(d -> d.pipeline().info() == GalneFenPipelines.TERRAIN_SOLID).findFirst().orElse(null);
    }

    @Test
    void thePacksLabPbrMapsReachTheTerrainInTheFrame(@TempDir Path dir) throws Exception {
        Path pack = dir.resolve("pack");
        TestPack.png(pack, "textures/block/stone.png", 16, 16, 0xFF808080);
        TestPack.png(pack, "textures/block/stone_n.png", 16, 16, 0xFF8070FF);
        TestPack.png(pack, "textures/block/stone_s.png", 16, 16, 0xFF000000);
        System.setProperty("galnefen.forceNonMac", "true");
        Files.writeString(Files.createDirectories(dir.resolve("game")).resolve("options.txt"), "renderDistance:4\n");
        Minecraft mc = Main.start(new String[] {"--gameDir", dir.resolve("game").toString(), "--resourcePack", pack.toString()},
                new PrintStream(OutputStream.nullOutputStream()));
        InWorld.act(mc, "join");
        // At most 60 single ticks, so a world that never draws terrain ends in the assertion below
        // rather than hanging.
        for (int i = 0; i < 60 && terrain() == null; i++) InWorld.act(mc, "ticks 1");
        assertTrue(GalneFenClient.isActive(), GalneFenClient.offReason());

        // The rescan at activation found stone's maps; the terrain binds the companion atlases holding them.
        assertTrue(LabPbrMaps.active());
        // The binding named NormalAtlas is a texture view; its texture is the companion atlas for
        // the block atlas.
        GpuTexture normals = (GpuTexture) ((VulkanRenderPass.TextureBinding) terrain().bindings().get("NormalAtlas")).view().texture();
        assertEquals("galnefen/labpbr_normal/blocks", normals.getLabel());
        ByteBuffer n = normals.bytes(0);
        boolean found = false;
        // Each texel is one four-byte int; the bound i + 4 <= capacity keeps the last read inside
        // the buffer, and the loop stops at the first match.
        for (int i = 0; i + 4 <= n.capacity() && !found; i += 4) found = n.getInt(i) == 0xFFFF7080;
        assertTrue(found, "stone_n's texels in the normal atlas");
    }
}
