// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.world.entity.animal.golem;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class SnowGolem extends Mob {
    private boolean pumpkin = true;

    public SnowGolem(EntityType<?> type, Level level) { super(type, level); }

    /**
     * This is always true here. The game's golem loses the pumpkin when sheared.
     */
    public boolean hasPumpkin() { return pumpkin; }
}
