// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.world.entity.animal.sheep;

import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.Level;

public class Sheep extends Mob {
    private DyeColor color = DyeColor.WHITE;

    public Sheep(Level level) { super(EntityTypes.SHEEP, level); }

    public DyeColor getColor() { return color; }
    public void setColor(DyeColor color) { this.color = color; }
}
