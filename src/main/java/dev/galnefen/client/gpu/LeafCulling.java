package dev.galnefen.client.gpu;

import dev.galnefen.client.settings.GalneFenConfig;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Decides which leaf faces are buried under further leaves, so they can be culled, and
 * re-meshes the sections a leaf change can reach across a section border.
 */
public final class LeafCulling {

    private LeafCulling() {}

    /** The kill switch: {@code -Dgalnefen.leafCulling=false}. */
    private static final boolean PROP = !"false".equals(System.getProperty("galnefen.leafCulling"));

    /**
     * How many blocks along the face normal, the leaf itself included, must be leaves for
     * the face to count as buried; clamped to {@code [1, 16]}.
     */
    private static final int DEPTH = Math.min(16, Math.max(1, Integer.getInteger("galnefen.leafCullDepth", 3)));

    /**
     * One cursor per thread, since section meshing can call buried from several threads.
     */
    private static final ThreadLocal<BlockPos.MutableBlockPos> CURSOR = ThreadLocal.withInitial(BlockPos.MutableBlockPos::new);

    /**
     * Whether the face of the leaf at {@code pos} facing {@code direction} is buried: the
     * {@link #DEPTH} blocks from the leaf onwards in that direction are all leaves.
     */
    public static boolean buried(BlockAndTintGetter level, BlockState state, BlockPos pos, Direction direction) {
        if (!PROP || !GalneFenConfig.get().leafCulling || !(state.getBlock() instanceof LeavesBlock)) return false;

        // The walk starts at the leaf itself, so DEPTH 1 tests only the leaf.
        BlockPos.MutableBlockPos cursor = CURSOR.get().set(pos);
        for (int step = 0; step < DEPTH; ++step) {
            // Any block that is not a leaf within reach leaves the face exposed.
            if (!(level.getBlockState(cursor).getBlock() instanceof LeavesBlock)) return false;

            cursor.move(direction);
        }
        return true;
    }

    /**
     * When a leaf appears or disappears, marks dirty every section within {@link #DEPTH}
     * blocks of it, since the cull of leaves there may have changed.
     */
    public static void blockChanged(ClientLevel level, BlockPos pos, BlockState previous, BlockState current) {
        if (!PROP || !BORDER || !GalneFenConfig.get().leafCulling) return;

        boolean wasLeaves = previous.getBlock() instanceof LeavesBlock,
                nowLeaves = current.getBlock() instanceof LeavesBlock;
        // Changes with no leaves on either side cannot affect culling.
        if (!wasLeaves && !nowLeaves) return;
        // Leaf-to-leaf state changes are ignored unless ANY_STATE is set.
        if (wasLeaves == nowLeaves && !ANY_STATE) return;

        // Shifts take precedence below additions here, so each bound is (coordinate ± DEPTH) >> 4;
        // arithmetic shift floors negatives into the right section.
        int minX = pos.getX() - DEPTH >> 4, minY = pos.getY() - DEPTH >> 4, minZ = pos.getZ() - DEPTH >> 4,
                maxX = pos.getX() + DEPTH >> 4, maxY = pos.getY() + DEPTH >> 4, maxZ = pos.getZ() + DEPTH >> 4;
        // Nothing to add when the reach spans the same sections as the edit's direct neighbours.
        if (minX == pos.getX() - 1 >> 4 && minY == pos.getY() - 1 >> 4 && minZ == pos.getZ() - 1 >> 4
                && maxX == pos.getX() + 1 >> 4 && maxY == pos.getY() + 1 >> 4 && maxZ == pos.getZ() + 1 >> 4) return;
        level.setSectionRangeDirty(minX, minY, minZ, maxX, maxY, maxZ);
    }

    // Switches the border re-mesh: -Dgalnefen.leafCullBorder=false turns it off.
    private static final boolean BORDER = !"false".equals(System.getProperty("galnefen.leafCullBorder"));
    // Also re-mesh on leaf-to-leaf state changes.
    private static final boolean ANY_STATE = Boolean.getBoolean("galnefen.leafCullAnyState");
}
