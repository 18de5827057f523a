package dev.galnefen.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.renderpearl.backend.vulkan.VulkanRenderPass;

import dev.galnefen.client.gpu.BlockClassGrid;
import dev.galnefen.client.uniform.FarOrigin;
import dev.galnefen.client.uniform.FrameUniforms;

import java.nio.ByteBuffer;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.chunk.SectionMesh;
import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

/** Block, chunk and packet changes reach the change sequence, the world-data maps the G-buffer samples, and the leaf meshes. */
@ExtendWith(InWorld.class)
class WorldDataMapsTest {
    /**
     * Static, so the folder lives for the whole class. The InWorld extension leaves the world
     * before it is removed.
     */
    @TempDir
    static Path dir;
    static Minecraft mc;

    @Test
    void changesReachTheWorldDataMapsAndALeafChangeRemeshesTheLeavesItCanUncover() throws Exception {
        mc = InWorld.start(dir);
        InWorld.act(mc, "ticks 10");
        BlockPos b = mc.player.blockPosition();
        // border is the first block x of the next section east, e.g. x 37 gives 2*16+16 = 48. The
        // leaves then run 47..50: one west of it, three east.
        int lamp = b.getX() + 3, top = b.getY() + 20, tower = b.getX() + 6, leafY = b.getY() + 30, border = (b.getX() >> 4) * 16 + 16;
        long before = WorldChanges.count;
        InWorld.command(mc, "setblock " + lamp + " " + (b.getY() + 1) + " " + b.getZ() + " minecraft:glowstone");
        InWorld.command(mc, "fill " + tower + " " + b.getY() + " " + b.getZ() + " " + tower + " " + top + " " + b.getZ() + " minecraft:grass_block");
        InWorld.command(mc, "fill " + (b.getX() - 8) + " " + (b.getY() - 2) + " " + (b.getZ() - 8) + " " + (b.getX() - 4) + " " + (b.getY() - 1)
                + " " + (b.getZ() - 4) + " minecraft:water");
        // Leaves across a section border: the one west of it shows its east face only while fewer than three leaves follow.
        InWorld.command(mc, "fill " + (border - 1) + " " + leafY + " " + b.getZ() + " " + (border + 2) + " " + leafY + " " + b.getZ() + " minecraft:birch_leaves");
        // A light sweep takes 16 frames, and one under way when the lamp came finishes first.
        InWorld.act(mc, "ticks 40");
        // The player's own chunk, by >> 4.
        assertTrue(WorldChanges.changedSince(before, b.getX() >> 4, b.getZ() >> 4, b.getX() >> 4, b.getZ() >> 4));

        FrameUniforms.Frame frame = GalneFenClient.renderer().frame();
        int[] cls = origin(frame.blockClassOrigin[0], frame.blockClassOrigin[1], frame.blockClassOrigin[2]);
        assertEquals(BlockClassGrid.EMITS, grid("BlockClassGrid", cls, lamp, b.getY() + 1, b.getZ(), 1) & 0xFF);
        assertEquals(BlockClassGrid.GRASS_BLOCK, grid("BlockClassGrid", cls, tower, top, b.getZ(), 1));
        // Full glowstone light in its golden colour, and a level less beside it.
        int[] light = origin(frame.lightGridX, frame.lightGridY, frame.lightGridZ);
        assertEquals(0xFFD98CFF, grid("BlockLightGrid", light, lamp, b.getY() + 1, b.getZ(), 4));
        // A light level L is stored as L*17: 15 gives 255, the 0xFF above, and 14 gives 238.
        assertEquals(14 * 17, grid("BlockLightGrid", light, lamp + 1, b.getY() + 1, b.getZ(), 4) & 0xFF);
        int[] rain = origin(frame.rainHeightOrigin[0], 0, frame.rainHeightOrigin[1]);
        // The rain map is 128 texels a row, 16 bytes each, with the float in the first 4. The rain
        // height is the first block above the tower, top + 1.
        assertEquals(top + 1, texels("RainHeightSampler").getFloat(((b.getZ() - rain[2]) * 128 + tower - rain[0]) * 16));
        // Grass: its class and the height it was found at (low byte in green, high in alpha, biased by 32768).
        int[] grass = origin(frame.grassSurfaceOrigin[0], 0, frame.grassSurfaceOrigin[2]);
        ByteBuffer g = texels("GrassSurface");
        // 512 texels a row, 4 bytes each.
        int at = ((b.getZ() - grass[2]) * 512 + tower - grass[0]) * 4;
        assertEquals(BlockClassGrid.GRASS_BLOCK, g.get(at));
        // Height = green | alpha << 8, minus 32768; e.g. a stored 32832 is y 64.
        assertEquals(top, (g.get(at + 1) & 0xFF | (g.get(at + 3) & 0xFF) << 8) - 32768);

        // Leaf culling: the removed leaf was the third behind the west leaf's east face, one section over.
        SectionMesh west = meshed(border - 1, leafY, b.getZ());
        assertEquals(5, quads(west));
        InWorld.command(mc, "setblock " + (border + 2) + " " + leafY + " " + b.getZ() + " minecraft:air");
        InWorld.act(mc, "ticks 1");
        SectionMesh again = meshed(border - 1, leafY, b.getZ());
        // Identity, not equality, proves the section was meshed anew.
        assertTrue(again != west, "re-meshed");
        assertEquals(6, quads(again));

        // The water fetch map rebuilds for changes inside it every 100 ticks at most.
        float surface = 0f;
        // 30 rounds of 5 ticks is 150 ticks, more than the 100-tick rebuild limit.
        for (int i = 0; i < 30 && surface <= 0f; i++) {
            InWorld.act(mc, "ticks 5");
            ByteBuffer fetch = texels("FetchMap");
            // The map's corner is the rounded sum of two floats: bytes 0 and 4 for x, bytes 16 and
            // 20 for z.
            int fx = Math.round(fetch.getFloat(0) + fetch.getFloat(4)), fz = Math.round(fetch.getFloat(16) + fetch.getFloat(20));
            // Cells are 2 blocks wide, 192 to a row. b - 6 is the middle of the water fill, which
            // runs -8..-4.
            int cell = Math.floorDiv(b.getZ() - 6 - fz, 2) * 192 + Math.floorDiv(b.getX() - 6 - fx, 2);
            // The read skips 193*192 + 192*192 texels of 16 bytes each.
            surface = fetch.getFloat((193 * 192 + 192 * 192 + cell) * 16);
        }
        // The fill's top layer is at b.y - 1; the surface is read within 0.05 of 0.89 above its
        // base.
        assertEquals(b.getY() - 1 + 0.89f, surface, 0.05f);

        // Chunks arriving and leaving as the player moves: the new area counts as changed, an area never visited does not.
        long moved = WorldChanges.count;
        InWorld.command(mc, "tp @p 1000 90 1000");
        InWorld.act(mc, "ticks 10");
        // Chunk 1000 >> 4 = 62 on both axes.
        assertTrue(WorldChanges.changedSince(moved, 1000 >> 4, 1000 >> 4, 1000 >> 4, 1000 >> 4));
        // These are chunk coordinates, so this area lies far from anything loaded.
        assertFalse(WorldChanges.changedSince(moved, 5000, 5000, 5100, 5100));
    }

    /** A grid's absolute corner from the frame's origin, whose x and z are relative to the far origin. */
    private static int[] origin(float x, float y, float z) {
        // The far origin is added back, and the sum rounded, to get absolute block x and z.
        return new int[] {Math.round((float) (x + FarOrigin.x())), (int) y, Math.round((float) (z + FarOrigin.z()))};
    }

    /** A texel of a 64^3 grid stored as Y-slices tiled 8 across a 512^2 atlas, as an int of its bytes (big-endian). */
    private static int grid(String sampler, int[] o, int x, int y, int z, int bytes) {
        // Slice y sits at row y / 8 and column y % 8 of the atlas. E.g. ly = 10 gives at = ((1*64
        // + lz)*512 + 2*64 + lx)*bytes.
        int lx = x - o[0], ly = y - o[1], lz = z - o[2], at = (((ly / 8) * 64 + lz) * 512 + (ly % 8) * 64 + lx) * bytes;
        ByteBuffer t = texels(sampler);
        int v = 0;
        // The bytes are read big-endian, the first in the highest byte.
        for (int i = 0; i < bytes; i++) v = v << 8 | t.get(at + i) & 0xFF;
        return v;
    }

    /** The bytes of the texture the G-buffer pass bound under that sampler name in the last frame. */
    private static ByteBuffer texels(String sampler) {
        for (VulkanRenderPass pass : InWorld.lastFrame()) {
            if (!pass.label().equals("galnefen/gbuffer")) continue;
            for (VulkanRenderPass.Recorded draw : pass.draws) {
                // The first draw of the G-buffer pass that binds the sampler is used.
                if (draw.bindings().get(sampler) instanceof VulkanRenderPass.TextureBinding t) return t.view().texture().bytes(0);
            }
        }
        throw new AssertionError("the G-buffer pass bound no " + sampler);
    }

    /** The mesh of the section holding the block, once it is not waiting to be meshed. */
    private static SectionMesh meshed(int x, int y, int z) throws InterruptedException {
        var section = mc.levelRenderer.viewArea().getRenderSectionAt(new BlockPos(x, y, z));
        assertNotNull(section);
        // Frames run until the section is meshed, up to 40.
        for (int i = 0; i < 40 && section.isDirty(); i++) InWorld.act(mc, "frames 1");
        assertFalse(section.isDirty());
        return section.getSectionMesh();
    }

    private static int quads(SectionMesh mesh) {
        int quads = 0;
        for (ChunkSectionLayer layer : ChunkSectionLayer.values()) {
            SectionMesh.SectionDraw draw = mesh.getSectionDraw(layer);
            // Six indices per quad: two triangles.
            if (draw != null) quads += draw.indexCount() / 6;
        }
        return quads;
    }
}
