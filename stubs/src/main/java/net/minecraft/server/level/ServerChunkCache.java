// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import net.minecraft.network.protocol.game.ClientboundLevelChunkPacketData;
import net.minecraft.util.Util;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;

// Chunks are read from storage or generated on the background executor and installed on the
// server thread. A chunk stays loaded while a ticket holds it, while it is force-loaded, or while
// it is within a player's view; otherwise it is saved and unloaded at the next tick.
public class ServerChunkCache extends ChunkSource {
    private static final int SENDS_PER_TICK = 64;

    private final ServerLevel level;
    public final ChunkMap chunkMap;
    private final NoiseBasedChunkGenerator generator;
    private final RandomState randomState;
    private final PalettedContainerFactory factory;
    private final Long2ObjectOpenHashMap<LevelChunk> loaded = new Long2ObjectOpenHashMap<>();
    private final Long2ObjectOpenHashMap<CompletableFuture<ChunkResult<ChunkAccess>>> pending = new Long2ObjectOpenHashMap<>();
    private final Long2LongOpenHashMap ticketExpiry = new Long2LongOpenHashMap();
    private final LongOpenHashSet forced = new LongOpenHashSet();

    ServerChunkCache(ServerLevel level, Path dir, NoiseBasedChunkGenerator generator, RandomState randomState) {
        this.level = level;
        this.chunkMap = new ChunkMap(level, dir);
        this.generator = generator;
        this.randomState = randomState;
        this.factory = PalettedContainerFactory.create(level.registryAccess());
    }

    public NoiseBasedChunkGenerator getGenerator() { return generator; }
    public RandomState randomState() { return randomState; }

    @Override public synchronized LevelChunk getChunkNow(int x, int z) { return loaded.get(ChunkPos.pack(x, z)); }
    @Override public synchronized int getLoadedChunksCount() { return loaded.size(); }

    // Loads or generates on the calling thread when asked to.
    @Override
    public LevelChunk getChunk(int x, int z, ChunkStatus status, boolean load) {
        LevelChunk chunk = getChunkNow(x, z);
        if (chunk != null || !load) return chunk;
        return install(x, z, produce(x, z));
    }

    public CompletableFuture<ChunkResult<ChunkAccess>> getChunkFuture(int x, int z, ChunkStatus status, boolean load) {
        LevelChunk now = getChunkNow(x, z);
        if (now != null) return CompletableFuture.completedFuture(ChunkResult.of(now));
        if (!load) return CompletableFuture.completedFuture(ChunkResult.error("Chunk not loaded"));
        synchronized (this) {
            long key = ChunkPos.pack(x, z);
            CompletableFuture<ChunkResult<ChunkAccess>> f = pending.get(key);
            if (f == null) {
                f = CompletableFuture.supplyAsync(() -> produce(x, z), Util.backgroundExecutor())
                    .<ChunkResult<ChunkAccess>>thenApplyAsync(sections -> ChunkResult.of(install(x, z, sections)), level.getServer())
                    .exceptionally(e -> ChunkResult.error(String.valueOf(e)));
                f.whenComplete((r, e) -> { synchronized (this) { pending.remove(key); } });
                pending.put(key, f);
            }
            return f;
        }
    }

    private LevelChunkSection[] produce(int x, int z) {
        LevelChunkSection[] stored = chunkMap.load(new ChunkPos(x, z));
        // The whole chunk comes from one generator call; the game builds a chunk through a series
        // of statuses, some of which read neighbouring chunks.
        return stored != null ? stored : generator.generate(new ChunkPos(x, z), level.getMinSectionY(), level.getSectionsCount(), factory, randomState);
    }

    private LevelChunk install(int x, int z, LevelChunkSection[] sections) {
        long key = ChunkPos.pack(x, z);
        LevelChunk chunk;
        synchronized (this) {
            chunk = loaded.get(key);
            if (chunk != null) return chunk;
            chunk = new LevelChunk(level, new ChunkPos(x, z), sections);
            chunk.setUnsaved(true);
            loaded.put(key, chunk);
            hold(key, TicketType.UNKNOWN);
        }
        level.getLightEngine().changed(x, z);
        return chunk;
    }

    private void hold(long key, TicketType type) {
        long until = type.timeout() <= 0 ? Long.MAX_VALUE : level.getServer().getTickCount() + type.timeout();
        if (until > ticketExpiry.get(key)) ticketExpiry.put(key, until);
    }

    public synchronized void addTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
        for (int dx = -radius; dx <= radius; dx++) for (int dz = -radius; dz <= radius; dz++)
            hold(ChunkPos.pack(pos.x() + dx, pos.z() + dz), type);
    }

    public CompletableFuture<?> addTicketAndLoadWithRadius(TicketType type, ChunkPos pos, int radius) {
        addTicketWithRadius(type, pos, radius);
        return getChunkFuture(pos.x(), pos.z(), ChunkStatus.FULL, true);
    }

    public synchronized boolean updateChunkForced(ChunkPos pos, boolean add) {
        // Only this one chunk is marked; the game's force-load ticket also keeps the chunks around
        // it loaded at a lower level.
        return add ? forced.add(pos.pack()) : forced.remove(pos.pack());
    }

    public synchronized LongArrayList forcedChunks() { return new LongArrayList(forced); }

    public void save(boolean flush) {
        List<LevelChunk> dirty = new ArrayList<>();
        synchronized (this) { for (LevelChunk c : loaded.values()) if (c.isUnsaved()) dirty.add(c); }
        for (LevelChunk c : dirty) chunkMap.write(c);
        if (flush) chunkMap.flush();
    }

    void close() {
        save(true);
        chunkMap.close();
    }

    void tick() {
        long now = level.getServer().getTickCount();
        LongOpenHashSet viewed = new LongOpenHashSet();
        for (ServerPlayer player : level.players()) trackChunks(player, viewed);
        List<LevelChunk> unload = new ArrayList<>();
        LongArrayList toLoad = new LongArrayList();
        synchronized (this) {
            ticketExpiry.values().removeIf((long until) -> until < now);
            // Tickets and forced chunks load their chunks.
            for (long key : forced) if (!loaded.containsKey(key) && !pending.containsKey(key)) toLoad.add(key);
            for (long key : ticketExpiry.keySet()) if (!loaded.containsKey(key) && !pending.containsKey(key)) toLoad.add(key);
            for (LevelChunk c : loaded.values()) {
                long key = c.getPos().pack();
                if (!ticketExpiry.containsKey(key) && !forced.contains(key) && !viewed.contains(key) && !pending.containsKey(key)) unload.add(c);
            }
            for (LevelChunk c : unload) loaded.remove(c.getPos().pack());
        }
        for (LevelChunk c : unload) {
            if (c.isUnsaved()) chunkMap.write(c);
            level.getLightEngine().unload(c.getPos().x(), c.getPos().z());
        }
        for (int i = 0; i < toLoad.size() && i < SENDS_PER_TICK; i++)
            getChunkFuture(ChunkPos.getX(toLoad.getLong(i)), ChunkPos.getZ(toLoad.getLong(i)), ChunkStatus.FULL, true);
    }

    // Sends the chunks in the player's view, nearest first, and drops the ones that left it.
    private void trackChunks(ServerPlayer player, LongOpenHashSet viewed) {
        if (player.connection == null) return;
        int cx = player.blockPosition().getX() >> 4, cz = player.blockPosition().getZ() >> 4, r = player.viewDistance;
        LongArrayList want = new LongArrayList();
        for (int dx = -r - 1; dx <= r + 1; dx++) for (int dz = -r - 1; dz <= r + 1; dz++) {
            long key = ChunkPos.pack(cx + dx, cz + dz);
            viewed.add(key);
            // The view is a square measured by the larger offset, while the game's view is round,
            // judged by squared distance.
            if (Math.max(Math.abs(dx), Math.abs(dz)) <= r && !player.sentChunks.contains(key)) want.add(key);
        }
        want.sort((a, b) -> Integer.compare(dist(a, cx, cz), dist(b, cx, cz)));
        int sent = 0;
        for (long key : want) {
            if (sent >= SENDS_PER_TICK) break;
            int x = ChunkPos.getX(key), z = ChunkPos.getZ(key);
            LevelChunk chunk = getChunkNow(x, z);
            if (chunk == null) {
                getChunkFuture(x, z, ChunkStatus.FULL, true);
                continue;
            }
            ClientboundLevelChunkPacketData data = new ClientboundLevelChunkPacketData(chunk);
            player.connection.send(c -> c.handleLevelChunk(x, z, data));
            player.sentChunks.add(key);
            sent++;
        }
        for (long key : player.sentChunks.toLongArray()) {
            int x = ChunkPos.getX(key), z = ChunkPos.getZ(key);
            if (Math.max(Math.abs(x - cx), Math.abs(z - cz)) > r + 1) {
                player.sentChunks.remove(key);
                player.connection.send(c -> c.handleForgetChunk(new ChunkPos(x, z)));
            }
        }
    }

    private static int dist(long key, int cx, int cz) {
        int dx = ChunkPos.getX(key) - cx, dz = ChunkPos.getZ(key) - cz;
        return dx * dx + dz * dz;
    }
}
