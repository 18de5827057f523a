// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package com.mojang.blaze3d.platform;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;

public final class InputConstants {
    public static final int KEY_C = 67;
    public static final int KEY_K = 75;
    public static final int KEY_P = 80;
    public static final int KEY_ESCAPE = 256;
    public static final int KEY_ENTER = 257;
    public static final int KEY_BACKSPACE = 259;
    public static final int KEY_RIGHT = 262;
    public static final int KEY_LEFT = 263;
    public static final int KEY_F1 = 290;
    public static final int KEY_F3 = 292;
    public static final Key UNKNOWN = new Key(Type.KEYBOARD, -1);

    /** The keys the keyboard holds down right now. */
    private static final Set<Integer> HELD = ConcurrentHashMap.newKeySet();

    private InputConstants() {
    }

    /**
     * Reads the set fed by setKeyDown; the game asks GLFW for the key's current state instead.
     */
    public static boolean isKeyDown(int key) {
        return HELD.contains(key);
    }

    /** The keyboard's side: the game's key handling reports each press and release here. */
    public static void setKeyDown(int key, boolean down) {
        if (down) HELD.add(key);
        else HELD.remove(key);
    }

    public enum Type {
        KEYBOARD
    }

    public record Key(Type type, int value) {
        public Component getDisplayName() {
            if (value < 0) return Component.literal("Not bound");
            if (value >= 'A' && value <= 'Z' || value >= '0' && value <= '9') return Component.literal(String.valueOf((char) value));
            if (value >= KEY_F1 && value < KEY_F1 + 12) return Component.literal("F" + (value - KEY_F1 + 1));
            return Component.literal("Key " + value);
        }
    }
}
