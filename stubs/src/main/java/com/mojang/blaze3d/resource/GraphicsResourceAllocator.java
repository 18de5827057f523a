// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package com.mojang.blaze3d.resource;

/** Hands out frame-graph resources; the stand-in's level renderer keeps its own targets, so this is only passed along. */
public interface GraphicsResourceAllocator {
    GraphicsResourceAllocator UNPOOLED = new GraphicsResourceAllocator() {};
}
