// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

/** One renderer per block entity type, made again from the reloaded entity model set on each resource reload. */
public class BlockEntityRenderDispatcher implements ResourceManagerReloadListener {
    private final Supplier<EntityModelSet> entityModels;
    private Map<BlockEntityType<?>, BlockEntityRenderer<?, ?>> renderers = Map.of();

    public BlockEntityRenderDispatcher(Supplier<EntityModelSet> entityModels) {
        this.entityModels = entityModels;
    }

    @Override
    public void onResourceManagerReload(ResourceManager resourceManager) {
        renderers = BlockEntityRenderers.createEntityRenderers(new BlockEntityRendererProvider.Context(entityModels.get()));
    }

    /** The block entity's render state, or null when its type has no renderer. */
    @SuppressWarnings("unchecked")
    public <E extends BlockEntity, S extends BlockEntityRenderState> S tryExtractRenderState(E blockEntity, float partialTick) {
        BlockEntityRenderer<E, S> renderer = (BlockEntityRenderer<E, S>) renderers.get(blockEntity.getType());
        if (renderer == null) return null;
        S state = renderer.createRenderState();
        renderer.extractRenderState(blockEntity, state, partialTick);
        return state;
    }

    @SuppressWarnings("unchecked")
    public <S extends BlockEntityRenderState> void submit(S state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        BlockEntityRenderer<?, S> renderer = (BlockEntityRenderer<?, S>) renderers.get(state.blockEntityType);
        if (renderer != null) renderer.submit(state, poseStack, collector, camera);
    }
}
