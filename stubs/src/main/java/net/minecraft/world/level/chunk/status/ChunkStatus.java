// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.world.level.chunk.status;

import java.util.ArrayList;
import java.util.List;

/**
 * The game has more statuses (structure_references, carvers, initialize_light, spawn), so isBefore
 * here orders only these eight.
 */
public final class ChunkStatus {
    private static final List<ChunkStatus> ALL = new ArrayList<>();

    public static final ChunkStatus EMPTY = new ChunkStatus("empty");
    public static final ChunkStatus STRUCTURE_STARTS = new ChunkStatus("structure_starts");
    public static final ChunkStatus BIOMES = new ChunkStatus("biomes");
    public static final ChunkStatus NOISE = new ChunkStatus("noise");
    public static final ChunkStatus SURFACE = new ChunkStatus("surface");
    public static final ChunkStatus FEATURES = new ChunkStatus("features");
    public static final ChunkStatus LIGHT = new ChunkStatus("light");
    public static final ChunkStatus FULL = new ChunkStatus("full");

    private final String name;
    private final int index;

    private ChunkStatus(String name) { this.name = name; this.index = ALL.size(); ALL.add(this); }

    public static ChunkStatus byName(String s) {
        String n = s.startsWith("minecraft:") ? s.substring(10) : s;
        for (ChunkStatus c : ALL) if (c.name.equals(n)) return c;
        return EMPTY;
    }

    public boolean isBefore(ChunkStatus other) { return index < other.index; }
    public String getName() { return "minecraft:" + name; }
    @Override public String toString() { return getName(); }
}
