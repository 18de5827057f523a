// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;

public abstract class BlockEntity {
    private final BlockEntityType<?> type;
    private final BlockPos pos;

    /**
     * Takes no block state, unlike the game's constructor, which also takes one.
     */
    protected BlockEntity(BlockEntityType<?> type, BlockPos pos) { this.type = type; this.pos = pos.immutable(); }

    public BlockEntityType<?> getType() { return type; }
    public BlockPos getBlockPos() { return pos; }
}
