package dev.galnefen.client.gpu;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.commands.RenderPassDescriptor;
import com.mojang.renderpearl.api.pipeline.IndexType;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import dev.galnefen.client.GalneFenClient;
import dev.galnefen.client.lod.LodRenderer;
import dev.galnefen.client.rt.RtGeometry;
import dev.galnefen.client.rt.RtShadow;
import dev.galnefen.client.uniform.FrameUniforms;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectIterator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.Set;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.DynamicGpuData;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.chunk.SectionMesh;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.core.BlockPos;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.jspecify.annotations.Nullable;

public final class NacreRenderer implements AutoCloseable {

    private final GBuffer gbuffer = new GBuffer();
    private final BlockLightGrid lightGrid = new BlockLightGrid();
    private final BlockClassGrid blockClass = new BlockClassGrid();
    private final GrassSurfaceMap grassSurface = new GrassSurfaceMap();
    private final MaterialSpriteMap materialSprites = new MaterialSpriteMap();
    private final LabPbrMaps labpbr = new LabPbrMaps();
    private final RainHeightMap rainHeight = new RainHeightMap();

    private final FrameUniforms frameUniforms = new FrameUniforms();
    private final FrameUniforms.Frame frame = new FrameUniforms.Frame();

    private final GpuTimer timer;

    private @Nullable GpuSampler linearClamp;
    private @Nullable GpuSampler nearestClamp;

    private long frameCounter;
    private boolean gbufferValid;
    private boolean shadowsValid;
    private boolean frameUploaded;
    private @Nullable GpuBufferSlice frameSlice;

    private static final boolean SHADOWS_ENABLED =
            !"false".equals(System.getProperty("galnefen.shadows"));

    private final WaterFetchMap waterFetchMap = new WaterFetchMap();

    private final WaterRippleField ripple = new WaterRippleField();

    /** Lower-case layer names the gbuffer pass leaves out. */
    private static final Set<String> SKIP_GBUFFER_LAYERS = Set.of(
            System.getProperty("galnefen.skipGbufferLayers", "").toLowerCase(Locale.ROOT).split(","));

    private long shadowFrame;

    /** Terrain uniform, bound as TerrainUniform when present. */
    public static volatile @Nullable GpuBufferSlice terrainUniform;

    /** Projection matrix buffer captured during the gbuffer pass. */
    private @Nullable GpuBufferSlice levelProjection;

    /** Draw the translucent terrain into the shadow tint target, depth-tested against the shadow
     *  atlas, so light is tinted through translucent blocks. Skipped until the shadows are valid. */
    private void renderTranslucentShadows(GpuBufferSlice frameBuffer) {
        TranslucentDraws t = translucent;
        // Each of these returns skips the tint pass for this frame.
        if (t == null || gbuffer.shadowTint == null || !shadowsValid || !SHADOWS_ENABLED) return;
        // Gated on cascade 0 only. The other tiles are each checked again inside the loop.
        if (!PipelineStatus.usable(GalneFenPipelines.SHADOW_TRANSLUCENT[0])) return;
        // The extra casters must be gathered before the pass opens. tintExtraIn then reads them
        // for each tile.
        prepareTintExtras();
        try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
                RenderPassDescriptor.builder(() -> "galnefen/shadow_tint")
                        .withColorAttachment(gbuffer.shadowTint.view, Optional.empty())
                        .withDepthAttachment(gbuffer.shadowAtlas.view, OptionalDouble.empty())
                        .withRenderArea(new RenderPass.RenderArea(0, 0,
                                GBuffer.SHADOW_ATLAS_SIZE, GBuffer.SHADOW_ATLAS_SIZE))
                        .build())) {
            GpuBuffer gslot = RenderSystem.getGlobalSettingsUniform();
            if (gslot != null) pass.setUniform("Globals", gslot);
            pass.setUniform("GalneFenFrame", frameBuffer);
            if (terrainUniform != null) pass.setUniform("TerrainUniform", terrainUniform);
            pass.setUniform("Sampler0", t.atlas(), blockAtlasSampler(t.atlasSampler()));
            castTranslucentShadows(pass, t);
            // Scissor is left enabled after the last tile, so it is cleared before the pass
            // closes.
            pass.disableScissor();
        }
    }

    /** Per cascade tile: draw the translucent groups and the extra tint casters inside the
     *  tile's scissored viewport of the atlas. */
    private void castTranslucentShadows(RenderPass pass, TranslucentDraws t) {
        for (int tile = 0; tile < 4; tile++) {
            if (!PipelineStatus.usable(GalneFenPipelines.SHADOW_TRANSLUCENT[tile])) continue;
            int[] vp = ShadowCascades.atlasViewport(tile);
            // Every draw in this tile is clipped to that tile's region of the shared atlas.
            pass.enableScissor(vp[0], vp[1], vp[2], vp[3]);
            pass.setPipeline(RenderSystem.getCompiledPipeline(
                    GalneFenPipelines.SHADOW_TRANSLUCENT[tile]));
            for (ChunkSectionLayer layer : t.layers()) {
                Int2ObjectOpenHashMap<List<RenderPass.Draw<GpuBufferSlice[]>>> group = t.groups().get(layer);
                if (group == null) continue;
                List<RenderPass.Draw<GpuBufferSlice[]>> draws = flatten(group);
                if (!draws.isEmpty()) {
                    pass.drawMultipleIndexed(draws, t.indexBuffer(), t.indexType(),
                            List.of("ChunkSection"), t.chunkSectionInfos());
                }
            }
            // The extra casters use their own chunk-section uniforms (tintExtraUbos), not
            // t.chunkSectionInfos().
            if (!tintExtra.isEmpty()) {
                List<RenderPass.Draw<GpuBufferSlice[]>> extra = tintExtraIn(frame.shadow[tile]);
                if (!extra.isEmpty()) {
                    pass.drawMultipleIndexed(extra, t.indexBuffer(), t.indexType(),
                            List.of("ChunkSection"), tintExtraUbos);
                }
            }
        }
    }

    /** Tint casters the ray-traced shadows selected that the current draw list did NOT already draw.
     *  They carry their own chunk-section uniforms so the lit-layer grouping/indices stay untouched. */
    private static final boolean TINT_RT_CASTERS =
            !"false".equals(System.getProperty("galnefen.tintRtCasters"));
    private static final int TINT_EXTRA_MAX = Integer.getInteger("galnefen.tintRtCastersMax", 768);
    private List<RenderPass.Draw<GpuBufferSlice[]>> tintExtra = List.of();
    private GpuBufferSlice @Nullable [] tintExtraUbos;
    /** Eye-relative origin per EXTRA section - what the per-cascade loose cull tests against. */
    private float[] tintExtraO = new float[0];
    private int tintExtraLogs;
    private int tintExtraLast = -1;

    private void prepareTintExtras() {
        // Cleared first, so any early return leaves no casters from the previous frame.
        tintExtra = List.of();
        if (!TINT_RT_CASTERS || !RtShadow.enabled()) return;
        List<SectionRenderDispatcher.RenderSection> selected = RtGeometry.tintCasters();
        if (selected.isEmpty()) return;
        LevelRenderer lr = Minecraft.getInstance().levelRenderer;
        if (lr == null) return;
        var srd = lr.sectionRenderDispatcher();
        if (srd == null) return;

        // Sections the normal passes ALREADY draw - the overlay adds only what they missed.
        Set<SectionRenderDispatcher.RenderSection> onScreen =
                Collections.newSetFromMap(new IdentityHashMap<>());
        onScreen.addAll(lr.visibleSections());

        List<DynamicGpuData.ChunkSectionInfo> infoList = new ArrayList<>();
        List<RenderPass.Draw<GpuBufferSlice[]>> draws = new ArrayList<>();
        // Sized for the most draws the loop can add, so origins may be longer than needed. Only
        // the first draws.size() triples are ever read.
        float[] origins = new float[Math.min(selected.size(), TINT_EXTRA_MAX) * 3];
        int vertexSize = ChunkSectionLayer.TRANSLUCENT.pipeline(false).getVertexFormatBinding(0).getVertexSize();
        double cx = frame.eyeX, cy = frame.eyeY, cz = frame.eyeZ;
        // Sections without their own index buffer reuse the translucent pass's shared index buffer,
        // so they are only drawn when their indices fit that buffer.
        long indexCap = translucent == null ? 0
                : translucent.indexBuffer().size() / Math.max(1, translucent.indexType().bytes);
        int skippedOnScreen = 0, skippedUnfit = 0;

        // The dispatcher is locked while meshes and their buffer slices are read. The finally
        // block releases it even if a lookup throws.
        srd.lock();
        try {
            for (SectionRenderDispatcher.RenderSection section : selected) {
                if (draws.size() >= TINT_EXTRA_MAX) break;
                if (onScreen.contains(section)) { skippedOnScreen++; continue; }
                SectionMesh mesh = section.getSectionMesh();
                var sectionDraw = mesh.getSectionDraw(ChunkSectionLayer.TRANSLUCENT);
                var slice = srd.getRenderSectionSlice(mesh, ChunkSectionLayer.TRANSLUCENT);
                if (sectionDraw == null || slice == null) continue;

                boolean indexed = sectionDraw.hasCustomIndexBuffer();
                if (indexed ? slice.indexBuffer() == null
                        : sectionDraw.indexCount() > indexCap) { skippedUnfit++; continue; }

                BlockPos o = section.getRenderOrigin();
                // uboIndex is the position in infoList, and the draw's uniform lambda captures it.
                // infoList, origins and draws therefore stay in step one-to-one, which is why
                // skipped sections add to none of them.
                int uboIndex = infoList.size();
                infoList.add(new DynamicGpuData.ChunkSectionInfo(
                        o.getX(), o.getY(), o.getZ(), 1.0F));
                origins[uboIndex * 3] = (float) (o.getX() - cx);
                origins[uboIndex * 3 + 1] = (float) (o.getY() - cy);
                origins[uboIndex * 3 + 2] = (float) (o.getZ() - cz);

                // Indexed sections start at their own index-buffer offset divided by the index
                // width. Sections without one start at index 0 of the shared buffer. The base
                // vertex is the vertex-buffer byte offset divided by the translucent vertex size,
                // e.g. 3360 bytes / 28 = vertex 120.
                draws.add(new RenderPass.Draw<>(0,
                        slice.vertexBuffer(),
                        indexed ? slice.indexBuffer() : null,
                        indexed ? sectionDraw.indexType() : null,
                        indexed ? (int) (slice.indexBufferOffset() / sectionDraw.indexType().bytes) : 0,
                        sectionDraw.indexCount(),
                        (int) (slice.vertexBufferOffset() / vertexSize),
                        (s, uploader) -> uploader.setUniform("ChunkSection", s[uboIndex])));
            }
        } finally {
            srd.unlock();
        }

        // Logs every 600th frame. Besides that, it logs up to 8 times whenever the drawn count
        // changes.
        if (frameCounter % 600 == 0 || (tintExtraLogs < 8 && draws.size() != tintExtraLast)) {
            tintExtraLogs++;
            tintExtraLast = draws.size();
            GalneFenClient.LOG.info(
                    "tint casters: {} selected, {} on screen, {} unfit, {} drawn off screen",
                    selected.size(), skippedOnScreen, skippedUnfit, draws.size());
        }
        // When nothing is drawn, tintExtraUbos and tintExtraO keep their previous values.
        // tintExtra is empty, though, so they are never read.
        if (draws.isEmpty()) return;
        tintExtraUbos = RenderSystem.getDynamicUniforms().writeChunkSections(
                infoList.toArray(new DynamicGpuData.ChunkSectionInfo[0]));
        tintExtraO = origins;
        tintExtra = draws;
    }

    /** The extra sections whose (already eye-relative) bounds touch one cascade's clip rect in x and y.
     *  Deliberately loose - a false positive costs vertices nobody sees; a miss is a shadow flicker.
     *  Origin +8 centres the box on the section. */
    private List<RenderPass.Draw<GpuBufferSlice[]>> tintExtraIn(Matrix4f lightViewProj) {
        // Clip rect widened by a margin of 128 texels of the cascade resolution.
        float limit = 1.0F + 128.0F / ShadowCascades.CASCADE_RESOLUTION;
        // Half-extent in clip x of a 16-block section box: 8 times the summed absolute x-row
        // terms. This bounds the projected box for any light rotation.
        float rx = 8.0F * (Math.abs(lightViewProj.m00()) + Math.abs(lightViewProj.m10()) + Math.abs(lightViewProj.m20()));
        float ry = 8.0F * (Math.abs(lightViewProj.m01()) + Math.abs(lightViewProj.m11()) + Math.abs(lightViewProj.m21()));
        List<RenderPass.Draw<GpuBufferSlice[]>> in = new ArrayList<>(tintExtra.size());
        for (int i = 0; i < tintExtra.size(); i++) {
            float px = tintExtraO[i * 3] + 8.0F;
            float py = tintExtraO[i * 3 + 1] + 8.0F;
            float pz = tintExtraO[i * 3 + 2] + 8.0F;
            float clipX = lightViewProj.m00() * px + lightViewProj.m10() * py + lightViewProj.m20() * pz + lightViewProj.m30();
            float clipY = lightViewProj.m01() * px + lightViewProj.m11() * py + lightViewProj.m21() * pz + lightViewProj.m31();
            // A section is dropped only when its whole projected span lies beyond the widened rect
            // in x or y. Depth is not tested.
            if (clipX + rx < -limit || clipX - rx > limit) continue;
            if (clipY + ry < -limit || clipY - ry > limit) continue;
            in.add(tintExtra.get(i));
        }
        return in;
    }

    /** Upload the frame this tick once (idempotent within a frame). */
    public GpuBufferSlice uploadFrame() {
        if (!frameUploaded) {
            // The counter advances once per uploaded frame, not once per call. endFrame re-arms
            // the upload.
            frame.frameCounter = frameCounter++;
            frameSlice = frameUniforms.upload(frame);
            frameUploaded = true;
        }
        // Null until the first upload.
        return frameSlice;
    }

    /** Prime owner views outside pass encoders. */
    public void prepareLazyResources() {
        lightGrid.view();
        blockClass.view();
        grassSurface.view();
        materialSprites.view();
        rainHeight.view();
        waterFetchMap.view();
        ripple.readView();
        cloudNoise();
        cloudEnv();
        labpbr.prepare();
    }

    public void endFrame() {
        frameUploaded = false;
    }

    // ---------------------------------------------------------------------
    // Gbuffer fill
    // ---------------------------------------------------------------------

    /** Opt-in flag for the early gbuffer fill. */
    public static final boolean GBUFFER_EARLY =
            Boolean.getBoolean("galnefen.gbufferEarly");
    /** shadowFrame at the last early fill, so fillGBuffer can skip a second fill. */
    private long earlyFillFrame = -1;
    private int hybridFrames;

    /** Early fill: shadows and the opaque gbuffer, then marks this shadow frame as filled
     *  so a later fillGBuffer call in the same frame is skipped. */
    public void fillEarly(TranslucentDraws t) {
        // Views have to exist before the shadow and gbuffer passes bind them.
        prepareLazyResources();
        long sStart = System.nanoTime();
        // Shadows are rendered before the gbuffer fill, and both use the same frame uniforms from
        // uploadFrame.
        renderShadows(t.atlas(), t.atlasSampler(), t.layers(), t.groups(), t.indexBuffer(),
                t.indexType(), t.chunkSectionInfos(), uploadFrame());
        long sEnd = System.nanoTime();
        fillGBuffer(t.atlas(), t.atlasSampler(), Minecraft.getInstance().gameRenderer.lightmap(),
                t.layers(), t.groups(), t.indexBuffer(), t.indexType(), t.chunkSectionInfos());
        timer.addCpu("lv-shadows", sEnd - sStart);
        timer.addCpu("lv-gbuffer", System.nanoTime() - sEnd);
        // Recording the shadow frame makes a later fillGBuffer call in the same shadow frame
        // return at once.
        earlyFillFrame = shadowFrame;
    }

    /** Render the opaque layers and the extended-distance terrain into the gbuffer targets, then
     *  trace ray-traced shadows when enabled. Skipped when the early fill already ran this shadow frame. */
    public void fillGBuffer(GpuTextureView atlasView, GpuSampler atlasSampler,
            GpuTextureView lightmap,
                            ChunkSectionLayer[] layers,
                            EnumMap<ChunkSectionLayer, Int2ObjectOpenHashMap<List<RenderPass.Draw<GpuBufferSlice[]>>>> groups,
                            GpuBuffer globalIndexBuffer, IndexType indexType,
                            GpuBufferSlice[] sliceArray) {
        // Without allocated targets nothing is drawn, and gbufferValid keeps its old value.
        if (gbuffer.albedo == null) return;
        // The early fill already ran this frame - don't fill twice.
        if (earlyFillFrame == shadowFrame) return;
        GpuBufferSlice slice = uploadFrame();

        try {
            net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
            // An update failure only logs and the gbuffer pass still runs. The same holds for the
            // draw below.
            dev.galnefen.client.lod.LodRenderer.get().update(
                    mc.level, frame.eyeX, frame.eyeY, frame.eyeZ,
                    mc.options.getEffectiveRenderDistance(),
                    (long) (frame.animClock * 1000.0));
        } catch (RuntimeException e) {
            warnOnce("extended render distance update failed: " + e);
        }

        CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
        // Colour targets are cleared to transparent black, despite the name.
        Optional<Vector4f> noClear = Optional.of(new Vector4f(0, 0, 0, 0));
        RenderPassDescriptor desc = RenderPassDescriptor.builder(() -> "galnefen/gbuffer")
                .withColorAttachment(gbuffer.albedo.view, noClear)
                .withColorAttachment(gbuffer.normalMat.view, noClear)
                .withColorAttachment(gbuffer.lightEmis.view, noClear)
                .withColorAttachment(gbuffer.motion.view, noClear)
                .withDepthAttachment(gbuffer.depth.view, OptionalDouble.of(0.0))
                .withRenderArea(new RenderPass.RenderArea(0, 0, gbuffer.width(), gbuffer.height()))
                .build();

        int gbQ = timer.begin(encoder, "gbuffer");
        try (RenderPass pass = encoder.createRenderPass(desc)) {
            // Bind vanilla global uniforms (Globals for the opaque shaders)
            RenderSystem.bindDefaultUniforms(pass);
            // Captured inside the pass so later passes can reuse this frame's projection buffer.
            levelProjection = RenderSystem.getProjectionMatrixBuffer();
            pass.setUniform("GalneFenFrame", slice);
            if (terrainUniform != null) pass.setUniform("TerrainUniform", terrainUniform);
            // Per-block light grid, linearly filtered.
            pass.setUniform("BlockLightGrid", lightGrid.view(), linearClamp());
            // Water fetch map, linearly filtered.
            pass.setUniform("FetchMap", waterFetchMap.view(), linearClamp());
            pass.setUniform("BlockClassGrid", blockClass.view(), nearestClamp());
            pass.setUniform("GrassSurface", grassSurface.view(), nearestClamp());
            pass.setUniform("RainHeightSampler", rainHeight.view(), nearestClamp());
            pass.setUniform("MaterialSprites", materialSprites.view(), nearestClamp());
            if (LabPbrMaps.active()) labpbr.bindTerrain(pass);
            pass.setUniform("Sampler0", atlasView, blockAtlasSampler(atlasSampler));
            pass.setUniform("Sampler2", lightmap, RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR));

            for (ChunkSectionLayer layer : layers) {
                // Only SOLID and CUTOUT have gbuffer pipelines. Every other layer, translucent
                // included, is skipped here.
                RenderPipeline gbufPipe = pipelineFor(layer);
                if (gbufPipe == null) continue;
                // Layers named in galnefen.skipGbufferLayers are left out.
                if (SKIP_GBUFFER_LAYERS.contains(layer.name().toLowerCase(Locale.ROOT))) continue;
                Int2ObjectOpenHashMap<List<RenderPass.Draw<GpuBufferSlice[]>>> group = groups.get(layer);
                List<RenderPass.Draw<GpuBufferSlice[]>> draws = group == null ? null : flatten(group);
                if (draws == null || draws.isEmpty()) continue;
                pass.setPipeline(RenderSystem.getCompiledPipeline(gbufPipe));
                pass.drawMultipleIndexed(draws, globalIndexBuffer, indexType,
                        List.of("ChunkSection"), sliceArray);
            }
            try {
                dev.galnefen.client.lod.LodRenderer.get().draw(
                        pass, slice, atlasView, blockAtlasSampler(atlasSampler),
                        frame.projection, frame.view, frame.eyeX, frame.eyeY, frame.eyeZ);
            } catch (RuntimeException e) {
                warnOnce("extended render distance draw failed: " + e);
            }
        }
        timer.end(encoder, gbQ);
        // Set only after the pass completes. A throw before this point leaves it unchanged.
        gbufferValid = true;

        // Ray-traced shadows when enabled; otherwise clear what they left behind.
        if (RtShadow.enabled()) {
            long rtStart = System.nanoTime();
            RtShadow.get().trace(gbuffer, frame, atlasView);
            timer.addCpu("rt-trace", System.nanoTime() - rtStart);
        } else {
            RtShadow.clearAfterStop(gbuffer);
        }
    }

    /** All draws of a group map in one list. */
    private static List<RenderPass.Draw<GpuBufferSlice[]>> flatten(Int2ObjectOpenHashMap<List<RenderPass.Draw<GpuBufferSlice[]>>> map) {
        // A single group is returned as-is, with no copy. Callers must not modify the returned
        // list.
        if (map.size() == 1) {
            return map.values().iterator().next();
        }
        List<RenderPass.Draw<GpuBufferSlice[]>> all = new ArrayList<>();
        ObjectIterator<List<RenderPass.Draw<GpuBufferSlice[]>>> it = map.values().iterator();
        while (it.hasNext()) {
            all.addAll(it.next());
        }
        return all;
    }

    /** Like flatten, with each group's draws in reverse order. */
    private static List<RenderPass.Draw<GpuBufferSlice[]>> flattenBackToFront(Int2ObjectOpenHashMap<List<RenderPass.Draw<GpuBufferSlice[]>>> map) {
        if (map.size() == 1) {
            // reversed() gives a reverse-ordered view over the group's own list.
            return map.values().iterator().next().reversed();
        }
        List<RenderPass.Draw<GpuBufferSlice[]>> all = new ArrayList<>();
        ObjectIterator<List<RenderPass.Draw<GpuBufferSlice[]>>> it = map.values().iterator();
        while (it.hasNext()) {
            all.addAll(it.next().reversed());
        }
        return all;
    }

    /** Gbuffer pipeline for a layer; null for layers the gbuffer doesn't draw. */
    private static @Nullable RenderPipeline pipelineFor(ChunkSectionLayer layer) {
        // Matched by enum name, so renaming a layer silently drops it from the gbuffer.
        switch (layer.name()) {
            case "SOLID":
                return GalneFenPipelines.TERRAIN_SOLID;
            case "CUTOUT":
                return GalneFenPipelines.TERRAIN_CUTOUT;
            default:
                return null;
        }
    }

    public boolean gbufferValid() {
        return gbufferValid;
    }

    public @Nullable GpuBufferSlice lastFrameSlice() {
        return frameSlice;
    }

    public int hybridFrames() {
        return hybridFrames;
    }

    // ---------------------------------------------------------------------
    // Translucent draws
    // ---------------------------------------------------------------------

    /** Translucent terrain draw data, used for the shadow tint pass and the early fill. */
    public record TranslucentDraws(GpuTextureView atlas, GpuSampler atlasSampler,
                                    ChunkSectionLayer[] layers,
                                    EnumMap<ChunkSectionLayer, Int2ObjectOpenHashMap<List<RenderPass.Draw<GpuBufferSlice[]>>>> groups,
                                    com.mojang.renderpearl.api.buffers.GpuBuffer indexBuffer,
                                    IndexType indexType,
                                    GpuBufferSlice[] chunkSectionInfos) {}

    private @Nullable TranslucentDraws translucent;

    private static final boolean WATER_BEHIND_PASS = !"false".equals(
            System.getProperty("galnefen.water.behind"));
    /** Whether water writes depth. */
    private static final boolean WATER_DEPTH_WRITE = !"false".equals(
            System.getProperty("galnefen.water.depthwrite"));

    private boolean vanillaDepthSnapshotLogged;
    private boolean vanillaDepthLateLogged;

}
