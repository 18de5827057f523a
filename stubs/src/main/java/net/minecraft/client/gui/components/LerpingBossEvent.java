// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.client.gui.components;

/** A boss bar as the client shows it. */
public class LerpingBossEvent {
}
