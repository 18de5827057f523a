// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package com.mojang.renderpearl.api.pipeline;

public enum PrimitiveTopology { TRIANGLES, TRIANGLE_STRIP, LINES, QUADS }
