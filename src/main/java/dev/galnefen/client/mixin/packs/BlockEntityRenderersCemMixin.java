package dev.galnefen.client.mixin.packs;

import com.google.common.collect.ImmutableMap;

import dev.galnefen.client.packs.cem.CemNames;

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.entity.BlockEntityType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Publishes the block entity type's registry path through {@link CemNames#CURRENT_BLOCK_ENTITY}
 * while the per-type renderer is being created in {@code BlockEntityRenderers#createEntityRenderers},
 * so models baked during that call can be matched to their block entity type.
 */
@Mixin(BlockEntityRenderers.class)
public abstract class BlockEntityRenderersCemMixin {

    /**
     * Targets a synthetic lambda name, so require = 0 lets the mixin load even if no such method
     * exists; then no type path is published.
     */
    @Inject(method = "lambda$createEntityRenderers$0", at = @At("HEAD"), require = 0)
    private static void galnefen$begin(ImmutableMap.Builder<?, ?> builder, BlockEntityRendererProvider.Context ctx, BlockEntityType<?> type, BlockEntityRendererProvider<?, ?> provider, CallbackInfo ci) {
        final Identifier key = BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(type);
        // An unregistered type publishes null rather than a stale path, so lookups during this
        // bake see "no type".
        CemNames.CURRENT_BLOCK_ENTITY.set(key != null ? key.getPath() : null);
    }

    @Inject(method = "lambda$createEntityRenderers$0", at = @At("RETURN"), require = 0)
    private static void galnefen$end(ImmutableMap.Builder<?, ?> builder, BlockEntityRendererProvider.Context ctx, BlockEntityType<?> type, BlockEntityRendererProvider<?, ?> provider, CallbackInfo ci) {
        // Cleared on every normal return so a later bake on this thread is not attributed to this
        // type; an exception skips this step.
        CemNames.CURRENT_BLOCK_ENTITY.remove();
    }

}
