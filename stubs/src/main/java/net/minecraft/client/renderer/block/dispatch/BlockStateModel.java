// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.client.renderer.block.dispatch;

import java.util.List;

import net.fabricmc.fabric.api.client.renderer.v1.model.FabricBlockStateModel;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.util.RandomSource;

public interface BlockStateModel extends FabricBlockStateModel {
    void collectParts(RandomSource random, List<BlockStateModelPart> parts);

    Material.Baked particleMaterial();

    /** Bits of {@link #FLAG_TRANSLUCENT}/{@link #FLAG_CUTOUT} for the materials the model uses. */
    int materialFlags();

    int FLAG_TRANSLUCENT = 1;
    int FLAG_CUTOUT = 2;
}
