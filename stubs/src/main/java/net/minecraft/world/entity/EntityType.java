// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.world.entity;

public final class EntityType<T extends Entity> {
    private final String name;
    final float width, height, eyeHeight;

    EntityType(String name, float width, float height, float eyeHeight) {
        this.name = name; this.width = width; this.height = height; this.eyeHeight = eyeHeight;
    }

    @Override public String toString() { return "entity.minecraft." + name; }
}
