// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.item.ItemEntity;

/** Dropped items: the state carries what every entity's renderer extracts (position, light); the stand-in draws no item model. */
public class ItemEntityRenderer extends EntityRenderer<ItemEntity, EntityRenderState> {
    public ItemEntityRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public EntityRenderState createRenderState() {
        return new EntityRenderState();
    }
}
