// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.client.multiplayer;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import net.minecraft.client.renderer.EndFlashState;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.level.CardinalLighting;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;

public class ClientLevel extends Level implements BlockAndTintGetter {
    private final ClientPacketListener connection;
    private final ClientChunkCache chunkSource = new ClientChunkCache(this);
    /**
     * Seeded with 0, so the rain splash positions repeat on every run. The game's level randomness
     * is not fixed in this way.
     */
    private final RandomSource random = RandomSource.create(0L);
    private final LongOpenHashSet dirtySections = new LongOpenHashSet();
    private final EndFlashState endFlashState;
    private int skyFlashTime;

    public ClientLevel(ClientPacketListener connection, ResourceKey<Level> dimension, DimensionType type) {
        super(dimension, type);
        this.connection = connection;
        this.endFlashState = type.skybox() == DimensionType.Skybox.END ? new EndFlashState() : null;
    }

    public CardinalLighting cardinalLighting() { return CardinalLighting.DEFAULT; }
    // Only the End has an end flash.
    public EndFlashState endFlashState() { return endFlashState; }

    @Override public ClientChunkCache getChunkSource() { return chunkSource; }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursion) {
        return super.setBlock(pos, state, flags, recursion);
    }

    // A block change the server sent.
    public void setServerVerifiedBlockState(BlockPos pos, BlockState state, int flags) {
        // The server's state is always written here, whereas the game's client first checks it
        // against pending block predictions and may keep the predicted state.
        setBlock(pos, state, flags);
    }

    @Override
    protected void onBlockChanged(BlockPos pos, BlockState old, BlockState now) {
        setSectionRangeDirty((pos.getX() - 1) >> 4, (pos.getY() - 1) >> 4, (pos.getZ() - 1) >> 4,
            (pos.getX() + 1) >> 4, (pos.getY() + 1) >> 4, (pos.getZ() + 1) >> 4);
    }

    public void onChunkLoaded(ChunkPos pos) {
        getLightEngine().changed(pos.x(), pos.z());
        setSectionRangeDirty(pos.x() - 1, getMinSectionY(), pos.z() - 1, pos.x() + 1, getMinSectionY() + getSectionsCount() - 1, pos.z() + 1);
    }

    public void unload(LevelChunk chunk) {
        ChunkPos pos = chunk.getPos();
        getLightEngine().unload(pos.x(), pos.z());
        setSectionRangeDirty(pos.x() - 1, getMinSectionY(), pos.z() - 1, pos.x() + 1, getMinSectionY() + getSectionsCount() - 1, pos.z() + 1);
    }

    // Sections whose mesh is out of date, for the level renderer.
    public synchronized void setSectionRangeDirty(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        for (int x = minX; x <= maxX; x++) for (int y = minY; y <= maxY; y++) for (int z = minZ; z <= maxZ; z++)
            dirtySections.add(SectionPos.asLong(x, y, z));
    }

    public synchronized long[] takeDirtySections() {
        long[] out = dirtySections.toLongArray();
        dirtySections.clear();
        return out;
    }

    // Time and weather as the server last sent them.
    void setTimeAndWeather(long gameTime, long dayTime, float rain, float thunder) {
        this.gameTime = gameTime;
        this.dayTime = dayTime;
        rainLevel = rain;
        thunderLevel = thunder;
    }

    void strikeLightning(double x, double y, double z) {
        LightningBolt bolt = new LightningBolt(this);
        bolt.snapTo(x, y, z, 0f, 0f);
        addFreshEntity(bolt);
        skyFlashTime = 2;
    }

    public void tick() {
        oRainLevel = rainLevel;
        oThunderLevel = thunderLevel;
        if (skyFlashTime > 0) skyFlashTime--;
        if (endFlashState != null) endFlashState.tick(gameTime);
        for (Entity e : entities) {
            e.tick();
            if (e instanceof LightningBolt bolt && !bolt.isAlive()) removeEntity(bolt);
        }
        tickWeatherEffects();
    }

    // Rain splashes on the ground around the player.
    public void tickWeatherEffects() {
        float rain = getRainLevel(1f);
        Entity player = connection.getPlayer();
        if (rain <= 0f || player == null) return;
        for (int i = 0, n = (int) (100f * rain * rain); i < n; i++) {
            int x = (int) Math.floor(player.getX()) + random.nextInt(21) - 10, z = (int) Math.floor(player.getZ()) + random.nextInt(21) - 10;
            BlockPos top = new BlockPos(x, getHeight(Heightmap.Types.MOTION_BLOCKING, x, z), z);
            if (top.getY() <= getMinY() || Math.abs(top.getY() - player.getY()) > 10) continue;
            if (getBiome(top).value().getPrecipitationAt(top, getSeaLevel()) != Biome.Precipitation.RAIN) continue;
            this.addParticle(ParticleTypes.RAIN, x + random.nextFloat(), top.getY() + 0.1, z + random.nextFloat(), 0.0, 0.0, 0.0);
        }
    }

    // The particle engine is not part of the world; the stand-in drops what was spawned.
    @Override
    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
    }
}
