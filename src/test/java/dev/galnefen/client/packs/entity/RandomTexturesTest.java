package dev.galnefen.client.packs.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.galnefen.client.packs.TestPack;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.animal.sheep.Sheep;
import net.minecraft.world.item.DyeColor;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RandomTexturesTest {
    @TempDir
    Path dir;

    private Path pack(String folder, String name, int variants, String properties) throws Exception {
        Path pack = dir.resolve("pack");
        // Variants start at 2, as number 1 is the base texture itself. Each variant gets its own
        // colour from its number.
        for (int i = 2; i <= variants; i++) TestPack.png(pack, folder + name + i + ".png", 1, 1, 0xFF000000 | i);
        if (properties != null) TestPack.write(pack, folder + name + ".properties", properties);
        return pack;
    }

    private static Identifier id(String path) {
        return Identifier.withDefaultNamespace(path);
    }

    /**
     * The seed is left unset unless a test assigns it.
     */
    private static RandomTextures.Facts facts(String biome, int y, String name) {
        RandomTextures.Facts f = new RandomTextures.Facts();
        f.biome = biome;
        f.blockY = y;
        f.name = name;
        return f;
    }

    @Test
    void eachSheepDrawsTheVariantItsFactsPick() throws Exception {
        Minecraft mc = TestPack.client(pack("optifine/random/entity/sheep/", "sheep", 4, """
                textures.1=2
                colors.1=black
                textures.2=3
                heights.2=100-200
                textures.3=4
                biomes.3=plains
                """));
        // Rules are tried in order. The black sheep at y 64 takes rule 1 before rule 3's plains
        // can. The one at y 150 fits only the heights rule, and the last reaches rule 3.
        String[] expected = {"sheep2", "sheep3", "sheep4"};
        double[] y = {64, 150, 64};
        for (int i = 0; i < 3; i++) {
            Sheep sheep = new Sheep(mc.level);
            sheep.setPos(0.5, y[i], 0.5);
            if (i == 0) sheep.setColor(DyeColor.BLACK);
            assertEquals(id("optifine/random/entity/sheep/" + expected[i] + ".png"),
                    TestPack.submit(mc, sheep).models().get(0).renderType().texture());
        }
    }

    @Test
    void rulesMatchBiomesHeightsAndNames() throws Exception {
        // (-64) wraps the negative bound so its minus is not read as the range dash; 200.. has no
        // upper bound.
        TestPack.client(pack("optifine/random/entity/cow/", "cow", 5, """
                textures.1=2
                biomes.1=minecraft:desert badlands
                textures.2=3
                heights.2=(-64)-0 200..
                textures.3=4
                name.3=ipattern:*dinner*
                textures.4=5
                name.4=!regex:Jeb_.*
                textures.5=5
                nbt.5.CustomName=regex:Jeb_(
                """));
        Identifier cow = id("textures/entity/cow/cow.png");
        // Shadows the @TempDir field for the rest of this test.
        String dir = "optifine/random/entity/cow/";
        assertEquals(id(dir + "cow2.png"), RandomTextures.pick(cow, facts("badlands", 64, null)));
        assertEquals(id(dir + "cow3.png"), RandomTextures.pick(cow, facts("plains", -10, null)));
        assertEquals(id(dir + "cow3.png"), RandomTextures.pick(cow, facts("plains", 250, null)));
        assertEquals(id(dir + "cow4.png"), RandomTextures.pick(cow, facts("plains", 64, "Dinnerbone's DINNER")));
        assertEquals(id(dir + "cow5.png"), RandomTextures.pick(cow, facts("plains", 64, null)), "a negated name matches no name");
        // "Jeb_" fits Jeb_.*, so the negation fails rule 4. Rules 1-3 fail on biome, height and
        // name, and rule 5's pattern has an unclosed group.
        assertEquals(cow, RandomTextures.pick(cow, facts("plains", 64, "Jeb_")), "no rule matches (one whose name pattern does not compile is skipped): the base");
    }

    @Test
    void weightsAndTheSeedMixSpreadPicksStably() throws Exception {
        // The chicken variants sit under optifine/mob with no rule file, the pig's under
        // mcpatcher/mob; both roots are read.
        pack("optifine/mob/chicken/", "chicken", 3, null);
        TestPack.client(pack("mcpatcher/mob/pig/", "pig", 4, """
                textures.1=2-4
                weights.1=1 0 3
                """));
        // weights 1 0 3 over variants 2-4, over 3000 seeds: pig2 about 750, pig3 none, pig4 about
        // 2250.
        Identifier pig = id("textures/entity/pig/pig.png"), chicken = id("textures/entity/chicken/chicken.png");
        int[] pigs = new int[5], chickens = new int[4];
        int periodic = 0;
        RandomTextures.Facts f = facts("plains", 64, null);
        for (long seed = 0; seed < 3000; seed++) {
            f.seed = seed;
            String p = RandomTextures.pick(pig, f).getPath(), c = RandomTextures.pick(chicken, f).getPath();
            // The character before ".png" is the variant digit. The chicken base has none and
            // counts as variant 1.
            pigs[p.charAt(p.length() - 5) - '0']++;
            chickens[Character.isDigit(c.charAt(c.length() - 5)) ? c.charAt(c.length() - 5) - '0' : 1]++;
            // If picks were the seed modulo 3, seed and seed+3 would match all 3000 times. An even
            // spread matches about a third (1000), so the bound is 1500.
            f.seed = seed + 3;
            if (RandomTextures.pick(chicken, f).getPath().equals(c)) periodic++;
        }
        assertEquals(0, pigs[3], "weight 0 is never picked");
        assertEquals(750, pigs[2], 120);
        assertEquals(2250, pigs[4], 120);
        for (int v = 1; v <= 3; v++) assertEquals(1000, chickens[v], 120, "rule-less variants (the base is one) share evenly");
        assertTrue(periodic < 1500, "seeds are mixed, not taken modulo the variant count: " + periodic);

        f.seed = 12345;
        Identifier before = RandomTextures.pick(pig, f);
        // A reload must not reseed or reorder the picks.
        Minecraft.getInstance().reloadResourcePacks();
        assertEquals(before, RandomTextures.pick(pig, f), "an entity keeps its pick across a reload");
    }
}
