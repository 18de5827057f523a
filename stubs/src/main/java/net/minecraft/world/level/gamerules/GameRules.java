// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.world.level.gamerules;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class GameRules {
    public static final GameRule<Boolean> ADVANCE_TIME = bool("advance_time", true);
    public static final GameRule<Boolean> ADVANCE_WEATHER = bool("advance_weather", true);
    public static final GameRule<Boolean> SPAWN_MOBS = bool("spawn_mobs", true);
    public static final GameRule<Boolean> SEND_COMMAND_FEEDBACK = bool("send_command_feedback", true);
    public static final GameRule<Integer> RANDOM_TICK_SPEED = new GameRule<>("random_tick_speed", 3, Integer::valueOf);
    /**
     * Only these five rules exist here, so byId gives null for every other rule the game defines.
     */
    static final List<GameRule<?>> ALL = List.of(ADVANCE_TIME, ADVANCE_WEATHER, SPAWN_MOBS, SEND_COMMAND_FEEDBACK, RANDOM_TICK_SPEED);

    private final Map<GameRule<?>, Object> values = new ConcurrentHashMap<>();

    private static GameRule<Boolean> bool(String id, boolean def) {
        return new GameRule<>(id, def, s -> switch (s) {
            case "true" -> true;
            case "false" -> false;
            default -> throw new IllegalArgumentException("Invalid boolean, expected 'true' or 'false' but found '" + s + "'");
        });
    }

    public static GameRule<?> byId(String id) {
        for (GameRule<?> r : ALL) if (r.id().equals(id)) return r;
        return null;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(GameRule<T> rule) { return (T) values.getOrDefault(rule, rule.defaultValue()); }
    public <T> void set(GameRule<T> rule, T value) { values.put(rule, value); }

    // A rule's value parsed from text; throws IllegalArgumentException for a value the rule does not take.
    public <T> T setFromString(GameRule<T> rule, String text) {
        T v = rule.parser().apply(text);
        set(rule, v);
        return v;
    }
}
