/*
 * Generates getters and setters for RenderTarget's colour and depth textures and their views. Each
 * setter assigns only its own field, so replacing a texture leaves its view unchanged until that
 * view's setter is called too.
 */
package dev.galnefen.client.mixin;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(RenderTarget.class)
public interface RenderTargetAccessor {
    @Accessor("colorTexture")
    GpuTexture galnefen$colorTexture();

    @Accessor("colorTexture")
    void galnefen$setColorTexture(GpuTexture texture);

    @Accessor("colorTextureView")
    GpuTextureView galnefen$colorTextureView();

    @Accessor("colorTextureView")
    void galnefen$setColorTextureView(GpuTextureView view);

    @Accessor("depthTexture")
    GpuTexture galnefen$depthTexture();

    @Accessor("depthTexture")
    void galnefen$setDepthTexture(GpuTexture texture);

    @Accessor("depthTextureView")
    GpuTextureView galnefen$depthTextureView();

    @Accessor("depthTextureView")
    void galnefen$setDepthTextureView(GpuTextureView view);
}
