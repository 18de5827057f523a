// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.world.level.levelgen;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.PalettedContainerFactory;

// The stand-in's generator. Per column of ground height h (RandomState.surfaceHeight):
//   bedrock at the bottom, stone up to h - 3, then the surface:
//   h < 60       sea floor: sand (h >= 52) or gravel, water above up to y 62     biome ocean
//   60 <= h < 65 shore: sand over sandstone, water above while h < 62           biome beach
//   65 <= h < 100 grass block over dirt; leaf bushes (birch) on 1 in 7x7 cells,   biome plains or forest
//                 thicker in forests
//   h >= 100     snow blocks with a snow layer on top; spruce-leaf bushes        biome snowy_slopes
// A light source sits at block (8, 8) of every chunk whose x and z are multiples of 4:
// glowstone on the ground above the sea, a sea lantern in the sea floor below it.
public class NoiseBasedChunkGenerator extends ChunkGenerator {
    private static final int SEA_TOP = 62, CELL = 7;
    private final Holder<NoiseGeneratorSettings> settings;

    public NoiseBasedChunkGenerator(Holder<NoiseGeneratorSettings> settings) { this.settings = settings; }

    public Holder<NoiseGeneratorSettings> generatorSettings() { return settings; }
    @Override public int getSeaLevel() { return settings.value().seaLevel(); }

    @Override
    public int getBaseHeight(int x, int z, Heightmap.Types type, Level level, RandomState random) {
        int top = random.surfaceHeight(x, z) + 1;
        // The game samples its noise here; these heights come from RandomState.surfaceHeight.
        return type == Heightmap.Types.OCEAN_FLOOR || type == Heightmap.Types.OCEAN_FLOOR_WG ? top : Math.max(top, SEA_TOP + 1);
    }

    // The spawn: the first dry lowland column (y 65..79) on a spiral of 16-block steps around the
    // origin, else the first dry snow-free one.
    public BlockPos findSpawn(RandomState random) {
        for (int maxH : new int[] {80, RandomState.SNOW_LINE})
            for (int r = 0; r < 64; r++)
                for (int dx = -r; dx <= r; dx++)
                    for (int dz = -r; dz <= r; dz++) {
                        if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                        int x = dx * 16 + 4, z = dz * 16 + 4, h = random.surfaceHeight(x, z);
                        if (h >= 65 && h < maxH) return new BlockPos(x, h + 1, z);
                    }
        return new BlockPos(4, random.surfaceHeight(4, 4) + 1, 4);
    }

    /**
     * The game fills a chunk from density noise and surface rules over several statuses; this
     * builds all its sections in one call.
     */
    @Override
    public LevelChunkSection[] generate(ChunkPos pos, int minSectionY, int sectionCount, PalettedContainerFactory factory, RandomState random) {
        int x0 = pos.getMinBlockX(), z0 = pos.getMinBlockZ(), minY = minSectionY << 4;
        int[] h = new int[256];
        int lo = Integer.MAX_VALUE, hi = Integer.MIN_VALUE;
        for (int i = 0; i < 256; i++) {
            h[i] = random.surfaceHeight(x0 + (i & 15), z0 + (i >> 4));
            lo = Math.min(lo, h[i]);
            hi = Math.max(hi, h[i]);
        }
        LevelChunkSection[] sections = new LevelChunkSection[sectionCount];
        for (int s = 0; s < sectionCount; s++) {
            int y0 = minY + (s << 4);
            PalettedContainer<BlockState> states;
            if (y0 > minY && y0 + 15 < lo - 3) states = new PalettedContainer<>(16, Blocks.STONE.defaultBlockState());
            else if (y0 > Math.max(hi + 4, SEA_TOP)) states = factory.createForBlockStates();
            else {
                states = factory.createForBlockStates();
                for (int i = 0; i < 256; i++)
                    for (int y = 0; y < 16; y++) {
                        Block b = column(h[i], y0 + y, minY);
                        if (b != Blocks.AIR) states.getAndSet(i & 15, y, i >> 4, b.defaultBlockState());
                    }
            }
            PalettedContainer<Holder<Biome>> biomes = factory.createForBiomes();
            for (int q = 0; q < 16; q++) {
                int bx = (q & 3) * 4 + 2, bz = (q >> 2) * 4 + 2;
                Holder<Biome> biome = Biomes.holder(random.biomeFor(h[bz << 4 | bx], x0 + bx, z0 + bz));
                for (int qy = 0; qy < 4; qy++) biomes.getAndSet(q & 3, qy, q >> 2, biome);
            }
            sections[s] = new LevelChunkSection(states, biomes);
        }
        placeBushes(sections, x0, z0, minY, random);
        if ((pos.x() & 3) == 0 && (pos.z() & 3) == 0) {
            int top = h[8 << 4 | 8];
            boolean dry = top > SEA_TOP;
            set(sections, 8, dry ? top + 1 : top, 8, minY, dry ? Blocks.GLOWSTONE : Blocks.SEA_LANTERN, false);
        }
        return sections;
    }

    private static Block column(int h, int y, int minY) {
        if (y == minY) return Blocks.BEDROCK;
        if (y <= h) {
            int depth = h - y;
            if (depth > 3) return Blocks.STONE;
            if (h >= RandomState.SNOW_LINE) return depth < 2 ? Blocks.SNOW_BLOCK : Blocks.STONE;
            if (h < 60) return h >= 52 ? Blocks.SAND : Blocks.GRAVEL;
            if (h < 65) return depth < 3 ? Blocks.SAND : Blocks.SANDSTONE;
            return depth == 0 ? Blocks.GRASS_BLOCK : Blocks.DIRT;
        }
        if (y <= SEA_TOP) return Blocks.WATER;
        if (y == h + 1 && h >= RandomState.SNOW_LINE) return Blocks.SNOW;
        return Blocks.AIR;
    }

    // One candidate per 7x7 cell; the bushes of cells next to the chunk reach into it too.
    private void placeBushes(LevelChunkSection[] sections, int x0, int z0, int minY, RandomState random) {
        for (int gx = Math.floorDiv(x0 - 2, CELL); gx <= Math.floorDiv(x0 + 17, CELL); gx++)
            for (int gz = Math.floorDiv(z0 - 2, CELL); gz <= Math.floorDiv(z0 + 17, CELL); gz++) {
                long r = random.hash(6, gx, gz);
                int px = gx * CELL + (int) Math.floorMod(r, CELL), pz = gz * CELL + (int) Math.floorMod(r >> 8, CELL);
                int h = random.surfaceHeight(px, pz);
                ResourceKey<Biome> biome = random.biomeFor(h, px, pz);
                int chance = biome == Biomes.FOREST ? 70 : biome == Biomes.PLAINS ? 15 : biome == Biomes.SNOWY_SLOPES ? 25 : 0;
                if (Math.floorMod(r >> 16, 100) >= chance || h > 130) continue;
                Block leaves = biome == Biomes.SNOWY_SLOPES ? Blocks.SPRUCE_LEAVES : Blocks.BIRCH_LEAVES;
                for (int dy = 1; dy <= 3; dy++)
                    for (int dx = -1; dx <= 1; dx++)
                        for (int dz = -1; dz <= 1; dz++)
                            if (dy < 3 || dx == 0 || dz == 0) set(sections, px + dx - x0, h + dy, pz + dz - z0, minY, leaves, true);
            }
    }

    private static void set(LevelChunkSection[] sections, int x, int y, int z, int minY, Block block, boolean onlyIntoAir) {
        int s = (y - minY) >> 4;
        if (x < 0 || x > 15 || z < 0 || z > 15 || s < 0 || s >= sections.length) return;
        BlockState old = sections[s].getBlockState(x, y & 15, z);
        if (onlyIntoAir && !old.isAir() && !old.is(Blocks.SNOW)) return;
        sections[s].setBlockState(x, y & 15, z, block.defaultBlockState());
    }
}
