// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.world.entity.animal.wolf;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.Level;

public class Wolf extends TamableAnimal {
    private DyeColor collar = DyeColor.RED;

    public Wolf(EntityType<?> type, Level level) { super(type, level); }

    /**
     * This is always red here. The game's collar can be dyed another colour.
     */
    public DyeColor getCollarColor() { return collar; }
}
