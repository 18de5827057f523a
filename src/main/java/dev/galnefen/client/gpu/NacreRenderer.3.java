package dev.galnefen.client.gpu;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.commands.RenderPassDescriptor;
import com.mojang.renderpearl.api.pipeline.IndexType;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import dev.galnefen.client.Diag;
import dev.galnefen.client.GalneFenClient;
import dev.galnefen.client.rt.RtShadow;
import dev.galnefen.client.uniform.FrameUniforms;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Optional;
import java.util.OptionalDouble;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.chunk.CompiledSectionMesh;
import net.minecraft.client.renderer.chunk.SectionMesh;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.core.BlockPos;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.jspecify.annotations.Nullable;

public final class NacreRenderer implements AutoCloseable {

    private final GBuffer gbuffer = new GBuffer();

    private final FrameUniforms.Frame frame = new FrameUniforms.Frame();
    /** Per-pass GPU/CPU timing. */
    private final GpuTimer timer;

    private boolean shadowsValid;
    private int shadowLogCount;

    // Kill switch, defaults on (only "false" turns it off): -Drockstarshaders.shadows=false.
    private static final boolean SHADOWS_ENABLED =
            !"false".equals(System.getProperty("galnefen.shadows"));

    // Kill switches, default on (only "false" turns them off): skip shadows outside the
    // overworld, and gate the fog flag passed to the shadow casters on RtShadow.fogActive().
    private static final boolean SHADOW_DIM_SKIP =
            !"false".equals(System.getProperty("galnefen.shadow.dimSkip"));
    private static final boolean SHADOW_FOG_GATE =
            !"false".equals(System.getProperty("galnefen.shadow.fogGate"));
    // Default on; -Drockstarshaders.shadowCull=false bypasses the cull (every section drawn).
    private static final boolean SHADOW_CULL =
            !"false".equals(System.getProperty("galnefen.shadowCull"));
    // One-shot warning the first time the cull's slice-to-draw mapping does not line up.
    private boolean shadowCullWarned;
    private String shadowCullMismatch;
    private long shadowCullFrames;
    // Default on; selects the flat per-layer section table instead of the keyed draw map.
    private static final boolean SHADOW_CULL_FAST =
            !"false".equals(System.getProperty("galnefen.shadowCull.fast"));
    private long earlyFillFrame = -1L;
    public static volatile @Nullable GpuBufferSlice terrainUniform;

    /** A built snapshot of the visible-section slice-to-draw association. */
    private final class ShadowCullTable {
        final float[] ox, oy, oz; // section render origin minus eye position
        final boolean valid;
        /** Section index of each draw, for the keyed walk; null when the flat table is used. */
        final @Nullable IdentityHashMap<RenderPass.Draw<GpuBufferSlice[]>, Integer> sectionOfDraw;
        /** Per layer ordinal, parallel to the flattened draw lists, for the identity-free
         *  walk (SHADOW_CULL_FAST); null when the table was built from the keyed map. */
        final int @Nullable [][] sectionOfFlat;
        /**
         * Verdicts are computed against the eye-relative origins captured at build time, so they
         * hold only for the frame that built the table.
         */
        private final byte[][] verdict; // per cascade, per section: 0 unknown, 1 keep, 2 cull
        int kept, total;

        ShadowCullTable(float[] ox, float[] oy, float[] oz, boolean valid,
                @Nullable IdentityHashMap<RenderPass.Draw<GpuBufferSlice[]>, Integer> sectionOfDraw,
                int @Nullable [][] sectionOfFlat) {
            this.ox = ox;
            this.oy = oy;
            this.oz = oz;
            this.valid = valid;
            this.sectionOfDraw = sectionOfDraw;
            this.sectionOfFlat = sectionOfFlat;
            // Verdicts are only cached by the flat walk.
            this.verdict = sectionOfFlat != null ? new byte[4][] : new byte[0][];
        }

        /** Corner scratch reused across draws; the pass is single-threaded. */
        private final Vector4f corner = new Vector4f();

        /** Draws intersecting {@code cascade}'s shadow bounds, in the same order. */
        List<RenderPass.Draw<GpuBufferSlice[]>> filter(List<RenderPass.Draw<GpuBufferSlice[]>> draws, ChunkSectionLayer layer, Matrix4f texelMat, int cascade) {
            long t0 = System.nanoTime();
            try {
                // A table built without the flat per-layer lists uses the keyed walk; the layer is
                // not needed there.
                if (sectionOfFlat == null) return filter(draws, texelMat, cascade);
                return filterFast(draws, layer, texelMat, cascade);
            } finally {
                // Time is added even when the walk returns early or throws.
                timer.addCpu("shadow-cull", System.nanoTime() - t0);
            }
        }

        /** The identity-free walk: flat[i] is the section of draw i, and each section's
         *  verdict is cached per cascade. Lists that do not match the table are kept whole. */
        private List<RenderPass.Draw<GpuBufferSlice[]>> filterFast(List<RenderPass.Draw<GpuBufferSlice[]>> draws, ChunkSectionLayer layer, Matrix4f texelMat, int cascade) {
            if (!valid) return draws; // table mismatch: every section drawn.
            int[] flat = sectionOfFlat[layer.ordinal()];
            // When the flat table's draw count for this layer differs from the list passed in,
            // indices cannot be trusted to line up, so the whole list is drawn and counted as
            // kept.
            if (flat == null || flat.length != draws.size()) {
                total += draws.size();
                kept += draws.size();
                return draws;
            }
            // Conservative slack around the [-1, 1] light-space square.
            final float slack = 1.0f + 128.0f / ShadowCascades.CASCADE_RESOLUTION;
            // Projected half-extent of a 16-block section box on x and y.
            float hx = 8.0f * (Math.abs(texelMat.m00()) + Math.abs(texelMat.m10()) + Math.abs(texelMat.m20()));
            float hy = 8.0f * (Math.abs(texelMat.m01()) + Math.abs(texelMat.m11()) + Math.abs(texelMat.m21()));
            // Verdicts are cached per cascade because each cascade has its own light-space matrix;
            // a section kept by one cascade may be culled by another.
            byte[] v = verdict[cascade];
            // Sized by the table, not by one cascade's draws.
            if (v == null || v.length < ox.length) {
                v = verdict[cascade] = new byte[ox.length];
            }
            List<RenderPass.Draw<GpuBufferSlice[]>> out = new ArrayList<>(draws.size());
            // Iterates the table length, which equals draws.size() here, so draws.get(i) is always
            // in range and output order matches input order.
            for (int i = 0; i < flat.length; i++) {
                int sec = flat[i];
                total++;
                // 0 means not yet tested for this cascade; the first draw of a section decides,
                // and later draws of the same section reuse the byte.
                byte v2 = v[sec];
                if (v2 == 0) {
                    float cx = ox[sec] + 8.0f, cy = oy[sec] + 8.0f, cz = oz[sec] + 8.0f;
                    float lx = texelMat.m00() * cx + texelMat.m10() * cy + texelMat.m20() * cz + texelMat.m30();
                    float ly = texelMat.m01() * cx + texelMat.m11() * cy + texelMat.m21() * cz + texelMat.m31();
                    // Kept unless the section's light-space bounds lie wholly outside the
                    // slack-widened square on either axis.
                    boolean visible = !(lx + hx < -slack) && !(lx - hx > slack)
                            && !(ly + hy < -slack) && !(ly - hy > slack);
                    v2 = (v[sec] = visible ? (byte) 1 : (byte) 2);
                }
                if (v2 == 2) continue;
                kept++;
                out.add(draws.get(i));
            }
            return out;
        }

        /** Draws intersecting {@code cascade}'s shadow bounds, in the same order. */
        List<RenderPass.Draw<GpuBufferSlice[]>> filter(List<RenderPass.Draw<GpuBufferSlice[]>> draws, Matrix4f texelMat, int cascade) {
            if (!valid) return draws; // table mismatch: every section drawn.
            // Conservative slack around the [-1, 1] light-space square.
            final float slack = 1.0f + 128.0f / ShadowCascades.CASCADE_RESOLUTION;
            List<RenderPass.Draw<GpuBufferSlice[]>> out = new ArrayList<>(draws.size());
            for (RenderPass.Draw<GpuBufferSlice[]> draw : draws) {
                // Draws are keyed by identity, so a draw object rebuilt since the table was made
                // is not found and falls through to being kept.
                Integer sec = sectionOfDraw.get(draw);
                if (sec == null) { // unknown draw: kept
                    total++;
                    kept++;
                    out.add(draw);
                    continue;
                }
                float sx = ox[sec], sy = oy[sec], sz = oz[sec];
                float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE;
                float minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
                // Bit c selects the far side on each axis: c=5 is binary 101, giving the corner at
                // origin plus (16, 0, 16).
                for (int c = 0; c < 8; c++) {
                    corner.set(sx + ((c & 1) != 0 ? 16.0f : 0.0f),
                            sy + ((c & 2) != 0 ? 16.0f : 0.0f),
                            sz + ((c & 4) != 0 ? 16.0f : 0.0f), 1.0f).mul(texelMat);
                    if (corner.x < minX) minX = corner.x;
                    if (corner.x > maxX) maxX = corner.x;
                    if (corner.y < minY) minY = corner.y;
                    if (corner.y > maxY) maxY = corner.y;
                }
                total++;
                // Culled only when the projected box lies wholly past one edge of the
                // slack-widened square; partial overlap keeps the draw.
                if (maxX < -slack || minX > slack || maxY < -slack || minY > slack) continue;
                kept++;
                out.add(draw);
            }
            return out;
        }

        String summary() {
            return valid ? kept + "/" + total + " kept" : "table mismatch, off";
        }
    }

    /** Walks the visible sections once and returns their slice-to-draw table, or null when
     *  the level renderer or its dispatcher is missing (the caller then draws every section).
     *  The table is only valid when every grouped draw resolves to one of the visible
     *  sections' buffer slices with a matching index count. */
    private @Nullable ShadowCullTable buildShadowCullTable(EnumMap<ChunkSectionLayer, Int2ObjectOpenHashMap<List<RenderPass.Draw<GpuBufferSlice[]>>>> draws, ChunkSectionLayer[] layers) {
        LevelRenderer lr = Minecraft.getInstance().levelRenderer;
        if (lr == null) return null;
        SectionRenderDispatcher dispatcher = lr.sectionRenderDispatcher();
        if (dispatcher == null) return null;
        List<SectionRenderDispatcher.RenderSection> visible = lr.visibleSections();
        int n = visible.size();
        int vsize = DefaultVertexFormat.BLOCK.getVertexSize();
        // Per layer: vertex buffer -> slice offset in bytes -> section index.
        IdentityHashMap<GpuBuffer, Long2IntOpenHashMap>[] bySlice = new IdentityHashMap[ChunkSectionLayer.values().length];
        float[] ox = new float[n], oy = new float[n], oz = new float[n];
        CompiledSectionMesh[] csections = new CompiledSectionMesh[n];
        double ex = frame.eyeX, ey = frame.eyeY, ez = frame.eyeZ;
        int k = 0;
        for (SectionRenderDispatcher.RenderSection vs : visible) {
            SectionMesh mesh = vs.getSectionMesh();
            // Sections without a compiled mesh get no index, so k counts only indexed sections and
            // may end below n.
            if (!(mesh instanceof CompiledSectionMesh csm)) continue;
            boolean any = false;
            for (ChunkSectionLayer l : layers) {
                if (csm.getSectionDraw(l) == null) continue;
                SectionRenderDispatcher.RenderSectionBufferSlice slice = dispatcher.getRenderSectionSlice(csm, l);
                if (slice == null || slice.vertexBuffer() == null) continue;
                int li = l.ordinal();
                if (bySlice[li] == null) bySlice[li] = new IdentityHashMap<>();
                Long2IntOpenHashMap offMap = bySlice[li].get(slice.vertexBuffer());
                if (offMap == null) {
                    offMap = new Long2IntOpenHashMap();
                    // A -1 default lets a missing offset read as "not a visible section" rather
                    // than as section 0.
                    offMap.defaultReturnValue(-1);
                    bySlice[li].put(slice.vertexBuffer(), offMap);
                }
                offMap.put(slice.vertexBufferOffset(), k);
                any = true;
            }
            // k advances only when at least one layer was registered, keeping origins and meshes
            // aligned with the indices stored in the offset maps.
            if (!any) continue;
            BlockPos origin = vs.getRenderOrigin();
            // Origins are stored relative to the eye in float so that large world coordinates keep
            // precision in the light-space math.
            ox[k] = (float) (origin.getX() - ex);
            oy[k] = (float) (origin.getY() - ey);
            oz[k] = (float) (origin.getZ() - ez);
            csections[k] = csm;
            k++;
        }
        boolean valid = true;
        IdentityHashMap<RenderPass.Draw<GpuBufferSlice[]>, Integer> sectionOfDraw =
                SHADOW_CULL_FAST ? null : new IdentityHashMap<>();
        int[][] sectionOfFlat = SHADOW_CULL_FAST ? new int[ChunkSectionLayer.values().length][] : null;
        scan:
        for (ChunkSectionLayer l : layers) {
            Int2ObjectOpenHashMap<List<RenderPass.Draw<GpuBufferSlice[]>>> group = draws.get(l);
            if (group == null) continue;
            IdentityHashMap<GpuBuffer, Long2IntOpenHashMap> slices = bySlice[l.ordinal()];
            if (sectionOfFlat != null) {
                int total = 0;
                for (List<RenderPass.Draw<GpuBufferSlice[]>> dlist : group.values()) total += dlist.size();
                // Sized to the layer's total draw count so the fast walk can pair entry i with
                // draw i of the same flattened order over group.values().
                sectionOfFlat[l.ordinal()] = new int[total]; // filled below as the scan
                                                             // proves each draw's section
            }
            int fi = 0;
            for (List<RenderPass.Draw<GpuBufferSlice[]>> dlist : group.values()) {
                int d = 0;
                for (RenderPass.Draw<GpuBufferSlice[]> draw : dlist) {
                    Long2IntOpenHashMap offMap = slices == null
                            ? null : slices.get(draw.vertexBuffer());
                    int sec = offMap == null
                            ? -1 : offMap.get((long) draw.baseVertex() * vsize);
                    // One unmatched draw invalidates the whole table, since a partial mapping
                    // could misassign sections in the flat walk.
                    if (sec < 0) {
                        shadowCullMismatch = "layer " + l.name() + " draw#" + d + " baseVertex " + draw.baseVertex()
                                + " (offset " + ((long) draw.baseVertex() * vsize) + ") not in the visible slices (visible " + n + ", indexed " + k + ")";
                        valid = false;
                        break scan;
                    }
                    SectionMesh.SectionDraw sd = csections[sec].getSectionDraw(l);
                    // Matching the index count guards against a stale slice offset that now
                    // belongs to a differently sized mesh.
                    if (sd == null || sd.indexCount() != draw.indexCount()) {
                        shadowCullMismatch = "layer " + l.name() + " draw#" + d + ": draw indexCount " + draw.indexCount() + " vs section "
                                + (sd == null ? "null" : sd.indexCount());
                        valid = false;
                        break scan;
                    }
                    if (sectionOfFlat != null) sectionOfFlat[l.ordinal()][fi++] = sec;
                    else sectionOfDraw.put(draw, sec);
                    d++;
                }
            }
        }
        // The warning is logged once per renderer; later mismatches only update shadowCullMismatch
        // for the periodic diagnostic line.
        if (!valid && !shadowCullWarned) {
            shadowCullWarned = true;
            GalneFenClient.LOG.warn(
                    "shadow cull: draws do not match the visible-section slices this frame ({}); drawing every section",
                    shadowCullMismatch);
        }
        // Every 600th build, with diagnostics on, reports table state; the summary in
        // renderShadows fires one frame later at remainder 1.
        if (++shadowCullFrames % 600 == 0 && Diag.on()) {
            GalneFenClient.LOG.info("shadow cull: table {} ({} visible, {} indexed); last mismatch: {}",
                    valid ? "valid" : "MISMATCH", n, k, shadowCullMismatch == null ? "none" : shadowCullMismatch);
        }
        return new ShadowCullTable(ox, oy, oz, valid, sectionOfDraw, sectionOfFlat);
    }

    public void renderShadows(GpuTextureView atlas, GpuSampler atlasSampler, ChunkSectionLayer[] layers,
            EnumMap<ChunkSectionLayer, Int2ObjectOpenHashMap<List<RenderPass.Draw<GpuBufferSlice[]>>>> groups,
            GpuBuffer indexBuffer, IndexType indexType, GpuBufferSlice[] chunkSectionInfos, GpuBufferSlice frameUniform) {
        // Already rendered by the early fill this frame.
        if (earlyFillFrame == shadowFrame) return;
        if (gbuffer.shadowAtlas == null || !SHADOWS_ENABLED) return;
        if (SHADOW_DIM_SKIP && !inOverworld()) return;
        boolean castersSettled = RtShadow.castersSettled();
        // Ray-traced shadows take over solid or cutout casters only once their casters have
        // settled; until then the raster pass still draws them.
        boolean rtOwnsSolid = RtShadow.enabled() && castersSettled;
        boolean rtOwnsCutout = RtShadow.cutoutActive() && castersSettled;
        // With the fog gate off the flag is always true; otherwise it follows
        // RtShadow.fogActive().
        boolean rtOwnsFog = !SHADOW_FOG_GATE || RtShadow.fogActive();
        // With merging on, the inputs are captured and the pass deferred; shadowsValid is set now
        // so consumers treat this frame's shadows as scheduled.
        if (SHADOW_MERGE) {
            pendingShadow = new PendingShadow(atlas, atlasSampler, layers, groups, indexBuffer, indexType,
                    chunkSectionInfos, rtOwnsSolid, rtOwnsCutout, rtOwnsFog, terrainUniform, shadowFrame);
            shadowsValid = true;
            return;
        }
        CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
        RenderPassDescriptor descriptor = RenderPassDescriptor.builder(() -> "galnefen/shadow_atlas")
                .withColorAttachment(gbuffer.shadowTint.view, Optional.of(new Vector4f(1.0f, 1.0f, 1.0f, 1.0f)))
                .withDepthAttachment(gbuffer.shadowAtlas.view, OptionalDouble.of(1.0))
                .withRenderArea(new RenderPass.RenderArea(0, 0, GBuffer.SHADOW_ATLAS_SIZE, GBuffer.SHADOW_ATLAS_SIZE))
                .build();
        long t0 = System.nanoTime();
        // A null table, from the cull switch being off or the level renderer being unavailable,
        // means every section is drawn.
        ShadowCullTable table = SHADOW_CULL ? buildShadowCullTable(groups, layers) : null;
        // The table build is timed under the same "shadow-cull" key as the per-cascade filters, so
        // the reported figure is their sum.
        timer.addCpu("shadow-cull", System.nanoTime() - t0);
        int query = timer.begin(encoder, "shadows");
        int drawCount;
        try (RenderPass pass = encoder.createRenderPass(descriptor)) {
            GpuBuffer globals = RenderSystem.getGlobalSettingsUniform();
            // The globals buffer may be absent; the binding is skipped rather than set to null.
            if (globals != null) {
                pass.setUniform("Globals", globals);
            }
            pass.setUniform("GalneFenFrame", frameUniform);
            if (terrainUniform != null) {
                pass.setUniform("TerrainUniform", terrainUniform);
            }
            drawCount = castTerrainShadows(pass, atlas, atlasSampler, layers, groups, indexBuffer, indexType,
                    chunkSectionInfos, table, rtOwnsSolid, rtOwnsCutout, rtOwnsFog);
            pass.disableScissor();
        }
        timer.end(encoder, query);
        if (table != null && shadowCullFrames % 600 == 1 && Diag.on()) {
            GalneFenClient.LOG.info("shadow cull: {} this frame ({} draws issued)", table.summary(), drawCount);
        }
        // Only the first three shadow passes are logged, to confirm the setup without flooding the
        // log.
        if (shadowLogCount < 3) {
            shadowLogCount++;
            GalneFenClient.LOG.info(
                    "shadow pass: {} draws across {} cascades (cull {}), atlas {}x{}, split0={} texel0={}",
                    drawCount, 4, table == null ? "off" : table.summary(),
                    GBuffer.SHADOW_ATLAS_SIZE, GBuffer.SHADOW_ATLAS_SIZE,
                    String.format("%.1f", frame.cascadeSplits[0]),
                    String.format("%.3f", frame.shadowTexelWorldSize[0]));
        }
        shadowsValid = true;
    }

    private static final boolean SHADOW_MERGE =
                !"false".equals(System.getProperty("galnefen.shadowMerge"));
    private @Nullable PendingShadow pendingShadow; // set when SHADOW_MERGE defers the pass
    /** Shadow frame sequence; renderShadows skips the pass when it equals {@link #earlyFillFrame}. */
    private long shadowFrame;

    /** Shadow pass inputs captured when SHADOW_MERGE defers the pass. */
    private record PendingShadow(
            GpuTextureView atlas,
            GpuSampler atlasSampler,
            ChunkSectionLayer[] layers,
            EnumMap<ChunkSectionLayer, Int2ObjectOpenHashMap<List<RenderPass.Draw<GpuBufferSlice[]>>>> groups,
            GpuBuffer indexBuffer,
            IndexType indexType,
            GpuBufferSlice[] chunkSectionInfos,
            boolean rtOwnsSolid,
            boolean rtOwnsCutout,
            boolean rtOwnsFog,
            @Nullable GpuBufferSlice terrainUniform,
            long frame
    ) {}

}
