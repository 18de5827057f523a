// Stand-in for Fabric API (renderer), written from GalneFen's callers; not Fabric's code.
package net.fabricmc.fabric.api.client.renderer.v1.model;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.client.renderer.v1.mesh.QuadEmitter;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

/** Fabric's additions to every block state model. */
public interface FabricBlockStateModel {
    /** Emits the model's quads; a quad whose cull face passes {@code cullTest} is left out. */
    default void emitQuads(QuadEmitter emitter, BlockAndTintGetter level, BlockPos pos, BlockState state, RandomSource random, Predicate<Direction> cullTest) {
        List<BlockStateModelPart> parts = new ArrayList<>();
        ((BlockStateModel) this).collectParts(random, parts);
        for (BlockStateModelPart part : parts) {
            for (Direction side : Direction.values()) {
                if (cullTest.test(side)) continue;
                for (BakedQuad quad : part.getQuads(side)) {
                    emitter.fromBakedQuad(quad).cullFace(side);
                    emitter.emit();
                }
            }
            for (BakedQuad quad : part.getQuads(null)) {
                emitter.fromBakedQuad(quad);
                emitter.emit();
            }
        }
    }

    /** A key equal for placements with equal geometry, or null when it cannot be cached. */
    default Object createGeometryKey(BlockAndTintGetter level, BlockPos pos, BlockState state, RandomSource random) {
        return null;
    }
}
