// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.world.level.biome;

import net.minecraft.core.BlockPos;

public final class Biome {
    private final float temperature;
    private final boolean precipitation;
    private final int grassColor, foliageColor, waterColor;

    public Biome(float temperature, boolean precipitation, int grassColor, int foliageColor, int waterColor) {
        this.temperature = temperature;
        this.precipitation = precipitation;
        this.grassColor = grassColor;
        this.foliageColor = foliageColor;
        this.waterColor = waterColor;
    }

    public float getBaseTemperature() { return temperature; }
    public boolean hasPrecipitation() { return precipitation; }
    /**
     * Ignores x and z and returns one fixed colour, where the game can vary grass colour by
     * position, as in swamps.
     */
    public int getGrassColor(double x, double z) { return grassColor; }
    public int getFoliageColor() { return foliageColor; }
    public int getWaterColor() { return waterColor; }

    // Colder with height above sea level + 17; snow below 0.15.
    public float getTemperature(BlockPos pos, int seaLevel) {
        return temperature - Math.max(0, pos.getY() - (seaLevel + 17)) * 0.05f / 40f;
    }

    public Precipitation getPrecipitationAt(BlockPos pos, int seaLevel) {
        if (!precipitation) return Precipitation.NONE;
        return getTemperature(pos, seaLevel) < 0.15f ? Precipitation.SNOW : Precipitation.RAIN;
    }

    public enum Precipitation { NONE, RAIN, SNOW }
}
