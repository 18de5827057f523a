// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.world.entity.player;

/** Which chat messages the player sees (minimal, written by the client area). */
public enum ChatVisiblity {
    /**
     * The game's enum also has SYSTEM, between FULL and HIDDEN.
     */
    FULL, HIDDEN
}
