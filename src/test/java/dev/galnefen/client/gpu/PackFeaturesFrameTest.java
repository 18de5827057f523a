package dev.galnefen.client.gpu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.backend.vulkan.VulkanRenderPass;

import dev.galnefen.client.GalneFenClient;
import dev.galnefen.client.InWorld;
import dev.galnefen.client.packs.TestPack;
import dev.galnefen.client.packs.entity.FactsHolder;
import dev.galnefen.client.packs.sky.CustomSky;

import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.fabricmc.fabric.api.client.renderer.v1.mesh.MeshQuad;
import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.data.AtlasIds;
import net.minecraft.world.entity.animal.sheep.Sheep;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A resource pack's connected textures, entity models and textures, sky layers and labPBR maps in the renderer's frame. */
class PackFeaturesFrameTest {
    static Object binding(VulkanRenderPass.Recorded draw, String name) {
        return ((VulkanRenderPass.TextureBinding) draw.bindings().get(name)).view().texture();
    }

    static VulkanRenderPass pass(String label) {
        return InWorld.lastFrame().stream().filter(p -> p.label().equals(label)).findFirst().orElseThrow();
    }

    @Test
    void thePacksFeaturesDrawInTheFrame(@TempDir Path dir) throws Exception {
        Path pack = dir.resolve("pack");
        TestPack.png(pack, "textures/block/glass.png", 1, 1, 0xFFFFFFFF);
        for (int i = 0; i < 47; i++) TestPack.png(pack, "optifine/ctm/glass/" + i + ".png", 1, 1, 0xFF000000 | i);
        TestPack.write(pack, "optifine/ctm/glass/glass.properties", "method=ctm\nmatchBlocks=glass\ntiles=0-46\n");
        TestPack.write(pack, "optifine/cem/horn.jpm", "{\"boxes\": [{\"coordinates\": [-1, -8, -2, 2, 8, 4], \"textureOffset\": [0, 0]}]}");
        TestPack.write(pack, "optifine/cem/sheep.jem", "{\"models\": [{\"part\": \"head\", \"id\": \"head\", \"attach\": true, \"model\": \"horn.jpm\"}]}");
        TestPack.write(pack, "optifine/random/entity/sheep/sheep.properties", "textures.1=2\n");
        TestPack.png(pack, "optifine/random/entity/sheep/sheep2.png", 2, 2, 0xFF203040);
        TestPack.write(pack, "optifine/emissive.properties", "suffix.emissive = _glow\n");
        TestPack.png(pack, "optifine/random/entity/sheep/sheep2_glow.png", 2, 2, 0xFFFFFFFF);
        TestPack.write(pack, "optifine/sky/world0/sky1.properties", "source=./day.png\ntransition=0\n");
        TestPack.png(pack, "optifine/sky/world0/day.png", 6, 4, 0xFF3060A0);
        TestPack.png(pack, "textures/block/stone.png", 16, 16, 0xFF808080);
        TestPack.png(pack, "textures/block/stone_n.png", 16, 16, 0xFF8070FF);
        TestPack.png(pack, "textures/block/stone_s.png", 16, 16, 0xFF000000);
        System.setProperty("galnefen.forceNonMac", "true");
        Files.writeString(Files.createDirectories(dir.resolve("game")).resolve("options.txt"), "renderDistance:4\n");
        Minecraft mc = Main.start(new String[] {"--gameDir", dir.resolve("game").toString(), "--resourcePack", pack.toString()},
                new PrintStream(OutputStream.nullOutputStream()));
        InWorld.act(mc, "join");
        InWorld.command(mc, "fill 3 72 9 5 74 9 minecraft:glass");
        InWorld.command(mc, "summon minecraft:sheep 8 72 10");
        for (int i = 0; i < 60 && ctmTiles(mc).size() < 9; i++) InWorld.act(mc, "ticks 1");
        assertTrue(GalneFenClient.isActive(), GalneFenClient.offReason());

        // Connected textures: the 3x3 glass wall's terrain draws in the G-buffer use the pack's tiles, joined in the middle.
        assertTrue(ctmTiles(mc).contains("26"), ctmTiles(mc).toString());

        // The sheep: its model with the .jem's extra box (7 boxes of 6 faces, 6 indices each), the random texture and its glow.
        List<VulkanRenderPass.Recorded> sheep = pass("galnefen/entity_gbuffer").draws;
        assertEquals(2, sheep.size(), sheep.toString());
        assertSame(GalneFenPipelines.ENTITY_GBUFFER, sheep.get(0).pipeline().info());
        assertEquals(7 * 36, sheep.get(0).count());
        GpuTexture skin = (GpuTexture) binding(sheep.get(0), "Sampler0");
        assertEquals("minecraft:optifine/random/entity/sheep/sheep2.png", skin.getLabel());
        assertEquals(0xFF403020, skin.bytes(0).getInt(0), "the pack's pixels, RGBA bytes");
        assertTrue(sheep.get(1).pipeline().info().getLocation().getPath().endsWith("emissive"));
        assertEquals("minecraft:optifine/random/entity/sheep/sheep2_glow.png", ((GpuTexture) binding(sheep.get(1), "Sampler0")).getLabel());

        // Custom sky: the layer atlas, filled from the pack, drawn by CUSTOM_SKY.
        VulkanRenderPass.Recorded sky = pass("galnefen/custom_sky").draws.getFirst();
        assertSame(GalneFenPipelines.CUSTOM_SKY, sky.pipeline().info());
        GpuTexture layers = (GpuTexture) binding(sky, "SkyLayers");
        assertSame(CustomSky.view().texture(), layers);
        assertEquals(0xFFA06030, layers.bytes(0).getInt(layers.offset(0, 0, 10, 10)));

        // labPBR: the rescan at activation found stone's maps; the terrain binds the companion atlases holding them.
        assertTrue(LabPbrMaps.active());
        VulkanRenderPass.Recorded terrain = pass("galnefen/gbuffer").draws.getFirst();
        GpuTexture normals = (GpuTexture) binding(terrain, "NormalAtlas");
        assertEquals("galnefen/labpbr_normal/blocks", normals.getLabel());
        ByteBuffer n = normals.bytes(0);
        boolean found = false;
        for (int i = 0; i + 4 <= n.capacity() && !found; i += 4) found = n.getInt(i) == 0xFFFF7080;
        assertTrue(found, "stone_n's texels in the normal atlas");

        // Rejoined, the sheep is the one the world kept, with the server's UUID: the seed its random texture picks by stays.
        long seed = textureSeed(mc);
        InWorld.act(mc, "leave", "open New World", "ticks 2");
        assertEquals(seed, textureSeed(mc));
    }

    static long textureSeed(Minecraft mc) {
        Sheep sheep = mc.level.getEntitiesOfClass(Sheep.class, new AABB(-64, -64, -64, 64, 320, 64)).getFirst();
        return ((FactsHolder) mc.getEntityRenderDispatcher().extractEntity(sheep, 0f)).galnefen$facts().texture.seed;
    }

    /** The pack's glass tile names that the frame's G-buffer terrain draws use. */
    static Set<String> ctmTiles(Minecraft mc) {
        Set<String> names = new HashSet<>();
        var finder = mc.getAtlasManager().getAtlasOrThrow(AtlasIds.BLOCKS).spriteFinder();
        MeshQuad quad = new MeshQuad(q -> {});
        for (VulkanRenderPass p : InWorld.lastFrame()) {
            if (!p.label().equals("galnefen/gbuffer")) continue;
            for (VulkanRenderPass.Recorded d : p.draws) {
                if (d.pipeline().info() != GalneFenPipelines.TERRAIN_SOLID) continue;
                ByteBuffer v = d.vertexBuffer().bytes();
                for (int at = 0; at + 4 * 28 <= v.limit(); at += 4 * 28) {
                    for (int i = 0; i < 4; i++) quad.uv(i, v.getFloat(at + i * 28 + 16), v.getFloat(at + i * 28 + 20));
                    TextureAtlasSprite s = finder.find(quad);
                    String name = s == null ? "" : s.contents().name().getPath();
                    if (name.startsWith("optifine/ctm/glass/")) names.add(name.substring(name.lastIndexOf('/') + 1));
                }
            }
        }
        return names;
    }
}
