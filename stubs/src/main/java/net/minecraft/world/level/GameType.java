// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.world.level;

import java.util.Locale;

public enum GameType {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR;

    public String getName() { return name().toLowerCase(Locale.ROOT); }

    public static GameType byName(String name) {
        for (GameType t : values()) if (t.getName().equals(name)) return t;
        // Unknown names give null here; the game's byName falls back to SURVIVAL.
        return null;
    }
}
