// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

// Lives a few ticks, then leaves its level.
public class LightningBolt extends Entity {
    public LightningBolt(Level level) { super(EntityTypes.LIGHTNING_BOLT, level); }

    public boolean isAlive() { return tickCount < 8; }
}
