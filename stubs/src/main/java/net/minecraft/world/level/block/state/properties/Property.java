// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.world.level.block.state.properties;

import java.util.List;

public abstract class Property<T extends Comparable<T>> {
    private final String name;

    protected Property(String name) { this.name = name; }

    public abstract List<T> getPossibleValues();
    public String getName(T value) { return String.valueOf(value); }
    @Override public String toString() { return name; }
}
