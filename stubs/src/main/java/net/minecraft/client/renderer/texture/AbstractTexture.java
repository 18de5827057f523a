// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

/** A texture on the device with its view (minimal, written by the gpu area for the level renderer). */
public class AbstractTexture implements AutoCloseable {
    protected GpuTexture texture;
    protected GpuTextureView textureView;

    protected AbstractTexture() {}

    public AbstractTexture(GpuTexture texture) {
        this.texture = texture;
        this.textureView = RenderSystem.getDevice().createTextureView(texture);
    }

    public GpuTexture getTexture() { return texture; }

    public GpuTextureView getTextureView() { return textureView; }

    @Override
    public void close() {
        if (textureView != null) textureView.close();
        if (texture != null) texture.close();
    }
}
