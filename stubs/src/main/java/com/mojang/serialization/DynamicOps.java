// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package com.mojang.serialization;

// The format a codec reads and writes; the stand-in has one, NBT.
public interface DynamicOps<T> {
}
