// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.world.entity.npc.villager;

public final class VillagerProfession {
}
