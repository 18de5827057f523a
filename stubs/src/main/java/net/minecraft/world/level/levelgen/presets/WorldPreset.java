// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.world.level.levelgen.presets;

import java.util.function.Supplier;
import net.minecraft.world.level.levelgen.WorldDimensions;

public final class WorldPreset {
    private final Supplier<WorldDimensions> dimensions;

    WorldPreset(Supplier<WorldDimensions> dimensions) { this.dimensions = dimensions; }

    public WorldDimensions createWorldDimensions() { return dimensions.get(); }
}
