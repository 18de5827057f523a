// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.world.level.material;

import java.util.Set;
import net.minecraft.tags.FluidTags;

public final class Fluids {
    private Fluids() {}

    public static final Fluid EMPTY = new Fluid("empty", Set.of());
    public static final FlowingFluid WATER = new FlowingFluid("water", Set.of(FluidTags.WATER));
    public static final FlowingFluid LAVA = new FlowingFluid("lava", Set.of(FluidTags.LAVA));
}
