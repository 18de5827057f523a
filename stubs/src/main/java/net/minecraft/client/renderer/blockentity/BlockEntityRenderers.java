// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.client.renderer.blockentity;

import com.google.common.collect.ImmutableMap;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.level.block.entity.BlockEntityType;

/** The renderer providers by block entity type. */
public final class BlockEntityRenderers {
    private static final Map<BlockEntityType<?>, BlockEntityRendererProvider<?, ?>> PROVIDERS = new LinkedHashMap<>();

    static {
        PROVIDERS.put(BlockEntityType.CHEST, ChestRenderer::new);
    }

    private BlockEntityRenderers() {
    }

    /** Creates each type's renderer (javac names the per-type lambda {@code lambda$createEntityRenderers$0}). */
    public static Map<BlockEntityType<?>, BlockEntityRenderer<?, ?>> createEntityRenderers(BlockEntityRendererProvider.Context context) {
        ImmutableMap.Builder<BlockEntityType<?>, BlockEntityRenderer<?, ?>> builder = ImmutableMap.builder();
        // Provider failures escape unwrapped; the game rethrows naming the type.
        PROVIDERS.forEach((type, provider) -> builder.put(type, provider.create(context)));
        return builder.build();
    }
}
