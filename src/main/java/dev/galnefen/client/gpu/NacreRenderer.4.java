package dev.galnefen.client.gpu;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.commands.RenderPassDescriptor;
import com.mojang.renderpearl.api.pipeline.IndexType;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import dev.galnefen.client.Diag;
import dev.galnefen.client.GalneFenClient;
import dev.galnefen.client.uniform.FrameUniforms;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.TreeSet;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.rendertype.PreparedRenderType;
import org.joml.Vector4f;
import org.jspecify.annotations.Nullable;

public final class NacreRenderer implements AutoCloseable {

    private final GBuffer gbuffer = new GBuffer();
    private final LabPbrMaps labpbr = new LabPbrMaps();
    /** Per-frame view+shadow data. Hoisted so the allocation happens once. */
    private final FrameUniforms.Frame frame = new FrameUniforms.Frame();
    private final GpuTimer timer;

    private boolean gbufferValid;
    private boolean shadowsValid;
    private int shadowLogCount;
    private static final boolean SHADOWS_ENABLED = !"false".equals(System.getProperty("galnefen.shadows"));
    private static final boolean ENTITY_SHADOWS = !"false".equals(System.getProperty("galnefen.entityShadows"));
    private static final boolean SHADOW_CULL = !"false".equals(System.getProperty("galnefen.shadowCull"));
    private long shadowCullFrames;
    private @Nullable PendingShadow pendingShadow;
    private long shadowFrame;

    /** Terrain draws captured for the shadow atlas; consumed by {@link #renderShadowAtlas}. */
    private record PendingShadow(
            GpuTextureView atlas,
            GpuSampler atlasSampler,
            ChunkSectionLayer[] layers,
            EnumMap<ChunkSectionLayer,
                    Int2ObjectOpenHashMap<List<RenderPass.Draw<GpuBufferSlice[]>>>> groups,
            GpuBuffer indexBuffer,
            IndexType indexType,
            GpuBufferSlice[] chunkSectionInfos,
            boolean rtOwnsSolid,
            boolean rtOwnsCutout,
            boolean rtOwnsFog,
            /** The TerrainUniform the captured draws were built with; may be null. */
            @Nullable GpuBufferSlice terrainUniform,
            /** The frame this capture belongs to; only a capture from the current frame is drawn. */
            long frame) {}
    private @Nullable TranslucentDraws translucent;

    /** Translucent terrain draws that also cast into the shadow atlas. */
    public record TranslucentDraws(
            GpuTextureView atlas,
            GpuSampler atlasSampler,
            ChunkSectionLayer[] layers,
            EnumMap<ChunkSectionLayer,
                    Int2ObjectOpenHashMap<List<RenderPass.Draw<GpuBufferSlice[]>>>> groups,
            GpuBuffer indexBuffer,
            IndexType indexType,
            GpuBufferSlice[] chunkSectionInfos) {}
    public static volatile @Nullable GpuBufferSlice terrainUniform;

    /** Issue the 4-cascade directional shadow atlas from the captured terrain draws, plus entity and
     *  translucent casters. */
    private void renderShadowAtlas(GpuBufferSlice frameUniform) {
        PendingShadow pending = pendingShadow;
        // Cleared at once so a capture is consumed at most one time, even when the pass bails out
        // below.
        pendingShadow = null;
        // The pass is skipped on every bail-out below; zero this frame's figure first so the
        // inspector never reads the shadow cost of an earlier frame.
        EntityDraws.reportShadowDraws(0);
        if (!shadowsValid || gbuffer.shadowAtlas == null || gbuffer.shadowTint == null) return;
        // Terrain is only drawn from a capture taken this frame.
        boolean terrainCaptured = pending != null && pending.frame() == shadowFrame && SHADOWS_ENABLED;
        // Entity casters are not gated by SHADOWS_ENABLED (that flag gates terrain geometry shadows).
        List<EntityDraws.Draw> entityBake = ENTITY_SHADOWS ? EntityDraws.frame() : List.of();
        // Only the first shadow entity pipeline is checked; it is taken as standing for all of
        // them.
        boolean entitiesReady = !entityBake.isEmpty()
                && PipelineStatus.usable(GalneFenPipelines.SHADOW_ENTITY[0]);
        TranslucentDraws translucent = this.translucent;
        boolean translucentReady = translucent != null && SHADOWS_ENABLED
                && PipelineStatus.usable(GalneFenPipelines.SHADOW_TRANSLUCENT[0]);
        // With no caster of any kind there is no pass at all, so the atlas keeps its previous
        // contents.
        if (!terrainCaptured && !entitiesReady && !translucentReady) return;

        CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
        // The atlas is cleared only when terrain is redrawn this frame.
        RenderPassDescriptor desc = RenderPassDescriptor.builder(() -> "galnefen/shadow_atlas")
            .withColorAttachment(gbuffer.shadowTint.view, terrainCaptured ? Optional.of(new Vector4f(1f, 1f, 1f, 1f)) : Optional.empty())
            .withDepthAttachment(gbuffer.shadowAtlas.view, terrainCaptured ? OptionalDouble.of(1.0) : OptionalDouble.empty())
            .withRenderArea(new RenderPass.RenderArea(0, 0, GBuffer.SHADOW_ATLAS_SIZE, GBuffer.SHADOW_ATLAS_SIZE))
            .build();
        if (translucentReady) {
            prepareTintExtras();
        }
        long cullStart = System.nanoTime();
        // The cull table is built only when terrain is drawn, so the "shadow-cull" CPU time is
        // near zero on frames without terrain.
        ShadowCullTable cullTable = terrainCaptured && SHADOW_CULL
                ? buildShadowCullTable(pending.groups(), pending.layers()) : null;
        timer.addCpu("shadow-cull", System.nanoTime() - cullStart);
        int drawCount = 0;
        int entityDrawCount = 0;
        int slot = timer.begin(encoder, "shadows");
        try (RenderPass pass = encoder.createRenderPass(desc)) {
            GpuBuffer globals = com.mojang.blaze3d.systems.RenderSystem.getGlobalSettingsUniform();
            if (globals != null) pass.setUniform("Globals", globals);
            pass.setUniform("GalneFenFrame", frameUniform);
            // The uniform captured with the draws is preferred, so terrain is drawn with the
            // values it was built with; the shared static is only a fallback.
            if (terrainCaptured && pending.terrainUniform() != null) pass.setUniform("TerrainUniform", pending.terrainUniform());
            else if (terrainUniform != null) pass.setUniform("TerrainUniform", terrainUniform);
            if (terrainCaptured) {
                drawCount += castTerrainShadows(pass, pending.atlas(), pending.atlasSampler(), pending.layers(), pending.groups(),
                    pending.indexBuffer(), pending.indexType(), pending.chunkSectionInfos(), cullTable,
                    pending.rtOwnsSolid(), pending.rtOwnsCutout(), pending.rtOwnsFog());
            }
            if (entitiesReady) {
                entityDrawCount = castEntityShadows(pass, entityBake);
            }
            if (translucentReady) {
                // Translucent casters use the current shared TerrainUniform rather than the one
                // from the capture.
                if (terrainUniform != null) pass.setUniform("TerrainUniform", terrainUniform);
                // Translucent casters read the terrain atlas through Sampler0.
                pass.setUniform("Sampler0", translucent.atlas(), blockAtlasSampler(translucent.atlasSampler()));
                castTranslucentShadows(pass, translucent);
            }
            // Each cascade sets a scissor to its atlas viewport; the scissor is cleared before the
            // pass closes so it does not carry past this pass.
            pass.disableScissor();
        }
        timer.end(encoder, slot);
        // Reported only after the pass, replacing the zero set at the top.
        EntityDraws.reportShadowDraws(entityDrawCount);
        if (terrainCaptured) logShadowPass(cullTable, drawCount);
    }

    private void logShadowPass(@Nullable ShadowCullTable st, int drawCount) {
        // Periodic summary every 600 cull frames, gated on diagnostics; the unconditional summary
        // below stops after its first 3 lines.
        if (st != null && shadowCullFrames % 600 == 1 && Diag.on()) {
            GalneFenClient.LOG.info("shadow cull: {} this frame ({} draws issued)", st.summary(), drawCount);
        }
        if (shadowLogCount >= 3) return;
        shadowLogCount++;
        GalneFenClient.LOG.info("shadow pass: {} draws across {} cascades (cull {}), atlas {}x{}, split0={} texel0={}",
            drawCount, 4, st == null ? "off" : st.summary(),
            GBuffer.SHADOW_ATLAS_SIZE, GBuffer.SHADOW_ATLAS_SIZE,
            String.format("%.1f", frame.cascadeSplits[0]),
            String.format("%.3f", frame.shadowTexelWorldSize[0]));
    }

    /** Draws every captured terrain layer into each of the 4 cascades, skipping what the RT
     *  ownership flags exclude. Returns the number of draws issued. */
    private int castTerrainShadows(
        RenderPass pass,
        GpuTextureView atlasView,
        GpuSampler atlasSampler,
        ChunkSectionLayer[] layers,
        EnumMap<ChunkSectionLayer,
                Int2ObjectOpenHashMap<List<RenderPass.Draw<GpuBufferSlice[]>>>> groups,
        GpuBuffer indexBuffer,
        IndexType indexType,
        GpuBufferSlice[] chunkSectionInfos,
        @Nullable ShadowCullTable cullTable,
        boolean rtOwnsSolid,
        boolean rtOwnsCutout,
        boolean rtOwnsFog
    ) {
        int drawCount = 0;
        // Cascade is the outer loop, so each cascade's scissor and pipeline are set once for every
        // layer drawn into it.
        for (int cascade = 0; cascade < 4; cascade++) {
            for (ChunkSectionLayer layer : layers) {
                boolean solid = "SOLID".equals(layer.name());
                // Cascades 0 to 2 are treated as owned by RT for the solid layer; cascade 3 always
                // draws terrain.
                boolean cascadeOwnedByRt = cascade < 3;
                // With cutout owned by RT, every layer is skipped for cascades 2 and 3 when fog is
                // also owned, and nothing is skipped for cascades 0 and 1; otherwise only SOLID is
                // skipped, and only for cascades 0 to 2, when solid is owned.
                if (rtOwnsCutout ? cascade >= 2 && rtOwnsFog
                        : rtOwnsSolid && solid && cascadeOwnedByRt) continue;
                Int2ObjectOpenHashMap<List<RenderPass.Draw<GpuBufferSlice[]>>> layerMap = groups.get(layer);
                if (layerMap == null) continue;
                // The per-key lists are flattened into one list so each layer and cascade goes out
                // as a single multi-draw.
                List<RenderPass.Draw<GpuBufferSlice[]>> draws = flatten(layerMap);
                if (draws.isEmpty()) continue;
                if (cullTable != null) {
                    // Culling is done per cascade against that cascade's shadow matrix, so a
                    // section may be kept in one cascade and dropped in another.
                    draws = cullTable.filter(draws, layer, frame.shadow[cascade], cascade);
                    if (draws.isEmpty()) continue;
                }
                // Every layer that is not SOLID is drawn through the cutout pipeline, which
                // samples the block atlas for alpha.
                boolean cutout = !solid;
                RenderPipeline pipeline = cutout ? GalneFenPipelines.SHADOW_CUTOUT[cascade] : GalneFenPipelines.SHADOW_SOLID[cascade];
                if (!PipelineStatus.usable(pipeline)) continue;
                int[] vp = ShadowCascades.atlasViewport(cascade);
                pass.enableScissor(vp[0], vp[1], vp[2], vp[3]);
                pass.setPipeline(RenderSystem.getCompiledPipeline(pipeline));
                if (cutout) {
                    pass.setUniform("Sampler0", atlasView, blockAtlasSampler(atlasSampler));
                }
                pass.drawMultipleIndexed(draws, indexBuffer, indexType,
                    List.of("ChunkSection"), chunkSectionInfos);
                // The count is of draws issued after culling, summed over all cascades, so the
                // same section can count up to 4 times.
                drawCount += draws.size();
            }
        }
        return drawCount;
    }

    private static final boolean ENTITY_GBUFFER = !"false"
            .equalsIgnoreCase(System.getProperty("galnefen.entityGbuffer", "true"));
    private static final boolean ENTITY_TRANSLUCENT_GBUFFER = !"false"
            .equalsIgnoreCase(System.getProperty("galnefen.entityTranslucentGbuffer", "true"));
    private static final boolean LIGHTNING_GBUFFER = !"false"
            .equalsIgnoreCase(System.getProperty("galnefen.lightningGbuffer", "true"));
    private static final boolean ENTITY_ITEMS = !"false"
            .equalsIgnoreCase(System.getProperty("galnefen.entityItems", "true"));
    private static final boolean ENTITY_BLOCK_FORMAT = !"false"
            .equalsIgnoreCase(System.getProperty("galnefen.entityBlockFormat", "true"));
    private static final boolean ENTITY_LEVEL_PROJECTION = !"false"
            .equalsIgnoreCase(System.getProperty("galnefen.entityLevelProjection", "true"));
    private static final boolean ENTITY_DECAL = !"false"
            .equalsIgnoreCase(System.getProperty("galnefen.entityDecal", "true"));
    private static final boolean ENTITY_GLINT = !"false"
            .equalsIgnoreCase(System.getProperty("galnefen.entityGlint", "true"));
    private static final boolean ENTITY_DITHER = !"false"
            .equalsIgnoreCase(System.getProperty("galnefen.entityDither", "true"));
    private static final boolean PORTAL_GBUFFER = !"false"
            .equalsIgnoreCase(System.getProperty("galnefen.portalGbuffer", "true"));
    private int entityGbufferDraws;
    /** Per-frame reject counts, indexed by the REJ_* constants. */
    private final int[] entityRejects = new int[ENTITY_REJECT_NAMES.length];
    /** Per-frame routed draw counts, indexed by the ROUTE_* constants. */
    private final int[] entityRouted = new int[ENTITY_ROUTE_NAMES.length];
    private final TreeSet<String> entityFormatRejects = new TreeSet<>();
    private String entityRoutingLogged = "";
    private int entityRoutingLines;
    private long entityRoutingLastFrame = -1000L;
    private long entityRoutingFrame;
    private static final String[] ENTITY_REJECT_NAMES = {"format", "unbound", "translucent", "item", "blobShadow",
            "projection", "shadowOnly", "lightningOff", "unusable", "phase"};
    private static final int REJ_FORMAT = 0;
    private static final int REJ_UNBOUND = 1;
    private static final int REJ_TRANSLUCENT = 2;
    private static final int REJ_ITEM = 3;
    private static final int REJ_BLOB_SHADOW = 4;
    private static final int REJ_PROJECTION = 5;
    private static final int REJ_SHADOW_ONLY = 6;
    private static final int REJ_LIGHTNING_OFF = 7;
    private static final int REJ_UNUSABLE = 8;
    private static final int REJ_PHASE = 9;
    private static final String[] ENTITY_ROUTE_NAMES = {"entity", "glint", "glintSpecial", "block", "blockTranslucent",
            "decal", "emissive", "lightning", "dither", "portal"};

    public int lastEntityGbufferDraws() {
        return entityGbufferDraws;
    }

    /** Redraws this frame's captured entity draws into the gbuffer, each through the pipeline of its route. */
    private void renderEntityGbuffer(GpuBufferSlice frameUniform) {
        // All per-frame counters are reset before any early return, so the figures read back never
        // describe an earlier frame.
        entityGbufferDraws = 0;
        Arrays.fill(entityRejects, 0);
        Arrays.fill(entityRouted, 0);
        entityFormatRejects.clear();
        entityRoutingFrame++;
        // Bail out when neither entities nor lightning can be routed: lightning still runs alone
        // only if its own flag is on and it is not tied to the entity flag. Counters are reset
        // first so a bail-out never leaves the previous frame's figures.
        if (!ENTITY_GBUFFER && (!LIGHTNING_GBUFFER || LIGHTNING_WITH_ENTITIES) || !gbufferValid
                || gbuffer.albedo == null) return;
        List<EntityDraws.Draw> draws = EntityDraws.frame();
        if (draws.isEmpty()) return;
        if (!PipelineStatus.usable(GalneFenPipelines.ENTITY_GBUFFER)) return;
        List<RoutedEntityDraw> routed = new ArrayList<>(draws.size());
        for (EntityDraws.Draw draw : draws) {
            int route = entityGbufferRoute(draw);
            // With the entity gbuffer off only lightning is still routed.
            if (route < 0 || !ENTITY_GBUFFER && route != ROUTE_LIGHTNING) continue;
            RenderPipeline pipeline = entityRoutePipeline(route);
            if (!PipelineStatus.usable(pipeline)) {
                entityRejects[REJ_UNUSABLE]++;
                continue;
            }
            routed.add(new RoutedEntityDraw(draw, route, pipeline));
        }
        // Grouping by route keeps pipeline switches to a minimum.
        routed.sort(Comparator.comparingInt(RoutedEntityDraw::route));
        if (routed.isEmpty()) {
            logEntityRouting();
            return;
        }
        boolean labPbrActive = LabPbrMaps.active();
        if (labPbrActive) {
            // Prepared from all of this frame's draws, not only the routed ones.
            labpbr.prepareEntities(draws);
        }
        CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
        // Every attachment loads its contents, so entities are drawn over the terrain already in
        // the gbuffer and depth-tested against its depth.
        RenderPassDescriptor desc = RenderPassDescriptor.builder(() -> "galnefen/entity_gbuffer")
            .withColorAttachment(gbuffer.albedo.view, Optional.empty())
            .withColorAttachment(gbuffer.normalMat.view, Optional.empty())
            .withColorAttachment(gbuffer.lightEmis.view, Optional.empty())
            .withColorAttachment(gbuffer.motion.view, Optional.empty())
            .withDepthAttachment(gbuffer.depth.view, OptionalDouble.empty())
            .withRenderArea(new RenderPass.RenderArea(0, 0, gbuffer.width(), gbuffer.height()))
            .build();
        int drawCount = 0;
        int slot = timer.begin(encoder, "entity_gbuffer");
        try (RenderPass pass = encoder.createRenderPass(desc)) {
            GpuBuffer globals = RenderSystem.getGlobalSettingsUniform();
            if (globals != null) pass.setUniform("Globals", globals);
            pass.setUniform("GalneFenFrame", frameUniform);
            RenderPipeline bound = null;
            for (RoutedEntityDraw routedDraw : routed) {
                EntityDraws.Draw draw = routedDraw.draw();
                int route = routedDraw.route();
                // Compared by reference; because of the sort this switches pipeline once per
                // route.
                if (routedDraw.pipeline() != bound) {
                    pass.setPipeline(RenderSystem.getCompiledPipeline(routedDraw.pipeline()));
                    bound = routedDraw.pipeline();
                }
                pass.setUniform("Projection", draw.projection());
                pass.setUniform("DynamicTransforms", draw.dynamicTransforms());
                // Lightning and portal draws sample no entity texture.
                if (route != ROUTE_LIGHTNING && route != ROUTE_PORTAL) {
                    pass.setUniform("Sampler0", draw.texture(), draw.sampler());
                }
                if (labPbrActive && route != ROUTE_LIGHTNING && route != ROUTE_PORTAL) {
                    labpbr.bindEntity(pass, draw.texture(), draw.sampler());
                }
                if (route == ROUTE_GLINT || route == ROUTE_GLINT_SPECIAL) {
                    PreparedRenderType.Texture glint = glintTexture(draw);
                    if (glint != null) {
                        pass.setUniform("GlintSampler", glint.textureView(), glint.sampler());
                    }
                }
                pass.setVertexBuffer(0, draw.vertexBuffer().slice());
                pass.setIndexBuffer(draw.indexBuffer(), draw.indexType());
                if (route == ROUTE_LIGHTNING && LIGHTNING_REBASE) {
                    drawLightningRebased(pass, draw);
                } else {
                    pass.drawIndexed(draw.indexCount(), 1, draw.firstIndex(), draw.baseVertex(), 0);
                }
                drawCount++;
                // The route index is in range here because a negative route was skipped in the
                // loop above.
                entityRouted[route]++;
            }
        }
        timer.end(encoder, slot);
        entityGbufferDraws = drawCount;
        logEntityRouting();
    }

    private record RoutedEntityDraw(EntityDraws.Draw draw, int route, RenderPipeline pipeline) {}

    private static final boolean LIGHTNING_WITH_ENTITIES = Boolean.getBoolean("galnefen.lightningWithEntities");
    private static final boolean LIGHTNING_REBASE = !"false"
            .equals(System.getProperty("galnefen.lightningRebase"));
    private int lightningLogged;
    private static final int ROUTE_ENTITY = 0;
    private static final int ROUTE_GLINT = 1;
    private static final int ROUTE_GLINT_SPECIAL = 2;
    private static final int ROUTE_BLOCK = 3;
    private static final int ROUTE_BLOCK_TRANSLUCENT = 4;
    private static final int ROUTE_DECAL = 5;
    private static final int ROUTE_EMISSIVE = 6;
    private static final int ROUTE_LIGHTNING = 7;
    private static final int ROUTE_DITHER = 8;
    private static final int ROUTE_PORTAL = 9;

    /** Draws lightning with its base vertex folded into the vertex buffer offset, falling back to a
     *  plain base-vertex draw when that offset does not fit the buffer. */
    private void drawLightningRebased(RenderPass pass, EntityDraws.Draw draw) {
        int vertexSize = draw.pipeline().getVertexFormatBinding(0).getVertexSize();
        // Widened to long before multiplying so a large base vertex cannot overflow int; for
        // example baseVertex 100000 at 32 bytes per vertex gives an offset of 3200000 bytes.
        long offset = (long) draw.baseVertex() * vertexSize;
        if (lightningLogged < 8) {
            lightningLogged++;
            GalneFenClient.LOG.info("galnefen: lightning draw indexCount={} firstIndex={} baseVertex={} (baseVertex % 896 = {}), rebased by {} bytes",
                draw.indexCount(), draw.firstIndex(), draw.baseVertex(),
                Math.floorMod(draw.baseVertex(), 896), offset);
        }
        GpuBuffer vertices = draw.vertexBuffer();
        // The slice is taken only when the offset lands inside the buffer; a zero vertex size,
        // negative base vertex or offset at or past the end falls back to the plain base-vertex
        // draw.
        if (vertexSize > 0 && offset >= 0L && offset < vertices.size()) {
            pass.setVertexBuffer(0, vertices.slice(offset, vertices.size() - offset));
            // Base vertex is 0 here because the slice already starts at the former base vertex.
            pass.drawIndexed(draw.indexCount(), 1, draw.firstIndex(), 0, 0);
            return;
        }
        pass.drawIndexed(draw.indexCount(), 1, draw.firstIndex(), draw.baseVertex(), 0);
    }

    private static RenderPipeline entityRoutePipeline(int route) {
        return switch (route) {
            case ROUTE_GLINT -> GalneFenPipelines.ENTITY_GBUFFER_GLINT;
            case ROUTE_GLINT_SPECIAL -> GalneFenPipelines.ENTITY_GBUFFER_GLINT_SPECIAL;
            case ROUTE_BLOCK -> GalneFenPipelines.ENTITY_GBUFFER_BLOCK;
            case ROUTE_BLOCK_TRANSLUCENT -> GalneFenPipelines.ENTITY_GBUFFER_BLOCK_TRANSLUCENT;
            case ROUTE_DECAL -> GalneFenPipelines.ENTITY_GBUFFER_DECAL;
            case ROUTE_EMISSIVE -> GalneFenPipelines.ENTITY_GBUFFER_EMISSIVE;
            case ROUTE_LIGHTNING -> GalneFenPipelines.LIGHTNING_GBUFFER;
            case ROUTE_DITHER -> GalneFenPipelines.ENTITY_GBUFFER_DITHER;
            case ROUTE_PORTAL -> GalneFenPipelines.PORTAL_GBUFFER;
            // Any route without its own case, including ROUTE_ENTITY, falls back to the base
            // entity gbuffer pipeline.
            default -> GalneFenPipelines.ENTITY_GBUFFER;
        };
    }

    private static boolean isMovingBlockLayer(String name) {
        // Matched on the suffix of a layer name, so any namespace prefix before the slash is
        // accepted.
        return name.endsWith("/solid_block") || name.endsWith("/cutout_block") || name.endsWith("/translucent_block");
    }

    private static boolean isEntityDecalLayer(String name) {
        return name.endsWith("/banner_pattern") || name.endsWith("/armor_translucent");
    }
}
