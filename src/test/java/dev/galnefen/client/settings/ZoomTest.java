package dev.galnefen.client.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.InputConstants;

import dev.galnefen.client.InWorld;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job: the zoom key (C) with its easing, scroll bounds and mouse scaling; the vanilla key on the same code is unbound once. */
class ZoomTest {
    @TempDir
    static Path dir;
    static Minecraft mc;

    @BeforeAll
    static void start() throws Exception {
        // Save Hotbar Activator keeps its default, C, the key the zoom uses.
        Files.writeString(dir.resolve("options.txt"), "renderDistance:2\n");
        mc = InWorld.launch(dir);
        // The debug screen stays open for every test, because view() reads Facing and FOV from it.
        InWorld.act(mc, "ticks 1", "join", "press 292");
    }

    @Test
    void theVanillaKeyOnTheZoomKeyIsUnboundOnce() throws Exception {
        // Launch unbound it and saved -1.
        assertTrue(Files.readString(dir.resolve("options.txt")).contains("key_key.saveToolbarActivator:-1"));
        // Bound to it again afterwards (as in Controls), it stays.
        KeyMapping vanilla = mc.options.keySaveHotbarActivator;
        vanilla.setKey(new InputConstants.Key(InputConstants.Type.KEYBOARD, InputConstants.KEY_C));
        // resetMapping rebuilds the key lookup after setKey, so the new binding is the one
        // pressed.
        KeyMapping.resetMapping();
        InWorld.act(mc, "ticks 1");
        // A later tick leaves the rebinding alone: the unbinding happens only once.
        assertFalse(vanilla.isUnbound());
        // Unbound again so the zoom tests hold 67 without the vanilla key also taking it.
        vanilla.setKey(InputConstants.UNKNOWN);
        KeyMapping.resetMapping();
    }

    @Test
    void holdingTheZoomKeyEasesTo4xAndSlowsTheMouse() throws Exception {
        assertEquals(70.0, settle());
        InWorld.act(mc, "hold 67");
        // Read straight after the hold, before any settling.
        float first = mc.gameRenderer.mainCamera().fov();
        assertTrue(first > 19.9f && first < 70f, "eased, not jumped: " + first);
        assertEquals(19.9, settle());  // 4x: the tangent of the half angle a quarter of 70 degrees'
        double yaw = view()[0];
        InWorld.act(mc, "move " + (mc.mouseHandler.guiX() + 100) + " " + mc.mouseHandler.guiY());
        assertEquals(yaw + 7.5, view()[0], 0.05);  // 200 window pixels at 0.15 degrees, times a quarter
        InWorld.act(mc, "release 67");
        assertEquals(70.0, settle());
    }

    @Test
    void scrollingWhileZoomedStaysBetween20xAnd1point7xAndANewZoomStartsAt4x() throws Exception {
        // Scrolling in stops at 0.05 (20x) and scrolling out stops at 0.6 (1 / 0.6 ≈ 1.7x). A new
        // hold starts again at 0.25 (4x), not at the last scrolled factor.
        InWorld.act(mc, "hold 67", "scroll 30");
        assertEquals(0.05f, settleFactor());
        InWorld.act(mc, "scroll -30");
        assertEquals(0.6f, settleFactor());
        InWorld.act(mc, "release 67");
        assertEquals(1f, settleFactor());
        InWorld.act(mc, "hold 67");
        assertEquals(0.25f, settleFactor());
        InWorld.act(mc, "release 67");
        assertEquals(1f, settleFactor());
    }

    /** Yaw, pitch and FOV as the debug screen shows them. */
    private static double[] view() {
        Matcher m = Pattern.compile("Facing (-?[0-9.]+) / (-?[0-9.]+), FOV ([0-9.]+)").matcher(String.join("\n", InWorld.screen(mc)));
        assertTrue(m.find(), String.join("\n", InWorld.screen(mc)));
        return new double[] {Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2)), Double.parseDouble(m.group(3))};
    }

    /** Frames until the camera's FOV stops moving (the ease takes under a second); then the FOV the debug screen shows. */
    private static double settle() throws Exception {
        // The 10-second cap makes an ease that never stops fail the check instead of hanging the
        // test.
        for (long end = System.nanoTime() + 10_000_000_000L; System.nanoTime() < end; ) {
            float fov = mc.gameRenderer.mainCamera().fov();
            Thread.sleep(20); // a real gap between frames, so the ease moves unless it has arrived
            InWorld.act(mc, "frames 1");
            // An exact float compare stops at the first frame that leaves the FOV unchanged.
            if (mc.gameRenderer.mainCamera().fov() == fov) break;
        }
        return view()[2];
    }

    /** The zoom's eased factor once it stops moving, read between frames as the camera reads it. */
    private static float settleFactor() throws Exception {
        float f = GalneFenZoom.factor();
        // Waits up to 400 × 10 ms = 4 s. If the factor is still moving by then, the last read is
        // returned and the caller's assertion fails.
        for (int i = 0; i < 400; i++) {
            Thread.sleep(10);
            float next = GalneFenZoom.factor();
            if (next == f) return f;
            f = next;
        }
        return f;
    }
}
