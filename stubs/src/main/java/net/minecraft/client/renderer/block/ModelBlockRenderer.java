// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.client.renderer.block;

import net.fabricmc.fabric.api.client.renderer.v1.mesh.QuadEmitter;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

/** Asks a block's model for its quads, leaving out the faces its neighbours hide. */
public class ModelBlockRenderer {
    public void tesselateBlock(BlockAndTintGetter level, BlockStateModel model, BlockState state, BlockPos pos, RandomSource random, QuadEmitter out) {
        // The face test ignores state and direction; the game also compares both blocks' face
        // shapes.
        model.emitQuads(out, level, pos, state, random, face -> !shouldRenderFace(level, state, face, pos.relative(face)));
    }

    /** A face is drawn unless the block in front of it is solid. */
    public boolean shouldRenderFace(BlockAndTintGetter level, BlockState state, Direction direction, BlockPos neighborPos) {
        return !level.getBlockState(neighborPos).isSolidRender();
    }
}
