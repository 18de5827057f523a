// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.world.level;

import java.util.Locale;

// One phase per day, in this order.
public enum MoonPhase {
    FULL_MOON, WANING_GIBBOUS, THIRD_QUARTER, WANING_CRESCENT, NEW_MOON, WAXING_CRESCENT, FIRST_QUARTER, WAXING_GIBBOUS;

    public static final int COUNT = values().length;

    public int index() { return ordinal(); }
    public String getSerializedName() { return name().toLowerCase(Locale.ROOT); }
}
