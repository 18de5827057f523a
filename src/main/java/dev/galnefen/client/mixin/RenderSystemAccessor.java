/*
 * Exposes RenderSystem's private static currentPipelineCache; Mixin replaces the body, so the
 * AssertionError only runs if the accessor is not applied.
 */
package dev.galnefen.client.mixin;

import com.mojang.blaze3d.pipeline.PipelineCache;
import com.mojang.blaze3d.systems.RenderSystem;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(RenderSystem.class)
public interface RenderSystemAccessor {
    @Accessor("currentPipelineCache")
    static PipelineCache galnefen$currentPipelineCache() {
        throw new AssertionError();
    }
}
