// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.world.level.gamerules;

import java.util.function.Function;

public record GameRule<T>(String id, T defaultValue, Function<String, T> parser) {
}
