// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package com.mojang.serialization;

public abstract class MapCodec<A> {
}
