// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package com.mojang.renderpearl.api.pipeline;

import net.minecraft.resources.Identifier;

/** Looks up a shader's source text by its location; null when there is none. */
@FunctionalInterface
public interface ShaderSource {
    String get(Identifier location, ShaderType type);

    enum ShaderType { VERTEX, FRAGMENT }
}
