package dev.galnefen.client.mixin.packs;

import dev.galnefen.client.packs.cem.CemRuntime;
import dev.galnefen.client.packs.entity.EmissiveTextures;
import dev.galnefen.client.packs.entity.RandomTextures;
import dev.galnefen.client.packs.sky.CustomSky;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.server.packs.resources.ResourceManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Resets the per-reload registries on (re)load and customises every baked layer. */
@Mixin(EntityModelSet.class)
public abstract class EntityModelSetCemMixin {

    @Inject(method = "<init>", at = @At("TAIL"), require = 0)
    private void galnefen$reload(Map<?, ?> roots, CallbackInfo ci) {
        // Runs after the constructor finishes, so the runtime is reset before any layer of the new
        // set is baked.
        CemRuntime.onReload();
        // Random, emissive and sky textures are also re-read from the reloaded resources.
        final ResourceManager rm = Minecraft.getInstance().getResourceManager();
        // Reloads use the client's current resource manager, not anything passed to the
        // constructor.
        RandomTextures.invalidate(rm);
        EmissiveTextures.invalidate(rm);
        CustomSky.invalidate(rm);
    }

    /** Hands every freshly baked layer to the CEM runtime for customisation. */
    @Inject(method = "bakeLayer", at = @At("RETURN"), require = 0)
    private void galnefen$customise(ModelLayerLocation layer, CallbackInfoReturnable<ModelPart> cir) {
        // The return value may be replaced or mutated by the runtime; it is the same part the
        // caller receives.
        CemRuntime.onBake(layer, cir.getReturnValue());
    }

}
