// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.commands;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.gamerules.GameRules;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final CommandSource source;
    private final ServerLevel level;
    private final CommandResultCallback callback;

    public CommandSourceStack(MinecraftServer server, CommandSource source, ServerLevel level) { this(server, source, level, (ok, r) -> {}); }

    private CommandSourceStack(MinecraftServer server, CommandSource source, ServerLevel level, CommandResultCallback callback) {
        this.server = server;
        this.source = source;
        this.level = level;
        this.callback = callback;
    }

    public CommandSourceStack withCallback(CommandResultCallback cb) { return new CommandSourceStack(server, source, level, cb); }
    public CommandSourceStack withSource(CommandSource s) { return new CommandSourceStack(server, s, level, callback); }

    public MinecraftServer getServer() { return server; }
    public ServerLevel getLevel() { return level; }

    void sendSuccess(String message) {
        if (source.acceptsSuccess() && server.getGameRules().get(GameRules.SEND_COMMAND_FEEDBACK)) source.sendSystemMessage(Component.literal(message));
    }

    void sendFailure(String message) {
        if (source.acceptsFailure()) source.sendSystemMessage(Component.literal(message));
    }

    void onCommandComplete(boolean success, int result) { callback.onResult(success, result); }
}
