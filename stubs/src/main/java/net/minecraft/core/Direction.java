// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.core;

// Declared in the game's 3D data order: down, up, north, south, west, east.
public enum Direction {
    DOWN("down", Axis.Y, 0, -1, 0), UP("up", Axis.Y, 0, 1, 0),
    NORTH("north", Axis.Z, 0, 0, -1), SOUTH("south", Axis.Z, 0, 0, 1),
    WEST("west", Axis.X, -1, 0, 0), EAST("east", Axis.X, 1, 0, 0);

    private final String name;
    private final Axis axis;
    private final int dx, dy, dz;

    Direction(String name, Axis axis, int dx, int dy, int dz) {
        this.name = name; this.axis = axis; this.dx = dx; this.dy = dy; this.dz = dz;
    }

    public String getName() { return name; }
    public Axis getAxis() { return axis; }
    public int getStepX() { return dx; }
    public int getStepY() { return dy; }
    public int getStepZ() { return dz; }

    public static Direction from3DDataValue(int v) { return values()[Math.abs(v % 6)]; }

    public static Direction byName(String name) {
        for (Direction d : values()) if (d.name.equals(name)) return d;
        return null;
    }

    public static Direction getApproximateNearest(float x, float y, float z) {
        Direction best = NORTH;
        // Starting below every possible dot makes a zero vector give DOWN, where the game starts
        // at Float.MIN_VALUE and returns NORTH.
        float bestDot = Float.NEGATIVE_INFINITY;
        for (Direction d : values()) {
            float dot = x * d.dx + y * d.dy + z * d.dz;
            if (dot > bestDot) { bestDot = dot; best = d; }
        }
        return best;
    }

    public enum Axis { X, Y, Z }
}
