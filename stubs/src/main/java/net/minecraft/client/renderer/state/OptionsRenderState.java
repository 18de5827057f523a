// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.client.renderer.state;

/** The options a frame is drawn with (the hand pass reads them). */
public class OptionsRenderState {}
