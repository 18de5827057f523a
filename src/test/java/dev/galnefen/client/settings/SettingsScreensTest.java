/*
 * Tests the settings screens against one shared client: the pack is pinned to a sunsetGain tune of
 * 0.9 through a system property, and the client joins and leaves a world once so it waits on the
 * title screen with the pack rendering. Each test walks there with toTitle or toSettings, because
 * an earlier test may leave any screen open. Results are read in three places: the drawn lines,
 * config/galnefen.json as saved(), and the client log as counted by count(). ensureRendering joins
 * a world again when an earlier test switched the pack off or reloaded it.
 */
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
import dev.galnefen.client.InWorld;
import dev.galnefen.client.gpu.GalneFenPipelines;
import dev.galnefen.client.gpu.NacreRenderer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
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
    static Minecraft mc;

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("galnefen.forceNonMac", "true");
        // The Advanced test expects this value to stay at 0.9 after typing into its field, so a
        // key set this way is read-only there.
        System.setProperty("galnefen.tune.sunsetGain", "0.9");
        Files.writeString(dir.resolve("options.txt"), "renderDistance:2\n");  // short frames
        mc = InWorld.launch(dir);
        // The pack starts at a world's first frame, so a join, one tick and a leave leave it
        // running on the title screen.
        InWorld.act(mc, "join", "ticks 1", "leave");
    }

    @Test
    void theVideoSettingsRowOpensTheSettingsAndGreysTheOptionsThePackDraws() throws Exception {
        ensureRendering();
        toTitle();
        InWorld.act(mc, "click Options...");
        // The options the pack draws itself are marked "(inactive)". Hide Lightning Flashes is
        // not, so its label must end with its value.
        assertNotNull(InWorld.shown(mc, "Improved Transparency: OFF (inactive)"), String.join("\n", InWorld.screen(mc)));
        assertNotNull(InWorld.shown(mc, "Entity Shadows: ON (inactive)"));
        assertNotNull(InWorld.shown(mc, "Chunk Fade-in: 0.75 (inactive)"));
        assertTrue(InWorld.shown(mc, "Hide Lightning Flashes").endsWith("OFF"));
        // The row the mod puts at the head of the list, by its place: the first button drawn.
        GuiGraphicsExtractor.Drawn row = mc.frame().drawn().stream().filter(d -> d.kind().equals("Button")).findFirst().orElseThrow();
        InWorld.act(mc, "click " + row.text());
        assertInstanceOf(GalneFenOptionsScreen.class, mc.gui.screen());
        InWorld.act(mc, "click Done");
        // Done returns to the video settings screen the row was opened from.
        assertInstanceOf(VideoSettingsScreen.class, mc.gui.screen());
    }

    @Test
    void theCategoryAndAdvancedPagesShowTheirSettingsAndKeepPinnedKeysReadOnly() throws Exception {
        InWorld.scrollDown(toSettings(), "click Sky & Clouds...");
        assertInstanceOf(GalneFenCategoryScreen.class, mc.gui.screen());
        // 0.42 is the starting coverage, and the non-number test below also expects it.
        assertNotNull(InWorld.shown(mc, "Cloud coverage: 0.42"), String.join("\n", InWorld.screen(mc)));
        InWorld.act(mc, "click Done");
        // The search field filters the Advanced list, so "sunset" hides unrelated keys such as
        // adaptSpeed.
        InWorld.scrollDown(mc, "click Advanced...", "click search", "type sunset");
        assertNotNull(InWorld.shown(mc, "sunsetGlow = [1]"), String.join("\n", InWorld.screen(mc)));
        assertNull(InWorld.shown(mc, "adaptSpeed"));
        // Typing 5 into the pinned field leaves both the field and the tune value at 0.9, as set
        // by the property at startup.
        InWorld.act(mc, "click sunsetGain =", "type 5", "click * sunsetGain");
        assertNotNull(InWorld.shown(mc, "sunsetGain = [0.9]"));
        assertEquals(0.9f, GalneFenPipelines.tuneValue("sunsetGain"));
    }

    @Test
    void aNonNumberTypedIntoATuneFieldChangesNothing() throws Exception {
        InWorld.scrollDown(toSettings(), "click Advanced...", "click search");
        while (!InWorld.shown(mc, "search = [").contains("[]")) InWorld.act(mc, "press 259");
        InWorld.act(mc, "type cloudCoverage", "click cloudCoverage =", "type x");
        // The field keeps the raw text 0.42x, while the tune stays at 0.42 and no change is
        // pending.
        assertNotNull(InWorld.shown(mc, "cloudCoverage = [0.42x]"), String.join("\n", InWorld.screen(mc)));
        assertEquals(0.42f, GalneFenPipelines.tuneValue("cloudCoverage"));
        assertFalse(SettingsAccess.pending());
    }

    @Test
    void aTuneOnlyApplySavesAndRecompilesOnlyTheChangedPipelinesInPlace() throws Exception {
        ensureRendering();
        InWorld.scrollDown(toSettings(), "click Sky & Clouds...", "click Sun size");
        NacreRenderer renderer = GalneFenClient.renderer();
        int generation = GalneFenPipelines.generation();
        // Marks the log's length, so only what Apply logs is searched below.
        int logged = InWorld.log().length();
        InWorld.act(mc, "click Apply", "ticks 1");
        Matcher m = Pattern.compile("applied tunes in place \\(generation \\d+ -> \\d+\\): (\\d+) pipeline").matcher(InWorld.log().substring(logged));
        assertTrue(m.find(), InWorld.log().substring(logged));
        // The count must lie between 0 and the total number of pipelines: some pipelines
        // recompiled, but not all of them.
        assertTrue(Integer.parseInt(m.group(1)) > 0 && Integer.parseInt(m.group(1)) < GalneFenPipelines.all().length, m.group());
        // Applied in place, the renderer instance is kept and the generation rises by exactly 1.
        assertSame(renderer, GalneFenClient.renderer());
        assertEquals(generation + 1, GalneFenPipelines.generation());
        assertEquals(0.18f, saved().getAsJsonObject("tune").get("sunSize").getAsFloat(), 1e-6f);
    }

    @Test
    void switchingThePackOffAndOnRebuildsTheRenderer() throws Exception {
        ensureRendering();
        NacreRenderer renderer = GalneFenClient.renderer();
        // Looks the label up from the settings so that a renamed label does not break the click.
        String toggle = GalneFenSettings.byKey("enabled").label();  // the pack's own switch, by the label the mod gives it
        InWorld.act(toSettings(), "click " + toggle + ": ON", "click Apply", "ticks 1");
        assertFalse(GalneFenClient.isActive());
        assertFalse(saved().get("enabled").getAsBoolean());
        // Turning the pack back on and pressing Done does not make it render at once. Only after a
        // world's first frame is it active, with a new renderer.
        InWorld.act(mc, "click " + toggle + ": OFF", "click Done", "join", "ticks 1", "leave");
        assertTrue(GalneFenClient.isActive());
        assertNotSame(renderer, GalneFenClient.renderer());
    }

    @Test
    void packFeatureSwitchesReloadTheResourcePacksAndOtherSwitchesNeedARestart() throws Exception {
        ensureRendering();
        InWorld.scrollDown(toSettings(), "click Textures & Details...", "click Pack connected textures: ON");
        // Counts the reload log lines before Apply, so the test can expect exactly one more
        // afterwards.
        int reloads = count("after a resource reload");
        InWorld.act(mc, "click Apply", "ticks 1");
        assertEquals(reloads + 1, count("after a resource reload"));
        // The pack feature setting is mirrored into the galnefen.ctm system property.
        assertEquals("false", System.getProperty("galnefen.ctm"));
        InWorld.act(mc, "click Done");
        InWorld.scrollDown(mc, "click Lighting & Shadows...", "click Shadow resolution", "click Done");
        assertEquals("2048", System.getProperty("galnefen.shadowAtlas"));
        // The restart notice is looked for on the screen that Done from the category leads back
        // to.
        assertNotNull(InWorld.shown(mc, "A restart-only setting changed"), String.join("\n", InWorld.screen(mc)));
    }

    @Test
    void resetToDefaultsPutsEverySettingBackAndApplySavesIt() throws Exception {
        // Moves two settings away from their defaults, and the drawn lines confirm the change
        // before Reset.
        InWorld.act(toSettings(), "click Show FPS: OFF", "click Quality");
        assertNotNull(InWorld.shown(mc, "Show FPS: ON"));
        InWorld.act(mc, "click Reset to defaults");
        assertNotNull(InWorld.shown(mc, "Show FPS: OFF"));
        assertNotNull(InWorld.shown(mc, "Quality: Ultra"), String.join("\n", InWorld.screen(mc)));
        // Done without Apply still saves: showFps false, the ultra profile and an empty tune
        // object are written.
        InWorld.act(mc, "click Done");
        JsonObject saved = saved();
        assertFalse(saved.get("showFps").getAsBoolean());
        assertEquals("ultra", saved.get("profile").getAsString());
        assertEquals(0, saved.getAsJsonObject("tune").size(), saved.toString());
    }

    @Test
    void theFirstOpenChecksTheSettingsAgainstTheirSourcesOnce() throws Exception {
        toSettings();
        toSettings();
        // Opening the settings twice logs the source check once, and no DRIFT line appears.
        assertEquals(1, count("curated settings agree with their sources"), InWorld.log());
        assertEquals(0, count("DRIFT"));
    }

    private static int count(String text) {
        // A limit of -1 keeps trailing empty strings. Splitting "a X b X" on X then gives three
        // pieces, so the count is 2; without the limit it would be 1. Quoting makes any regex
        // characters in text literal.
        return InWorld.log().split(Pattern.quote(text), -1).length - 1;
    }

    private static JsonObject saved() throws Exception {
        // The file is read fresh on every call, so it shows the last save.
        return JsonParser.parseString(Files.readString(dir.resolve("config/galnefen.json"))).getAsJsonObject();
    }

    /** The pack renders again if an earlier switch or reload stopped it: it starts at a world's first frame. */
    private static void ensureRendering() throws Exception {
        if (!GalneFenClient.isActive()) InWorld.act(mc, "join", "ticks 1", "leave");
        assertTrue(GalneFenClient.isActive());
    }

    private static void toTitle() throws Exception {
        while (!(mc.gui.screen() instanceof TitleScreen)) InWorld.act(mc, "press 256");
    }

    private static Minecraft toSettings() throws Exception {
        toTitle();
        // Returns the client so the call can be passed straight to act or scrollDown.
        InWorld.openSettingsFromTitle(mc);
        return mc;
    }
}
