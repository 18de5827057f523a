// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.client.multiplayer;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundLevelChunkPacketData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.state.BlockState;

// The client end of the in-memory connection to the integrated server. The server thread queues
// packets; tick() handles them on the client thread, ticks the level and reports the player's
// position back.
public class ClientPacketListener {
    private final IntegratedServer server;
    private final ServerPlayer serverPlayer;
    private final ClientLevel level;
    private final LocalPlayer player;
    private final ConcurrentLinkedQueue<Consumer<ClientPacketListener>> inbox = new ConcurrentLinkedQueue<>();
    private int acceptedTeleport;

    public ClientPacketListener(IntegratedServer server, ServerPlayer serverPlayer) {
        this.server = server;
        this.serverPlayer = serverPlayer;
        this.level = new ClientLevel(this, serverPlayer.level().dimension(), serverPlayer.level().dimensionType());
        this.player = new LocalPlayer(level);
        player.setId(serverPlayer.getId());
        player.snapTo(serverPlayer.getX(), serverPlayer.getY(), serverPlayer.getZ(), serverPlayer.getYRot(), serverPlayer.getXRot());
        level.addFreshEntity(player);
    }

    public ClientLevel getLevel() { return level; }
    public LocalPlayer getPlayer() { return player; }

    public void send(Consumer<ClientPacketListener> packet) { inbox.add(packet); }

    public void tick() {
        Consumer<ClientPacketListener> packet;
        while ((packet = inbox.poll()) != null) packet.accept(this);
        level.tick();
        double x = player.getX(), y = player.getY(), z = player.getZ();
        float yaw = player.getYRot(), pitch = player.getXRot();
        int ack = acceptedTeleport;
        // The position goes to the server on every tick here, whereas the game's player sends it
        // only when it has moved or turned, or after twenty ticks without a send.
        server.execute(() -> serverPlayer.moveFromClient(x, y, z, yaw, pitch, ack));
    }

    public void disconnect() { server.disconnect(serverPlayer); }

    // What the player typed in chat after '/': the server runs it as the player.
    public void sendCommand(String command) {
        server.execute(() -> server.getCommands().performPrefixedCommand(serverPlayer.createCommandSourceStack(), command));
    }

    public void handleLevelChunk(int x, int z, ClientboundLevelChunkPacketData data) { level.getChunkSource().replaceWithPacketData(x, z, data); }
    public void handleForgetChunk(ChunkPos pos) { level.getChunkSource().drop(pos); }
    public void handleBlockUpdate(BlockPos pos, BlockState state) { level.setServerVerifiedBlockState(pos, state, 19); }
    public void handleTimeAndWeather(long gameTime, long dayTime, float rain, float thunder) { level.setTimeAndWeather(gameTime, dayTime, rain, thunder); }
    public void handleLightning(double x, double y, double z) { level.strikeLightning(x, y, z); }
    public void handleAddEntity(Entity from) {
        if (from instanceof LightningBolt) {
            level.strikeLightning(from.getX(), from.getY(), from.getZ());
            return;
        }
        Entity e = from instanceof ItemEntity item ? new ItemEntity(level, 0, 0, 0, item.getItem()) : from.getType().create(level);
        if (e == null) return;
        // The client's copy is the server's entity: the same network id and UUID, and it glows when that one does.
        e.setId(from.getId());
        e.setUUID(from.getUUID());
        e.setGlowingTag(from.isCurrentlyGlowing());
        e.snapTo(from.getX(), from.getY(), from.getZ(), from.getYRot(), from.getXRot());
        level.addFreshEntity(e);
    }

    public void handleGameMode(GameType mode) { player.setGameMode(mode); }
    public void handleSetItemInHand(boolean offhand, ItemStack stack) { player.setItemInHand(offhand, stack); }

    public void handleMovePlayer(double x, double y, double z, float yaw, float pitch, int teleportId) {
        player.snapTo(x, y, z, yaw, pitch);
        // The teleport id reaches the server only with the next tick's position report, whereas
        // the game's client acknowledges a teleport at once with its own packet.
        acceptedTeleport = teleportId;
    }
}
