package dev.galnefen.client.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.galnefen.client.GalneFenClient;
import dev.galnefen.client.gpu.GalneFenPipelines;
import dev.galnefen.client.gpu.NacreRenderer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.options.VideoSettingsScreen;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs: the video settings row and the settings screens (pages, Advanced, Reset, Apply). The pack renders
 * (-Dgalnefen.forceNonMac=true): it starts at a world's first frame and keeps running on the title screen.
 */
class SettingsScreensTest {
    @TempDir
    static Path dir;
    static Player player;

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("galnefen.forceNonMac", "true");
        System.setProperty("galnefen.tune.sunsetGain", "0.9");
        Files.writeString(dir.resolve("options.txt"), "renderDistance:2\n");  // short frames
        player = new Player(dir);
        player.act("join", "ticks 1", "leave");
    }

    @Test
    void theVideoSettingsRowOpensTheSettingsAndGreysTheOptionsThePackDraws() throws Exception {
        ensureRendering();
        toTitle();
        player.act("click Options...");
        assertNotNull(player.shown("Improved Transparency: OFF (inactive)"), String.join("\n", player.screen()));
        assertNotNull(player.shown("Entity Shadows: ON (inactive)"));
        assertNotNull(player.shown("Chunk Fade-in: 0.75 (inactive)"));
        assertTrue(player.shown("Hide Lightning Flashes").endsWith("OFF"));
        // The row the mod puts at the head of the list, by its place: the first button drawn.
        GuiGraphicsExtractor.Drawn row = player.mc.frame().drawn().stream().filter(d -> d.kind().equals("Button")).findFirst().orElseThrow();
        player.act("click " + row.text());
        assertInstanceOf(GalneFenOptionsScreen.class, player.mc.gui.screen());
        player.act("click Done");
        assertInstanceOf(VideoSettingsScreen.class, player.mc.gui.screen());
    }

    @Test
    void theCategoryAndAdvancedPagesShowTheirSettingsAndKeepPinnedKeysReadOnly() throws Exception {
        toSettings().scrollDown().act("click Sky & Clouds...");
        assertInstanceOf(GalneFenCategoryScreen.class, player.mc.gui.screen());
        assertNotNull(player.shown("Cloud coverage: 0.42"), String.join("\n", player.screen()));
        assertNotNull(player.shown("Sunset strength: 0.90 (set on the command line) (inactive)"));
        player.act("click Done").scrollDown().act("click Advanced...", "click search", "type sunset");
        assertNotNull(player.shown("sunsetGlow = [1]"), String.join("\n", player.screen()));
        assertNull(player.shown("adaptSpeed"));
        player.act("click sunsetGain =", "type 5", "click * sunsetGain");
        assertNotNull(player.shown("sunsetGain = [0.9]"));
        assertEquals(0.9f, GalneFenPipelines.tuneValue("sunsetGain"));
    }

    @Test
    void aNonNumberTypedIntoATuneFieldChangesNothing() throws Exception {
        toSettings().scrollDown().act("click Advanced...", "click search");
        while (!player.shown("search = [").contains("[]")) player.act("press 259");
        player.act("type cloudCoverage", "click cloudCoverage =", "type x");
        assertNotNull(player.shown("cloudCoverage = [0.42x]"), String.join("\n", player.screen()));
        assertEquals(0.42f, GalneFenPipelines.tuneValue("cloudCoverage"));
        assertFalse(SettingsAccess.pending());
    }

    @Test
    void aTuneOnlyApplySavesAndRecompilesOnlyTheChangedPipelinesInPlace() throws Exception {
        ensureRendering();
        toSettings().scrollDown().act("click Sky & Clouds...", "click Sun size");
        NacreRenderer renderer = GalneFenClient.renderer();
        int generation = GalneFenPipelines.generation();
        int logged = player.log().length();
        player.act("click Apply", "ticks 1");
        Matcher m = Pattern.compile("applied tunes in place \\(generation \\d+ -> \\d+\\): (\\d+) pipeline").matcher(player.log().substring(logged));
        assertTrue(m.find(), player.log().substring(logged));
        assertTrue(Integer.parseInt(m.group(1)) > 0 && Integer.parseInt(m.group(1)) < GalneFenPipelines.all().length, m.group());
        assertSame(renderer, GalneFenClient.renderer());
        assertEquals(generation + 1, GalneFenPipelines.generation());
        assertEquals(0.18f, saved().getAsJsonObject("tune").get("sunSize").getAsFloat(), 1e-6f);
    }

    @Test
    void switchingThePackOffAndOnRebuildsTheRenderer() throws Exception {
        ensureRendering();
        NacreRenderer renderer = GalneFenClient.renderer();
        String toggle = GalneFenSettings.byKey("enabled").label();  // the pack's own switch, by the label the mod gives it
        toSettings().act("click " + toggle + ": ON", "click Apply", "ticks 1");
        assertFalse(GalneFenClient.isActive());
        assertFalse(saved().get("enabled").getAsBoolean());
        player.act("click " + toggle + ": OFF", "click Done", "join", "ticks 1", "leave");
        assertTrue(GalneFenClient.isActive());
        assertNotSame(renderer, GalneFenClient.renderer());
    }

    @Test
    void packFeatureSwitchesReloadTheResourcePacksAndOtherSwitchesNeedARestart() throws Exception {
        ensureRendering();
        toSettings().scrollDown().act("click Textures & Details...", "click Pack connected textures: ON");
        int reloads = count("after a resource reload");
        player.act("click Apply", "ticks 1");
        assertEquals(reloads + 1, count("after a resource reload"));
        assertEquals("false", System.getProperty("galnefen.ctm"));
        player.act("click Done").scrollDown().act("click Lighting & Shadows...", "click Shadow resolution", "click Done");
        assertEquals("2048", System.getProperty("galnefen.shadowAtlas"));
        assertNotNull(player.shown("A restart-only setting changed"), String.join("\n", player.screen()));
    }

    @Test
    void resetToDefaultsPutsEverySettingBackAndApplySavesIt() throws Exception {
        toSettings().act("click Show FPS: OFF", "click Quality");
        assertNotNull(player.shown("Show FPS: ON"));
        player.act("click Reset to defaults");
        assertNotNull(player.shown("Show FPS: OFF"));
        assertNotNull(player.shown("Quality: Ultra"), String.join("\n", player.screen()));
        player.act("click Done");
        JsonObject saved = saved();
        assertFalse(saved.get("showFps").getAsBoolean());
        assertEquals("ultra", saved.get("profile").getAsString());
        assertEquals(0, saved.getAsJsonObject("tune").size(), saved.toString());
    }

    @Test
    void theFirstOpenChecksTheSettingsAgainstTheirSourcesOnce() throws Exception {
        toSettings();
        toSettings();
        assertEquals(1, count("curated settings agree with their sources"), player.log());
        assertEquals(0, count("DRIFT"));
    }

    private static int count(String text) {
        return player.log().split(Pattern.quote(text), -1).length - 1;
    }

    private static JsonObject saved() throws Exception {
        return JsonParser.parseString(Files.readString(dir.resolve("config/galnefen.json"))).getAsJsonObject();
    }

    /** The pack renders again if an earlier switch or reload stopped it: it starts at a world's first frame. */
    private static void ensureRendering() throws Exception {
        if (!GalneFenClient.isActive()) player.act("join", "ticks 1", "leave");
        assertTrue(GalneFenClient.isActive());
    }

    private static void toTitle() throws Exception {
        while (!(player.mc.gui.screen() instanceof TitleScreen)) player.act("press 256");
    }

    private static Player toSettings() throws Exception {
        toTitle();
        return player.openSettingsFromTitle();
    }
}
