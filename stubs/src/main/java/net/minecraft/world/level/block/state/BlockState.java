// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;

public final class BlockState {
    private final Block block;

    public BlockState(Block block) { this.block = block; }

    public Block getBlock() { return block; }
    public boolean is(Block b) { return block == b; }
    public boolean is(TagKey<Block> tag) { return block.isIn(tag); }
    public boolean isAir() { return block.isAir(); }
    public boolean canOcclude() { return block.occludes(); }
    public boolean isSolidRender() { return block.occludes(); }
    public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) { return block.fullCollision(); }
    public boolean canBeReplaced() { return block.replaceable(); }
    public int getLightEmission() { return block.lightEmission(); }
    public MapColor getMapColor(BlockGetter level, BlockPos pos) { return block.mapColor(); }
    public FluidState getFluidState() { return block.fluid().defaultFluidState(); }

    /**
     * Always false here, since the stub's blocks carry no properties; in the game, states of
     * blocks such as logs or torches carry axis or facing properties.
     */
    public boolean hasProperty(Property<?> property) { return false; }
    public <T extends Comparable<T>> T getValue(Property<T> property) {
        throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + block);
    }

    @Override public String toString() { return "Block{" + BuiltInRegistries.BLOCK.getKey(block) + "}"; }
}
