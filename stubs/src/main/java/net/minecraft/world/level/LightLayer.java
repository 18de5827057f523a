// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.world.level;

public enum LightLayer { SKY, BLOCK }
