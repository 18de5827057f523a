// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.world.level.dimension;

public record DimensionType(int minY, int height, boolean hasCeiling, Skybox skybox) {
    public static final DimensionType OVERWORLD = new DimensionType(-64, 384, false, Skybox.OVERWORLD);

    public enum Skybox { NONE, OVERWORLD, END }
}
