// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.world.level;

public record LevelSettings(String levelName, GameType gameType, DifficultySettings difficulty, boolean allowCommands,
        WorldDataConfiguration dataConfiguration) {
    public record DifficultySettings(String difficulty, boolean hardcore) {
        public static final DifficultySettings DEFAULT = new DifficultySettings("normal", false);
    }
}
