// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

// The items GalneFen names; every registered block also has its block item, under the block's name.
public final class Items {
    private Items() {}

    public static final Item AIR = register("air", new Item());
    public static final Item LAVA_BUCKET = register("lava_bucket", new Item());
    public static final Item BLAZE_ROD = register("blaze_rod", new Item());
    public static final Item BLAZE_POWDER = register("blaze_powder", new Item());
    public static final Item GLOW_INK_SAC = register("glow_ink_sac", new Item());
    public static final Item NETHER_STAR = register("nether_star", new Item());
    public static final Item GLOW_BERRIES = register("glow_berries", new BlockItem(Blocks.CAVE_VINES));
    public static final Item SPECTRAL_ARROW = register("spectral_arrow", new Item());

    static {
        // Unlike the game, where water, fire and wall torches have no item, every non-air block
        // gets one.
        for (Block block : BuiltInRegistries.BLOCK) {
            Identifier id = BuiltInRegistries.BLOCK.getKey(block);
            if (block != Blocks.AIR && BuiltInRegistries.ITEM.getOptional(id).isEmpty()) BuiltInRegistries.ITEM.register(id, new BlockItem(block));
        }
    }

    private static Item register(String name, Item item) {
        BuiltInRegistries.ITEM.register(Identifier.withDefaultNamespace(name), item);
        return item;
    }
}
