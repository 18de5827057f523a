// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package com.mojang.blaze3d.resource;

@FunctionalInterface
public interface ResourceHandle<T> {
    T get();
}
