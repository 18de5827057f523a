package dev.galnefen.client.packs.ctm;

import java.util.ArrayDeque;
import java.util.List;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.client.renderer.v1.Renderer;
import net.fabricmc.fabric.api.client.renderer.v1.mesh.MutableMesh;
import net.fabricmc.fabric.api.client.renderer.v1.mesh.QuadEmitter;
import net.fabricmc.fabric.api.client.renderer.v1.model.FabricBlockStateModel;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Model wrapper which applies connected-texture rules to the wrapped model's quads as they are emitted.
 *
 * <p>Extra quads (overlays, compact tiles and emissive copies) are collected in a pooled mesh and
 * output after the wrapped model has finished.</p>
 */
final class CtmModel implements BlockStateModel, FabricBlockStateModel {
    private final BlockStateModel wrapped;
    private final List<CtmRule> rules;
    /** Whether emitted quads are also recorded for emissive rendering. */
    private final boolean emissive;
    /** True iff some rule is an overlay or {@code ctm_compact} rule, which emit additional quads. */
    private final boolean extra;

    CtmModel(BlockStateModel wrapped, List<CtmRule> rules, boolean emissive) {
        this.wrapped = wrapped;
        this.rules = rules;
        this.emissive = emissive;
        boolean extra = false;
        for (CtmRule r : rules) {
            if (r.overlay() || r.method == CtmRule.Method.CTM_COMPACT) {
                extra = true;
                break;
            }
        }
        this.extra = extra;
    }

    BlockStateModel wrapped() {
        return wrapped;
    }

    boolean hasRules() {
        return !rules.isEmpty();
    }

    @Override
    public void collectParts(RandomSource random, List<BlockStateModelPart> parts) {
        wrapped.collectParts(random, parts);
    }

    @Override
    public Material.Baked particleMaterial() {
        return wrapped.particleMaterial();
    }

    @Override
    public int materialFlags() {
        return wrapped.materialFlags();
    }

    @Override
    public void emitQuads(QuadEmitter out, BlockAndTintGetter level, BlockPos pos, BlockState state, RandomSource random, Predicate<Direction> cullTest) {
        // The position is copied to an immutable one because the transform below captures it and
        // may run after the caller reuses a mutable position.
        BlockPos at = pos.immutable();

        // Additional quads go to a pooled mesh and are output after the wrapped model's own quads.
        MutableMesh buffered = !emissive && !extra ? null : borrow();
        QuadEmitter deferred = buffered != null ? buffered.emitter() : null;
        // Glow copies and extra quads share the same deferred emitter, so both land in one mesh.
        QuadEmitter glow = emissive ? deferred : null;
        QuadEmitter extraLayer = extra ? deferred : null;
        out.pushTransform(quad -> {
            // A quad is dropped when a rule rejects it; with no rules every quad is kept
            // unchanged.
            boolean keep = rules.isEmpty() || CtmTiles.apply(quad, level, at, state, rules, extraLayer);
            if (keep && glow != null) {
                EmissiveBlocks.record(quad, glow);
            }
            return keep;
        });
        ((FabricBlockStateModel) wrapped).emitQuads(out, level, pos, state, random, cullTest);
        out.popTransform();

        // The mesh is cleared and returned to the pool even when empty, so each borrow is matched
        // by one release on the same thread.
        if (buffered != null) {
            if (buffered.size() > 0) {
                buffered.outputTo(out);
            }
            release(buffered);
        }
    }

    /** Per-thread pool of meshes reused across calls to {@link #emitQuads}. */
    private static final ThreadLocal<ArrayDeque<MutableMesh>> POOL = ThreadLocal.withInitial(ArrayDeque::new);

    /**
     * A new mesh is created only when this thread's pool is empty.
     */
    private static MutableMesh borrow() {
        ArrayDeque<MutableMesh> pool = POOL.get();
        return pool.isEmpty() ? Renderer.get().mutableMesh() : pool.pop();
    }

    private static void release(MutableMesh mesh) {
        mesh.clear();
        POOL.get().push(mesh);
    }

    @Override
    public Object createGeometryKey(BlockAndTintGetter level, BlockPos pos, BlockState state, RandomSource random) {
        return null; /* connected geometry changes with any neighbour, so it cannot be cached. */
    }
}
