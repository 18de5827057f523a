// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.world.entity.monster.cubemob;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public abstract class AbstractCubeMob extends Mob {
    private int size = 1;

    protected AbstractCubeMob(EntityType<?> type, Level level) { super(type, level); }

    public int getSize() { return size; }
}
