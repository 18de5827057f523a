// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.server.level;

import com.mojang.datafixers.util.Pair;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.storage.LevelData;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stands in for the game's server level: each tick advances time and weather and sends both to
 * each connected player in this level, where the game sends time only every 20 ticks.
 */
public class ServerLevel extends Level {
    static final Logger LOG = LoggerFactory.getLogger("ServerLevel");

    private final MinecraftServer server;
    private final ServerChunkCache chunkSource;
    /**
     * Seeded with 0, so weather and lightning repeat the same sequence on each run, unlike the
     * game's unseeded level random.
     */
    private final RandomSource random = RandomSource.create(0L);
    BlockPos spawn = BlockPos.containing(0, 64, 0);
    // Weather timers in ticks, as the weather command and the cycle set them.
    int clearWeatherTime, rainTime, thunderTime;
    boolean raining, thundering;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, DimensionType type, Path dir,
            NoiseBasedChunkGenerator generator, RandomState randomState) {
        super(dimension, type);
        this.server = server;
        this.chunkSource = new ServerChunkCache(this, dir, generator, randomState);
    }

    public MinecraftServer getServer() { return server; }
    @Override public ServerChunkCache getChunkSource() { return chunkSource; }
    public GameRules getGameRules() { return server.getGameRules(); }

    public List<ServerPlayer> players() {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) if (p.level() == this) out.add(p);
        return out;
    }

    public Iterable<Entity> getAllEntities() { return entities; }

    public LevelChunk getChunk(int x, int z) { return chunkSource.getChunk(x, z, ChunkStatus.FULL, true); }
    public boolean isLoaded(BlockPos pos) { return hasChunkAt(pos); }

    // Reading a block loads its chunk, as on the game's server.
    @Override
    public BlockState getBlockState(BlockPos pos) {
        if (isOutsideBuildHeight(pos.getY())) return Blocks.AIR.defaultBlockState();
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4).getBlockState(pos.getX(), pos.getY(), pos.getZ());
    }

    @Override
    protected void onBlockChanged(BlockPos pos, BlockState old, BlockState now) {
        long key = ChunkPos.pack(pos.getX() >> 4, pos.getZ() >> 4);
        for (ServerPlayer p : players())
            if (p.connection != null && p.sentChunks.contains(key)) p.connection.send(c -> c.handleBlockUpdate(pos, now));
    }

    // A new entity shows on every client; a lightning bolt only strikes.
    @Override
    public void addFreshEntity(Entity entity) {
        // The game adds lightning bolts to the level too; here they are only sent to clients.
        if (!(entity instanceof LightningBolt)) super.addFreshEntity(entity);
        for (ServerPlayer p : players()) if (p.connection != null && p != entity) p.connection.send(c -> c.handleAddEntity(entity));
    }

    public LevelData.RespawnData getRespawnData() { return new LevelData.RespawnData(new GlobalPos(dimension(), spawn), 0f, 0f); }

    // Nearest matching biome on a square spiral, from the generator (nothing is loaded).
    public Pair<BlockPos, Holder<Biome>> findClosestBiome3d(Predicate<Holder<Biome>> test, BlockPos from, int radius, int step, int verticalStep) {
        // Unlike the game's three-dimensional search, verticalStep is ignored and each spot is
        // sampled at its surface.
        RandomState rs = chunkSource.randomState();
        for (int r = 0; r <= radius; r += step)
            for (int dx = -r; dx <= r; dx += step)
                for (int dz = -r; dz <= r; dz += step) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                    int x = from.getX() + dx, z = from.getZ() + dz;
                    Holder<Biome> biome = Biomes.holder(rs.biomeAt(x, z));
                    if (test.test(biome)) return Pair.of(new BlockPos(x, rs.surfaceHeight(x, z) + 1, z), biome);
                }
        return null;
    }

    public void setDayTime(long time) { dayTime = time; }
    public void setDefaultSpawnPos(BlockPos pos) { spawn = pos.immutable(); }

    // Saves every chunk and waits for the writes.
    public void close() { chunkSource.close(); }

    public void setWeatherParameters(int clearTime, int weatherTime, boolean raining, boolean thundering) {
        clearWeatherTime = clearTime;
        rainTime = weatherTime;
        thunderTime = weatherTime;
        this.raining = raining;
        this.thundering = thundering;
    }

    public void saveWeather(net.minecraft.nbt.CompoundTag data) {
        data.putInt("clearWeatherTime", clearWeatherTime);
        data.putInt("rainTime", rainTime);
        data.putBoolean("raining", raining);
        data.putBoolean("thundering", thundering);
    }

    public void tick() {
        gameTime++;
        if (getGameRules().get(GameRules.ADVANCE_TIME)) dayTime++;
        tickWeather();
        chunkSource.tick();
        for (ServerPlayer p : players()) {
            if (p.connection == null) continue;
            long g = gameTime, d = dayTime;
            float rain = rainLevel, thunder = thunderLevel;
            p.connection.send(c -> c.handleTimeAndWeather(g, d, rain, thunder));
        }
    }

    private void tickWeather() {
        if (getGameRules().get(GameRules.ADVANCE_WEATHER)) {
            if (clearWeatherTime > 0) {
                clearWeatherTime--;
                raining = thundering = false;
            } else {
                if (--thunderTime <= 0) {
                    thundering = !thundering;
                    thunderTime = thundering ? 3600 + random.nextInt(12000) : 12000 + random.nextInt(168000);
                }
                if (--rainTime <= 0) {
                    raining = !raining;
                    rainTime = raining ? 12000 + random.nextInt(12000) : 12000 + random.nextInt(168000);
                }
            }
        }
        oRainLevel = rainLevel;
        oThunderLevel = thunderLevel;
        rainLevel = Math.clamp(rainLevel + (raining ? 0.01f : -0.01f), 0f, 1f);
        thunderLevel = Math.clamp(thunderLevel + (thundering ? 0.01f : -0.01f), 0f, 1f);
        // Instead of the game's lightning entities in ticked chunks, about once in 300 ticks each
        // player gets only a lightning packet, within 64 blocks.
        if (isThundering() && random.nextInt(300) == 0) {
            for (ServerPlayer p : players()) {
                int x = (int) p.getX() + random.nextInt(129) - 64, z = (int) p.getZ() + random.nextInt(129) - 64;
                if (getChunkNow(x >> 4, z >> 4) == null) continue;
                int y = getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
                if (p.connection != null) p.connection.send(c -> c.handleLightning(x + 0.5, y, z + 0.5));
            }
        }
    }
}
