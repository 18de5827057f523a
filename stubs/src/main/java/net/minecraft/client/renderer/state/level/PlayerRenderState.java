// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.client.renderer.state.level;

/** The local player's part of a frame (its hand). */
public class PlayerRenderState {}
