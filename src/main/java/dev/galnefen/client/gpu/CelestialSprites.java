package dev.galnefen.client.gpu;

import com.mojang.renderpearl.api.textures.GpuTextureView;

import dev.galnefen.client.GalneFenClient;
import dev.galnefen.client.uniform.FrameUniforms;

import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.data.AtlasIds;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.MoonPhase;

/**
 * The atlas rectangles of the sun ({@code sun}) and the current moon phase ({@code moon/<phase>}) in the
 * {@link net.minecraft.data.AtlasIds#CELESTIALS celestials atlas}, copied into the frame's {@code celestialSun} and
 * {@code celestialMoon} slots.
 *
 * <p>A sprite's region is read from the stitched atlas ({@link TextureAtlasSprite#getU0() getU0()}/
 * {@link TextureAtlasSprite#getV0() getV0()}/{@link TextureAtlasSprite#getU1() getU1()}/
 * {@link TextureAtlasSprite#getV1() getV1()}), never assumed from its resource.
 */
public final class CelestialSprites {

    private CelestialSprites() {
    }

    /** The atlas the current rectangles were read from; a new one means fresh rectangles. */
    private static TextureAtlas atlas;

    /** The moon phase the rectangles were read for. */
    private static MoonPhase lastPhase;

    /** The sun and moon sprites the rectangles were read from; a new identity triggers a fresh read. */
    private static TextureAtlasSprite lastSun;
    private static TextureAtlasSprite lastMoon;

    /**
     * Whether the sprite identities take part in the change check; {@code galnefen.celestialSpriteKey=false}
     * turns it off.
     */
    private static final boolean SPRITE_KEY =
            !"false".equals(System.getProperty("galnefen.celestialSpriteKey"));

    /** Whether a missing atlas has been logged — warn once, then stay quiet. */
    private static boolean warned;

    /** Scratch for the sun's rectangle, {@code {u0, v0, u1, v1}}. */
    private static final float[] SUN = {0f, 0f, 0f, 0f};

    /** Scratch for the current moon phase's rectangle, same layout as {@link #SUN}. */
    private static final float[] MOON = {0f, 0f, 0f, 0f};

    /** The celestials atlas's texture view, or {@code null} while no atlas has been resolved. */
    public static GpuTextureView view() {
        return atlas != null ? atlas.getTextureView() : null;
    }

    /**
     * Refresh the celestial rectangles from the live atlas and copy them into {@code frame}. Both rectangles are
     * cleared when the atlas is missing.
     */
    public static void update(final Minecraft minecraft, final FrameUniforms.Frame frame, final MoonPhase lastPhase) {
        // The rectangles are only re-read when the atlas, the moon phase or a sprite identity changes.
        TextureAtlas current;
        try {
            current = minecraft.getAtlasManager().getAtlasOrThrow(AtlasIds.CELESTIALS);
        } catch (final RuntimeException missingAtlas) {
            if (!warned) {
                warned = true;
                GalneFenClient.LOG.warn("celestial: atlas not found ({}); the sky draws no sun or moon",
                        missingAtlas.toString());
            }
            current = null;
        }
        // With no atlas the frame gets zeroed rectangles and the view reports null until an atlas
        // resolves again.
        if (current == null) {
            atlas = null;
            Arrays.fill(frame.celestialSun, 0f);
            Arrays.fill(frame.celestialMoon, 0f);
            return;
        }
        // A null phase is read as the full moon, so a world without a phase still gets a moon
        // rectangle.
        final MoonPhase phase = lastPhase != null ? lastPhase : MoonPhase.FULL_MOON;
        final TextureAtlasSprite sunSprite =
                SPRITE_KEY ? current.getSprite(Identifier.withDefaultNamespace("sun")) : null;
        final TextureAtlasSprite moonSprite = SPRITE_KEY
                        ? current.getSprite(Identifier.withDefaultNamespace("moon/" + phase.getSerializedName()))
                        : null;
        // With the sprite key off both sprites stay null, so only a new atlas or a new phase
        // triggers a fresh read.
        if (current != atlas || lastPhase != CelestialSprites.lastPhase || sunSprite != CelestialSprites.lastSun
                || moonSprite != CelestialSprites.lastMoon) {
            lastSun = sunSprite;
            lastMoon = moonSprite;
            rect(current, "sun", SUN);
            rect(
                    current,
                    "moon/" + (lastPhase != null ? lastPhase : MoonPhase.FULL_MOON).getSerializedName(),
                    MOON);
            // Only a new atlas is logged; phase changes refresh quietly each cycle.
            if (current != atlas) {
                GalneFenClient.LOG.info("celestial: sun {} moon {}", Arrays.toString(SUN), Arrays.toString(MOON));
            }
            atlas = current;
            // The raw argument is stored, not the defaulted phase, so a null phase keeps matching
            // a null from the last call.
            CelestialSprites.lastPhase = lastPhase;
        }
        // The rectangles are copied every frame, including frames that read nothing, so the frame
        // slots always hold the cached values.
        System.arraycopy(SUN, 0, frame.celestialSun, 0, 4);
        System.arraycopy(MOON, 0, frame.celestialMoon, 0, 4);
    }

    /**
     * Write {@code name}'s frame rectangle from the stitched atlas. A miss clears only that rectangle and is logged.
     */
    private static void rect(final TextureAtlas atlas, final String name, final float[] out) {
        // The rectangle is zeroed first, so a miss leaves no stale values from an earlier atlas.
        Arrays.fill(out, 0f);
        final TextureAtlasSprite sprite = atlas.getSprite(Identifier.withDefaultNamespace(name));
        // An atlas missing an entry returns its missing-texture sprite rather than null. Its name is not the one
        // asked for, so treat it as the miss it is instead of drawing it.
        if (sprite != null && sprite.contents().name().getPath().equals(name)) {
            out[0] = sprite.getU0();
            out[1] = sprite.getV0();
            out[2] = sprite.getU1();
            out[3] = sprite.getV1();
        } else {
            GalneFenClient.LOG.warn("celestial: sprite '{}' not in the atlas", name);
        }
    }
}
