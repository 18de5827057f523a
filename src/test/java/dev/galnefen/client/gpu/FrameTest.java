package dev.galnefen.client.gpu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.backend.vulkan.VulkanRenderPass;

import dev.galnefen.client.GalneFenClient;
import dev.galnefen.client.InWorld;
import dev.galnefen.client.rt.RtShadow;
import dev.galnefen.client.rt.RtSystem;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import net.minecraft.SystemReport;
import net.minecraft.client.Minecraft;

import org.joml.Matrix4f;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A world frame on the stand-in device at render scale 0.5, with a pool of water in view, on a device that offers
 * VK_EXT_metal_objects (so ray tracing gets as far as looking for its library).
 */
class FrameTest {
    /**
     * All tests share this game and its world, so each test that changes the scale, blocks or
     * properties restores them.
     */
    static Minecraft mc;

    @BeforeAll
    static void start(@TempDir Path dir) throws Exception {
        // A target FPS of 0 is set alongside the half render scale, and the device offers the
        // extension that lets ray tracing look for its library.
        mc = InWorld.start(dir, "galnefen.renderScale=0.5", "galnefen.targetFps=0", "standin.extensions=VK_EXT_metal_objects");
        // Improved transparency is on, as a player may have it: while the pack is active the level renderer must still take
        // the classic path that the main-pass split hooks into.
        mc.options.improvedTransparency().set(true);
        InWorld.command(mc, "fill 2 71 9 7 71 14 minecraft:water");
        // Vanilla's terrain has drawn (the far terrain draws into the G-buffer a few ticks sooner).
        for (int i = 0; i < 60 && pass("galnefen/gbuffer").draws.stream()
                .filter(d -> d.pipeline().info() == GalneFenPipelines.TERRAIN_SOLID).count() < 2; i++) InWorld.act(mc, "ticks 1");
    }

    static VulkanRenderPass pass(String label) {
        // Throws with the list of labels present, so a missing pass names what the frame did
        // contain.
        return InWorld.lastFrame().stream().filter(p -> p.label().equals(label)).findFirst().orElseThrow(() -> new AssertionError(
                "no pass " + label + " in " + InWorld.lastFrame().stream().map(VulkanRenderPass::label).toList()));
    }

    /**
     * Returns the label and mip-0 size of the first colour attachment, for example "Main / Color
     * 1280x720".
     */
    static String target(VulkanRenderPass p) {
        var t = p.descriptor.colorAttachments().getFirst().view().texture();
        return t.getLabel() + " " + t.getWidth(0) + "x" + t.getHeight(0);
    }

    @Test
    void theDeferredFrameRunsItsPassesInOrderAtHalfScaleAndUpscales() {
        List<String> order = InWorld.lastFrame().stream().map(VulkanRenderPass::label).toList();
        String[] expected = {"galnefen/gbuffer", "galnefen/shadow_atlas", "galnefen/lighting", "galnefen/hybrid", "galnefen/clouds",
                "galnefen/water", "galnefen/volumetric", "galnefen/water_caustics", "galnefen/volumetric_apply", "galnefen/taa",
                "galnefen/bloom_down_0", "galnefen/bloom_up_1", "galnefen/final", "galnefen/upscale"};
        int at = -1;
        for (String label : expected) {
            int next = order.indexOf(label);
            // indexOf returns -1 for a missing label, so every label must be present and come
            // after the one before it.
            assertTrue(next > at, label + " after the one before it in " + order);
            at = next;
        }
        // The main pass is split: terrain fills the G-buffer (plus the extended distance) and casts into the shadow atlas.
        VulkanRenderPass gbuffer = pass("galnefen/gbuffer");
        assertTrue(gbuffer.draws.stream().filter(d -> d.pipeline().info() == GalneFenPipelines.TERRAIN_SOLID).count() > 0);
        // The G-buffer pass writes four colour targets at once.
        assertEquals(4, gbuffer.descriptor.colorAttachments().size());
        assertTrue(pass("galnefen/shadow_atlas").draws.stream().anyMatch(d -> d.pipeline().info().getLocation().getPath().contains("shadow_solid_3")));
        assertTrue(pass("galnefen/water").draws.size() > 0, "the pool's water surface");
        // Half scale: the world renders into 640x360 targets and the upscale draws the small colour into the full one.
        assertEquals("galnefen/gb0_albedo 640x360", target(gbuffer));
        assertEquals("galnefen/render_scale / Color 640x360", target(pass("galnefen/final")));
        VulkanRenderPass upscale = pass("galnefen/upscale");
        assertEquals("Main / Color 1280x720", target(upscale));
        assertEquals("galnefen/render_scale / Color", ((VulkanRenderPass.TextureBinding) upscale.draws.getFirst().bindings().get("InSampler"))
                .view().texture().getLabel());

        // The frame uniforms the G-buffer pass binds: the eye position and the (scaled) screen size.
        GpuBufferSlice frame = (GpuBufferSlice) gbuffer.draws.getFirst().bindings().get("GalneFenFrame");
        ByteBuffer bytes = frame.bytes();
        // The eye position starts 9 * 64 + 6 * 16 = 672 bytes in. Its y is the float 4 bytes on,
        // and the width and height follow at 16 and 20 bytes.
        int eye = 9 * 64 + 6 * 16;
        assertEquals(mc.player.getEyeY(), bytes.getFloat(eye + 4), 0.01);
        assertEquals(640f, bytes.getFloat(eye + 16));
        assertEquals(360f, bytes.getFloat(eye + 20));
        // The four shadow cascades cover ever more of the view: their texels grow.
        float[] texel = GalneFenClient.renderer().frame().shadowTexelWorldSize;
        for (int i = 1; i < 4; i++) assertTrue(texel[i] > texel[i - 1], Arrays.toString(texel));
        // The player stands under the open sky: the sky light at the camera's block reaches the eye.
        assertTrue(GalneFenClient.renderer().frame().eyeBrightness > 0.5f, "eye " + GalneFenClient.renderer().frame().eyeBrightness);
    }

    @Test
    void aGlowingMobIsOutlinedWithTheUnjitteredProjection() throws Exception {
        InWorld.command(mc, "summon minecraft:sheep ~ ~ ~3 {Glowing:1b}");
        InWorld.act(mc, "ticks 2");
        GpuBufferSlice projection = (GpuBufferSlice) pass("Entity outline").draws.getFirst().bindings().get("Projection");
        Matrix4f unjittered = FrameCapture.projectionUnjittered(new Matrix4f());
        // The uniform bytes are in native order, and Matrix4f.set reads 16 floats column-major
        // from the buffer's position.
        assertEquals(unjittered, new Matrix4f().set(projection.bytes().order(ByteOrder.nativeOrder())), "the unjittered projection, not vanilla's");
    }

    @Test
    void theEyeInLavaGivesTheLavaCodeAndLeavingWaterWetsTheLens() throws Exception {
        try {
            // This fills the 3x3x3 around the player so the eye is inside the medium whichever way
            // it faces.
            InWorld.command(mc, "fill ~-1 ~ ~-1 ~1 ~2 ~1 lava");
            InWorld.act(mc, "ticks 1");
            assertTrue(GalneFenClient.renderer().frame().medium < -1f, "medium " + GalneFenClient.renderer().frame().medium);
            InWorld.command(mc, "fill ~-1 ~ ~-1 ~1 ~2 ~1 water");
            InWorld.act(mc, "ticks 1");
            InWorld.command(mc, "fill ~-1 ~ ~-1 ~1 ~2 ~1 air");
            InWorld.act(mc, "ticks 1");
            // This needs the water tick first, because the lens is only wetted on the first frame
            // in air after water.
            assertEquals(1f, GalneFenClient.renderer().frame().wxEye[0], "the lens on the first frame in air");
        } finally {
            // The player is left in air so later tests in this class start out of any liquid.
            InWorld.command(mc, "fill ~-1 ~ ~-1 ~1 ~2 ~1 air");
        }
    }

    @Test
    void theScaleIsThePropertyElseTheSliderRaisedForLowDensityKeptWithinHalfToFull() throws Exception {
        try {
            System.setProperty("galnefen.renderScale", "0.75");
            InWorld.act(mc, "frames 1");
            assertEquals("galnefen/gb0_albedo 960x540", target(pass("galnefen/gbuffer")));
            // 0.2 is below the floor of one half, so it renders as 0.5, at 640x360.
            System.setProperty("galnefen.renderScale", "0.2");
            InWorld.act(mc, "frames 1");
            assertEquals("galnefen/gb0_albedo 640x360", target(pass("galnefen/gbuffer")));
            // The slider's 0.67 at a pixel density of 1 (the stand-in window's) is doubled, so the world renders at full size.
            System.clearProperty("galnefen.renderScale");
            // The slider's 0.67 doubled gives 1.34, which is kept to full scale: 1280x720. At full
            // scale the upscale pass is dropped.
            InWorld.act(mc, "frames 1");
            assertEquals("galnefen/gb0_albedo 1280x720", target(pass("galnefen/gbuffer")));
            assertTrue(InWorld.lastFrame().stream().noneMatch(p -> p.label().equals("galnefen/upscale")));
        } finally {
            // The half scale the other tests expect is restored, and one frame is run so their
            // targets match.
            System.setProperty("galnefen.renderScale", "0.5");
            InWorld.act(mc, "frames 1");
        }
    }

    @Test
    void rayTracingSaysWhyItIsOffAndThePackRendersWithoutIt() throws Exception {
        assertTrue(GalneFenClient.isActive());
        String why = "not available on this system (" + System.getProperty("os.name") + " " + System.getProperty("os.arch") + ")";
        assertEquals(why, RtSystem.status());
        assertFalse(RtSystem.available());
        assertFalse(RtShadow.enabled());
        System.setProperty("galnefen.rt", "false");
        // init() reads the property again on each call, so the status follows the latest value.
        RtSystem.init();
        assertEquals("disabled by -Dgalnefen.rt=false", RtSystem.status());
        System.clearProperty("galnefen.rt");
        RtSystem.init();
        assertEquals(why, RtSystem.status());
        InWorld.act(mc, "frames 1");
        assertEquals(1, pass("galnefen/final").draws.size(), "the frame's final image, drawn without ray tracing");
        assertTrue(InWorld.lastFrame().stream().noneMatch(p -> p.label().startsWith("galnefen/rt_trace")));
    }

    @Test
    void theCrashReportCarriesThePackStateLine() {
        String line = GalneFenClient.reportLine();
        assertTrue(line.startsWith("version 1.0.0; active; ray tracing not available on this system"), line);
        assertTrue(line.endsWith("; passes off []; macOS " + System.getProperty("os.version") + " " + System.getProperty("os.arch")), line);
        assertTrue(new SystemReport().toLineSeparatedString().lines().anyMatch(l -> l.endsWith(": " + line)));
        // With the property false the pack adds no line to the system report. It is cleared in
        // finally so the line returns for later tests.
        System.setProperty("galnefen.crashReport", "false");
        try {
            assertTrue(new SystemReport().toLineSeparatedString().lines().noneMatch(l -> l.contains("; ray tracing ")));
        } finally {
            System.clearProperty("galnefen.crashReport");
        }
    }
}
