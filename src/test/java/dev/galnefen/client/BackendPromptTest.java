/*
 * Tests start the whole game in a child JVM with a temporary game directory and pipe it a script
 * of ticks, prints and clicks. They then check what it printed, where each printed screen begins
 * with "== " and its name, and what it wrote to options.txt and config/galnefen.json. One test
 * starts the game twice on the same directory, so the second run sees what the first one saved.
 */
package dev.galnefen.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job: the title screen's Vulkan prompt, with the pack allowed off macOS and the game started on another backend. */
class BackendPromptTest {
    /**
     * JUnit gives each test method a new directory, and both runs within one test share it.
     */
    @TempDir
    Path dir;

    @Test
    void yesSwitchesToVulkanSavesAndQuits() throws Exception {
        String out = start(List.of("--backend", "OpenGL"), "ticks 1\nprint\nclick Switch to Vulkan and quit\nticks 1\nprint\n");
        assertTrue(out.contains("== ConfirmScreen"), out);
        // Two printed headers would split into three parts, so a count of one means the second
        // print never ran.
        assertEquals(1, out.split("\n== ", -1).length - 1, "the game quit at the answer:\n" + out);
        assertTrue(Files.readString(dir.resolve("options.txt")).contains("preferredGraphicsBackend:vulkan"));
        // The config keeps a nonzero record of when the switch was asked for.
        assertNotEquals(0L, config().get("vulkanSwitchRequestedAt").getAsLong());
    }

    @Test
    void notNowIsRemembered() throws Exception {
        String out = start(List.of("--backend", "OpenGL"), "ticks 1\nclick Not now\nprint\n");
        assertTrue(out.contains("== TitleScreen"), out);
        assertTrue(config().get("backendPromptDismissed").getAsBoolean());
        // The second run clicks nothing and must not ask again.
        out = start(List.of("--backend", "OpenGL"), "ticks 3\nprint\n");
        assertTrue(out.contains("== TitleScreen") && !out.contains("ConfirmScreen"), out);
        Path options = dir.resolve("options.txt");
        assertFalse(Files.exists(options) && Files.readString(options).contains("preferredGraphicsBackend:vulkan"));
    }

    @Test
    void aRecordedVulkanFailureShowsTheReasonInsteadOfAsking() throws Exception {
        // The --vulkanError option gives the game a recorded failure, which the alert shows in
        // parentheses.
        String out = start(List.of("--backend", "OpenGL", "--vulkanError", "no Vulkan 1.2 driver"), "ticks 1\nprint\nclick OK\nprint\n");
        assertTrue(out.contains("== AlertScreen"), out);
        assertTrue(out.contains("(no Vulkan 1.2 driver)"), out);
        assertFalse(out.contains("ConfirmScreen"), out);
        // After OK, the last screen printed is the title screen.
        assertTrue(out.substring(out.lastIndexOf("\n== ")).startsWith("\n== TitleScreen"), out);
        assertTrue(config().get("backendPromptDismissed").getAsBoolean());
    }

    /** The README's start, with the pack allowed off macOS, given the player's actions; what it printed. */
    private String start(List<String> options, String actions) throws Exception {
        // The directory holding the compiled classes; its sibling lib holds the jars that the
        // wildcard classpath picks up.
        Path classes = Path.of(GalneFenClient.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        // Reuses this JVM's -javaagent argument, and fails if the test JVM has none.
        String agent = ManagementFactory.getRuntimeMXBean().getInputArguments().stream()
                .filter(a -> a.startsWith("-javaagent:")).findFirst().orElseThrow();
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(), agent,
                "-Dgalnefen.forceNonMac=true", "-cp", classes + File.pathSeparator + classes.resolveSibling("lib").resolve("*"),
                "net.minecraft.client.main.Main", "--gameDir", dir.toString()));
        command.addAll(options);
        // Discarding stderr means only stdout needs reading, so no second pipe can fill up and
        // stall the child.
        Process game = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        game.getOutputStream().write(actions.getBytes(StandardCharsets.UTF_8));
        // Closing stdin marks the end of the script.
        game.getOutputStream().close();
        // Reading to the end of the stream before waiting keeps the child from blocking on a full
        // stdout pipe.
        String out = new String(game.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(game.waitFor(60, TimeUnit.SECONDS));
        // On a nonzero exit, the output is shown as the failure message.
        assertEquals(0, game.exitValue(), out);
        return out;
    }

    private JsonObject config() throws Exception {
        return JsonParser.parseString(Files.readString(dir.resolve("config/galnefen.json"))).getAsJsonObject();
    }
}
