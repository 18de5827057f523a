// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.commands;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.gamerules.GameRules;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final CommandSource source;
    private final ServerLevel level;
    private final CommandResultCallback callback;
    // The entity that runs the command (a player), or null for the server's console.
    private final Entity entity;

    public CommandSourceStack(MinecraftServer server, CommandSource source, ServerLevel level) { this(server, source, level, (ok, r) -> {}, null); }

    private CommandSourceStack(MinecraftServer server, CommandSource source, ServerLevel level, CommandResultCallback callback, Entity entity) {
        this.server = server;
        this.source = source;
        this.level = level;
        this.callback = callback;
        this.entity = entity;
    }

    public CommandSourceStack withCallback(CommandResultCallback cb) { return new CommandSourceStack(server, source, level, cb, entity); }
    public CommandSourceStack withSource(CommandSource s) { return new CommandSourceStack(server, s, level, callback, entity); }
    public CommandSourceStack withEntity(Entity e) { return new CommandSourceStack(server, source, level, callback, e); }

    public MinecraftServer getServer() { return server; }
    public ServerLevel getLevel() { return level; }
    public Entity getEntity() { return entity; }

    /**
     * Unlike the game's sendSuccess, this takes a plain string and never informs admins;
     * shouldInformAdmins is not consulted.
     */
    void sendSuccess(String message) {
        if (source.acceptsSuccess() && server.getGameRules().get(GameRules.SEND_COMMAND_FEEDBACK)) source.sendSystemMessage(Component.literal(message));
    }

    void sendFailure(String message) {
        if (source.acceptsFailure()) source.sendSystemMessage(Component.literal(message));
    }

    void onCommandComplete(boolean success, int result) { callback.onResult(success, result); }
}
