// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.world.level.material;

/** What the camera is inside of (minimal, written by the gpu area). */
public enum FogType { LAVA, WATER, POWDER_SNOW, NONE }
