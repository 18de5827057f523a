// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.world.level.levelgen;

import java.util.function.Predicate;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.BlockState;

public final class Heightmap {
    private Heightmap() {}

    /**
     * The game tests blocksMotion on the state; here any block that cannot be replaced counts.
     */
    private static boolean blocksMotion(BlockState s) { return !s.canBeReplaced(); }

    // Each height is one above the topmost block that matches.
    public enum Types {
        WORLD_SURFACE(s -> !s.isAir()),
        OCEAN_FLOOR(Heightmap::blocksMotion),
        OCEAN_FLOOR_WG(Heightmap::blocksMotion),
        MOTION_BLOCKING(s -> blocksMotion(s) || !s.getFluidState().isEmpty()),
        MOTION_BLOCKING_NO_LEAVES(s -> (blocksMotion(s) || !s.getFluidState().isEmpty()) && !s.is(BlockTags.LEAVES));

        private final Predicate<BlockState> opaque;

        Types(Predicate<BlockState> opaque) { this.opaque = opaque; }

        public boolean isOpaque(BlockState s) { return opaque.test(s); }
    }
}
