// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.world.attribute;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.MoonPhase;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import org.joml.Vector3f;
import org.joml.Vector3fc;

// The overworld's sky: the sun's angle from the time of day (0 degrees at noon), the moon opposite,
// a phase per day, and sky and fog colours that darken towards night.
public final class EnvironmentAttributes {
    private EnvironmentAttributes() {}

    public static final EnvironmentAttribute<Float> SUN_ANGLE = new EnvironmentAttribute<>("visual/sun_angle", (l, p, t) -> timeOfDay(t) * 360f);
    public static final EnvironmentAttribute<Float> MOON_ANGLE = new EnvironmentAttribute<>("visual/moon_angle", (l, p, t) -> timeOfDay(t) * 360f + 180f);
    public static final EnvironmentAttribute<MoonPhase> MOON_PHASE = new EnvironmentAttribute<>("visual/moon_phase",
        (l, p, t) -> MoonPhase.values()[(int) Math.floorMod((long) t / 24000L, MoonPhase.COUNT)]);
    public static final EnvironmentAttribute<Float> STAR_BRIGHTNESS = new EnvironmentAttribute<>("visual/star_brightness", (l, p, t) -> {
        float g = Math.clamp(1f - ((float) Math.cos(timeOfDay(t) * 2 * Math.PI) * 2f + 0.25f), 0f, 1f);
        return g * g * 0.5f;
    });
    public static final EnvironmentAttribute<Vector3fc> SKY_COLOR = new EnvironmentAttribute<>("visual/sky_color", (l, p, t) -> rgb(0x78A7FF, daylight(t)));
    public static final EnvironmentAttribute<Vector3fc> FOG_COLOR = new EnvironmentAttribute<>("visual/fog_color", (l, p, t) -> rgb(0xC0D8FF, daylight(t) * 0.94f + 0.06f));
    public static final EnvironmentAttribute<Vector3fc> WATER_FOG_COLOR = new EnvironmentAttribute<>("visual/water_fog_color", (l, p, t) -> {
        Biome biome = l == null ? Biomes.holder(Biomes.PLAINS).value() : l.getBiome(BlockPos.containing(p)).value();
        return rgb(biome.getWaterColor(), 0.15f);
    });
    public static final EnvironmentAttribute<Float> SKY_FOG_END_DISTANCE = new EnvironmentAttribute<>("visual/sky_fog_end_distance", (l, p, t) -> 512f);

    // 0 at noon, 0.5 at midnight, eased the way the game eases the sun.
    static float timeOfDay(double dayTime) {
        double d = (dayTime / 24000.0 - 0.25) % 1.0;
        if (d < 0) d += 1;
        double e = 0.5 - Math.cos(d * Math.PI) / 2.0;
        return (float) ((d * 2.0 + e) / 3.0);
    }

    private static float daylight(double dayTime) { return Math.clamp((float) Math.cos(timeOfDay(dayTime) * 2 * Math.PI) * 2f + 0.5f, 0f, 1f); }

    private static Vector3fc rgb(int rgb, float scale) {
        return new Vector3f((rgb >> 16 & 255) / 255f * scale, (rgb >> 8 & 255) / 255f * scale, (rgb & 255) / 255f * scale);
    }
}
