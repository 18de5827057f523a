// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LightLayer;

public abstract class EntityRenderer<T extends Entity, S extends EntityRenderState> {
    protected EntityRenderer(EntityRendererProvider.Context context) {
    }

    public abstract S createRenderState();

    public final S createRenderState(T entity, float partialTick) {
        S state = createRenderState();
        extractRenderState(entity, state, partialTick);
        return state;
    }

    /** Copies what the frame needs from the live entity into the state. */
    public void extractRenderState(T entity, S state, float partialTick) {
        state.entityType = entity.getType();
        state.x = entity.getX();
        state.y = entity.getY();
        state.z = entity.getZ();
        state.ageInTicks = entity.tickCount + partialTick;
        state.isInvisible = entity.isInvisible();
        state.outlineColor = entity.isCurrentlyGlowing() ? 0xFFFFFFFF : 0;
        state.lightCoords = getPackedLightCoords(entity, partialTick);
    }

    /** Block light in bits 4..7 and sky light in bits 20..23, read at the entity's eye. */
    public final int getPackedLightCoords(T entity, float partialTicks) {
        BlockPos pos = BlockPos.containing(entity.getEyePosition(partialTicks));
        // Burning entities do not get block light 15 here, unlike the game, which lights them
        // fully.
        return entity.level().getBrightness(LightLayer.BLOCK, pos) << 4 | entity.level().getBrightness(LightLayer.SKY, pos) << 20;
    }

    public void submit(S state, PoseStack poseStack, SubmitNodeCollector nodes, CameraRenderState camera) {
    }
}
