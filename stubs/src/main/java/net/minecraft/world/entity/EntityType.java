// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.world.entity;

import java.util.function.BiFunction;
import net.minecraft.world.level.Level;

public final class EntityType<T extends Entity> {
    private final String name;
    final float width, height, eyeHeight;
    private final BiFunction<EntityType<T>, Level, T> factory;

    EntityType(String name, float width, float height, float eyeHeight, BiFunction<EntityType<T>, Level, T> factory) {
        this.name = name; this.width = width; this.height = height; this.eyeHeight = eyeHeight; this.factory = factory;
    }

    // A new entity of this type, or null for types that cannot be summoned (players, items).
    public T create(Level level) { return factory == null ? null : factory.apply(this, level); }

    @Override public String toString() { return "entity.minecraft." + name; }
}
