// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.util;

import org.joml.Vector3f;
import org.joml.Vector3fc;

public final class ARGB {
    private ARGB() {}

    public static Vector3fc scaleRGB(Vector3fc c, float r, float g, float b) { return new Vector3f(c.x() * r, c.y() * g, c.z() * b); }
    public static Vector3fc scaleRGB(Vector3fc c, float s) { return scaleRGB(c, s, s, s); }

    // Blends in linear light and returns sRGB.
    public static Vector3fc srgbLerp(float t, Vector3fc a, Vector3fc b) {
        return new Vector3f(mix(t, a.x(), b.x()), mix(t, a.y(), b.y()), mix(t, a.z(), b.z()));
    }
    private static float mix(float t, float a, float b) {
        double la = Math.pow(a, 2.2), lb = Math.pow(b, 2.2);
        return (float) Math.pow(la + t * (lb - la), 1 / 2.2);
    }

    public static int white(float alpha) { return Math.round(Math.clamp(alpha, 0f, 1f) * 255f) << 24 | 0xFFFFFF; }
}
