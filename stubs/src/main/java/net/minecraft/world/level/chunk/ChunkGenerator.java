// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;

public abstract class ChunkGenerator {
    private final BiomeSource biomeSource = new BiomeSource();

    public BiomeSource getBiomeSource() { return biomeSource; }
    public abstract int getSeaLevel();
    public abstract int getBaseHeight(int x, int z, Heightmap.Types type, Level level, RandomState random);

    // Fills a chunk's sections, the lowest at section minSectionY.
    public abstract LevelChunkSection[] generate(ChunkPos pos, int minSectionY, int sectionCount, PalettedContainerFactory factory, RandomState random);
}
