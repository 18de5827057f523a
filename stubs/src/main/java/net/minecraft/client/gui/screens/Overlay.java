// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.client.gui.screens;

/** Something drawn over everything that holds the input while it shows (a loading overlay). */
public abstract class Overlay {
}
