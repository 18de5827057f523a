// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;

public class ServerPlayer extends Player implements CommandSource {
    public ClientPacketListener connection;
    int viewDistance = 8;
    final LongOpenHashSet sentChunks = new LongOpenHashSet();
    private int teleportId;

    public ServerPlayer(ServerLevel level) { super(level); }

    public void setViewDistance(int chunks) { viewDistance = Math.clamp(chunks, 2, 32); }

    // The source of the commands the player types: where the player stands; the replies go to its chat.
    public CommandSourceStack createCommandSourceStack() {
        ServerLevel level = (ServerLevel) level();
        return new CommandSourceStack(level.getServer(), this, level).withEntity(this);
    }

    @Override public void sendSystemMessage(Component message) {
        if (connection != null) connection.send(c -> c.getPlayer().sendSystemMessage(message));
    }
    /**
     * Always true here; the game's player answers by the sendCommandFeedback game rule.
     */
    @Override public boolean acceptsSuccess() { return true; }
    @Override public boolean acceptsFailure() { return true; }
    @Override public boolean shouldInformAdmins() { return true; }

    // The client takes the move and acknowledges it; its position reports from before that are ignored.
    public void teleportTo(double x, double y, double z, float yaw, float pitch) {
        snapTo(x, y, z, yaw, pitch);
        int id = ++teleportId;
        if (connection != null) connection.send(c -> c.handleMovePlayer(x, y, z, yaw, pitch, id));
    }

    public void moveFromClient(double x, double y, double z, float yaw, float pitch, int acknowledgedTeleport) {
        if (acknowledgedTeleport != teleportId) return;
        xo = getX(); yo = getY(); zo = getZ();
        setPos(x, y, z);
        setRot(yaw, pitch);
    }

    @Override public void setItemInHand(boolean offhand, ItemStack stack) {
        super.setItemInHand(offhand, stack);
        if (connection != null) connection.send(c -> c.handleSetItemInHand(offhand, stack));
    }

    @Override public void setGameMode(GameType mode) {
        super.setGameMode(mode);
        if (connection != null) connection.send(c -> c.handleGameMode(mode));
    }
}
