// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.world.entity.animal.equine;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class Llama extends Mob {
    private ItemStack bodyArmor = ItemStack.EMPTY;

    public Llama(EntityType<?> type, Level level) { super(type, level); }

    /**
     * This is always empty here. The game returns the item worn in the body slot.
     */
    public ItemStack getBodyArmorItem() { return bodyArmor; }
}
