// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.world.level.chunk;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    private final PalettedContainer<BlockState> states;
    private final PalettedContainer<Holder<Biome>> biomes;
    private int nonEmptyBlockCount;

    public LevelChunkSection(PalettedContainer<BlockState> states, PalettedContainer<Holder<Biome>> biomes) {
        this.states = states;
        this.biomes = biomes;
        this.nonEmptyBlockCount = states.count(s -> !s.isAir());
    }

    public BlockState getBlockState(int x, int y, int z) { return states.get(x, y, z); }

    public BlockState setBlockState(int x, int y, int z, BlockState state) {
        BlockState old = states.getAndSet(x, y, z, state);
        if (old.isAir() != state.isAir()) nonEmptyBlockCount += state.isAir() ? -1 : 1;
        return old;
    }

    public Holder<Biome> getNoiseBiome(int x, int y, int z) { return biomes.get(x, y, z); }

    public boolean hasOnlyAir() { return nonEmptyBlockCount == 0; }
    public PalettedContainer<BlockState> getStates() { return states; }
    public PalettedContainer<Holder<Biome>> getBiomes() { return biomes; }
    public LevelChunkSection copy() { return new LevelChunkSection(states.copy(), biomes.copy()); }
}
