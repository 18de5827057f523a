// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

/** A named binding of a key: it counts clicks and knows whether its key is held. */
public class KeyMapping {
    static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();
    private static final Map<InputConstants.Key, List<KeyMapping>> MAP = new HashMap<>();

    private final String name;
    private InputConstants.Key key;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, Category category) {
        this.name = name;
        this.key = new InputConstants.Key(type, keyCode);
        ALL.put(name, this);
        resetMapping();
    }

    /** A press of the key: every mapping bound to it counts a click. */
    public static void click(InputConstants.Key key) {
        for (KeyMapping k : MAP.getOrDefault(key, List.of())) k.clickCount++;
    }

    public static void set(InputConstants.Key key, boolean down) {
        for (KeyMapping k : MAP.getOrDefault(key, List.of())) k.isDown = down;
    }

    public static void resetMapping() {
        MAP.clear();
        for (KeyMapping k : ALL.values()) MAP.computeIfAbsent(k.key, x -> new ArrayList<>()).add(k);
    }

    public String getName() {
        return name;
    }

    public InputConstants.Key getKey() {
        return key;
    }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public boolean isDown() {
        return isDown;
    }

    public void setKey(InputConstants.Key key) {
        this.key = key;
    }

    public boolean isUnbound() {
        return key.equals(InputConstants.UNKNOWN);
    }

    public boolean same(KeyMapping other) {
        return key.equals(other.key);
    }

    public boolean matches(KeyEvent event) {
        // Only keyboard-type bindings can match here. The game's KeyMapping also matches scancode
        // bindings by the event's scan code.
        return !isUnbound() && key.type() == InputConstants.Type.KEYBOARD && key.value() == event.key();
    }

    public Component getTranslatedKeyMessage() {
        return key.getDisplayName();
    }

    public record Category(String id) {
        public static final Category MISC = new Category("misc");
    }
}
