package dev.galnefen.client.gpu;

import com.mojang.blaze3d.ProjectionType;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.commands.RenderPassDescriptor;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import dev.galnefen.client.GalneFenClient;
import dev.galnefen.client.rt.RtShadow;
import dev.galnefen.client.rt.RtUpscale;
import dev.galnefen.client.uniform.FrameUniforms;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.function.Supplier;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.rendertype.PreparedRenderType;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.jspecify.annotations.Nullable;

/**
 * The driver. Owns the GBuffer, the compute grids and the fullscreen-triangle passes, and records
 * them each frame onto the device's command encoder.
 */
public final class NacreRenderer implements AutoCloseable {
    private final GBuffer gbuffer = new GBuffer();
    private final BlockLightGrid lightGrid = new BlockLightGrid();
    private final BlockClassGrid blockClass = new BlockClassGrid();
    private final GrassSurfaceMap grassSurface = new GrassSurfaceMap();
    private final MaterialSpriteMap materialSprites = new MaterialSpriteMap();
    private final LabPbrMaps labpbr = new LabPbrMaps();
    private final RainHeightMap rainHeight = new RainHeightMap();
    private final FrameUniforms frameUniforms = new FrameUniforms();
    private final GpuTimer timer;
    private @Nullable GpuSampler linearClamp;
    private @Nullable GpuSampler nearestClamp;

    /** Hitch suppliers this renderer registered in {@link GpuTimer#HITCH_SOURCES}; removed again on {@link #close}. */
    private final List<Supplier<String>> hitchSources = new ArrayList<>();
    private @Nullable GpuSampler blockAtlas;
    private @Nullable GpuTexture cloudNoiseTexture;
    private @Nullable GpuTextureView cloudNoiseView;

    private final WaterFetchMap waterFetchMap = new WaterFetchMap();
    private final WaterRippleField ripple = new WaterRippleField();
    private @Nullable GpuTexture cloudEnvTex;
    private @Nullable GpuTextureView cloudEnvView;
    private @Nullable GpuBuffer exposureProbe;
    private @Nullable GpuBuffer meterProbe;

    private final Map<String, GpuBuffer> hdrProbes = new HashMap<>();
    private RtUpscale upscale;
    private final ByteBuffer overlayProjStaging = ByteBuffer.allocateDirect(64).order(ByteOrder.nativeOrder());
    private final Matrix4f overlayProjScratch = new Matrix4f();
    private final Matrix4f OVERLAY_Z_BIAS = new Matrix4f();
    private GpuBuffer overlayProjBuffer;

    /**
     * One texture to bind to a fullscreen pass: the uniform name, its view, and whether it is sampled
     * with linear filtering.
     */
    public record TextureBinding(String name, GpuTextureView view, boolean linear) {
    }

    /** True without a level, or when the level's dimension class is below 1.5 (the Overworld). */
    private static boolean inOverworld() {
        Minecraft mc = Minecraft.getInstance();
        return mc.level == null || FrameUniforms.classifyDimension(mc.level) < 1.5F;
    }

    /** {@code -Drockstarshaders.bloomSkipAtZero=false} turns this off. */
    private static final boolean BLOOM_SKIP_AT_ZERO = !"false".equals(System.getProperty("galnefen.bloomSkipAtZero"));

    private boolean overlayReplayWarned;
    private boolean overlayLinesLogged;
    private boolean overlayPortalLogged;
    private boolean overlayBorderLogged;

    // Overlay replay classes: skip, glyph (text / crumbling), line/outline/debug, End portal/gateway, beam.
    private static final int OVERLAY_SKIP = 0, OVERLAY_GLYPH = 1, OVERLAY_LINE = 2, OVERLAY_PORTAL = 3, OVERLAY_BEAM = 4;

    /** Clears the target to the given colour when its pipeline can't run, so readers see a neutral value. */
    private void clearIfDisabled(RenderPipeline pipeline, GBuffer.Target target, float r, float g, float b, float a) {
        // A null target is skipped without error; a usable pipeline leaves the target for its own
        // pass to write.
        if (target != null && !PipelineStatus.usable(pipeline)) {
            RenderSystem.getDevice().createCommandEncoder()
                    .clearColorTexture(target.texture, new Vector4f(r, g, b, a));
        }
    }

    /**
     * Shared body of the fullscreen passes that read the bloom config: an optional black clear, the frame
     * slice + bloom config + the sampler list bound by name, one draw, wrapped in a labeled
     * {@link GpuTimer} scope.
     */
    private void fullscreenWithConfig(String name, RenderPipeline pipeline, GBuffer.Target target,
            GpuBufferSlice frameSlice, GpuBufferSlice bloomSlice, boolean clear, TextureBinding... bindings) {
        // Unusable pipelines draw nothing and leave the target's previous contents, and no timer
        // scope is opened.
        if (!PipelineStatus.usable(pipeline)) return;
        CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
        RenderPassDescriptor rp = RenderPassDescriptor
                .builder(() -> "galnefen/" + name)
                .withColorAttachment(target.view, clear
                        ? Optional.of(new Vector4f(0, 0, 0, 1)) : Optional.empty())
                .withRenderArea(new RenderPass.RenderArea(0, 0, target.width(), target.height()))
                .build();
        // The timer slot opens before the pass and closes after the try block, so the scope covers
        // the whole recorded pass.
        int slot = timer.begin(encoder, name);
        try (RenderPass pass = encoder.createRenderPass(rp)) {
            pass.setPipeline(RenderSystem.getCompiledPipeline(pipeline));
            pass.setUniform("GalneFenFrame", frameSlice);
            pass.setUniform("BloomConfig", bloomSlice);
            for (TextureBinding b : bindings) {
                pass.setUniform(b.name(), b.view(), b.linear() ? linearClamp() : nearestClamp());
            }
            // Three vertices with no vertex buffer describe a single triangle covering the whole
            // target.
            pass.draw(3, 1, 0, 0);
        }
        timer.end(encoder, slot);
    }

    /**
     * Classifies a captured draw by its pipeline path. Text and crumbling are always glyphs; lines,
     * portals and beams only count when their replay toggle is on.
     */
    private static int overlayClass(String path, boolean lines, boolean portal, boolean beam) {
        // Text and crumbling come first and ignore the toggles, so a path that also matches a
        // line, portal or beam rule is still a glyph.
        if (path.contains("text") || path.contains("crumbling")) return OVERLAY_GLYPH;
        if (lines && (path.startsWith("pipeline/lines") || path.equals("pipeline/secondary_block_outline")
                || path.startsWith("pipeline/debug_") || path.equals("pipeline/leash"))) {
            return OVERLAY_LINE;
        }
        if (portal && (path.equals("pipeline/end_portal") || path.equals("pipeline/end_gateway"))) {
            return OVERLAY_PORTAL;
        }
        if (beam && path.startsWith("pipeline/beacon_beam")) return OVERLAY_BEAM;
        // Dragon rays need both the beam toggle and the DRAGON_RAYS system property.
        if (beam && DRAGON_RAYS && path.equals("pipeline/dragon_rays")) return OVERLAY_BEAM;
        return OVERLAY_SKIP;
    }

    /** {@code -Drockstarshaders.overlay.dragonRays=false} keeps the dragon rays out of the beam replay. */
    private static final boolean DRAGON_RAYS = !"false".equals(System.getProperty("galnefen.overlay.dragonRays"));

    /** Unjittered, slightly shrunk projection for the non-glyph overlays, allocated on first use. */
    private @Nullable GpuBuffer overlayNearProjBuffer;

    private boolean overlayTranslucentLogged;

    /** A draw can be replayed when it is classified, not shadow-only, and carries transforms and projection. */
    private static boolean overlayReplayable(EntityDraws.Draw d, int cls) {
        // Shadow-only draws have no visible output to replay onto the scene.
        if (cls == OVERLAY_SKIP || d.shadowOnly() || d.dynamicTransforms() == null || d.projection() == null) return false;
        // Every class needs transforms and a projection; glyphs additionally need their atlas
        // texture, which is bound as Sampler0.
        return cls != OVERLAY_GLYPH || d.texture() != null; // glyph needs its atlas
    }

    /** True when overlay replay and line replay are both enabled. */
    public static boolean overlayLinesReplayed() {
        return GalneFenPipelines.tuneValue("overlayReplay", 1f) >= 0.5f
                && GalneFenPipelines.tuneValue("overlayLines", 1f) >= 0.5f;
    }

    /** True when overlay replay and world-border replay are both enabled. */
    public static boolean overlayWorldBorderReplayed() {
        return GalneFenPipelines.tuneValue("overlayReplay", 1f) >= 0.5f
                && GalneFenPipelines.tuneValue("overlayWorldBorder", 1f) >= 0.5f;
    }

    /**
     * Uploads the unjittered projection, scaled down by {@code overlayReplayShrink}, and returns its slice;
     * null when {@code overlayReplayUnjittered} is off or no projection was captured.
     */
    private @Nullable GpuBufferSlice overlayNearProjection(CommandEncoder encoder) {
        if (GalneFenPipelines.tuneValue("overlayReplayUnjittered", 1f) < 0.5f) return null;
        if (!FrameCapture.hasProjection()) return null;
        float shrink = GalneFenPipelines.tuneValue("overlayReplayShrink", 1f / 128f);
        FrameCapture.projectionUnjittered(overlayProjScratch);
        // A shrink of s scales all sixteen matrix entries by 1 - s; the default 1/128 gives a
        // factor of 127/128, about 0.992.
        if (shrink != 0f) overlayProjScratch.scale(1f - shrink);
        // The staging buffer holds a single 4x4 float matrix, 64 bytes, written at index 0 and
        // exposed as a full 64-byte span for upload.
        overlayProjStaging.clear();
        overlayProjScratch.get(0, overlayProjStaging);
        overlayProjStaging.position(0).limit(64);
        // Allocated lazily and kept for the renderer's lifetime, so a 64-byte buffer is created
        // only once.
        if (overlayNearProjBuffer == null) {
            overlayNearProjBuffer = RenderSystem.getDevice().createBuffer(
                    () -> "galnefen/overlay_near_proj", 0x88, 64L);
        }
        encoder.writeToBuffer(overlayNearProjBuffer.slice(), overlayProjStaging);
        return overlayNearProjBuffer.slice();
    }

    /**
     * Replays the captured {@link EntityDraws} overlay draws onto the scene colour/depth, interleaving
     * vanilla's translucent particles and the world border before the first draw that is not in the
     * before-particles phase. On-top draws (phase 2) go into a second pass that clears depth first.
     */
    public void replayOverlayDraws(GpuTextureView sceneView, GpuTextureView depthView) {
        if (GalneFenPipelines.tuneValue("overlayReplay", 1f) < 0.5f) return;
        List<EntityDraws.Draw> draws = EntityDraws.frame();
        boolean lines = overlayLinesReplayed();
        boolean portal = GalneFenPipelines.tuneValue("overlayPortal", 1f) >= 0.5f;
        boolean beam = GalneFenPipelines.tuneValue("overlayBeam", 1f) >= 0.5f;
        boolean border = overlayWorldBorderReplayed() && DeferredVanilla.hasWorldBorder();
        boolean particles = border || DeferredVanilla.hasTranslucentParticles();
        if (draws.isEmpty() && !particles) return;
        // Particles or the border alone are reason enough to open the pass, even when no captured
        // draw is replayable.
        boolean world = particles;
        // Particles and the border are drawn with the near projection, so they require it just as
        // the non-glyph classes do.
        boolean depth = particles; // anything besides glyphs needs the near projection
        boolean onTop = false;
        for (EntityDraws.Draw d : draws) {
            int cls = overlayClass(d.pipeline().getLocation().getPath(), lines, portal, beam);
            if (!overlayReplayable(d, cls)) continue;
            world = true;
            if (cls != OVERLAY_GLYPH) depth = true;
            if (d.phase() == 2) onTop = true;
        }
        // Nothing replayable and nothing to interleave: no pass is opened and no projection is
        // uploaded.
        if (!world) return;
        CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
        GpuBufferSlice nearProj = depth ? overlayNearProjection(encoder) : null;

        // Unjittered projection, pulled along z by overlayReplayDepthBias; used by the glyph draws.
        GpuBufferSlice unjitteredProj = null;
        if (GalneFenPipelines.tuneValue("overlayReplayUnjittered", 1f) >= 0.5f
                && FrameCapture.hasProjection()) {
            overlayProjStaging.clear();
            FrameCapture.projectionUnjittered(overlayProjScratch);
            // The same staging buffer and scratch matrix as overlayNearProjection are reused here;
            // that is only sound because the near projection has already been written to its own
            // buffer.
            float bias = GalneFenPipelines.tuneValue("overlayReplayDepthBias", -0.0004f);
            // The translation is applied after the projection, so it moves clip-space z by -bias
            // times w; with the default -0.0004 the glyphs move by 0.0004 w along z.
            if (bias != 0f) overlayProjScratch.set(OVERLAY_Z_BIAS.translation(0f, 0f, -bias).mul(overlayProjScratch));
            overlayProjScratch.get(0, overlayProjStaging);
            overlayProjStaging.position(0).limit(64);
            if (overlayProjBuffer == null) {
                overlayProjBuffer = RenderSystem.getDevice().createBuffer(
                        () -> "galnefen/overlay_proj", 0x88, 64L);
            }
            encoder.writeToBuffer(overlayProjBuffer.slice(), overlayProjStaging);
            unjitteredProj = overlayProjBuffer.slice();
        }

        int hair = 0, beamN = 0, vview = 0;
        boolean particleDrawn = !particles;
        try (RenderPass pass = encoder.createRenderPass(
                () -> "galnefen/overlay_replay", sceneView, Optional.empty(),
                depthView, OptionalDouble.empty())) {
            RenderSystem.bindDefaultUniforms(pass);
            RenderPipeline bound = null;
            for (EntityDraws.Draw d : draws) {
                String path = d.pipeline().getLocation().getPath();
                int cls = overlayClass(path, lines, portal, beam);
                if (!overlayReplayable(d, cls)) continue;
                if (d.phase() == 2) continue; // on-top draws belong to the second pass
                // The first draw past phase 0 marks where translucent particles and the border
                // belong, so they are replayed once, just before it; particleDrawn starts true
                // when there is nothing to interleave.
                if (!particleDrawn && d.phase() != 0) {
                    vview = DeferredVanilla.replayTranslucentParticles(pass, nearProj);
                    if (border) replayWorldBorder(pass, nearProj);
                    particleDrawn = true;
                    // Clearing the cached pipeline forces the next draw to rebind, since the
                    // particle and border replay leave another pipeline set on the pass.
                    bound = null; // the particle replay changes the bound pipeline
                }
                if (d.pipeline() != bound) {
                    pass.setPipeline(RenderSystem.getCompiledPipeline(d.pipeline()));
                    bound = d.pipeline();
                }
                replayOverlayDraw(pass, d, cls, path, unjitteredProj, nearProj);
                if (cls == OVERLAY_LINE) hair++;
                else if (cls != OVERLAY_GLYPH) beamN++;
            }
            // Reached when every replayed draw stayed in phase 0, or none was replayable, so
            // particles and the border still land after the overlays in this pass.
            if (!particleDrawn) {
                vview = DeferredVanilla.replayTranslucentParticles(pass, nearProj);
                if (border) replayWorldBorder(pass, nearProj);
                particleDrawn = true;
            }
        } catch (RuntimeException | LinkageError t) {
            if (!overlayReplayWarned) {
                overlayReplayWarned = true;
                GalneFenClient.LOG.warn("overlay replay: skipped after an error", t);
            }
        }
        // On-top draws use a second pass that clears depth to 0.0 on open, so they are tested
        // against that cleared value instead of scene geometry.
        if (onTop) {
            try (RenderPass pass = encoder.createRenderPass(
                    () -> "galnefen/overlay_replay_on_top", sceneView, Optional.empty(),
                    depthView, OptionalDouble.of(0.0))) {
                RenderSystem.bindDefaultUniforms(pass);
                RenderPipeline bound = null;
                for (EntityDraws.Draw d : draws) {
                    if (d.phase() != 2) continue;
                    String path = d.pipeline().getLocation().getPath();
                    int cls = overlayClass(path, lines, portal, beam);
                    if (!overlayReplayable(d, cls)) continue;
                    if (d.pipeline() != bound) {
                        pass.setPipeline(RenderSystem.getCompiledPipeline(d.pipeline()));
                        bound = d.pipeline();
                    }
                    replayOverlayDraw(pass, d, cls, path, unjitteredProj, nearProj);
                    if (cls == OVERLAY_LINE) hair++;
                    else if (cls != OVERLAY_GLYPH) beamN++;
                }
            } catch (RuntimeException | LinkageError t) {
                if (!overlayReplayWarned) {
                    overlayReplayWarned = true;
                    GalneFenClient.LOG.warn("overlay replay: skipped after an error", t);
                }
            }
        }
        // Each of these notices is logged only once per renderer, the first frame its count is
        // non-zero.
        if (hair > 0 && !overlayLinesLogged) {
            overlayLinesLogged = true;
            GalneFenClient.LOG.info("galnefen: overlay replay drew {} line/gizmo draws", hair);
        }
        // beamN counts every non-line, non-glyph draw, beams included, although the message
        // mentions only portals and gateways.
        if (beamN > 0 && !overlayPortalLogged) {
            overlayPortalLogged = true;
            GalneFenClient.LOG.info("galnefen: overlay replay drew {} End portal/gateway draws", beamN);
        }
        if (border && !overlayBorderLogged) {
            overlayBorderLogged = true;
            GalneFenClient.LOG.info("galnefen: overlay replay drew the world border");
        }
        if (vview > 0 && !overlayTranslucentLogged) {
            overlayTranslucentLogged = true;
            GalneFenClient.LOG.info("galnefen: overlay replay drew {} translucent particle groups", vview);
        }
    }

    /**
     * One replayed overlay draw. Glyphs take the depth-biased unjittered projection and bind their atlas
     * (plus the lightmap for text); the other classes take the near projection and their captured textures.
     * Either projection falls back to the draw's own when null.
     */
    private static void replayOverlayDraw(RenderPass pass, EntityDraws.Draw d, int cls, String path,
            @Nullable GpuBufferSlice unjitteredProj, @Nullable GpuBufferSlice nearProj) {
        if (cls == OVERLAY_GLYPH) {
            pass.setUniform("Projection", unjitteredProj != null ? unjitteredProj : d.projection());
            pass.setUniform("DynamicTransforms", d.dynamicTransforms());
            pass.setUniform("Sampler0", d.texture(), d.sampler());
            // Only text binds the lightmap; crumbling uses just its atlas.
            if (path.contains("text")) {
                pass.setUniform("Sampler2", Minecraft.getInstance().gameRenderer.lightmap(),
                        RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR));
            }
        } else {
            pass.setUniform("Projection", nearProj != null ? nearProj : d.projection());
            pass.setUniform("DynamicTransforms", d.dynamicTransforms());
            // Non-glyph draws may have no captured texture list and then bind only projection and
            // transforms.
            if (d.textures() != null) {
                for (PreparedRenderType.Texture t : d.textures()) {
                    pass.setUniform(t.name(), t.textureView(), t.sampler());
                }
            }
        }
        pass.setVertexBuffer(0, d.vertexBuffer().slice());
        pass.setIndexBuffer(d.indexBuffer(), d.indexType());
        pass.drawIndexed(d.indexCount(), 1, d.firstIndex(), d.baseVertex(), 0);
    }

    /**
     * Replays the world border, temporarily swapping in the near projection when one is given and
     * restoring the previous projection afterwards.
     */
    private static void replayWorldBorder(RenderPass pass, @Nullable GpuBufferSlice nearProj) {
        // The global projection is saved before being swapped so the finally block can restore it
        // even when the border replay throws.
        GpuBufferSlice prevProj = RenderSystem.getProjectionMatrixBuffer();
        ProjectionType prevType = RenderSystem.getProjectionType();
        if (nearProj != null) RenderSystem.setProjectionMatrix(nearProj, ProjectionType.PERSPECTIVE);
        try {
            DeferredVanilla.replayWorldBorder(pass);
        } finally {
            if (nearProj != null) RenderSystem.setProjectionMatrix(prevProj, prevType);
        }
    }

    /**
     * Post pass over a frame vanilla rendered: copies the scene colour, runs SSAO from the depth buffer
     * and composites the result back onto the colour target. Bracketed by one frame upload +
     * {@link #endFrame}.
     */
    public void renderPostOverVanilla(GpuTexture colorTex, GpuTextureView sceneColor, GpuTextureView depthView,
            int width, int height) {
        // Both the scene copy and the AO target must exist; without them this post pass is skipped
        // entirely.
        if (gbuffer.sceneCopy == null || gbuffer.ao == null) return;
        GpuBufferSlice frame = uploadFrame();
        // SceneColor is read from a copy because post_vanilla writes to sceneColor, the same image
        // it would otherwise sample.
        RenderSystem.getDevice().createCommandEncoder()
                .copyTextureToTexture(colorTex, gbuffer.sceneCopy.texture, 0, 0, 0, 0, 0, width, height);
        // With SSAO unusable the AO target is cleared to white, which multiplies as no occlusion
        // in the composite.
        clearIfDisabled(GalneFenPipelines.SSAO_DEPTH, gbuffer.ao, 1f, 1f, 1f, 1f);
        fullscreenTo("ssao_depth", GalneFenPipelines.SSAO_DEPTH, gbuffer.ao.view, gbuffer.ao.width(),
                gbuffer.ao.height(), frame, true, new TextureBinding("DepthSampler", depthView, false));
        fullscreenTo("post_vanilla", GalneFenPipelines.POST_VANILLA, sceneColor, width, height, frame, false,
                new TextureBinding("SceneColor", gbuffer.sceneCopy.view, true),
                new TextureBinding("AoSampler", gbuffer.ao.view, true),
                new TextureBinding("DepthSampler", depthView, false));
        endFrame();
    }

    @Override
    public void close() {
        // Hitch suppliers are unregistered first so the shared list never keeps references into a
        // closed renderer.
        GpuTimer.HITCH_SOURCES.removeAll(hitchSources);
        if (upscale != null) {
            upscale.destroy();
            upscale = null;
        }
        if (exposureProbe != null) {
            // Probe and upscale fields are nulled after closing, so a second close does not close
            // them again.
            exposureProbe.close();
            exposureProbe = null;
        }
        for (GpuBuffer buffer : hdrProbes.values()) {
            buffer.close();
        }
        hdrProbes.clear();
        if (meterProbe != null) {
            meterProbe.close();
            meterProbe = null;
        }
        RtShadow.shutdown();
        lightGrid.close();
        blockClass.close();
        grassSurface.close();
        materialSprites.close();
        labpbr.close();
        rainHeight.close();
        gbuffer.close();
        frameUniforms.close();
        ripple.close();
        if (cloudEnvView != null) {
            cloudEnvView.close();
            cloudEnvView = null;
        }
        if (cloudEnvTex != null) {
            cloudEnvTex.close();
            cloudEnvTex = null;
        }
        timer.close();
        // These fields are closed without being nulled, so close must be called only once.
        if (blockAtlas != null) {
            blockAtlas.close();
        }
        if (cloudNoiseView != null) {
            cloudNoiseView.close();
        }
        if (cloudNoiseTexture != null) {
            cloudNoiseTexture.close();
        }
        waterFetchMap.close();
        if (linearClamp != null) {
            linearClamp.close();
        }
        if (nearestClamp != null) {
            nearestClamp.close();
        }
    }
}
