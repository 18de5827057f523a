// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.world.level.material;

public final class MapColor {
    public static final MapColor NONE = new MapColor(0), GRASS = new MapColor(0x7FB238), SAND = new MapColor(0xF7E9A3),
        WOOL = new MapColor(0xC7C7C7), FIRE = new MapColor(0xFF0000), ICE = new MapColor(0xA0A0FF),
        PLANT = new MapColor(0x007C00), SNOW = new MapColor(0xFFFFFF), CLAY = new MapColor(0xA4A8B8),
        DIRT = new MapColor(0x976D4D), STONE = new MapColor(0x707070), WATER = new MapColor(0x4040FF),
        WOOD = new MapColor(0x8F7748), QUARTZ = new MapColor(0xFFFCF5), ORANGE = new MapColor(0xD87F33),
        NETHER = new MapColor(0x700200), TERRACOTTA = new MapColor(0x9E5239), YELLOW = new MapColor(0xE5E533),
        DIAMOND = new MapColor(0x5CDBD5), PODZOL = new MapColor(0x815631), MYCELIUM = new MapColor(0x7F3FB2),
        BLACK = new MapColor(0x191919);

    public final int col;

    public MapColor(int col) { this.col = col; }
}
