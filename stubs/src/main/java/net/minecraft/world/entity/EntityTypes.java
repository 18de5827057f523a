// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.world.entity;

import java.util.function.BiFunction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.animal.sheep.Sheep;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

// Mobs the stand-in has no class for are plain mobs of their type; they stand where they are put.
public final class EntityTypes {
    private EntityTypes() {}

    public static final EntityType<Player> PLAYER = register("player", 0.6f, 1.8f, 1.62f, null);
    /**
     * With no factory, create gives null for items here, whereas the game's item type builds an
     * item entity.
     */
    public static final EntityType<ItemEntity> ITEM = register("item", 0.25f, 0.25f, 0.2125f, null);
    public static final EntityType<LightningBolt> LIGHTNING_BOLT = register("lightning_bolt", 0f, 0f, 0f, (t, l) -> new LightningBolt(l));
    public static final EntityType<Sheep> SHEEP = register("sheep", 0.9f, 1.3f, 1.235f, (t, l) -> new Sheep(l));
    public static final EntityType<Mob> ALLAY = mob("allay", 0.35f, 0.6f, 0.36f);
    public static final EntityType<Mob> BLAZE = mob("blaze", 0.6f, 1.8f, 1.53f);
    public static final EntityType<Mob> GLOW_SQUID = mob("glow_squid", 0.8f, 0.8f, 0.4f);
    public static final EntityType<Mob> MAGMA_CUBE = mob("magma_cube", 0.52f, 0.52f, 0.325f);
    public static final EntityType<Mob> SPIDER = mob("spider", 1.4f, 0.9f, 0.65f);
    public static final EntityType<Mob> ENDERMAN = mob("enderman", 0.6f, 2.9f, 2.55f);
    public static final EntityType<Mob> ARMOR_STAND = mob("armor_stand", 0.5f, 1.975f, 1.7775f);
    /**
     * The boat is a plain entity here, without the game's boat behaviour.
     */
    public static final EntityType<Entity> OAK_BOAT = register("oak_boat", 1.375f, 0.5625f, 0.5625f, (t, l) -> new Entity(t, l) {});

    public static void bootstrap() {}

    private static EntityType<Mob> mob(String name, float w, float h, float eye) { return register(name, w, h, eye, (t, l) -> new Mob(t, l) {}); }

    private static <T extends Entity> EntityType<T> register(String name, float w, float h, float eye, BiFunction<EntityType<T>, Level, T> factory) {
        EntityType<T> type = new EntityType<>(name, w, h, eye, factory);
        BuiltInRegistries.ENTITY_TYPE.register(Identifier.withDefaultNamespace(name), type);
        return type;
    }
}
