package dev.galnefen.client.debug;
import dev.galnefen.client.GalneFenClient;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;

public final class Autopilot
{
    private static boolean testbedBuilt;
    private static int unknownIdFailures = 0;
    private static volatile int commandFailures;
    private static int testbedAttempts;
    private static volatile boolean testbedReady;

    /**
     * Builds the testbed around (ox, foundation, oz) with server commands, then logs whether a few
     * witness blocks are in place. When more than a quarter of the commands fail, the build is
     * marked as not built so it is tried again, up to four attempts in all.
     */
    private static void buildTestbed(IntegratedServer server, int ox, int oz, int foundation)
    {
        List<String> commands = new ArrayList<>();

        // Clear the air above the testbed in slabs of four blocks
        for (int y = foundation + 1; y <= foundation + 30; y += 4)
        {
            // The air slabs run from foundation + 1 to foundation + 30 in steps of four, so the
            // last slab starts at foundation + 29 and is clipped here to end at foundation + 30
            // instead of foundation + 32.
            int top = Math.min(y + 3, foundation + 30);
            commands.add(String.format("fill %d %d %d %d %d %d air",
                                       ox - 40, y, oz - 40, ox + 40, top, oz + 40));
        }

        // The stone floor is laid after the air slabs, so later features that dig below foundation
        // (basins, pools, the cave) cut into it instead of being filled over by it.
        commands.add(String.format("fill %d %d %d %d %d %d stone",
                                   ox - 40, foundation - 3, oz - 40, ox + 40, foundation, oz + 40));

        // Pillars of rising height
        for (int i = 0; i < 6; i++)
        {
            // Six pillars, eight blocks apart, from ox - 24 to ox + 16; pillar i rises to
            // foundation + 3 + 2i, so the heights run 3, 5, 7, 9, 11 and 13 blocks.
            int px = ox - 24 + i * 8;

            commands.add(String.format(
                    "fill %d %d %d %d %d %d stone_bricks",
                    px, foundation + 1, oz - 6, px + 1, foundation + 3 + i * 2, oz - 5));
        }

        // Overhead slab
        commands.add(String.format(
                "fill %d %d %d %d %d %d stone_bricks",
                ox - 6, foundation + 12, oz + 2, ox + 2, foundation + 12, oz + 10));

        String[] ceiling =
        {
                "cobblestone", "bricks", "oak_planks", "gravel", "mossy_cobblestone",
                "sandstone", "gold_block", "obsidian"
        };

        // Each ceiling material is a one-block-wide column four blocks tall at x = ox - 1, one per
        // z step from oz + 3 to oz + 10, so the eight columns sit under the overhead slab.
        for (int i = 0; i < ceiling.length; i++)
        {
            commands.add(String.format(
                    "fill %d %d %d %d %d %d %s",
                    ox - 1, foundation + 1, oz + 3 + i, ox - 1, foundation + 4, oz + 3 + i, ceiling[i]));
        }

        // Sand basin filled with stepped water
        commands.add(String.format(
                "fill %d %d %d %d %d %d sand", ox + 6, foundation - 9, oz + 6, ox + 30, foundation, oz + 30));

        // Each water step starts three blocks further along x and one block deeper: step 0 covers
        // x from ox + 6 at depth foundation, step 7 starts at ox + 27 and reaches foundation - 7.
        // Later steps overwrite parts of earlier ones, so the order gives the basin its shape.
        for (int i = 0; i < 8; i++)
        {
            commands.add(String.format(
                    "fill %d %d %d %d %d %d water",
                    ox + 6 + i * 3, foundation - i, oz + 6, ox + 30, foundation, oz + 30));
        }

        // Stained-glass wall
        String[] panes =
        {
                "red_stained_glass", "yellow_stained_glass", "lime_stained_glass",
                "cyan_stained_glass", "blue_stained_glass", "magenta_stained_glass"
        };


        for (int i = 0; i < panes.length; i++)
        {
            int px = ox - 16 + i * 2;


            commands.add(String.format(
                    "fill %d %d %d %d %d %d %s",
                    px, foundation + 1, oz + 12, px + 1, foundation + 3, oz + 12, panes[i]));
        }

        // Hollow stone room with a small opening in its roof
        commands.add(String.format("fill %d %d %d %d %d %d stone",
                                   ox - 36, foundation + 1, oz - 28, ox - 24, foundation + 8, oz - 16));
        // The air fill is one block smaller than the stone on every side except the floor, which
        // leaves walls and a roof one block thick.
        commands.add(String.format("fill %d %d %d %d %d %d air",
                                   ox - 35, foundation + 1, oz - 27, ox - 25, foundation + 7, oz - 17));
        // Cuts a 3x3 hole in the roof, centred on the room.
        commands.add(String.format(
                "fill %d %d %d %d %d %d air",
                ox - 31, foundation + 8, oz - 23, ox - 29, foundation + 8, oz - 21));

        // Torch wall
        commands.add(String.format(
                "fill %d %d %d %d %d %d stone_bricks",
                ox + 33, foundation + 1, oz + 6, ox + 33, foundation + 5, oz + 30));


        // Torches at z = oz + 6, oz + 10, ... oz + 30, seven in all, one block in front of the
        // wall.
        for (int z = oz + 6; z <= oz + 30; z += 4)
        {

            commands.add(String.format("setblock %d %d %d torch",
                                       ox + 32, foundation + 1, z));
        }

        commands.add(String.format("setblock %d %d %d glowstone",
                                   ox + 33, foundation + 3, oz + 18));

        // Pool with a pillar topped by a water source
        commands.add(String.format("fill %d %d %d %d %d %d water",
                                   ox - 25, foundation - 2, oz + 15, ox - 15, foundation, oz + 25));
        // The pillar stands in the middle of the pool, at ox - 20 and oz + 20.
        commands.add(String.format("fill %d %d %d %d %d %d stone_bricks",
                                   ox - 20, foundation + 1, oz + 20, ox - 20, foundation + 10, oz + 20));
        commands.add(String.format("setblock %d %d %d water",
                                   ox - 20, foundation + 11, oz + 20));

        // Lava + magma
        commands.add(String.format("fill %d %d %d %d %d %d stone",
                                   ox + 2, foundation - 1, oz - 38, ox + 31, foundation, oz - 20));
        // The lava fill sits in the top layer of the stone block placed just before it, so it
        // replaces stone and has stone beneath it.
        commands.add(String.format("fill %d %d %d %d %d %d lava",
                                   ox + 9, foundation, oz - 33, ox + 21, foundation, oz - 21));
        // The magma row is the single z = oz - 20 line next to the lava, still inside the stone
        // block.
        commands.add(String.format("fill %d %d %d %d %d %d magma_block",
                                   ox + 9, foundation, oz - 20, ox + 21, foundation, oz - 20));

        // Metals row: 2x2x2 blocks of metals and ices in the open
        String[] metals =
        {
                "gold_block", "iron_block", "copper_block", "netherite_block", "diamond_block",
                "ice", "packed_ice", "blue_ice", "emerald_block"
        };


        // Nine blocks at a pitch of three from ox + 4, so the last one (emerald) starts at ox +
        // 28, which the emerald witness below checks.
        for (int i = 0; i < metals.length; i++)
        {
            int px = ox + 4 + i * 3;


            commands.add(String.format(
                    "fill %d %d %d %d %d %d %s",
                    px, foundation + 1, oz - 36, px + 1, foundation + 2, oz - 35, metals[i]));
        }

        // Covered metals: the same blocks under a stone roof with walls on three sides
        String[] covered =
        {
                "gold_block", "iron_block", "copper_block", "netherite_block"
        };


        // Uses the same x pitch as the metals row, so each covered block sits five blocks behind
        // its uncovered twin.
        for (int i = 0; i < covered.length; i++)
        {
            int px = ox + 4 + i * 3;


            commands.add(String.format(
                    "fill %d %d %d %d %d %d %s",
                    px, foundation + 1, oz - 31, px + 1, foundation + 2, oz - 30, covered[i]));
        }

        int tx0 = ox + 2;
        // With four covered blocks the last one starts at ox + 13 and ends at ox + 14; ceilX1 = ox
        // + 4 + 9 + 3 = ox + 16, which leaves a two-block wall on the right.
        int ceilX1 = ox + 4 + (covered.length - 1) * 3 + 3;

        // The roof is one layer at foundation + 4, the two-block-tall metals top out at foundation
        // + 2, so there is one block of air between them.
        commands.add(String.format("fill %d %d %d %d %d %d stone",
                                   tx0, foundation + 4, oz - 34, ceilX1, foundation + 4, oz - 26));
        // Back wall on the oz - 34 / oz - 33 side; the walls below cover the left and right sides,
        // so the oz - 26 side stays open.
        commands.add(String.format("fill %d %d %d %d %d %d stone",
                                   tx0, foundation + 1, oz - 34, ceilX1, foundation + 3, oz - 33));
        commands.add(String.format("fill %d %d %d %d %d %d stone",
                                   tx0, foundation + 1, oz - 34, tx0 + 1, foundation + 3, oz - 27));
        commands.add(String.format("fill %d %d %d %d %d %d stone",
                                   ceilX1 - 1, foundation + 1, oz - 34, ceilX1, foundation + 3, oz - 27));

        // Tree cluster: a leaf sheet with regular gaps, held up by a grid of logs
        int clusterX1 = ox - 20;
        int clusterX2 = ox - 2;
        int clusterZ1 = oz - 38;
        int clusterZ2 = oz - 24;

        commands.add(String.format(
                "fill %d %d %d %d %d %d oak_leaves[persistent=true]",
                clusterX1, foundation + 8, clusterZ1, clusterX2, foundation + 8, clusterZ2));

        // Gaps are 3x3 holes on a five-block pitch, kept one block inside the sheet's edge.
        for (int x = clusterX1 + 1; x < clusterX2 - 1; x += 5)
        {
            for (int z = clusterZ1 + 1; z < clusterZ2 - 1; z += 5)
            {
                commands.add(String.format(
                        "fill %d %d %d %d %d %d air",
                        x, foundation + 8, z, x + 2, foundation + 8, z + 2));
            }
        }

        // Logs reach foundation + 7, just under the leaf sheet at foundation + 8, on a 7 by 6 grid
        // that starts six blocks in.
        for (int x = clusterX1 + 6; x < clusterX2; x += 7)
        {
            for (int z = clusterZ1 + 6; z < clusterZ2; z += 6)
            {
                commands.add(String.format(
                        "fill %d %d %d %d %d %d oak_log",
                        x, foundation + 1, z, x, foundation + 7, z));
            }
        }

        // Black walls around the tree cluster
        commands.add(String.format("fill %d %d %d %d %d %d black_concrete",
                                   clusterX1 - 1, foundation + 1, clusterZ1 - 1, clusterX1 - 1, foundation + 8, clusterZ2 + 1));
        commands.add(String.format("fill %d %d %d %d %d %d black_concrete",
                                   clusterX2 + 1, foundation + 1, clusterZ1 - 1, clusterX2 + 1, foundation + 8, clusterZ2 + 1));
        commands.add(String.format("fill %d %d %d %d %d %d black_concrete",
                                   clusterX1 - 1, foundation + 1, clusterZ1 - 1, clusterX2 + 1, foundation + 8, clusterZ1 - 1));
        commands.add(String.format("fill %d %d %d %d %d %d black_concrete",
                                   clusterX1 - 1, foundation + 1, clusterZ2 + 1, clusterX2 + 1, foundation + 8, clusterZ2 + 1));


        // Closed black box with slits cut into its roof
        int wingX0 = ox - 38;

        int wingX1 = ox - 24;
        int wingZ0 = oz - 39;
        int wingZ1 = oz - 31;

        // The box is first filled solid, one block wider than the wing on every side, from
        // foundation to foundation + 10; the air fill then hollows the inside, leaving one-block
        // walls and a roof at foundation + 10.
        commands.add(String.format("fill %d %d %d %d %d %d black_concrete",
                                   wingX0 - 1, foundation, wingZ0 - 1, wingX1 + 1, foundation + 10, wingZ1 + 1));
        commands.add(String.format("fill %d %d %d %d %d %d air",
                                   wingX0, foundation + 1, wingZ0, wingX1, foundation + 9, wingZ1));

        // Two-block-wide slits every six blocks along x, each running the full z depth of the
        // roof.
        for (int x = wingX0 + 3; x <= wingX1 - 3; x += 6)
        {
            commands.add(String.format(
                    "fill %d %d %d %d %d %d air",
                    x, foundation + 10, wingZ0, x + 1, foundation + 10, wingZ1));
        }

        // Underground cave with a pool and torches
        commands.add(String.format("fill %d %d %d %d %d %d stone",
                                   ox - 12, foundation - 14, oz + 30, ox + 2, foundation - 4, oz + 44));
        // The air fill leaves a floor layer at foundation - 14 and two stone layers above the cave
        // at foundation - 5 and foundation - 4.
        commands.add(String.format("fill %d %d %d %d %d %d air",
                                   ox - 11, foundation - 13, oz + 31, ox + 1, foundation - 6, oz + 43));
        commands.add(String.format("setblock %d %d %d torch",
                                   ox - 10, foundation - 12, oz + 32));
        commands.add(String.format("fill %d %d %d %d %d %d water",
                                   ox - 8, foundation - 13, oz + 35, ox - 2, foundation - 13, oz + 41));

        // Wall torches sit two blocks above the cave floor, against the cave wall at z = oz + 32.
        commands.add(String.format("setblock %d %d %d wall_torch[facing=south]",
                                   ox - 3, foundation - 10, oz + 32));
        commands.add(String.format("setblock %d %d %d wall_torch[facing=south]",
                                   ox - 7, foundation - 10, oz + 32));

        // Walled channel with stepped stone and water spilling from the top
        commands.add(String.format("fill %d %d %d %d %d %d stone",
                                   ox - 37, foundation + 1, oz - 15, ox - 24, foundation + 7, oz - 15));
        commands.add(String.format("fill %d %d %d %d %d %d stone",
                                   ox - 37, foundation + 1, oz - 9, ox - 24, foundation + 7, oz - 9));
        commands.add(String.format("fill %d %d %d %d %d %d stone",
                                   ox - 37, foundation + 1, oz - 14, ox - 37, foundation + 7, oz - 10));

        // Step i is two blocks wide and reaches foundation + 6 - i, so the steps drop from 6 to 1
        // block tall along x.
        for (int i = 0; i < 6; i++)
        {
            int bx = ox - 36 + i * 2;

            commands.add(String.format(
                    "fill %d %d %d %d %d %d stone",
                    bx, foundation + 1, oz - 14, bx + 1, foundation + 6 - i, oz - 10));
        }
        // This pool sits at the open end of the channel, which has no wall on that side.
        commands.add(String.format("fill %d %d %d %d %d %d water",
                                   ox - 24, foundation - 1, oz - 14, ox - 20, foundation, oz - 10));
        // The water source sits on top of the first, tallest step so that it flows down the steps.
        commands.add(String.format("setblock %d %d %d water",
                                   ox - 36, foundation + 7, oz - 12));

        // Ice floor patch
        commands.add(String.format("fill %d %d %d %d %d %d ice",
                                   ox + 8, foundation + 1, oz - 16, ox + 13, foundation + 1, oz - 11));

        // Second sand basin with stepped water
        commands.add(String.format("fill %d %d %d %d %d %d sand",
                                   ox - 39, foundation - 9, oz + 1, ox - 26, foundation, oz + 41));

        // Same stepping as the first basin, but along z: step i starts four blocks further along z
        // and one block deeper.
        for (int i = 0; i < 8; i++)
        {
            commands.add(String.format(
                    "fill %d %d %d %d %d %d water",
                    ox - 38, foundation - i, oz + 2 + i * 4, ox - 27, foundation, oz + 40));
        }

        // Glow squids held still under the water
        int squidX = ox - 32;
        int squidZ = oz + 20;

        int squidOy = foundation - 2;

        for (int i = 0; i < 3; i++)
        {
            // Locale.ROOT keeps the coordinates and the ".5" in plain ASCII digits, so the summon
            // command parses under any default locale. The ".5" centres each mob on its block.
            commands.add(String.format(
                    Locale.ROOT,
                    "summon minecraft:glow_squid %d.5 %d %d.5 "
                    + "{NoAI:1b,Silent:1b,Invulnerable:1b,NoGravity:1b}",
                    squidX + i * 2,
                    squidOy, squidZ + i));
        }

        // Still land mobs at the basin's edge
        commands.add(String.format(
                Locale.ROOT, "summon minecraft:spider %d.5 %d %d.5 {NoAI:1b,Silent:1b,Invulnerable:1b}",
                ox - 26,
                foundation + 1,
                oz + 20));

        commands.add(String.format(
                Locale.ROOT, "summon minecraft:enderman %d.5 %d %d.5 {NoAI:1b,Silent:1b,Invulnerable:1b}",
                ox - 23,
                foundation + 1,
                oz + 20));

        // Seagrass on the basin's steps
        for (int d = 1; d <= 7; d++)
        {
            // wz is one block past where step d starts along z, and wy is one above that step's
            // bottom, so each plant stands on the sand floor under the water.
            int wz = oz + 2 + d * 4 + 1;
            int wy = foundation - d + 1;

            for (int x = ox - 36; x <= ox - 29; x += 2)
            {
                commands.add(String.format("setblock %d %d %d seagrass", x, wy, wz));
                commands.add(String.format("setblock %d %d %d tall_seagrass[half=lower]", x + 1, wy, wz));
                commands.add(String.format("setblock %d %d %d tall_seagrass[half=upper]", x + 1, wy + 1, wz));
            }
        }

        // Kelp stands: five plant blocks topped by a kelp head
        for (int i = 0; i < 4; i++)
        {
            int wdx = ox - 35 + i * 3;
            int wdz = oz + 32;

            for (int dy = 0; dy < 5; dy++)
            {
                commands.add(String.format("setblock %d %d %d kelp_plant", wdx, foundation - 7 + dy, wdz));
            }
            // The head goes at foundation - 2, directly above the five plant blocks at foundation
            // - 7 to foundation - 3.
            commands.add(String.format("setblock %d %d %d kelp", wdx, foundation - 2, wdz));
        }

        // Stained-glass cubes, each with a glowstone inside
        int coneX = ox + 48;
        int coneZ = oz - 10;
        int pagodaY = foundation + 1;
        // The area is cleared before its floor is laid because this area lies outside the ±40
        // clear done at the start.
        commands.add(String.format(
                "fill %d %d %d %d %d %d air",
                coneX - 4, pagodaY, coneZ - 6, coneX + 32, pagodaY + 12, coneZ + 6));
        commands.add(String.format(
                "fill %d %d %d %d %d %d smooth_stone",
                coneX - 4, pagodaY - 1, coneZ - 6, coneX + 32, pagodaY - 1, coneZ + 6));

        String[] basin =
        {
                "red_stained_glass", "lime_stained_glass", "light_blue_stained_glass", "magenta_stained_glass"
        };

        for (int i = 0; i < basin.length; i++)
        {
            int bx = coneX + 14;
            int bz = coneZ - 4 + i * 3;


            // Each glass cube is 3x3x3 around (bx, pagodaY + 3, bz), and the glowstone replaces
            // its centre.
            commands.add(String.format(
                    "fill %d %d %d %d %d %d %s",
                    bx - 1, pagodaY + 2, bz - 1, bx + 1, pagodaY + 4, bz + 1, basin[i]));

            commands.add(String.format("setblock %d %d %d glowstone",
                                       bx, pagodaY + 3, bz));
        }

        // Lanterns hanging on chains of different lengths from a plank beam
        int buffetX = ox + 48;
        int buffetZ = oz + 10;

        int buffetY = foundation + 1;

        commands.add(String.format(
                "fill %d %d %d %d %d %d air",
                buffetX - 2, buffetY, buffetZ - 3, buffetX + 22, buffetY + 14, buffetZ + 3));

        commands.add(String.format(
                "fill %d %d %d %d %d %d smooth_stone",
                buffetX - 2, buffetY - 1, buffetZ - 3, buffetX + 22, buffetY - 1, buffetZ + 3));

        commands.add(String.format(
                "fill %d %d %d %d %d %d smooth_stone",
                buffetX - 2, buffetY, buffetZ - 4, buffetX + 22, buffetY + 15, buffetZ - 4));

        commands.add(String.format(
                "fill %d %d %d %d %d %d oak_planks",
                buffetX, buffetY + 13, buffetZ, buffetX + 20, buffetY + 13, buffetZ));

        int[] animalHeights =
        {
                2, 4, 7, 10
        };

        for (int i = 0; i < animalHeights.length; i++)
        {
            int ax = buffetX + 2 + i * 5;

            // A lantern of height h hangs from h chain links below the beam at buffetY + 13, so
            // the lantern itself sits at buffetY + 12 - h.
            for (int k = 1; k <= animalHeights[i]; k++)
            {
                commands.add(String.format(
                        "setblock %d %d %d iron_chain", ax, buffetY + 13 - k, buffetZ));
            }
            commands.add(String.format(
                    "setblock %d %d %d lantern[hanging=true]",
                    ax,
                    buffetY + 13 - animalHeights[i] - 1, buffetZ));
        }

        // Armor stands in a row
        for (int i = 0; i < 5; i++)
        {
            commands.add(String.format(
                    Locale.ROOT,
                    "summon minecraft:armor_stand %d.5 %d %d.5",
                    ox - 24 + i * 2,
                    foundation + 1,
                    oz - 2));
        }

        commands.add(String.format(
                Locale.ROOT, "summon minecraft:oak_boat %d.5 %d %d.5", ox + 24, foundation + 1, oz + 20));
        commands.add(String.format(
                Locale.ROOT,
                "summon minecraft:armor_stand %d.5 %d %d.5",
                ox + 5,
                foundation + 1,
                oz + 18));

        // Mix rig: a water pool split by a glass pane, metal swatches behind it and a slatted roof
        int rigX = ox + 50;
        int rigZ = oz + 28;
        int rigY = foundation + 1;

        commands.add(String.format(
                "fill %d %d %d %d %d %d air",
                rigX - 2, rigY, rigZ - 4, rigX + 20, rigY + 12, rigZ + 20));
        commands.add(String.format(
                "fill %d %d %d %d %d %d smooth_stone",
                rigX - 2, rigY - 5, rigZ - 4, rigX + 20, rigY - 1, rigZ + 20));

        commands.add(String.format(
                "fill %d %d %d %d %d %d water",
                rigX + 2, rigY - 4, rigZ + 4, rigX + 16, rigY - 1, rigZ + 14));

        // The glass pane runs from four blocks down in the pool up to three above the floor, so it
        // splits the water at x = rigX + 9.
        commands.add(String.format(
                "fill %d %d %d %d %d %d glass",
                rigX + 9, rigY - 4, rigZ + 6, rigX + 9, rigY + 3, rigZ + 11));

        commands.add(String.format(
                "fill %d %d %d %d %d %d light_blue_stained_glass",
                rigX + 9, rigY - 4, rigZ + 12, rigX + 9, rigY + 3, rigZ + 12));

        String[] swatches =
        {
                "iron_block", "gold_block", "copper_block", "iron_block", "diamond_block"
        };

        for (int i = 0; i < swatches.length; i++)
        {
            int wx = rigX + 3 + i * 3;


            commands.add(String.format(
                    "fill %d %d %d %d %d %d %s",
                    wx, rigY, rigZ + 15, wx + 1, rigY + 2, rigZ + 15, swatches[i]));
        }

        commands.add(String.format(
                "fill %d %d %d %d %d %d smooth_stone",
                rigX, rigY + 7, rigZ + 6, rigX + 18, rigY + 7, rigZ + 18));

        // Cuts one-block slits every four blocks along x, from rigX + 2 to rigX + 14, into the
        // roof at rigY + 7.
        for (int wx = rigX + 2; wx <= rigX + 16; wx += 4)
        {
            commands.add(String.format(
                    "fill %d %d %d %d %d %d air",
                    wx, rigY + 7, rigZ + 6, wx, rigY + 7, rigZ + 18));
        }

        // Flowing water: a source on a flat floor and one spilling into stepped trenches
        int volX = ox + 52;
        int volZ = oz + 56;
        int volY = foundation + 1;
        commands.add(String.format(
                "fill %d %d %d %d %d %d air",
                volX - 10, volY, volZ - 10, volX + 24, volY + 8, volZ + 10));
        commands.add(String.format(
                "fill %d %d %d %d %d %d smooth_stone",
                volX - 10, volY - 6, volZ - 10, volX + 24, volY - 1, volZ + 10));
        commands.add(String.format(
                "setblock %d %d %d water",
                volX, volY, volZ));
        // Trench t starts three blocks further along x and reaches t blocks deeper, so the
        // trenches step down from 1 to 5 blocks.
        for (int t = 0; t < 5; t++)
        {
            commands.add(String.format(
                    "fill %d %d %d %d %d %d air",
                    volX + 10 + t * 3, volY - 1 - t, volZ - 3,
                    volX + 12 + t * 3, volY - 1,
                    volZ + 3));
        }

        // This source sits one block before the first trench, so its flow spills down the steps;
        // the other source stays on the flat floor.
        commands.add(String.format("setblock %d %d %d water",
                                   volX + 9, volY, volZ));

        // Sign wall: wall signs of several woods, a glowing sign, a standing sign and a hanging sign
        int warmX = ox - 20;
        int warmY = foundation + 1;
        int warmZ = oz - 60;
        commands.add(String.format(
                "fill %d %d %d %d %d %d air",
                warmX - 6, warmY, warmZ - 6, warmX + 6, warmY + 5, warmZ + 8));
        commands.add(String.format(
                "fill %d %d %d %d %d %d smooth_stone",
                warmX - 6, warmY - 1, warmZ - 6, warmX + 6, warmY - 1, warmZ + 8));
        commands.add(String.format("fill %d %d %d %d %d %d stone_bricks",
                                   warmX - 4, warmY, warmZ, warmX + 4, warmY + 3, warmZ));
        String[] warmWoods =
        {
                "oak", "spruce", "birch"
        };

        for (int i = 0; i < warmWoods.length; i++)
        {
            // Wall signs face south, so they hang on the z + 1 side of the brick wall at warmZ.
            commands.add(String.format(
                    "setblock %d %d %d %s_wall_sign[facing=south]{front_text:{messages:["
                    + "\"SIGN TEXT\",\"%s wall\",\"line three\",\"0123456789\"]}}",
                    warmX - 2 + i * 2, warmY + 1, warmZ + 1, warmWoods[i], warmWoods[i]));
        }

        commands.add(String.format(
                "setblock %d %d %d oak_wall_sign[facing=south]{front_text:{has_glowing_text:1b,color:"
                + "\"light_blue\",messages:[\"GLOWING\",\"text\",\"\",\"\"]}}",
                warmX - 2, warmY + 2, warmZ + 1));
        commands.add(String.format(
                "setblock %d %d %d oak_sign[rotation=0]{front_text:{messages:["
                + "\"STANDING\",\"sign\",\"\",\"\"]}}",
                warmX, warmY, warmZ + 3));
        commands.add(String.format(
                "setblock %d %d %d oak_hanging_sign[rotation=0,attached=false]{front_text:{messages:["
                + "\"HANGING\",\"\",\"\",\"\"]}}",
                warmX + 2, warmY + 3, warmZ + 3));

        // This brick block holds up the hanging sign placed just above it at warmY + 3.
        commands.add(String.format("setblock %d %d %d stone_bricks", warmX + 2, warmY + 4, warmZ + 3));

        // Spill basin: a raised stone block with a pool on top, open towards the sandstone posts
        int basinX = ox + 44;
        int basinZ = oz + 72;
        int basinTop = foundation + 6;
        commands.add(String.format(
                "fill %d %d %d %d %d %d air",
                basinX - 2, foundation, basinZ - 2, basinX + 24, basinTop + 6, basinZ + 14));
        commands.add(String.format(
                "fill %d %d %d %d %d %d smooth_stone",
                basinX - 2, foundation - 4, basinZ - 2, basinX + 24, foundation - 1, basinZ + 14));
        // The stone block rises from foundation to basinTop, and the water replaces its top layer,
        // one block in from every side except the sandstone side.
        commands.add(String.format(
                "fill %d %d %d %d %d %d stone",
                basinX, foundation, basinZ, basinX + 7, basinTop, basinZ + 10));
        commands.add(String.format(
                "fill %d %d %d %d %d %d water",
                basinX + 1, basinTop, basinZ + 1, basinX + 7, basinTop, basinZ + 9));
        commands.add(String.format(
                "fill %d %d %d %d %d %d sandstone",
                basinX + 8, foundation, basinZ, basinX + 8, basinTop, basinZ));
        commands.add(String.format(
                "fill %d %d %d %d %d %d sandstone",
                basinX + 8, foundation, basinZ + 10, basinX + 8, basinTop, basinZ + 10));

        // run() counts the rejected commands and the ones naming an unknown id
        commandFailures = 0;
        unknownIdFailures = 0;

        for (String command : commands)
        {
            run(server, command);
        }

        // Witness blocks: name, x, y, z, expected block id
        ServerLevel level = server.overworld();
        // Each witness is checked after every command has run; they sample one block per feature.
        List<String[]> witnesses = new ArrayList<>(List.of(
                new String[]{
                        "metals row (gold)",
                        String.valueOf(ox + 4), String.valueOf(foundation + 1), String.valueOf(oz - 36), "gold_block"
                },
                new String[]{
                        "metals row (emerald)",
                        String.valueOf(ox + 28), String.valueOf(foundation + 1), String.valueOf(oz - 36), "emerald_block"
                },
                new String[]{
                        "covered metals (gold)",
                        String.valueOf(ox + 4), String.valueOf(foundation + 1), String.valueOf(oz - 31), "gold_block"
                },
                new String[]{
                        "pool water",
                        String.valueOf(ox + 10), String.valueOf(foundation), String.valueOf(oz + 10), "water"
                },
                new String[]{
                        "cave pool",
                        String.valueOf(ox - 5), String.valueOf(foundation - 13), String.valueOf(oz + 38), "water"
                },
                new String[]{
                        "cave torch",
                        String.valueOf(ox - 3), String.valueOf(foundation - 10), String.valueOf(oz + 32), "wall_torch"
                },
                new String[]{
                        "mix rig water",
                        String.valueOf(ox + 55), String.valueOf(foundation), String.valueOf(oz + 36), "water"
                },
                new String[]{
                        "mix rig glass",
                        String.valueOf(ox + 59), String.valueOf(foundation + 2), String.valueOf(oz + 36), "glass"
                },
                new String[]{
                        "mix rig mirror",
                        String.valueOf(ox + 53), String.valueOf(foundation + 1), String.valueOf(oz + 43), "iron_block"
                },
                new String[]{
                        "spill basin water",
                        String.valueOf(ox + 48), String.valueOf(foundation + 6), String.valueOf(oz + 77), "water"
                },
                new String[]{
                        "sign wall (oak sign)",
                        String.valueOf(ox - 22), String.valueOf(foundation + 2), String.valueOf(oz - 59), "oak_wall_sign"
                }
        ));

        for (String[] w : witnesses)
        {
            BlockPos at = new BlockPos(
                    Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]));
            // A witness in an unloaded chunk is reported as not loaded, which counts as missing,
            // rather than reading the block state.
            String got = level.isLoaded(at)
                         ? BuiltInRegistries.BLOCK
                                 .getKey(level.getBlockState(at).getBlock()).getPath()
                         : "<chunk not loaded>";

            if (got.equals(w[4]))
            {
                GalneFenClient.LOG.info(
                        "autopilot: testbed witness {} at {} = {}", w[0], at.toShortString(), got);
            }
            else
            {
                GalneFenClient.LOG.warn(
                        "autopilot: TESTBED WITNESS MISSING: {} at {} is {} not {}",
                        w[0], at.toShortString(), got, w[4]);
            }
        }
        if (unknownIdFailures > 0)
        {
            GalneFenClient.LOG.error(
                    "autopilot: {} command(s) named an id this version does not have; "
                    + "the testbed is INCOMPLETE and any shot of the missing feature shows "
                    + "nothing no matter what the shader does", unknownIdFailures);
        }
        // More than a quarter rejected: the server was not ready, so build again later (at most four attempts)
        if (commandFailures > commands.size() / 4)
        {
            ++testbedAttempts;
            GalneFenClient.LOG.error(
                    "autopilot: testbed build FAILED — {} of {} commands rejected (attempt {} of {});"
                    + " the server was not ready",
                    commandFailures, commands.size(), testbedAttempts, 4);
            if (testbedAttempts < 4)
            {
                // Resetting testbedBuilt lets the next pass try again; testbedReady stays false
                // until a build gets through.
                testbedBuilt = false;
                return;
            }
            GalneFenClient.LOG.error(
                    "autopilot: giving up on the testbed; the captures that follow are"
                    + " of UNBUILT terrain and must not be compared with anything");
        }
        GalneFenClient.LOG.info(
                "autopilot: testbed built at ({}, {}, {}) — {} commands", ox, foundation, oz, commands.size());
        // Also reached after the fourth failed attempt, so testbedReady only means that no more
        // building will be tried.
        testbedReady = true;
    }

}
