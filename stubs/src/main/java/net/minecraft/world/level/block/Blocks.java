// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.world.level.block;

import static net.minecraft.world.level.material.MapColor.*;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Block.Properties;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;

// The blocks GalneFen names, plus air and the blocks the debug tools' fill and setblock commands place.
public final class Blocks {
    private Blocks() {}

    public static final Block AIR = register("air", Properties.of(NONE).air());
    public static final Block STONE = register("stone", Properties.of(MapColor.STONE));
    public static final Block SMOOTH_STONE = register("smooth_stone", Properties.of(MapColor.STONE));
    public static final Block STONE_BRICKS = register("stone_bricks", Properties.of(MapColor.STONE));
    public static final Block COBBLESTONE = register("cobblestone", Properties.of(MapColor.STONE));
    public static final Block MOSSY_COBBLESTONE = register("mossy_cobblestone", Properties.of(MapColor.STONE));
    public static final Block BRICKS = register("bricks", Properties.of(MapColor.TERRACOTTA));
    public static final Block OBSIDIAN = register("obsidian", Properties.of(BLACK));
    public static final Block BLACK_CONCRETE = register("black_concrete", Properties.of(BLACK));
    public static final Block WHITE_CONCRETE = register("white_concrete", Properties.of(MapColor.SNOW));
    public static final Block RED_CONCRETE = register("red_concrete", Properties.of(MapColor.FIRE));
    public static final Block YELLOW_CONCRETE = register("yellow_concrete", Properties.of(YELLOW));
    public static final Block OAK_PLANKS = register("oak_planks", Properties.of(WOOD));
    public static final Block OAK_LOG = register("oak_log", Properties.of(WOOD));
    /**
     * Iron block here takes the WOOL map colour, where the game's takes METAL; likewise gold and
     * glowstone take YELLOW and emerald takes GRASS, where the game uses GOLD, SAND and EMERALD.
     */
    public static final Block IRON_BLOCK = register("iron_block", Properties.of(WOOL));
    public static final Block GOLD_BLOCK = register("gold_block", Properties.of(YELLOW));
    public static final Block COPPER_BLOCK = register("copper_block", Properties.of(ORANGE));
    public static final Block DIAMOND_BLOCK = register("diamond_block", Properties.of(DIAMOND));
    public static final Block EMERALD_BLOCK = register("emerald_block", Properties.of(GRASS));
    public static final Block NETHERITE_BLOCK = register("netherite_block", Properties.of(BLACK));
    public static final Block IRON_CHAIN = register("iron_chain", Properties.of(NONE).partial());
    /**
     * Signs are replaceable here, so a placement overwrites them; in the game a sign has no
     * collision box but is not replaceable.
     */
    public static final Block OAK_SIGN = register("oak_sign", Properties.of(WOOD).replaceable());
    public static final Block OAK_WALL_SIGN = register("oak_wall_sign", Properties.of(WOOD).replaceable());
    public static final Block OAK_HANGING_SIGN = register("oak_hanging_sign", Properties.of(WOOD).replaceable());
    public static final Block SPRUCE_WALL_SIGN = register("spruce_wall_sign", Properties.of(MapColor.PODZOL).replaceable());
    public static final Block BIRCH_WALL_SIGN = register("birch_wall_sign", Properties.of(MapColor.SAND).replaceable());
    public static final Block BEDROCK = register("bedrock", Properties.of(MapColor.STONE));
    public static final Block DIRT = register("dirt", Properties.of(MapColor.DIRT));
    public static final Block COARSE_DIRT = register("coarse_dirt", Properties.of(MapColor.DIRT));
    public static final Block GRASS_BLOCK = register("grass_block", Properties.of(GRASS));
    public static final Block PODZOL = register("podzol", Properties.of(MapColor.PODZOL));
    public static final Block MYCELIUM = register("mycelium", Properties.of(MapColor.MYCELIUM));
    public static final Block MUD = register("mud", Properties.of(MapColor.DIRT));
    public static final Block MOSS_BLOCK = register("moss_block", Properties.of(PLANT));
    public static final Block CLAY = register("clay", Properties.of(MapColor.CLAY));
    public static final Block GRAVEL = register("gravel", Properties.of(MapColor.STONE));
    public static final Block SAND = register("sand", Properties.of(MapColor.SAND));
    public static final Block RED_SAND = register("red_sand", Properties.of(ORANGE));
    public static final Block SANDSTONE = register("sandstone", Properties.of(MapColor.SAND));
    public static final Block RED_SANDSTONE = register("red_sandstone", Properties.of(ORANGE));
    public static final Block TERRACOTTA = register("terracotta", Properties.of(MapColor.TERRACOTTA));
    public static final Block NETHERRACK = register("netherrack", Properties.of(NETHER));
    public static final Block SOUL_SAND = register("soul_sand", Properties.of(MapColor.DIRT));
    public static final Block END_STONE = register("end_stone", Properties.of(MapColor.SAND));
    public static final Block BOOKSHELF = register("bookshelf", Properties.of(WOOD));
    // A block entity (BlockEntityType.CHEST) draws the chest.
    public static final Block CHEST = register("chest", Properties.of(WOOD).partial());
    public static final Block SNOW_BLOCK = register("snow_block", Properties.of(MapColor.SNOW));
    public static final Block SNOW = register("snow", Properties.of(MapColor.SNOW).replaceable());
    public static final Block POWDER_SNOW = register("powder_snow", Properties.of(MapColor.SNOW).partial());
    public static final Block ICE = register("ice", Properties.of(MapColor.ICE).noOcclusion());
    public static final Block FROSTED_ICE = register("frosted_ice", Properties.of(MapColor.ICE).noOcclusion());
    public static final Block PACKED_ICE = register("packed_ice", Properties.of(MapColor.ICE));
    public static final Block BLUE_ICE = register("blue_ice", Properties.of(MapColor.ICE));
    public static final Block WATER = register("water", Properties.of(MapColor.WATER).fluid(Fluids.WATER));
    public static final Block LAVA = register("lava", Properties.of(MapColor.FIRE).fluid(Fluids.LAVA).light(15));
    public static final Block KELP = register("kelp", Properties.of(MapColor.WATER).fluid(Fluids.WATER));
    public static final Block KELP_PLANT = register("kelp_plant", Properties.of(MapColor.WATER).fluid(Fluids.WATER));
    public static final Block SEAGRASS = register("seagrass", Properties.of(MapColor.WATER).fluid(Fluids.WATER));
    public static final Block TALL_SEAGRASS = register("tall_seagrass", Properties.of(MapColor.WATER).fluid(Fluids.WATER));
    public static final Block GLASS = register("glass", Properties.of(NONE).noOcclusion());
    public static final Block TINTED_GLASS = register("tinted_glass", Properties.of(NONE).noOcclusion());
    public static final Block GLASS_PANE = register("glass_pane", Properties.of(NONE).partial());
    public static final ColoredBlocks STAINED_GLASS = ColoredBlocks.of(c -> register(c.getSerializedName() + "_stained_glass", Properties.of(WOOL).noOcclusion()));
    public static final ColoredBlocks STAINED_GLASS_PANE = ColoredBlocks.of(c -> register(c.getSerializedName() + "_stained_glass_pane", Properties.of(WOOL).partial()));
    public static final Block OAK_LEAVES = leaves("oak_leaves");
    public static final Block BIRCH_LEAVES = leaves("birch_leaves");
    public static final Block SPRUCE_LEAVES = leaves("spruce_leaves");
    public static final Block MANGROVE_LEAVES = leaves("mangrove_leaves");
    public static final Block CHORUS_PLANT = register("chorus_plant", Properties.of(MapColor.MYCELIUM).partial());
    public static final Block CHORUS_FLOWER = register("chorus_flower", Properties.of(MapColor.MYCELIUM).partial());
    public static final Block CAVE_VINES = register("cave_vines", Properties.of(PLANT).replaceable());
    public static final Block CAVE_VINES_PLANT = register("cave_vines_plant", Properties.of(PLANT).replaceable());
    public static final Block GLOW_LICHEN = register("glow_lichen", Properties.of(PLANT).replaceable().light(7));
    // Light sources.
    public static final Block TORCH = register("torch", Properties.of(NONE).replaceable().light(14));
    public static final Block WALL_TORCH = register("wall_torch", Properties.of(NONE).replaceable().light(14));
    public static final Block LANTERN = register("lantern", Properties.of(NONE).partial().light(15));
    public static final Block GLOWSTONE = register("glowstone", Properties.of(YELLOW).light(15));
    public static final Block SEA_LANTERN = register("sea_lantern", Properties.of(QUARTZ).light(15));
    public static final Block SHROOMLIGHT = register("shroomlight", Properties.of(MapColor.FIRE).light(15));
    public static final Block OCHRE_FROGLIGHT = register("ochre_froglight", Properties.of(MapColor.SAND).light(15));
    public static final Block VERDANT_FROGLIGHT = register("verdant_froglight", Properties.of(GRASS).light(15));
    public static final Block PEARLESCENT_FROGLIGHT = register("pearlescent_froglight", Properties.of(MapColor.PODZOL).light(15));
    public static final Block JACK_O_LANTERN = register("jack_o_lantern", Properties.of(ORANGE).light(15));
    public static final Block BEACON = register("beacon", Properties.of(DIAMOND).noOcclusion().light(15));
    public static final Block CONDUIT = register("conduit", Properties.of(DIAMOND).partial().light(15));
    public static final Block END_ROD = register("end_rod", Properties.of(NONE).partial().light(14));
    public static final Block MAGMA_BLOCK = register("magma_block", Properties.of(NETHER).light(3));
    public static final Block REDSTONE_BLOCK = register("redstone_block", Properties.of(MapColor.FIRE));
    public static final Block REDSTONE_ORE = register("redstone_ore", Properties.of(MapColor.STONE));
    public static final Block REDSTONE_LAMP = register("redstone_lamp", Properties.of(ORANGE));
    public static final Block REDSTONE_TORCH = register("redstone_torch", Properties.of(NONE).replaceable().light(7));
    public static final Block SOUL_TORCH = register("soul_torch", Properties.of(NONE).replaceable().light(10));
    public static final Block SOUL_LANTERN = register("soul_lantern", Properties.of(NONE).partial().light(10));
    public static final Block SOUL_CAMPFIRE = register("soul_campfire", Properties.of(WOOD).partial().light(10));
    public static final Block FIRE = register("fire", Properties.of(MapColor.FIRE).replaceable().light(15));
    public static final Block SOUL_FIRE = register("soul_fire", Properties.of(MapColor.FIRE).replaceable().light(10));
    public static final Block LAVA_CAULDRON = register("lava_cauldron", Properties.of(MapColor.STONE).partial().light(15));

    private static Block leaves(String name) {
        return register(name, new LeavesBlock(Properties.of(PLANT).noOcclusion().tags(BlockTags.LEAVES)));
    }
    private static Block register(String name, Properties p) { return register(name, new Block(p)); }
    private static Block register(String name, Block block) {
        BuiltInRegistries.BLOCK.register(Identifier.withDefaultNamespace(name), block);
        return block;
    }

    // Touching this class registers the blocks.
    public static void bootstrap() {}
}
