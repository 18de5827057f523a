// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.device.GpuDevice;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.renderer.v1.sprite.SpriteFinder;
import net.minecraft.client.resources.metadata.animation.FrameSize;
import net.minecraft.resources.Identifier;

/**
 * An atlas stitched from sprite contents (shelf packing, power-of-two size). It keeps its sprites
 * by name and, once the device exists, holds the stitched pixels in a texture.
 */
public class TextureAtlas extends AbstractTexture {
    public static final Identifier LOCATION_BLOCKS = Identifier.withDefaultNamespace("textures/atlas/blocks.png");
    public static final Identifier MISSING = Identifier.withDefaultNamespace("missingno");
    private final Identifier location;
    private Map<Identifier, TextureAtlasSprite> sprites = Map.of();
    private TextureAtlasSprite missing;
    private int width;
    private int height;

    public TextureAtlas(Identifier location) {
        this.location = location;
        upload(List.of());
    }

    public Identifier location() {
        return location;
    }

    /** Stitches the given sprites (and the missing-texture sprite) into a new layout. */
    public void upload(List<SpriteContents> contents) {
        List<SpriteContents> all = new ArrayList<>(contents);
        all.removeIf(c -> c.name().equals(MISSING));
        all.add(missingContents());
        all.sort(Comparator.comparingInt(SpriteContents::height).reversed().thenComparing(c -> c.name().toString()));
        long area = 0;
        int widest = 1;
        for (SpriteContents c : all) {
            area += (long) c.width() * c.height();
            widest = Math.max(widest, c.width());
        }
        // No maximum atlas size is checked here, while the game's stitcher fails when the sprites
        // do not fit within the largest texture size the device allows.
        int w = Integer.highestOneBit(Math.max(widest, (int) Math.ceil(Math.sqrt(area))) * 2 - 1);
        int[][] at = new int[all.size()][];
        int x = 0, y = 0, row = 0;
        for (int i = 0; i < all.size(); i++) {
            SpriteContents c = all.get(i);
            if (x + c.width() > w) {
                x = 0;
                y += row;
                row = 0;
            }
            at[i] = new int[] {x, y};
            x += c.width();
            row = Math.max(row, c.height());
        }
        int h = Integer.highestOneBit(Math.max(1, y + row) * 2 - 1);
        Map<Identifier, TextureAtlasSprite> placed = new LinkedHashMap<>();
        for (int i = 0; i < all.size(); i++) {
            placed.put(all.get(i).name(), new TextureAtlasSprite(location, all.get(i), w, h, at[i][0], at[i][1]));
        }
        width = w;
        height = h;
        sprites = placed;
        missing = placed.get(MISSING);
        uploadPixels();
    }

    private void uploadPixels() {
        GpuDevice device = RenderSystem.tryGetDevice();
        if (device == null) return;
        NativeImage image = new NativeImage(width, height, true);
        for (TextureAtlasSprite s : sprites.values()) {
            NativeImage src = s.contents().image();
            for (int y = 0; y < s.contents().height(); y++) {
                for (int x = 0; x < s.contents().width(); x++) image.setPixel(s.getX() + x, s.getY() + y, src.getPixel(x, y));
            }
        }
        close();
        texture = device.createTexture(location::toString, 5, GpuFormat.RGBA8_UNORM, width, height, 1, 1);
        textureView = device.createTextureView(texture);
        device.createCommandEncoder().writeToTexture(texture, image);
    }

    /** The named sprite, or the missing-texture sprite when the atlas has none by that name. */
    public TextureAtlasSprite getSprite(Identifier id) {
        return sprites.getOrDefault(id, missing);
    }

    public TextureAtlasSprite missingSprite() {
        return missing;
    }

    /** Finds the sprite under a quad's UV centre. */
    public SpriteFinder spriteFinder() {
        Map<Identifier, TextureAtlasSprite> current = sprites;
        return quad -> {
            float u = 0, v = 0;
            for (int i = 0; i < 4; i++) {
                u += quad.u(i) / 4;
                v += quad.v(i) / 4;
            }
            for (TextureAtlasSprite s : current.values()) {
                if (u >= s.getU0() && u <= s.getU1() && v >= s.getV0() && v <= s.getV1()) return s;
            }
            return null;
        };
    }

    private static SpriteContents missingContents() {
        NativeImage image = new NativeImage(16, 16, false);
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 16; x++) image.setPixel(x, y, (x < 8) == (y < 8) ? 0xFFF800F8 : 0xFF000000);
        }
        return new SpriteContents(MISSING, new FrameSize(16, 16), image);
    }
}
