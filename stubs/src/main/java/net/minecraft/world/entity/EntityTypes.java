// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.world.entity;

import net.minecraft.world.entity.animal.sheep.Sheep;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;

public final class EntityTypes {
    private EntityTypes() {}

    public static final EntityType<Player> PLAYER = new EntityType<>("player", 0.6f, 1.8f, 1.62f);
    public static final EntityType<ItemEntity> ITEM = new EntityType<>("item", 0.25f, 0.25f, 0.2125f);
    public static final EntityType<LightningBolt> LIGHTNING_BOLT = new EntityType<>("lightning_bolt", 0f, 0f, 0f);
    public static final EntityType<Sheep> SHEEP = new EntityType<>("sheep", 0.9f, 1.3f, 1.235f);
    public static final EntityType<Entity> ALLAY = new EntityType<>("allay", 0.35f, 0.6f, 0.36f);
    public static final EntityType<Entity> BLAZE = new EntityType<>("blaze", 0.6f, 1.8f, 1.53f);
    public static final EntityType<Entity> GLOW_SQUID = new EntityType<>("glow_squid", 0.8f, 0.8f, 0.4f);
    public static final EntityType<Entity> MAGMA_CUBE = new EntityType<>("magma_cube", 0.52f, 0.52f, 0.325f);
}
