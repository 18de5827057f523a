package dev.galnefen.client.mixin;

import dev.galnefen.client.DynamicLights;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lifts an entity's packed light coords by its dynamic light, so the light reaches
 * everything that reads the entity's packed light.
 *
 * <p>{@code require = 0}: a signature drift makes the mixin go dormant instead of
 * breaking startup.
 */
@Mixin(EntityRenderer.class)
public abstract class EntityRendererDynamicLightMixin {

    /**
     * Only replaces the return value when the lift changed it, leaving vanilla's result otherwise.
     */
    @Inject(method = "getPackedLightCoords", at = @At("RETURN"), cancellable = true, require = 0)
    private void galnefen$ownLight(final Entity entity,
            final float partialTicks, final CallbackInfoReturnable<Integer> cir) {
        final int packed = cir.getReturnValueI();
        final int lifted = DynamicLights.liftPacked(entity, packed);
        if (lifted != packed) {
            cir.setReturnValue(lifted);
        }
    }
}
