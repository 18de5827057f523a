// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.world.level.chunk;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public class LevelChunk extends ChunkAccess {
    private final Level level;
    private final int[][] heightmaps = new int[Heightmap.Types.values().length][];
    // The block entities of the blocks that carry one (a chest), by position.
    private final Map<BlockPos, BlockEntity> blockEntities = new ConcurrentHashMap<>();
    private volatile boolean unsaved;

    public LevelChunk(Level level, ChunkPos pos, LevelChunkSection[] sections) {
        super(pos, level.getMinSectionY(), sections);
        this.level = level;
        find(s -> BlockEntityType.of(s) != null, p -> updateBlockEntity(p, getBlockState(p.getX(), p.getY(), p.getZ())));
    }

    public Level getLevel() { return level; }

    private LevelChunkSection section(int y) {
        int i = (y >> 4) - minSectionY;
        return i >= 0 && i < sections.length ? sections[i] : null;
    }

    public BlockState getBlockState(int x, int y, int z) {
        LevelChunkSection s = section(y);
        return s == null ? Blocks.AIR.defaultBlockState() : s.getBlockState(x & 15, y & 15, z & 15);
    }

    // The previous state, or null when nothing changed or the position is outside the build height.
    public synchronized BlockState setBlockState(BlockPos pos, BlockState state) {
        LevelChunkSection s = section(pos.getY());
        if (s == null) return null;
        BlockState old = s.setBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15, state);
        if (old == state) return null;
        updateBlockEntity(pos, state);
        java.util.Arrays.fill(heightmaps, null);
        unsaved = true;
        return old;
    }

    public Holder<Biome> getNoiseBiome(int qx, int qy, int qz) {
        int i = Math.clamp((qy >> 2) - minSectionY, 0, sections.length - 1);
        return sections[i].getNoiseBiome(qx & 3, qy & 3, qz & 3);
    }

    /**
     * The value is one above the topmost matching block, or the section floor's y for a column
     * with none; the game's LevelChunk.getHeight returns one less, the top block itself, or one
     * below the bottom.
     */
    public synchronized int getHeight(Heightmap.Types type, int x, int z) {
        int[] h = heightmaps[type.ordinal()];
        if (h == null) {
            h = heightmaps[type.ordinal()] = new int[256];
            for (int i = 0; i < 256; i++) h[i] = scanDown(type, i & 15, i >> 4);
        }
        return h[(z & 15) << 4 | (x & 15)];
    }

    private int scanDown(Heightmap.Types type, int x, int z) {
        for (int i = sections.length - 1; i >= 0; i--) {
            if (sections[i] == null || sections[i].hasOnlyAir()) continue;
            for (int y = 15; y >= 0; y--)
                if (type.isOpaque(sections[i].getBlockState(x, y, z))) return ((minSectionY + i) << 4) + y + 1;
        }
        return minSectionY << 4;
    }

    private void updateBlockEntity(BlockPos pos, BlockState state) {
        BlockEntityType<?> type = BlockEntityType.of(state);
        if (type == null) blockEntities.remove(pos);
        else blockEntities.put(pos.immutable(), type.create(pos));
    }

    public Map<BlockPos, BlockEntity> getBlockEntities() { return blockEntities; }

    // Every light-emitting block of the chunk, in world coordinates.
    public void findBlockLightSources(Consumer<BlockPos> out) {
        find(b -> b.getLightEmission() > 0, out);
    }

    private void find(Predicate<BlockState> test, Consumer<BlockPos> out) {
        for (int i = 0; i < sections.length; i++) {
            LevelChunkSection s = sections[i];
            if (s == null || !s.getStates().maybeHas(test)) continue;
            for (int y = 0; y < 16; y++) for (int z = 0; z < 16; z++) for (int x = 0; x < 16; x++)
                if (test.test(s.getBlockState(x, y, z)))
                    out.accept(new BlockPos(pos.getMinBlockX() + x, ((minSectionY + i) << 4) + y, pos.getMinBlockZ() + z));
        }
    }

    public boolean isUnsaved() { return unsaved; }
    public void setUnsaved(boolean unsaved) { this.unsaved = unsaved; }
}
