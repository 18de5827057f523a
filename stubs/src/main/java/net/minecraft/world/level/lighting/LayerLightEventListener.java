// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.chunk.DataLayer;

public interface LayerLightEventListener {
    DataLayer getDataLayerData(SectionPos pos);
    int getLightValue(BlockPos pos);
}
