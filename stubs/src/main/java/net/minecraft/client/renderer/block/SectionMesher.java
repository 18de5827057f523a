// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.client.renderer.block;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.renderer.v1.mesh.MeshQuad;
import net.fabricmc.fabric.api.client.renderer.v1.mesh.QuadView;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/** The chunk mesher: every non-air block in a box (but those their block entity draws) is tesselated from its model, quads kept per block (block-local coordinates). */
public class SectionMesher {
    private final BlockStateModelSet models;
    private final ModelBlockRenderer renderer = new ModelBlockRenderer();

    public SectionMesher(BlockStateModelSet models) {
        this.models = models;
    }

    public Map<BlockPos, List<QuadView>> mesh(BlockAndTintGetter level, BlockPos from, BlockPos to) {
        Map<BlockPos, List<QuadView>> out = new LinkedHashMap<>();
        List<QuadView> quads = new ArrayList<>();
        MeshQuad emitter = new MeshQuad(quads::add); // one emitter for the box; each block's quads are copied out
        for (int y = from.getY(); y <= to.getY(); y++) {
            for (int z = from.getZ(); z <= to.getZ(); z++) {
                for (int x = from.getX(); x <= to.getX(); x++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    BlockState state = level.getBlockState(pos);
                    // A block that its block entity draws (a chest) has no block model.
                    if (state.isAir() || BlockEntityType.of(state) != null) continue;
                    quads.clear();
                    // Seeded with pos.asLong(), not the game's state.getSeed(pos), so random model
                    // variants can differ from the game's.
                    RandomSource random = RandomSource.create(pos.asLong());
                    renderer.tesselateBlock(level, models.get(state), state, pos, random, emitter.clear());
                    out.put(pos, new ArrayList<>(quads));
                }
            }
        }
        return out;
    }
}
