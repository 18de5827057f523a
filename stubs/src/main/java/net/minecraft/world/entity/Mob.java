// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class Mob extends LivingEntity {
    protected Mob(EntityType<?> type, Level level) { super(type, level); }

    /**
     * This is always false here. The game reads it from the mob's synced flags.
     */
    public boolean isAggressive() { return false; }
}
