package dev.galnefen.client.lod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.renderpearl.api.buffers.GpuBuffer;

import dev.galnefen.client.InWorld;
import dev.galnefen.client.gpu.FrameCapture;
import dev.galnefen.client.gpu.GalneFenPipelines;
import dev.galnefen.client.settings.GalneFenConfig;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainerFactory;

import org.joml.Matrix4f;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

/** Extended distance in a world, and the column summaries it is built from. */
@ExtendWith(InWorld.class)
class ExtendedDistanceTest {
    static Minecraft mc;

    @BeforeAll
    static void start(@TempDir Path dir) throws Exception {
        // An edited chunk is then summarised again only when it unloads; slopes from step 1, so the nearest regions have them.
        mc = InWorld.start(dir, "galnefen.lod.editQuietMs=600000", "galnefen.lod.slopeFrom=1");
    }

    @Test
    void loadedEditedAndUnloadedChunksReachTheFarTerrainThatDrawsCastsAndWidensTheView() throws Exception {
        Set<Object> lodPipelines = new HashSet<>();
        // Runs up to eight rounds of ten ticks until all three far-terrain pipelines have been
        // seen drawing something.
        for (int i = 0; i < 8 && lodPipelines.size() < 3; i++) {
            InWorld.act(mc, "ticks 10");
            InWorld.lastFrame().stream().filter(p -> p.label().equals("galnefen/gbuffer")).flatMap(p -> p.draws.stream())
                    .filter(d -> d.vertexBuffer() != null && d.count() > 0).map(d -> d.pipeline().info())
                    .filter(p -> p == GalneFenPipelines.LOD_TERRAIN_SOLID || p == GalneFenPipelines.LOD_TERRAIN_CUTOUT
                            || p == GalneFenPipelines.LOD_TERRAIN)
                    .forEach(lodPipelines::add);
        }
        // Far regions draw opaque, the chunks inside the render distance cutout, and the opaque chunks of the
        // regions that reach into it fade.
        assertEquals(3, lodPipelines.size(), LodRenderer.get().statsLine());
        // Beyond the band the far columns have smooth slopes: top faces whose corners are not at one height.
        assertTrue(InWorld.lastFrame().stream().filter(p -> p.label().equals("galnefen/gbuffer")).flatMap(p -> p.draws.stream())
                .anyMatch(d -> d.pipeline().info() == GalneFenPipelines.LOD_TERRAIN_SOLID && slopedTop(d.vertexBuffer().buffer())));
        Matcher captured = Pattern.compile("captured=(\\d+)").matcher(LodRenderer.get().statsLine());
        assertTrue(captured.find() && Integer.parseInt(captured.group(1)) > 0, LodRenderer.get().statsLine());
        // The camera sees out to the far terrain (the game's own far plane is 4 chunks * 64 here); the projection is
        // reversed-Z, zero to one, so the far plane is where depth is 0.
        Matrix4f projection = FrameCapture.projectionUnjittered(new Matrix4f());
        // For this reversed-Z, zero-to-one projection, m32 / m22 is the view distance that maps to
        // depth 0.
        float far = projection.m32() / projection.m22();
        assertEquals(LodRenderer.distanceChunks() * 16f, far, 1f);

        // A tower is built in chunk (2, 2), then the player leaves; the chunk's column is summarised as it unloads.
        InWorld.command(mc, "fill 40 60 40 41 140 41 minecraft:stone");
        InWorld.act(mc, "ticks 25");
        float before = shadowTop(2, 2);
        assertTrue(before > 60 && before < 100, "the column of the chunk as it loaded: " + before);
        // Once vanilla's ring is built and the camera has stood still, the server generates the chunks beyond it.
        Pattern generated = Pattern.compile(" gen=[1-9]");
        for (int i = 0; i < 8 && !generated.matcher(LodRenderer.get().statsLine()).find(); i++) InWorld.act(mc, "ticks 10");
        assertTrue(generated.matcher(LodRenderer.get().statsLine()).find(), LodRenderer.get().statsLine());
        // x 600 is chunk 37, far outside a render distance of 4, so chunk (2, 2) unloads.
        InWorld.command(mc, "tp @p 600 90 8");
        InWorld.act(mc, "ticks 25");
        assertEquals(141f, shadowTop(2, 2), LodRenderer.get().statsLine());
        // Lowered while the player stands still, the horizon drops the regions beyond it at once (those around the start).
        int held = regions();
        // Lowering the setting takes effect on the next frame, with no movement needed.
        GalneFenConfig.get().extendedDistanceChunks = 32;
        InWorld.act(mc, "frames 1");
        assertTrue(regions() < held, held + " before: " + LodRenderer.get().statsLine());
    }

    /** Whether a far-terrain vertex buffer holds a quad whose four normals point up (a top) and whose corners are not at one height. */
    private static boolean slopedTop(GpuBuffer buffer) {
        // This assumes the buffer holds whole quads of four VERTEX_BYTES-sized vertices.
        ByteBuffer v = buffer.bytes(0, buffer.size()).order(ByteOrder.nativeOrder());
        for (int q = 0, n = LodMesher.VERTEX_BYTES; q < v.limit(); q += 4 * n) {
            boolean up = true, flat = true;
            for (int k = q; k < q + 4 * n; k += n) {
                // Position is three floats (12 bytes) and the colour four bytes, so the normal
                // starts at 16 and its y is byte 17, signed.
                up &= v.get(k + 17) > 0;  // the normal's y, after the position and the colour
                // The float at offset 4 is the vertex's y; every corner is compared with the
                // quad's first corner.
                flat &= v.getFloat(k + 4) == v.getFloat(q + 4);
            }
            if (up && !flat) return true;
        }
        return false;
    }

    /** The far-terrain regions held. */
    private static int regions() {
        Matcher m = Pattern.compile(" regions=(\\d+)").matcher(LodRenderer.get().statsLine());
        // Returns -1 when the stats line has no regions field.
        return m.find() ? Integer.parseInt(m.group(1)) : -1;
    }

    /** The top the horizon shadow map holds for a chunk, in its window around the player. */
    private static float shadowTop(int cx, int cz) {
        float[] origin = new float[4];
        LodRenderer.get().shadowOrigin(origin);
        // The origin's fourth value must be the window size N, or the indexing below would be
        // wrong.
        assertEquals(LodShadowMap.N, origin[3]);
        // The window is N chunks wide, centred on the player's chunk; >> 4 floors, so it also
        // holds at negative coordinates.
        int col = cx - ((int) Math.floor(mc.player.getX()) >> 4) + LodShadowMap.N / 2;
        int row = cz - ((int) Math.floor(mc.player.getZ()) >> 4) + LodShadowMap.N / 2;
        ByteBuffer texels = LodRenderer.get().shadowView().texture().bytes(0);
        // Each shadow texel is 16 bytes, and the top is its first float.
        return texels.getFloat((row * LodShadowMap.N + col) * 16);
    }

    @Test
    void aFullColumnSummarisesEachBlockColumnFromItsTopDown() {
        Column scene = new Column();
        // Column 3 gets no bedrock, so its stone floats with nothing under it.
        for (int x = 0; x < 6; x++) if (x != 3) scene.set(x, -64, 0, Blocks.BEDROCK);
        scene.fill(0, 60, 70, Blocks.STONE);                                    // ground, top at 70
        scene.fill(1, 50, 59, Blocks.STONE).fill(1, 60, 62, Blocks.WATER);      // water 3 deep on stone
        scene.fill(2, 60, 70, Blocks.STONE).fill(2, 72, 74, Blocks.BIRCH_LEAVES); // a crown over a gap
        scene.fill(3, 100, 102, Blocks.STONE);                                  // floating: nothing under it
        scene.fill(4, 60, 69, Blocks.STONE).set(4, 70, 0, Blocks.GLOWSTONE);    // a glowing top
        scene.fill(5, 60, 70, Blocks.STONE).light(5, 71, 9);                    // block light over the top
        LodColumn c = scene.summarise(0);

        // A column's height is one above its top block: stone topped at 70 gives 71.
        assertEquals(71, c.height(0));
        assertEquals(0, c.water(0));
        assertEquals(0, c.under(0));
        assertEquals(0, c.canopyTop(0));
        assertEquals(63, c.height(1));
        assertEquals(3, c.water(1));
        assertTrue(c.waterFloor(1) != 0, "the floor under the water has a colour");
        assertEquals(71, c.height(2));
        assertEquals(75, c.topOf(2));
        assertEquals(1, c.canopyBot(2), "the crown starts one block over the ground");
        assertEquals(103, c.height(3));
        assertEquals(3, c.under(3));
        assertEquals(15, c.glow(4));
        assertEquals(9, c.glow(5));
        assertEquals(0, c.glow(0));
        // Column 6 holds no blocks, so its height is Short.MIN_VALUE, and it sets neither
        // maxHeight nor minHeight.
        assertEquals(Short.MIN_VALUE, c.height(6));
        assertEquals(103, c.maxHeight);
        assertEquals(63, c.minHeight);
    }

    @Test
    void aCoarseEntryTakesTheMajorityClassItsHighestBlockTheBrightestGlowAndTheCanopyShare() {
        Column scene = new Column();
        // Entry (0, 0) of step 2: three dry blocks and one wet; the highest dry one wins.
        scene.ground(0, 0, 70).ground(1, 0, 79).ground(0, 1, 72).water(1, 1);
        // Entry (1, 0): two wet and two dry, one of them far higher; water wins the tie.
        scene.water(2, 0).water(3, 0).ground(2, 1, 89).ground(3, 1, 70);
        // Entry (2, 0): one block of four under a crown; a glowing block.
        scene.ground(4, 0, 70).fillAt(4, 0, 72, 74, Blocks.BIRCH_LEAVES).ground(5, 0, 70).ground(4, 1, 70);
        scene.ground(5, 1, 69).set(5, 70, 1, Blocks.GLOWSTONE);
        LodColumn c = scene.summarise(1);

        // Shift 1 gives step 1 << 1 = 2, so each entry covers 2x2 block columns.
        assertEquals(2, c.step());
        // Entry values are stored per block index x + 16 * z, repeated over the entry's four
        // columns.
        for (int k : new int[] {0, 1, 16, 17}) {
            assertEquals(80, c.height(k));
            assertEquals(0, c.water(k));
        }
        assertEquals(63, c.height(2 + 16));
        assertEquals(3, c.water(3));
        assertEquals(71, c.height(4));
        // One covered column of four gives 255 / 4 = 63.
        assertEquals(255 / 4, c.canopyCover(5 + 16));
        assertEquals(75, c.topOf(4));
        assertEquals(15, c.glow(4));
        assertEquals(Short.MIN_VALUE, c.height(6));
    }

    /** Blocks of one chunk in sections, as a level chunk holds them, summarised as a column at (0, 0). */
    private static final class Column {
        final int minSection = mc.level.getMinSectionY();
        final LevelChunkSection[] sections = new LevelChunkSection[mc.level.getSectionsCount()];
        final byte[][] blockLight = new byte[sections.length][];

        Column() {
            PalettedContainerFactory f = PalettedContainerFactory.create(mc.level.registryAccess());
            for (int i = 0; i < sections.length; i++) sections[i] = new LevelChunkSection(f.createForBlockStates(), f.createForBiomes());
        }

        Column set(int x, int y, int z, Block block) {
            BlockState state = block.defaultBlockState();
            // (y >> 4) - minSection picks the section, and y & 15 is the height within it; y = -64
            // is section -4.
            sections[(y >> 4) - minSection].setBlockState(x, y & 15, z, state);
            return this;
        }

        Column fillAt(int x, int z, int y0, int y1, Block block) {
            for (int y = y0; y <= y1; y++) set(x, y, z, block);
            return this;
        }

        Column fill(int x, int y0, int y1, Block block) {
            return fillAt(x, 0, y0, y1, block);
        }

        /** Stone on bedrock, its top at y. */
        Column ground(int x, int z, int y) {
            return set(x, -64, z, Blocks.BEDROCK).fillAt(x, z, 50, y, Blocks.STONE);
        }

        /** Water 3 deep, its top at 62, on stone. */
        Column water(int x, int z) {
            return ground(x, z, 59).fillAt(x, z, 60, 62, Blocks.WATER);
        }

        /** Block light at (x, y, 0), in the light layer's nibble order. */
        Column light(int x, int y, int level) {
            // With z = 0 the nibble index is y << 8 | x. A 2048-byte layer holds 4096 nibbles,
            // 16^3 of them.
            int s = (y >> 4) - minSection, i = (y & 15) << 8 | x;
            if (blockLight[s] == null) blockLight[s] = new byte[2048];
            // Even indices take the low nibble and odd ones the high; OR-ing assumes the nibble
            // was still zero.
            blockLight[s][i >> 1] |= (byte) (level << ((i & 1) << 2));
            return this;
        }

        LodColumn summarise(int shift) {
            // The column sits at chunk (0, 0), with entries of step 1 << shift.
            LodColumn c = new LodColumn(0, 0, shift);
            c.fill(sections, minSection, new LodColors(), false, 63, blockLight);
            return c;
        }
    }
}
