// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class Phantom extends Mob {
    private int size;

    public Phantom(EntityType<?> type, Level level) { super(type, level); }

    public int getPhantomSize() { return size; }
}
