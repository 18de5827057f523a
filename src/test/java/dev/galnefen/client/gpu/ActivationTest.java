package dev.galnefen.client.gpu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.backend.vulkan.VulkanRenderPass;

import dev.galnefen.client.GalneFenClient;
import dev.galnefen.client.InWorld;
import dev.galnefen.client.lod.LodRenderer;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The first level frame activates the pack; refusals, switched-off passes, reloads and shutdown. */
class ActivationTest {
    @TempDir
    static Path dir;

    /**
     * Pass labels of the last frame, in the order they were recorded.
     */
    static List<String> passes() {
        return InWorld.lastFrame().stream().map(VulkanRenderPass::label).toList();
    }

    /**
     * Counts the draws in passes with this label whose pipeline location contains the given
     * fragment.
     */
    static long draws(String pass, String pipeline) {
        return InWorld.lastFrame().stream().filter(p -> p.label().equals(pass)).flatMap(p -> p.draws.stream())
                .filter(d -> d.pipeline().info().getLocation().getPath().contains(pipeline)).count();
    }

    @Test
    void aConflictWaitsForReloadThenEveryPipelineCompilesAndReloadsKeepThePack() throws Exception {
        Minecraft mc = InWorld.start(dir.resolve("game"), "fabric.standin.mods=sodium", "galnefen.disable= SSR ,Bloom_Up");
        InWorld.act(mc, "ticks 2");
        assertFalse(GalneFenClient.isActive(), "sodium installed");
        assertTrue(mc.frame().lines().stream().anyMatch(l -> l.contains("Sodium is installed")), String.join("\n", mc.frame().lines()));
        // While the pack is refused, the frame must contain no galnefen/ pass at all.
        assertTrue(passes().stream().noneMatch(p -> p.startsWith("galnefen/")), passes().toString());
        // The game's underwater overlay draws while the eye is in water; the pack drops it while it is active (below).
        BlockPos eye = BlockPos.containing(mc.player.getX(), mc.player.getEyeY(), mc.player.getZ());
        InWorld.command(mc, "setblock " + eye.getX() + " " + eye.getY() + " " + eye.getZ() + " minecraft:water");
        InWorld.act(mc, "ticks 2");
        assertTrue(passes().contains("Underwater overlay"), passes().toString());

        // Let in with galnefen.allowConflicts: the refusal holds until reload(). Sodium then draws the terrain itself, the
        // G-buffer is never filled, and the post chain runs over the vanilla image.
        System.setProperty("galnefen.allowConflicts", "true");
        // Setting the property alone changes nothing until reload(); this tick proves the refusal
        // still holds.
        InWorld.act(mc, "ticks 1");
        assertFalse(GalneFenClient.isActive());
        GalneFenClient.reload();
        InWorld.act(mc, "ticks 2");
        assertTrue(GalneFenClient.isActive(), GalneFenClient.offReason());
        List<String> post = passes();
        // A missing label gives indexOf -1, so this ordering check also fails when any of the
        // three passes is absent.
        assertTrue(post.indexOf("galnefen/ssao_depth") > post.indexOf("Main") && post.indexOf("galnefen/post_vanilla") > post.indexOf("galnefen/ssao_depth"),
                post.toString());
        assertTrue(post.stream().noneMatch(p -> p.equals("galnefen/gbuffer") || p.equals("galnefen/hybrid")), post.toString());
        assertFalse(post.contains("Underwater overlay"), post.toString());
        InWorld.command(mc, "setblock " + eye.getX() + " " + eye.getY() + " " + eye.getZ() + " minecraft:air");

        // Removed: the next level frame after reload() takes the deferred path.
        System.clearProperty("fabric.standin.mods");
        System.clearProperty("galnefen.allowConflicts");
        // The property is cleared before the reload so that the conflict check runs again without
        // the mod.
        GalneFenClient.reload();
        InWorld.act(mc, "ticks 2");
        assertTrue(GalneFenClient.isActive(), GalneFenClient.offReason());
        for (RenderPipeline p : GalneFenPipelines.all()) {
            String at = p.getLocation().getPath();
            // This must match the disable list given at start. Switched-off pipelines stay
            // unusable and are never compiled, so they are skipped.
            boolean off = at.contains("ssr") || at.contains("bloom_up");
            assertEquals(!off, PipelineStatus.usable(p), at);
            if (off) continue;
            CompiledRenderPipeline compiled = RenderSystem.getCompiledPipeline(p);
            assertSame(p, compiled.info(), at);
            assertFalse(compiled.isClosed(), at);
        }
        assertEquals(Set.of("ssr", "bloom_up"), PipelineStatus.disabledNames());
        List<String> on = passes();
        assertTrue(on.contains("galnefen/lighting") && on.contains("galnefen/bloom_down_0") && on.contains("galnefen/final"), on.toString());
        assertTrue(on.stream().noneMatch(p -> p.equals("galnefen/ssr") || p.startsWith("galnefen/bloom_up")), on.toString());
        assertFalse(LodRenderer.pipelinesBroken);
        // Exactly one far-terrain draw is expected, and it lands in the G-buffer pass, not a pass
        // of its own.
        assertEquals(1, draws("galnefen/gbuffer", "lod_terrain"), "the extended distance draws in the G-buffer pass");

        // A pack whose LOD shader does not compile: the reload re-inserts the pipelines, extended distance goes off.
        mc.getResourcePackRepository().addFolder(ActivationTestPacks.brokenShader(dir, "lod-pack", "gbuffers/lod_terrain"));
        // A resource reload re-inserts the pipelines, so a broken LOD shader switches off only
        // extended distance and the pack stays active.
        InWorld.act(mc, "reload", "ticks 1");
        assertTrue(GalneFenClient.isActive());
        assertTrue(LodRenderer.pipelinesBroken);
        assertFalse(PipelineStatus.usable(GalneFenPipelines.LOD_TERRAIN));
        assertEquals(0, draws("galnefen/gbuffer", "lod_terrain"));
        assertTrue(passes().contains("galnefen/final"));

        // shutdown() closes the renderer; the next level frame starts a new one.
        NacreRenderer first = GalneFenClient.renderer();
        GalneFenClient.shutdown();
        assertFalse(GalneFenClient.isActive());
        // A frame, not a tick, is what starts the new renderer; this runs one.
        InWorld.act(mc, "frames 1");
        assertTrue(GalneFenClient.isActive());
        assertNotSame(first, GalneFenClient.renderer());

        // A reload whose pack breaks a core shader turns the pack off with its toast; vanilla draws the level.
        mc.getResourcePackRepository().addFolder(ActivationTestPacks.brokenShader(dir, "core-pack", "composite/hybrid"));
        InWorld.act(mc, "reload", "ticks 1");
        assertFalse(GalneFenClient.isActive());
        // The off reason names the pipeline that failed, using its full location.
        assertTrue(GalneFenClient.offReason().contains("galnefen:pipeline/galnefen_hybrid"), GalneFenClient.offReason());
        assertTrue(mc.frame().lines().stream().anyMatch(l -> l.contains("did not compile after a resource reload")),
                String.join("\n", mc.frame().lines()));
        assertTrue(passes().contains("Main") && passes().stream().noneMatch(p -> p.startsWith("galnefen/")), passes().toString());
    }
}
