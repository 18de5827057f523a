// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.blaze3d.platform.NativeImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

/** Textures by location (minimal, written by the gpu area): a pack's texture file on first use, else a magenta and black 2x2 texture. */
public class TextureManager {
    private final Map<Identifier, AbstractTexture> textures = new HashMap<>();

    public void register(Identifier id, AbstractTexture texture) {
        AbstractTexture old = textures.put(id, texture);
        if (old != null && old != texture) old.close();
    }

    public AbstractTexture getTexture(Identifier id) {
        return textures.computeIfAbsent(id, k -> {
            // A texture file of the resource packs is read on first use, as the game loads one.
            var file = Minecraft.getInstance().getResourceManager().getResource(k);
            if (file.isPresent()) {
                try (InputStream in = file.get().open(); NativeImage image = NativeImage.read(in)) {
                    GpuTexture t = RenderSystem.getDevice().createTexture(k::toString, 5, GpuFormat.RGBA8_UNORM, image.getWidth(), image.getHeight(), 1, 1);
                    ByteBuffer px = ByteBuffer.allocate(image.getWidth() * image.getHeight() * 4).order(ByteOrder.nativeOrder());
                    px.asIntBuffer().put(image.getPixelsABGR());
                    RenderSystem.getDevice().createCommandEncoder().writeToTexture(t, px, 0, 0, 0, 0, image.getWidth(), image.getHeight());
                    return new AbstractTexture(t);
                } catch (IOException e) {
                    // An unreadable file draws as a missing texture.
                }
            }
            GpuTexture t = RenderSystem.getDevice().createTexture(() -> "missing: " + k, 5, GpuFormat.RGBA8_UNORM, 2, 2, 1, 1);
            ByteBuffer px = ByteBuffer.allocate(16).putInt(0xFF00FFFF).putInt(0x000000FF).putInt(0x000000FF).putInt(0xFF00FFFF).flip();
            RenderSystem.getDevice().createCommandEncoder().writeToTexture(t, px, 0, 0, 0, 0, 2, 2);
            return new AbstractTexture(t);
        });
    }
}
