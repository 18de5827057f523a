// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.world.level.block.entity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** A kind of block entity and the block that carries one. */
public final class BlockEntityType<T extends BlockEntity> {
    private static final Map<Block, BlockEntityType<?>> BY_BLOCK = new HashMap<>();
    public static final BlockEntityType<BlockEntity> CHEST = register("chest", Blocks.CHEST);

    private static <T extends BlockEntity> BlockEntityType<T> register(String name, Block block) {
        BlockEntityType<T> type = new BlockEntityType<>();
        BuiltInRegistries.BLOCK_ENTITY_TYPE.register(Identifier.withDefaultNamespace(name), type);
        BY_BLOCK.put(block, type);
        return type;
    }

    /** The type of the block entity a block in this state carries, or null when it carries none. */
    public static BlockEntityType<?> of(BlockState state) { return BY_BLOCK.get(state.getBlock()); }

    /** A new block entity of this type at pos; the stand-in's block entities hold their type and position. */
    public BlockEntity create(BlockPos pos) { return new BlockEntity(this, pos) {}; }

    @Override public String toString() { return String.valueOf(BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(this)); }
}
