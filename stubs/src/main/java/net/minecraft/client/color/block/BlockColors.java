// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.client.color.block;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** The tint sources of each block, by tint index. The stand-in has no biome colours: grass and leaves tint with fixed colours. */
public class BlockColors {
    private final Map<Block, List<BlockTintSource>> sources = new HashMap<>();

    public BlockColors() {
        register(List.of((state, level, pos) -> 0x91BD59), Blocks.GRASS_BLOCK);
        register(List.of((state, level, pos) -> 0x80A755), Blocks.BIRCH_LEAVES);
        register(List.of((state, level, pos) -> 0x619961), Blocks.SPRUCE_LEAVES);
        register(List.of((state, level, pos) -> 0x92C648), Blocks.MANGROVE_LEAVES);
    }

    public void register(List<BlockTintSource> tints, Block... blocks) {
        for (Block block : blocks) sources.put(block, tints);
    }

    /** The block's tint source for {@code index}, or null when it has none. */
    public BlockTintSource getTintSource(BlockState state, int index) {
        List<BlockTintSource> tints = sources.get(state.getBlock());
        return tints == null || index < 0 || index >= tints.size() ? null : tints.get(index);
    }
}
