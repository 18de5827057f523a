/*
 * Writes sky layer properties and images into a pack, starts a client on it, then calls
 * CustomSky.update for chosen times and weather and reads the per-layer arrays it fills. The at
 * helper turns those arrays into text, giving the weight, blend mode and atlas slot of each active
 * layer. Ticks map to clock time at 1000 per hour with 0 at 6:00, so 6000 is noon, 12500 is 18:30
 * and 18000 is midnight, matching the test messages.
 */
package dev.galnefen.client.packs.sky;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.renderpearl.api.textures.GpuTexture;

import dev.galnefen.client.packs.TestPack;

import java.nio.ByteBuffer;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CustomSkyTest {
    /**
     * The folder inside the pack where the sky files go.
     */
    private static final String SKY = "optifine/sky/world0/";

    @TempDir
    Path dir;

    /** The active layers' weights and blend modes for a time of day, rain and thunder. */
    private static String at(long time, float rain, float thunder) {
        // Four floats per layer, so 32 leave room for eight layers.
        float[] weights = new float[32], axes = new float[32];
        CustomSky.update(time, 0, rain, thunder, weights, axes);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < CustomSky.activeCount(); i++) {
            // For layer i, weights holds the weight at i*4 and the blend mode's ordinal at i*4+1,
            // and axes holds the atlas slot at i*4+3.
            out.append(weights[i * 4]).append(' ').append(CustomSky.Blend.values()[(int) weights[i * 4 + 1]])
                    .append(" slot ").append((int) axes[i * 4 + 3]).append(' ');
        }
        return out.toString().strip();
    }

    @Test
    void packLayersLoadIntoTheAtlasAndWeighByTimeAndWeather() throws Exception {
        Path pack = dir.resolve("pack");
        TestPack.write(pack, SKY + "sky1.properties", "source=./night.png\nstartFadeIn=18:00\nendFadeIn=19:00\nendFadeOut=6:00\ntransition=0\n");
        TestPack.write(pack, SKY + "sky2.properties", "source=./clouds.png\nweather=rain thunder\nblend=multiply\ntransition=0\n");
        TestPack.png(pack, SKY + "night.png", 6, 4, 0xFF102030);
        TestPack.png(pack, SKY + "clouds.png", 3, 2, 0x80FFFFFF);
        TestPack.client(pack);

        assertEquals("1.0 ADD slot 0", at(18000, 0, 0), "midnight, clear: the night layer");
        // At noon the night layer is outside its window, and with rain at 1 only the weather-bound
        // cloud layer is active, in slot 1.
        assertEquals("1.0 MULTIPLY slot 1", at(6000, 1, 0.5f), "noon in a thunderstorm: the cloud layer");
        assertEquals(2, CustomSky.count());
        GpuTexture atlas = CustomSky.view().texture();
        // The two layers sit side by side, so the atlas is two layers wide and one layer high.
        assertEquals(CustomSky.LAYER_W * 2, atlas.getWidth(0));
        assertEquals(CustomSky.LAYER_H, atlas.getHeight(0));
        ByteBuffer bytes = atlas.bytes(0);
        assertEquals(0xFF302010, bytes.getInt(atlas.offset(0, 0, 10, 10)) , "night in the left half (RGBA bytes)");
        // Read at x LAYER_W+10 on the last row, inside the second layer's half.
        assertEquals(0x80FFFFFF, bytes.getInt(atlas.offset(0, 0, CustomSky.LAYER_W + 10, CustomSky.LAYER_H - 1)), "clouds in the right half");
    }

    @Test
    void layersFadeOverTheDayWithTheirBlendModes() throws Exception {
        Path pack = dir.resolve("pack");
        TestPack.png(pack, SKY + "sky.png", 3, 2, 0xFF000000);
        TestPack.write(pack, SKY + "sky1.properties",
                "source=./sky.png\nstartFadeIn=18:00\nendFadeIn=19:00\nstartFadeOut=5:00\nendFadeOut=6:00\nblend=screen\ntransition=0\n");
        // Across midnight, with the fade-out start inferred (two hours before its end, as long as the fade-in).
        TestPack.write(pack, SKY + "sky2.properties", "source=./sky.png\nstartFadeIn=23:00\nendFadeIn=1:00\nendFadeOut=4:00\nblend=BURN\ntransition=0\n");
        // Times that do not make one day: the layer is skipped.
        TestPack.write(pack, SKY + "sky3.properties", "source=./sky.png\nstartFadeIn=6:00\nendFadeIn=7:00\nstartFadeOut=8:00\nendFadeOut=7:30\n");
        TestPack.client(pack);

        // 18:30 is halfway through sky1's fade-in from 18:00 to 19:00.
        assertEquals("0.5 SCREEN slot 0", at(12500, 0, 0), "18:30");
        // At 0:00 sky1 is fully in, and sky2 is halfway through its fade-in from 23:00 to 1:00,
        // which crosses midnight.
        assertEquals("1.0 SCREEN slot 0 0.5 BURN slot 0", at(18000, 0, 0), "0:00");
        // 2:30 is a quarter into sky2's fade-out from the inferred 2:00 to 4:00, which leaves
        // 0.75.
        assertEquals("1.0 SCREEN slot 0 0.75 BURN slot 0", at(20500, 0, 0), "2:30");
        // 5:30 is halfway through sky1's fade-out from 5:00 to 6:00; sky2 ended at 4:00.
        assertEquals("0.5 SCREEN slot 0", at(23500, 0, 0), "5:30");
        assertEquals("", at(6000, 0, 0), "noon");
        // sky3 was skipped, so two layers are loaded.
        assertEquals(2, CustomSky.count());
    }
}
