// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.world.level.material;

import java.util.Set;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

// Water and lava. The stand-in keeps fluids where they are placed; nothing flows, so every
// placed fluid is a source and FALLING reads false.
public class FlowingFluid extends Fluid {
    public static final BooleanProperty FALLING = BooleanProperty.create("falling");

    FlowingFluid(String name, Set<TagKey<Fluid>> tags) { super(name, tags); }
}
