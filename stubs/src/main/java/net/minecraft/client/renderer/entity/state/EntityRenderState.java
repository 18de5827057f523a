// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.world.entity.EntityType;

/** What a frame draws of an entity, extracted from it by its renderer. */
public class EntityRenderState {
    public EntityType<?> entityType;
    public double x, y, z;
    public float ageInTicks;
    public boolean isInvisible;
    public int outlineColor;
    public int lightCoords = 0xF000F0;
}
