// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.Level;

public class Shulker extends Mob {
    private DyeColor color;

    public Shulker(EntityType<?> type, Level level) { super(type, level); }

    // Null for the undyed shulker.
    public DyeColor getColor() { return color; }
}
