// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.world.level;

// How much light each face direction keeps.
public record CardinalLighting(float down, float up, float north, float west) {
    public static final CardinalLighting DEFAULT = new CardinalLighting(0.5f, 1.0f, 0.8f, 0.6f);
}
