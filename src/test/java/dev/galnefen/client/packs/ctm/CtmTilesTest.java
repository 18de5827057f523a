/*
 * Checks which tile each connected-texture method picks, using one pack written once in pack() and
 * a client started on it before any test runs. Each rule matches a single block, so a test can
 * place several groups of different blocks in one CtmScene at spaced x positions, mesh once, and
 * read each face with at. Groups sit far enough apart that none touches another. The ring helper
 * builds the hollow 3x3 shape that both the ctm and ctm_compact rules are read on.
 */
package dev.galnefen.client.packs.ctm;

import static net.minecraft.core.Direction.DOWN;
import static net.minecraft.core.Direction.EAST;
import static net.minecraft.core.Direction.NORTH;
import static net.minecraft.core.Direction.SOUTH;
import static net.minecraft.core.Direction.UP;
import static net.minecraft.core.Direction.WEST;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import dev.galnefen.client.packs.TestPack;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** How CtmTiles picks each method's tile, with one pack of rules (one block each) loaded for all. */
class CtmTilesTest {
    @TempDir
    static Path dir;

    @BeforeAll
    static void pack() throws Exception {
        Path p = dir.resolve("pack");
        // Each listed block gets a plain one-pixel texture, so a face that no rule changes reads
        // as the block's own name.
        for (String b : new String[] {"stone_bricks", "bricks", "iron_block", "gold_block", "oak_planks", "dirt", "cobblestone", "mossy_cobblestone",
                "smooth_stone", "diamond_block", "stone", "netherrack", "end_stone", "terracotta", "emerald_block", "obsidian", "redstone_block", "snow_block"}) TestPack.png(p, "textures/block/" + b + ".png", 1, 1, 0xFF808080);
        CtmScene.rule(p, "ctm", 47, "method=ctm\nmatchBlocks=stone_bricks\ntiles=0-46\n");
        // The same 47-tile rule as the one above it, but for bricks and with innerSeams, compared
        // at 182.
        CtmScene.rule(p, "seams", 47, "method=ctm\nmatchBlocks=bricks\ninnerSeams=true\ntiles=0-46\n");
        // Six tiles for ctm_compact. ctm.2=5 puts tile 5 wherever the full ctm layout would use
        // tile 2, covering the whole face.
        CtmScene.rule(p, "compact", 6, "method=ctm_compact\nmatchBlocks=iron_block\ntiles=0-5\nctm.2=5\n");
        CtmScene.rule(p, "over", 47, "method=overlay_ctm\nmatchBlocks=gold_block\ntiles=0-46\n");
        CtmScene.rule(p, "h", 4, "method=horizontal\nmatchBlocks=oak_planks\ntiles=0-3\n");
        CtmScene.rule(p, "v", 4, "method=vertical\nmatchBlocks=dirt\ntiles=0-3\n");
        CtmScene.rule(p, "hv", 7, "method=horizontal+vertical\nmatchBlocks=cobblestone\ntiles=0-6\n");
        CtmScene.rule(p, "vh", 7, "method=vertical+horizontal\nmatchBlocks=mossy_cobblestone\ntiles=0-6\n");
        CtmScene.rule(p, "top", 1, "method=top\nmatchBlocks=smooth_stone\ntiles=0\n");
        // Uses matchTiles instead of matchBlocks, so the rule applies to any block drawn with the
        // diamond_block texture.
        CtmScene.rule(p, "tile", 4, "method=horizontal\nmatchTiles=diamond_block\ntiles=0-3\n");
        // A copper_block model that uses the diamond_block texture, so copper joins the row of
        // diamond blocks placed at 198.
        TestPack.write(p, "models/block/copper_block.json", "{\"textures\": {\"all\": \"minecraft:block/diamond_block\"}}");
        // With weights 1 0 0 3, tiles 1 and 2 have no chance and tile 3 is three times as likely
        // as tile 0.
        CtmScene.rule(p, "random", 4, "method=random\nmatchBlocks=stone\ntiles=0-3\nweights=1 0 0 3\n");
        CtmScene.rule(p, "sym", 4, "method=random\nmatchBlocks=netherrack\ntiles=0-3\nsymmetry=opposite\n");
        CtmScene.rule(p, "linked", 4, "method=random\nmatchBlocks=end_stone\ntiles=0-3\nlinked=true\n");
        // A repeat pattern 3 tiles wide and 2 high, using tiles 0-5.
        CtmScene.rule(p, "repeat", 6, "method=repeat\nmatchBlocks=terracotta\nwidth=3\nheight=2\ntiles=0-5\n");
        CtmScene.rule(p, "faces", 1, "method=fixed\nmatchBlocks=emerald_block\nfaces=top\ntiles=0\n");
        // Limits the rule to y 1 to 2 and y 4, checked at 252.
        CtmScene.rule(p, "heights", 1, "method=fixed\nmatchBlocks=obsidian\nheights=1-2 4\ntiles=0\n");
        CtmScene.rule(p, "plains", 1, "method=fixed\nmatchBlocks=redstone_block\nbiomes=minecraft:plains\ntiles=0\n");
        CtmScene.rule(p, "notplains", 1, "method=fixed\nmatchBlocks=snow_block\nbiomes=!plains\ntiles=0\n");
        // Started once after every file is written; every test meshes against this client.
        CtmScene.client(p);
    }

    @Test
    void connectedMethodsAtEdgesNotchedCornersAndInnerSeams() {
        CtmScene s = new CtmScene();
        // Stone bricks ring at x 0..2; the iron ring at x 10..12 uses the compact rule.
        ring(s, Blocks.STONE_BRICKS, 0);
        ring(s, Blocks.IRON_BLOCK, 10);
        // A plus: joined on all four sides, no corner joined.
        s.put(Blocks.STONE_BRICKS, 21, 0, 0).put(Blocks.STONE_BRICKS, 20, 1, 0).put(Blocks.STONE_BRICKS, 21, 1, 0).put(Blocks.STONE_BRICKS, 22, 1, 0)
                .put(Blocks.STONE_BRICKS, 21, 2, 0);
        // Two in a row, the right one with a block in front of it: the inner corner of an L.
        s.put(Blocks.STONE_BRICKS, 30, 0, 0).put(Blocks.STONE_BRICKS, 31, 0, 0).put(Blocks.STONE_BRICKS, 31, 0, 1);
        // The same L as the stone bricks above, but in bricks, which have innerSeams.
        s.put(Blocks.BRICKS, 40, 0, 0).put(Blocks.BRICKS, 41, 0, 0).put(Blocks.BRICKS, 41, 0, 1);
        // Two gold blocks side by side for the overlay rule.
        s.put(Blocks.GOLD_BLOCK, 50, 0, 0).put(Blocks.GOLD_BLOCK, 51, 0, 0).mesh();

        // Top row left to right, then bottom row. Both middle blocks read 2, and the corners read
        // 4, 5, 16 and 17 for their places around the hole.
        assertEquals("4 2 5 / 16 2 17", s.at(0, 2, 0, SOUTH) + " " + s.at(1, 2, 0, SOUTH) + " " + s.at(2, 2, 0, SOUTH) + " / "
                + s.at(0, 0, 0, SOUTH) + " " + s.at(1, 0, 0, SOUTH) + " " + s.at(2, 0, 0, SOUTH), "ring around a hole: corners notched toward it");
        // Seen from the north, the top-right block shows 4, the tile the south side gave the
        // top-left, and the bottom-left shows 17.
        assertEquals("4|17", s.at(2, 2, 0, NORTH) + "|" + s.at(0, 0, 0, NORTH), "seen from the north, left and right swap");
        // The centre of the plus at (21,1) is joined on all four sides but none of its diagonals
        // is filled, so all four corners are notched: tile 46.
        assertEquals("46", s.at(21, 1, 0, SOUTH), "all four corners notched");
        // Stone bricks at x 30 read 1; bricks at x 40 keep the seam because of innerSeams, and
        // read 0.
        assertEquals("1|0", s.at(30, 0, 0, SOUTH) + "|" + s.at(40, 0, 0, SOUTH), "the L joins, unless innerSeams keeps the seam");
        // ctm_compact: quarters in reading order, tile 0 no side joined, 3 left/right, 2 up/down, 4 both but not the corner.
        assertEquals("0,3,2,4", s.at(10, 2, 0, SOUTH), "compact corner of the ring");
        // The full layout gives this spot tile 2, as the stone brick ring shows at 178, and ctm.2
        // maps that to 5.
        assertEquals("5", s.at(11, 2, 0, SOUTH), "ctm.2=5 replaces the whole face");
        // The face keeps gold_block underneath, with overlay tile 1 on the left block and 3 on the
        // right.
        assertEquals("gold_block,1|gold_block,3", s.at(50, 0, 0, SOUTH) + "|" + s.at(51, 0, 0, SOUTH), "overlay_ctm lays its tile over the face");
    }

    @Test
    void lineMethodsAndTopJoinAlongTheirAxes() {
        CtmScene s = new CtmScene();
        for (int x = 0; x < 3; x++) s.put(Blocks.OAK_PLANKS, x, 0, 0);
        // A lone plank at x 5, which reads 3, the tile for a block with no neighbour in the row.
        s.put(Blocks.OAK_PLANKS, 5, 0, 0);
        for (int y = 0; y < 3; y++) s.put(Blocks.DIRT, 10, y, 0);
        // Cobblestone: a row of two at x 20-21 and a column of two at x 25.
        s.put(Blocks.COBBLESTONE, 20, 0, 0).put(Blocks.COBBLESTONE, 21, 0, 0).put(Blocks.COBBLESTONE, 25, 0, 0).put(Blocks.COBBLESTONE, 25, 1, 0);
        s.put(Blocks.MOSSY_COBBLESTONE, 30, 0, 0).put(Blocks.MOSSY_COBBLESTONE, 31, 0, 0).put(Blocks.MOSSY_COBBLESTONE, 35, 0, 0).put(Blocks.MOSSY_COBBLESTONE, 35, 1, 0);
        s.put(Blocks.SMOOTH_STONE, 40, 0, 0).put(Blocks.SMOOTH_STONE, 40, 1, 0);
        s.put(Blocks.DIAMOND_BLOCK, 50, 0, 0).put(Blocks.COPPER_BLOCK, 51, 0, 0).put(Blocks.DIAMOND_BLOCK, 52, 0, 0).mesh();

        assertEquals("0 1 2 3", s.at(0, 0, 0, SOUTH) + " " + s.at(1, 0, 0, SOUTH) + " " + s.at(2, 0, 0, SOUTH) + " " + s.at(5, 0, 0, SOUTH), "horizontal, left to right, then alone");
        assertEquals("0 1 2", s.at(10, 0, 0, SOUTH) + " " + s.at(10, 1, 0, SOUTH) + " " + s.at(10, 2, 0, SOUTH), "vertical, bottom to top");
        // A row under horizontal+vertical reads 0 at its left end and 2 at its right; a column
        // reads 4 at the bottom and 6 at the top.
        assertEquals("0 2 | 4 6", s.at(20, 0, 0, SOUTH) + " " + s.at(21, 0, 0, SOUTH) + " | " + s.at(25, 0, 0, SOUTH) + " " + s.at(25, 1, 0, SOUTH),
                "horizontal+vertical: a row, then a column as 4-6");
        // vertical+horizontal swaps the two sets: the row takes 4 and 6, and the column takes 0
        // and 2.
        assertEquals("4 6 | 0 2", s.at(30, 0, 0, SOUTH) + " " + s.at(31, 0, 0, SOUTH) + " | " + s.at(35, 0, 0, SOUTH) + " " + s.at(35, 1, 0, SOUTH),
                "vertical+horizontal: a row as 4-6, then a column");
        // The lower block's side reads 0 because another smooth stone sits on it; the upper block
        // has nothing above, so its side and top face stay plain.
        assertEquals("0|smooth_stone|smooth_stone", s.at(40, 0, 0, SOUTH) + "|" + s.at(40, 1, 0, SOUTH) + "|" + s.at(40, 1, 0, UP), "top: sides under a joined block");
        // Copper in the middle reads 1, the middle tile of a row of three, although the rule names
        // only the diamond_block texture.
        assertEquals("0 1 2", s.at(50, 0, 0, SOUTH) + " " + s.at(51, 0, 0, SOUTH) + " " + s.at(52, 0, 0, SOUTH), "connect=tile joins another block with the same texture");
    }

    @Test
    void randomAndRepeatChoicesAreFixedPerPosition() {
        CtmScene s = new CtmScene();
        for (int x = 0; x < 8; x++) for (int z = 0; z < 8; z++) s.put(Blocks.STONE, x, 0, z);
        // Isolated netherrack every second x from 20 to 34, and behind them at z 5, end stone
        // columns three high.
        for (int x = 20; x < 36; x += 2) s.put(Blocks.NETHERRACK, x, 0, 0).put(Blocks.END_STONE, x, 0, 5).put(Blocks.END_STONE, x, 1, 5).put(Blocks.END_STONE, x, 2, 5);
        // Terracotta from x -2 to 3 and y 0 to 3, so the wall crosses x 0.
        for (int x = -2; x < 4; x++) for (int y = 0; y < 4; y++) s.put(Blocks.TERRACOTTA, x, y, 20);
        s.mesh();

        Map<String, String> tops = new HashMap<>();
        // Keyed by "x,z" so the same spots can be looked up after the floor is changed and meshed
        // again.
        for (int x = 0; x < 8; x++) for (int z = 0; z < 8; z++) tops.put(x + "," + z, s.at(x, 0, z, UP));
        // Across the 64 tops only tiles 0 and 3 appear, and both of them do.
        assertEquals(Set.of("0", "3"), new TreeSet<>(tops.values()), "weights 1 0 0 3: tiles 1 and 2 never");
        // z starts at x's parity, so this removes every cell where x+z is even, a checkerboard
        // that leaves each remaining block with no side neighbours.
        for (int x = 0; x < 8; x++) for (int z = (x & 1); z < 8; z += 2) s.remove(x, 0, z);
        s.mesh();
        // Each remaining cell, where x+z is odd, must show the tile it had while fully surrounded.
        for (int x = 0; x < 8; x++) for (int z = 1 - (x & 1); z < 8; z += 2) assertEquals(tops.get(x + "," + z), s.at(x, 0, z, UP), "same tile with other neighbours");

        // Stays true only if every one of the eight netherrack blocks shows the same tile on its
        // north and east faces.
        boolean allFacesAlike = true;
        for (int x = 20; x < 36; x += 2) {
            assertEquals(s.at(x, 0, 0, NORTH), s.at(x, 0, 0, SOUTH), "symmetry=opposite");
            assertEquals(s.at(x, 0, 0, EAST), s.at(x, 0, 0, WEST), "symmetry=opposite");
            assertEquals(s.at(x, 0, 0, UP), s.at(x, 0, 0, DOWN), "symmetry=opposite");
            allFacesAlike &= s.at(x, 0, 0, NORTH).equals(s.at(x, 0, 0, EAST));
            // Compares only the bottom and top blocks of each end stone column.
            assertEquals(s.at(x, 0, 5, SOUTH), s.at(x, 2, 5, SOUTH), "linked: the top block takes the lowest one's tile");
        }
        assertFalse(allFacesAlike, "facing pairs still differ from each other");

        StringBuilder rows = new StringBuilder();
        for (int y = 3; y >= 0; y--) {
            for (int x = -2; x < 4; x++) rows.append(s.at(x, y, 20, SOUTH));
            rows.append(y > 0 ? "/" : "");
        }
        // The bottom row reads 1 2 0 1 2 0 from x -2: the column is x wrapped into 0..2, with -2
        // giving 1 and -1 giving 2, so the pattern does not restart at x 0. Rows at odd y use
        // tiles 3-5.
        assertEquals("453453/120120/453453/120120", rows.toString(), "a 3x2 repeat, unbroken across x=0");
    }

    @Test
    void facesHeightsAndBiomesLimitWhereARuleApplies() {
        CtmScene s = new CtmScene().put(Blocks.EMERALD_BLOCK, 0, 0, 0);
        // Obsidian at y 0..5, so heights 1-2 and 4 are checked on either side of each bound.
        for (int y = 0; y < 6; y++) s.put(Blocks.OBSIDIAN, 5, y, 0);
        s.put(Blocks.REDSTONE_BLOCK, 10, 0, 0).put(Blocks.SNOW_BLOCK, 12, 0, 0).mesh();

        assertEquals("0|emerald_block", s.at(0, 0, 0, UP) + "|" + s.at(0, 0, 0, SOUTH), "faces=top");
        StringBuilder column = new StringBuilder();
        for (int y = 0; y < 6; y++) column.append(s.at(5, y, 0, SOUTH)).append(' ');
        // Tile 0 appears at y 1, 2 and 4, and obsidian stays at y 0, 3 and 5.
        assertEquals("obsidian 0 0 obsidian 0 obsidian", column.toString().strip(), "heights=1-2 4");
        // The client's level is all plains.
        assertEquals("0 snow_block", s.at(10, 0, 0, SOUTH) + " " + s.at(12, 0, 0, SOUTH), "biomes=plains, biomes=!plains");
    }

    /** A 3x3 ring of blocks around an empty middle, at x0..x0+2, y 0..2. */
    private static void ring(CtmScene s, Block block, int x0) {
        // Skips only (1,1), which leaves the middle of the ring empty.
        for (int x = 0; x < 3; x++) for (int y = 0; y < 3; y++) if (x != 1 || y != 1) s.put(block, x0 + x, y, 0);
    }
}
