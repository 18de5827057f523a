// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.Vec3;

public final class FluidState {
    private final Fluid fluid;
    private final int amount;
    private final boolean falling;

    FluidState(Fluid fluid, int amount, boolean falling) { this.fluid = fluid; this.amount = amount; this.falling = falling; }

    public boolean isEmpty() { return fluid == Fluids.EMPTY; }
    public boolean isSource() { return !isEmpty() && amount == 8 && !falling; }
    public int getAmount() { return amount; }
    public boolean is(TagKey<Fluid> tag) { return fluid.is(tag); }
    public boolean is(Fluid f) { return fluid == f; }

    // A full block of fluid when the same fluid lies above, else amount / 9.
    public float getHeight(BlockGetter level, BlockPos pos) {
        if (isEmpty()) return 0f;
        return level.getFluidState(new BlockPos(pos.getX(), pos.getY() + 1, pos.getZ())).fluid == fluid ? 1f : amount / 9f;
    }

    // Placed fluids are level sources, so nothing flows.
    public Vec3 getFlow(BlockGetter level, BlockPos pos) { return Vec3.ZERO; }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T getValueOrElse(Property<T> property, T fallback) {
        return property == FlowingFluid.FALLING && fluid instanceof FlowingFluid ? (T) (Boolean) falling : fallback;
    }

    @Override public String toString() { return fluid + (isEmpty() ? "" : "[amount=" + amount + ",falling=" + falling + "]"); }
}
