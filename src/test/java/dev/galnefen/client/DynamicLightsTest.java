/*
 * Tests run in one game started once for the class, which both tests share, so each teleports to
 * its own spot. They place light sources with commands, let ticks pass, and read the renderer's
 * frame uniforms. In dynLightPos each slot takes four floats: an offset from the player, whose y
 * is measured from the eye, then a light level at index 3 of the slot.
 */
package dev.galnefen.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.galnefen.client.uniform.FrameUniforms;

import java.nio.file.Path;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

/** Light-emitting entities near the camera light the frame and themselves. */
@ExtendWith(InWorld.class)
class DynamicLightsTest {
    /**
     * Set once in start and shared by every test, along with its world.
     */
    static Minecraft mc;

    @BeforeAll
    static void start(@TempDir Path dir) throws Exception {
        mc = InWorld.start(dir);
    }

    @Test
    void aHeldTorchAndADroppedGlowstoneFillTheFramesLightsAndTheDropIsLitByItsOwnLight() throws Exception {
        InWorld.command(mc, "tp @p -300 90 -300");
        InWorld.act(mc, "ticks 10");
        // The drop is placed 5 blocks along x, 1 up and 6 back along z from the player.
        double x = mc.player.getX() + 5, y = mc.player.getY() + 1, z = mc.player.getZ() - 6;
        InWorld.command(mc, "give @p minecraft:torch");
        InWorld.command(mc, String.format(Locale.ROOT, "summon minecraft:item %.1f %.1f %.1f {Item:{id:\"minecraft:glowstone\",count:1}}", x, y, z));
        InWorld.act(mc, "ticks 30");
        FrameUniforms.Frame frame = GalneFenClient.renderer().frame();
        // Two lights: the torch in hand and the dropped glowstone.
        assertEquals(2, DynamicLights.count());
        // The torch in hand: 14, just under the eye; the glowstone: 15, a quarter block over the item.
        assertEquals(14f, frame.dynLightPos[3], 0.1f);
        assertEquals(-0.3f, frame.dynLightPos[1], 1e-3f);
        assertEquals(15f, frame.dynLightPos[7], 0.1f);
        // Slot 1's x offset is measured from the player's x.
        assertEquals(x - mc.player.getX(), frame.dynLightPos[4], 1e-3);
        // Slot 1's y offset is measured from the eye, with the light a quarter block above the
        // item.
        assertEquals(y + 0.25 - mc.player.getEyeY(), frame.dynLightPos[5], 1e-3);
        // Compares two channels of slot 1's colour.
        assertTrue(frame.dynLightCol[6] > frame.dynLightCol[4], "glowstone's light is golden");
        // An unused third slot has level 0.
        assertEquals(0f, frame.dynLightPos[11]);

        // Finds the summoned item inside a box of one block around where it was summoned.
        ItemEntity drop = (ItemEntity) mc.level.getEntities((Entity) null, new AABB(x - 1, y - 1, z - 1, x + 1, y + 1, z + 1)).stream()
                .filter(e -> e instanceof ItemEntity).findFirst().orElseThrow();
        int blockLight = mc.level.getBrightness(LightLayer.BLOCK, BlockPos.containing(drop.getEyePosition(1f)));
        assertTrue(blockLight < 15, "the level's own light there is " + blockLight);
        // Bits 4 to 7 of the packed light hold block light, here 15 even though the level gives
        // less.
        assertEquals(15, mc.getEntityRenderDispatcher().extractEntity(drop, 1f).lightCoords >> 4 & 15);
    }

    @Test
    void theEightBestRankedLightsTakeTheSlotsNearestFirstAndTheRestAreLeftOut() throws Exception {
        // Away from anything lit so far, ten glowstones one block apart, from 2 to 11 blocks off the player.
        InWorld.command(mc, "tp @p 300 90 300");
        InWorld.act(mc, "ticks 10");
        InWorld.command(mc, "give @p minecraft:torch");
        // Ten drops at d from 2 to 11, along +x at the player's feet height.
        for (int d = 2; d <= 11; d++) {
            InWorld.command(mc, String.format(Locale.ROOT, "summon minecraft:item %.1f %.1f %.1f {Item:{id:\"minecraft:glowstone\",count:1}}",
                    mc.player.getX() + d, mc.player.getY(), mc.player.getZ()));
        }
        InWorld.act(mc, "ticks 30");
        FrameUniforms.Frame frame = GalneFenClient.renderer().frame();
        // Eleven sources are capped to eight slots.
        assertEquals(8, DynamicLights.count());
        // The torch leads (0.3 away, level 14), then the seven nearest glowstones in order; 9, 10 and 11 are left out.
        assertEquals(14f, frame.dynLightPos[3], 0.1f);
        for (int i = 1; i < 8; i++) {
            // Slot i holds the drop at d = i + 1, so slot 7 sits 8 blocks off, and the drops at 9,
            // 10 and 11 are left out.
            assertEquals(i + 1, frame.dynLightPos[i * 4], 1e-3, "slot " + i);
            assertEquals(15f, frame.dynLightPos[i * 4 + 3], 0.1f);
        }
    }
}
