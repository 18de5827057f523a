// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.TickRateManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.phys.AABB;

/**
 * Reads blocks, heights and biomes only from chunks the chunk source already holds. The game loads
 * or generates a missing chunk, but in this stub a position in an unloaded chunk reads as air, as
 * the minimum height or as plains.
 */
public abstract class Level implements BlockGetter {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("the_end"));

    private final ResourceKey<Level> dimension;
    private final DimensionType dimensionType;
    private final LevelLightEngine lightEngine = new LevelLightEngine(this);
    private final TickRateManager tickRateManager = new TickRateManager();
    protected final List<Entity> entities = new CopyOnWriteArrayList<>();
    protected volatile long gameTime, dayTime;
    protected float oRainLevel, rainLevel, oThunderLevel, thunderLevel;

    protected Level(ResourceKey<Level> dimension, DimensionType dimensionType) {
        this.dimension = dimension;
        this.dimensionType = dimensionType;
    }

    public abstract ChunkSource getChunkSource();

    public ResourceKey<Level> dimension() { return dimension; }
    public DimensionType dimensionType() { return dimensionType; }
    public RegistryAccess registryAccess() { return RegistryAccess.INSTANCE; }
    public TickRateManager tickRateManager() { return tickRateManager; }
    public LevelLightEngine getLightEngine() { return lightEngine; }

    public int getMinY() { return dimensionType.minY(); }
    public int getHeight() { return dimensionType.height(); }
    public int getMaxY() { return getMinY() + getHeight() - 1; }
    public int getMinSectionY() { return getMinY() >> 4; }
    public int getSectionsCount() { return getHeight() >> 4; }
    /**
     * Fixed at 63 in every dimension in this stub, where the game takes sea level from the
     * dimension's generator.
     */
    public int getSeaLevel() { return 63; }
    public boolean isOutsideBuildHeight(int y) { return y < getMinY() || y > getMaxY(); }

    public long getGameTime() { return gameTime; }
    public long getOverworldClockTime() { return dayTime; }

    public LevelChunk getChunkNow(int cx, int cz) { return getChunkSource().getChunkNow(cx, cz); }
    public boolean hasChunkAt(BlockPos pos) { return getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) != null; }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        // Above or below the build height this stub gives plain air, where the game gives void
        // air.
        if (isOutsideBuildHeight(pos.getY())) return Blocks.AIR.defaultBlockState();
        LevelChunk chunk = getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
        return chunk == null ? Blocks.AIR.defaultBlockState() : chunk.getBlockState(pos.getX(), pos.getY(), pos.getZ());
    }

    public boolean setBlock(BlockPos pos, BlockState state, int flags) { return setBlock(pos, state, flags, 512); }

    // True when the block changed. flags and recursion are kept for the callers' descriptors.
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursion) {
        if (isOutsideBuildHeight(pos.getY())) return false;
        LevelChunk chunk = getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
        if (chunk == null) return false;
        BlockState old = chunk.setBlockState(pos, state);
        if (old == null) return false;
        lightEngine.changed(pos.getX() >> 4, pos.getZ() >> 4);
        onBlockChanged(pos.immutable(), old, state);
        return true;
    }

    protected void onBlockChanged(BlockPos pos, BlockState old, BlockState now) {}

    public int getHeight(Heightmap.Types type, int x, int z) {
        LevelChunk chunk = getChunkNow(x >> 4, z >> 4);
        return chunk == null ? getMinY() : chunk.getHeight(type, x, z);
    }

    public Holder<Biome> getBiome(BlockPos pos) { return getNoiseBiome(pos.getX() >> 2, pos.getY() >> 2, pos.getZ() >> 2); }

    public Holder<Biome> getNoiseBiome(int qx, int qy, int qz) {
        LevelChunk chunk = getChunkNow(qx >> 2, qz >> 2);
        return chunk == null ? Biomes.holder(Biomes.PLAINS) : chunk.getNoiseBiome(qx, qy, qz);
    }

    public int getBrightness(LightLayer layer, BlockPos pos) { return lightEngine.getLightValue(layer, pos); }
    public boolean canSeeSky(BlockPos pos) { return pos.getY() >= getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ()); }

    public boolean canHaveWeather() { return !dimensionType.hasCeiling() && dimension != END; }
    public float getRainLevel(float pt) { return oRainLevel + (rainLevel - oRainLevel) * pt; }
    public float getThunderLevel(float pt) { return (oThunderLevel + (thunderLevel - oThunderLevel) * pt) * getRainLevel(pt); }
    public boolean isRaining() { return getRainLevel(1f) > 0.2f; }
    public boolean isThundering() { return getThunderLevel(1f) > 0.9f; }

    public boolean isRainingAt(BlockPos pos) {
        if (!isRaining() || !canSeeSky(pos)) return false;
        return getBiome(pos).value().getPrecipitationAt(pos, getSeaLevel()) == Biome.Precipitation.RAIN;
    }

    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {}

    public void addFreshEntity(Entity entity) { entities.add(entity); }
    public void removeEntity(Entity entity) { entities.remove(entity); }

    public List<Entity> getEntities(Entity except, AABB box) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities) if (e != except && e.getBoundingBox().intersects(box)) out.add(e);
        return out;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        List<T> out = new ArrayList<>();
        for (Entity e : entities) if (type.isInstance(e) && e.getBoundingBox().intersects(box)) out.add(type.cast(e));
        return out;
    }
}
