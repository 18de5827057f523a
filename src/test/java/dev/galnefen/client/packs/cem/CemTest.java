package dev.galnefen.client.packs.cem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.galnefen.client.InWorld;
import dev.galnefen.client.packs.TestPack;
import dev.galnefen.client.packs.entity.FactsHolder;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.animal.sheep.Sheep;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

@ExtendWith(InWorld.class)
class CemTest {
    @TempDir
    static Path dir;

    @Test
    void packModelsReshapeOnReloadAndAnimateEachFrame() throws Exception {
        Path pack = dir.resolve("pack");
        // The box is x, y, z, then width 2, height 8, depth 4, in pixels.
        TestPack.write(pack, "optifine/cem/horn.jpm", """
                {"boxes": [{"coordinates": [-1, -8, -2, 2, 8, 4], "textureOffset": [0, 0]}]}""");
        TestPack.write(pack, "optifine/cem/sheep.jem", """
                {"texture": "sheep_cem.png", "models": [
                  {"part": "head", "id": "head", "model": "horn.jpm", "animations": [{"head.rx": "torad(age * 9)"}]}]}""");
        TestPack.write(pack, "optifine/cem/chest.jem", """
                {"models": [{"part": "lid", "attach": true, "animations": [{"lid.rx": "pos_x / 10"}]}]}""");
        // The debug property names the model whose rig values get logged.
        Minecraft mc = InWorld.start(dir.resolve("game"), "galnefen.cem.debug=chest");
        mc.getResourcePackRepository().addFolder(pack);
        InWorld.act(mc, "reload");

        // Reload: the sheep's head is the .jpm box (2 x 8 pixels) instead of its 6 x 6 head.
        LivingEntityRenderer<?, ?, ?> renderer = (LivingEntityRenderer<?, ?, ?>) mc.getEntityRenderDispatcher().getRenderer(EntityTypes.SHEEP);
        ModelPart head = renderer.getModel().root().getChild("head");
        // Minimum x, minimum y, maximum x, maximum y over every vertex the head emits.
        float[] box = {Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        head.render(new PoseStack(), (x, y, z, c, u, v, o, l, nx, ny, nz) -> {
            box[0] = Math.min(box[0], x); box[1] = Math.min(box[1], y); box[2] = Math.max(box[2], x); box[3] = Math.max(box[3], y);
        }, 0, 0, -1);
        // 2 pixels is 2/16 of a block wide, and 8 pixels is 8/16 tall.
        assertEquals(2 / 16f, box[2] - box[0], 1e-6);
        assertEquals(8 / 16f, box[3] - box[1], 1e-6);

        // Each frame the expression poses the head from the sheep's age; the model draws with the .jem's texture.
        Sheep sheep = new Sheep(mc.level);
        for (int age : new int[] {10, 20}) {
            sheep.tickCount = age;
            SubmitNodeStorage nodes = TestPack.submit(mc, sheep);
            // The pose is age * 9 degrees: 90 at age 10, 180 at age 20.
            assertEquals(Math.toRadians(age * 9), head.xRot, 1e-5);
            // The .jem's texture name resolves beside it under optifine/cem.
            assertEquals(Identifier.withDefaultNamespace("optifine/cem/sheep_cem.png"), nodes.models().get(0).renderType().texture());
        }

        // A chest set into the world is drawn each frame; its model state is traced back to its block entity when its
        // submit is drawn: the lid follows the chest's x (the debug log shows the rig's values once the day is 40 ticks old).
        int x = (int) Math.floor(mc.player.getX()) + 3;
        InWorld.command(mc, "setblock " + x + " " + (int) Math.floor(mc.player.getY()) + " " + (int) Math.floor(mc.player.getZ()) + " minecraft:chest");
        // Waits at most 80 ticks for the debug line.
        for (int i = 0; i < 80 && !InWorld.log().contains("CEM debug chest"); i++) InWorld.act(mc, "ticks 1");
        assertTrue(InWorld.log().contains("CEM debug chest lid.rx = " + x / 10f), InWorld.log());

        // Rejoined, a summoned sheep is the one the world kept, with the server's UUID: the seed that its random texture
        // and its model's id pick by stays.
        InWorld.command(mc, "summon minecraft:sheep " + x + " " + (int) Math.floor(mc.player.getY()) + " " + (int) Math.floor(mc.player.getZ() + 3));
        InWorld.act(mc, "ticks 2");
        long seed = textureSeed(mc);
        // The world is left and reopened before the seed is read again.
        InWorld.act(mc, "leave", "open New World", "ticks 2");
        assertEquals(seed, textureSeed(mc));
    }

    static long textureSeed(Minecraft mc) {
        // The box must be large enough to reach the summoned sheep.
        Sheep sheep = mc.level.getEntitiesOfClass(Sheep.class, new AABB(-64, -64, -64, 64, 320, 64)).getFirst();
        return ((FactsHolder) mc.getEntityRenderDispatcher().extractEntity(sheep, 0f)).galnefen$facts().texture.seed;
    }
}
