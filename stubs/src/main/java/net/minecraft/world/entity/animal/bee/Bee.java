// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.world.entity.animal.bee;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class Bee extends Mob {
    private boolean nectar;

    public Bee(EntityType<?> type, Level level) { super(type, level); }

    /**
     * This is always false here. The game reads it from the bee's synced flags.
     */
    public boolean hasNectar() { return nectar; }
}
