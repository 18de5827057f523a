// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

/** One renderer per entity type, made again from the reloaded entity model set on each resource reload. */
public class EntityRenderDispatcher implements ResourceManagerReloadListener {
    private final Supplier<EntityModelSet> entityModels;
    private Map<EntityType<?>, EntityRenderer<?, ?>> renderers = Map.of();

    public EntityRenderDispatcher(Supplier<EntityModelSet> entityModels) {
        this.entityModels = entityModels;
    }

    @Override
    public void onResourceManagerReload(ResourceManager resourceManager) {
        renderers = EntityRenderers.createEntityRenderers(new EntityRendererProvider.Context(entityModels.get()));
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<T, ?> getRenderer(EntityType<?> type) {
        EntityRenderer<?, ?> renderer = renderers.get(type);
        if (renderer == null) throw new IllegalStateException("No entity renderer for " + type);
        return (EntityRenderer<T, ?>) renderer;
    }

    /** Whether the entity's type has a renderer (the stand-in has a few). */
    public boolean hasRenderer(Entity entity) {
        return renderers.containsKey(entity.getType());
    }

    public EntityRenderState extractEntity(Entity entity, float partialTick) {
        return getRenderer(entity.getType()).createRenderState(entity, partialTick);
    }

    /** Submits the entity at (x, y, z) relative to the camera. */
    @SuppressWarnings("unchecked")
    public <S extends EntityRenderState> void submit(S state, CameraRenderState camera, double x, double y, double z, PoseStack poseStack, SubmitNodeCollector nodes) {
        EntityRenderer<?, S> renderer = (EntityRenderer<?, S>) getRenderer(state.entityType);
        poseStack.pushPose();
        poseStack.translate(x, y, z);
        // Only the renderer's own submit runs, with no shadow or on-fire flames, which the game's
        // dispatcher also submits.
        renderer.submit(state, poseStack, nodes, camera);
        poseStack.popPose();
    }
}
