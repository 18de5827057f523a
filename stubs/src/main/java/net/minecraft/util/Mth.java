// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.util;

public final class Mth {
    private Mth() {}

    public static int floor(double v) { return (int) Math.floor(v); }
    public static float clampedLerp(float t, float a, float b) { return t < 0f ? a : t > 1f ? b : a + t * (b - a); }
    public static float rotLerp(float t, float a, float b) {
        float d = (b - a) % 360f;
        if (d >= 180f) d -= 360f;
        if (d < -180f) d += 360f;
        return a + t * d;
    }
}
