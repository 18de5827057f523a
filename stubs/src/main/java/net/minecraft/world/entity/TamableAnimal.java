// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class TamableAnimal extends Mob {
    protected boolean tame, sitting;

    protected TamableAnimal(EntityType<?> type, Level level) { super(type, level); }

    /**
     * Nothing here sets tame or sitting, so both stay false. The game has setters for them.
     */
    public boolean isTame() { return tame; }
    public boolean isInSittingPose() { return sitting; }
}
