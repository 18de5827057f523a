/*
 * Starts a client on a pack that sets _glow as the emissive suffix and supplies sheep_glow.png. It
 * then submits a sheep for drawing and checks the model submissions: a second one uses the eyes
 * render type with the glow texture and draws the same model as the base.
 */
package dev.galnefen.client.packs.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.galnefen.client.packs.TestPack;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.animal.sheep.Sheep;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EmissiveTexturesTest {
    @TempDir
    Path dir;

    @Test
    void aTextureWithAnEmissiveTwinGetsTheGlowLayer() throws Exception {
        Path pack = dir.resolve("pack");
        TestPack.write(pack, "optifine/emissive.properties", "suffix.emissive = _glow\n");
        TestPack.png(pack, "textures/entity/sheep/sheep_glow.png", 1, 1, 0xFFFFFFFF);
        Minecraft mc = TestPack.client(pack);

        List<SubmitNodeStorage.ModelSubmit> submits = TestPack.submit(mc, new Sheep(mc.level)).models();
        // Two submissions: the base sheep first, then the glow layer.
        assertEquals(2, submits.size());
        assertEquals("eyes", submits.get(1).renderType().name());
        assertEquals(Identifier.withDefaultNamespace("textures/entity/sheep/sheep_glow.png"), submits.get(1).renderType().texture());
        assertEquals(submits.get(0).model(), submits.get(1).model(), "the glow draws the same model over the base");
    }
}
