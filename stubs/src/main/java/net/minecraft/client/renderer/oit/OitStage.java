// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.client.renderer.oit;

/** A stage of order-independent transparency; the stand-in draws translucency in submit order and has none. */
public class OitStage {}
