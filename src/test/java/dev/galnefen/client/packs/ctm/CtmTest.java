/*
 * Builds small resource packs in a temporary folder, starts a client on them through CtmScene,
 * places blocks, meshes them and reads back which tile each face got. Each test writes its
 * textures and rules before CtmScene.client runs, since starting the client is what loads them.
 * The scene must be meshed again after blocks change or the client is restarted, and only then are
 * faces read. The grid helper reads a 3x3 south wall with the top row first, and frame paints the
 * bordered glass image the second test uses as the game's own glass.
 */
package dev.galnefen.client.packs.ctm;

import static net.minecraft.core.Direction.SOUTH;
import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.galnefen.client.packs.TestPack;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import javax.imageio.ImageIO;

import net.fabricmc.fabric.api.client.renderer.v1.mesh.QuadView;
import net.fabricmc.fabric.api.util.TriState;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The connected-texture jobs through the game's path: atlas stitch, model bake, meshing. */
class CtmTest {
    /**
     * Made fresh for each test, so the pack and empty folders start with no files.
     */
    @TempDir
    Path dir;

    @Test
    void aPackCtmRuleGivesGlassAmongGlassTheTileForItsConnections() throws Exception {
        Path pack = dir.resolve("pack");
        TestPack.png(pack, "textures/block/glass.png", 1, 1, 0x80FFFFFF);
        // A 47-tile ctm rule for glass, written before the client starts so the client loads it.
        CtmScene.rule(pack, "glass", 47, "method=ctm\nmatchBlocks=glass\ntiles=0-46\n");
        CtmScene.client(pack);

        CtmScene s = new CtmScene();
        // Nine glass blocks at x and y 0..2 on z 0, so each south face is visible and each block's
        // neighbours depend on its place in the wall.
        for (int x = 0; x < 3; x++) for (int y = 0; y < 3; y++) s.put(Blocks.GLASS, x, y, 0);
        // The middle block reads 26, and each corner and edge reads its own number, in the order
        // grid builds the string.
        assertEquals("13 14 15 / 25 26 27 / 37 38 39", grid(s.mesh()), "the 3x3 wall's south faces, top row first");
    }

    @Test
    void withoutPackRulesGlassSandstoneAndBookshelvesTakeTheBuiltInTiles() throws Exception {
        // Built only from the game's own textures: this test's game reads its folder as the "vanilla" pack.
        Path vanilla = dir.resolve("vanilla");
        // The bordered image must be in place as the game's glass texture before the client
        // starts.
        frame(vanilla.resolve("assets/minecraft/textures/block/glass.png"));
        TestPack.png(vanilla, "textures/block/sandstone.png", 16, 16, 0xFFE0D0A0);
        TestPack.png(vanilla, "textures/block/bookshelf.png", 16, 16, 0xFF806040);
        // Set before the client starts and cleared in the finally block, so the folder is not read
        // by later tests.
        System.setProperty("standin.resources", vanilla.toString());
        try {
            // createDirectories returns the folder it made, so the client gets a pack with no
            // files and only built-in behaviour applies.
            CtmScene.client(Files.createDirectories(dir.resolve("empty")));

            CtmScene s = new CtmScene();
            for (int x = 0; x < 3; x++) for (int y = 0; y < 3; y++) s.put(Blocks.GLASS, x, y, 0);
            // Two sandstone blocks stacked at x 10: the lower one has sandstone above it and reads
            // sandstone_capless, while the upper one keeps the plain texture.
            s.put(Blocks.SANDSTONE, 10, 0, 0).put(Blocks.SANDSTONE, 10, 1, 0);
            // Three bookshelves in a row, which read bookshelf_0 to bookshelf_2 from left to
            // right.
            for (int x = 20; x < 23; x++) s.put(Blocks.BOOKSHELF, x, 0, 0);
            s.mesh();
            // Quarters in reading order: a border kept (0), none (1), up/down joined (2), left/right joined (3).
            assertEquals("glass_0,glass_3,glass_2,glass_1", s.at(0, 2, 0, SOUTH), "top-left corner of the wall");
            assertEquals("glass_1", s.at(1, 1, 0, SOUTH), "the middle, joined all round: one whole tile");
            assertEquals("sandstone_capless|sandstone", s.at(10, 0, 0, SOUTH) + "|" + s.at(10, 1, 0, SOUTH), "the cap band only on top");
            assertEquals("bookshelf_0|bookshelf_1|bookshelf_2", s.at(20, 0, 0, SOUTH) + "|" + s.at(21, 0, 0, SOUTH) + "|" + s.at(22, 0, 0, SOUTH));

            // A pack's own sandstone texture: nothing is built from it.
            Path pack = dir.resolve("pack");
            TestPack.png(pack, "textures/block/sandstone.png", 16, 16, 0xFFC0B080);
            // Restarting the client on the pack replaces the textures, so the next line meshes
            // again before reading.
            CtmScene.client(pack);
            // With the pack's sandstone loaded, the lower block reads plain sandstone instead of
            // sandstone_capless.
            assertEquals("sandstone", s.mesh().at(10, 0, 0, SOUTH));
        } finally {
            System.clearProperty("standin.resources");
        }
    }

    @Test
    void tilesWithAnEmissiveTwinGetAFullBrightCopy() throws Exception {
        Path pack = dir.resolve("pack");
        // Sets _e as the suffix that marks a texture's emissive twin.
        TestPack.write(pack, "optifine/emissive.properties", "suffix.emissive=_e\n");
        // Stone gets a texture but no _e twin, so it is the case with no copy.
        for (String block : new String[] {"redstone_lamp", "glowstone", "stone"}) TestPack.png(pack, "textures/block/" + block + ".png", 1, 1, 0xFF404040);
        TestPack.png(pack, "textures/block/glowstone_e.png", 1, 1, 0xFFFFFF00);
        CtmScene.rule(pack, "lamp", 1, "method=fixed\nmatchBlocks=redstone_lamp\ntiles=0\n");
        // The twin of the lamp rule's tile 0, placed in the rule's own folder.
        TestPack.png(pack, "optifine/ctm/lamp/0_e.png", 1, 1, 0xFFFF0000);
        CtmScene.client(pack);

        CtmScene s = new CtmScene().put(Blocks.REDSTONE_LAMP, 0, 0, 0).put(Blocks.GLOWSTONE, 2, 0, 0).put(Blocks.STONE, 4, 0, 0).mesh();
        assertEquals("0,0_e", s.at(0, 0, 0, SOUTH), "a pack tile with a twin");
        assertEquals("glowstone,glowstone_e", s.at(2, 0, 0, SOUTH), "a block texture with a twin");
        assertEquals("stone", s.at(4, 0, 0, SOUTH), "no twin, no copy");
        // Index 1 is the glow copy, the second name in the face reading checked at 82.
        QuadView glow = s.quads(0, 0, 0, SOUTH).get(1);
        // The glow quad has the fixed light value, no tint, the cutout layer and no ambient
        // occlusion, so it draws at full brightness over the base.
        assertEquals(EmissiveBlocks.TAG_LIGHT, glow.lightmap(0));
        assertEquals(-1, glow.tintIndex());
        assertEquals(ChunkSectionLayer.CUTOUT, glow.chunkLayer());
        assertEquals(TriState.FALSE, glow.ambientOcclusion());
    }

    private static String grid(CtmScene s) {
        StringBuilder out = new StringBuilder();
        // Runs y from 2 down to 0 so the top row comes first, with " / " between rows but not
        // after the last one.
        for (int y = 2; y >= 0; y--) out.append(s.at(0, y, 0, SOUTH)).append(' ').append(s.at(1, y, 0, SOUTH)).append(' ').append(s.at(2, y, 0, SOUTH)).append(y > 0 ? " / " : "");
        return out.toString();
    }

    /** A 16x16 glass frame: an opaque one-pixel border around a nearly clear middle. */
    private static void frame(Path file) throws Exception {
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        // Within 0..15, x % 15 == 0 holds only at 0 and 15, so only the outer ring of pixels gets
        // the opaque value.
        for (int y = 0; y < 16; y++) for (int x = 0; x < 16; x++) image.setRGB(x, y, x % 15 == 0 || y % 15 == 0 ? 0xFFFFFFFF : 0x20FFFFFF);
        Files.createDirectories(file.getParent());
        ImageIO.write(image, "png", file.toFile());
    }
}
