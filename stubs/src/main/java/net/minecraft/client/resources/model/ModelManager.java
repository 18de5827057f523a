// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.client.resources.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.model.loading.v1.ModelLoadingPlugin;
import net.fabricmc.fabric.api.client.model.loading.v1.ModelModifier;
import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.block.BlockStateModelSet;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.data.AtlasIds;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Bakes a model for every block state against the block atlas (runs after the atlas reloads),
 * passes each through the registered model loading plugins' after-bake modifiers, and reloads
 * the entity model set.
 */
public class ModelManager implements ResourceManagerReloadListener {
    private final AtlasManager atlases;
    private BlockStateModelSet blockStateModelSet;
    private EntityModelSet entityModels;

    public ModelManager(AtlasManager atlases) {
        this.atlases = atlases;
        this.blockStateModelSet = new BlockStateModelSet(Map.of(), CubeModel.missing(atlases.getAtlasOrThrow(AtlasIds.BLOCKS)));
    }

    public BlockStateModelSet getBlockStateModelSet() {
        return blockStateModelSet;
    }

    /** The entity model set of the last reload (null before the first). */
    public EntityModelSet entityModels() {
        return entityModels;
    }

    @Override
    public void onResourceManagerReload(ResourceManager resourceManager) {
        TextureAtlas atlas = atlases.getAtlasOrThrow(AtlasIds.BLOCKS);
        Event<ModelModifier.AfterBakeBlock> afterBake = new Event<>(listeners -> (model, context) -> {
            for (ModelModifier.AfterBakeBlock l : listeners) model = l.modifyModelAfterBake(model, context);
            return model;
        });
        for (ModelLoadingPlugin plugin : ModelLoadingPlugin.REGISTERED) plugin.initialize(() -> afterBake);
        Map<BlockState, BlockStateModel> models = new HashMap<>();
        for (Block block : BuiltInRegistries.BLOCK) {
            if (block.defaultBlockState().isAir()) continue;
            BlockStateModel baked = CubeModel.bake(resourceManager, atlas, BuiltInRegistries.BLOCK.getKey(block));
            for (BlockState state : block.getStateDefinition().getPossibleStates()) {
                models.put(state, afterBake.invoker().modifyModelAfterBake(baked, () -> state));
            }
        }
        blockStateModelSet = new BlockStateModelSet(models, CubeModel.missing(atlas));
        entityModels = EntityModelSet.vanilla();
    }
}
