// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.world.effect;

public final class MobEffect {
    private final String name;

    MobEffect(String name) { this.name = name; }

    @Override public String toString() { return "effect.minecraft." + name; }
}
