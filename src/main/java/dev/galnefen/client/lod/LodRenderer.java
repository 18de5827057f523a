package dev.galnefen.client.lod;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import dev.galnefen.client.GalneFenClient;
import dev.galnefen.client.gpu.GalneFenPipelines;
import dev.galnefen.client.gpu.PipelineStatus;
import dev.galnefen.client.settings.GalneFenConfig;
import dev.galnefen.client.uniform.FarOrigin;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

import org.joml.Matrix4f;

/**
 * Extended render distance: owns the column store, the mesher and the horizon shadow map. Each frame
 * it ticks the store, re-meshes dirty 8x8-chunk regions nearest first and uploads them, and draws the
 * regions into the G-buffer. Region vertices are relative to the far origin in X and Z, as the frame
 * block's coordinates are, and absolute in Y; a far-origin move re-meshes every region.
 */
public final class LodRenderer {
    private static final LodRenderer INSTANCE = new LodRenderer();

    /** Kill switch: {@code -Dgalnefen.lod=false}. */
    private static final boolean PROP = !"false".equals(System.getProperty("galnefen.lod"));

    /** Width in blocks of the band inside vanilla's radius over which the far terrain fades in. */
    private static final float FADE_BLOCKS = Float.parseFloat(System.getProperty("galnefen.lod.fadeBlocks", "32"));

    /** Wall time per frame for re-meshing regions, nearest first; at least one region is meshed. */
    private static final double MESH_BUDGET_MS = Double.parseDouble(System.getProperty("galnefen.lod.meshBudgetMs", "3.0"));

    /** Set when the LOD shaders did not compile; extended distance stays off. */
    public static boolean pipelinesBroken;

    private final LodStore store = new LodStore();
    private final LodMesher mesher = new LodMesher();
    private final LodShadowMap shadow = new LodShadowMap();
    private final Long2ObjectOpenHashMap<Region> regions = new Long2ObjectOpenHashMap<>();
    private final Matrix4f viewProj = new Matrix4f();
    private ClientLevel level;
    private Object atlas;
    private int camCx = Integer.MIN_VALUE, camCz, renderDistance, horizon, originX, originZ;
    private long updateNs;
    private int meshed;

    /** One region's meshes, [0] opaque and [1] cutout, with their quads per LodMesher face bucket. */
    private static final class Region {
        final GpuBuffer[] vertices = new GpuBuffer[2];
        final int[][] quads = new int[2][LodMesher.BUCKETS];
        int meshKey;
        float downTop;
        int minY, maxY;

        void close() {
            for (GpuBuffer buffer : vertices) if (buffer != null) buffer.close();
        }
    }

    private LodRenderer() {
    }

    public static LodRenderer get() {
        return INSTANCE;
    }

    public static boolean enabled() {
        return PROP && !pipelinesBroken && GalneFenClient.isActive() && GalneFenConfig.get().extendedDistance;
    }

    public static int distanceChunks() {
        return GalneFenConfig.get().extendedDistanceChunks;
    }

    /** Radius where vanilla terrain ends. */
    public static float vanillaRadiusBlocks() {
        return Minecraft.getInstance().options.getEffectiveRenderDistance() * 16f;
    }

    public static float fadeStart() {
        // Clamped so a vanilla radius narrower than the fade band starts the fade at 0.
        return Math.max(0f, fadeEnd() - FADE_BLOCKS);
    }

    public static float fadeEnd() {
        return vanillaRadiusBlocks();
    }

    /** The camera's depth-far the far terrain needs; 0 when off, and CameraDepthFarMixin only ever raises it. */
    public static float wantedDepthFar() {
        return enabled() ? distanceChunks() * 16f : 0f;
    }

    /** The last update's cost for a hitch line; null while there is no far terrain. */
    public static String hitchReport() {
        LodRenderer r = INSTANCE;
        return r.level == null ? null : String.format(Locale.ROOT, "lod %.1fms, %d regions meshed, %d dirty",
                r.updateNs / 1e6, r.meshed, r.store.dirtyRegions.size());
    }

    public static void blockEdited(int cx, int cz) {
        if (enabled()) INSTANCE.store.noteEdited(cx, cz);
    }

    public static void chunkLoaded(LevelChunk chunk) {
        if (enabled()) INSTANCE.store.onChunkLoaded(chunk);
    }

    public static void chunkUnloading(LevelChunk chunk) {
        if (enabled()) INSTANCE.store.onChunkUnloading(chunk);
    }

    public void update(ClientLevel level, double eyeX, double eyeY, double eyeZ, int renderDistance, long animMillis) {
        long start = System.nanoTime();
        // Off is treated as no level, so the store resets and every region buffer is closed.
        if (!enabled()) level = null;
        // Floor before the arithmetic shift so negative positions land in the right chunk: -0.5
        // floors to -1, which shifts to chunk -1.
        int cx = (int) Math.floor(eyeX) >> 4, cz = (int) Math.floor(eyeZ) >> 4;
        // A new level, or none, resets the store; the meshes go with it and whatever it restored is meshed again.
        store.tick(level, cx, cz, distanceChunks(), renderDistance, renderDistance);
        if (level != this.level) {
            this.level = level;
            for (Region region : regions.values()) region.close();
            regions.clear();
            shadow.restart();
            // Forces a restep on the next update with a level.
            camCx = Integer.MIN_VALUE;
            // Regions are 8x8 chunks, so a column's region key is its chunk coordinates shifted
            // right by 3.
            store.forEachColumn(c -> store.dirtyRegions.add(ChunkPos.pack(c.cx >> 3, c.cz >> 3)));
        }
        if (level == null) return;
        Object key = LodColors.atlasKey();
        // Compared by identity; the first key seen is only recorded, not treated as a reload.
        if (key != atlas) {
            if (atlas != null) keepThroughReload("the block atlas was rebuilt");
            atlas = key;
        }
        int ox = (int) FarOrigin.x(), oz = (int) FarOrigin.z();
        // Vertices are baked relative to the truncated origin, so any whole-block move invalidates
        // every existing region.
        if (ox != originX || oz != originZ) {
            originX = ox;
            originZ = oz;
            // Only regions that already exist are re-meshed; ones not yet built will use the new
            // origin when meshed.
            store.dirtyRegions.addAll(regions.keySet());
        }
        if (cx != camCx || cz != camCz || renderDistance != this.renderDistance || distanceChunks() != horizon) {
            camCx = cx;
            camCz = cz;
            this.renderDistance = renderDistance;
            horizon = distanceChunks();
            restep();
        }
        meshed = meshDirty();
        shadow.update(store, cx, cz);
        updateNs = System.nanoTime() - start;
    }

    /** Chebyshev distance in chunks from the camera's chunk to the region's nearest chunk. */
    private int distance(long region) {
        int x0 = ChunkPos.getX(region) << 3, z0 = ChunkPos.getZ(region) << 3;
        // Clamping the camera into the region's chunk span gives its nearest chunk: camCx 20 and
        // x0 8 give chunk 15, distance 5.
        return Math.max(Math.abs(Math.clamp(camCx, x0, x0 + 7) - camCx), Math.abs(Math.clamp(camCz, z0, z0 + 7) - camCz));
    }

    /**
     * Step and band a region is meshed with: band regions reach into vanilla's radius, and their chunks inside it
     * (the box in bits 16 and up) go to cutout, the rest to the opaque stream.
     */
    private int meshKey(long region, int distance) {
        int key = LodLevels.stepFor(distance, renderDistance) << 1;
        if (distance > renderDistance) return key;
        int x0 = ChunkPos.getX(region) << 3, z0 = ChunkPos.getZ(region) << 3, rd = renderDistance;
        // Bit 0 is the band flag, bits 1 to 15 the step, and bits 16 up hold the four 3-bit chunk
        // bounds of vanilla's box inside the region; with camCx 10, rd 12 and x0 0 the X bounds
        // clamp to 0 and 7.
        return key | 1 | (Math.clamp(camCx - rd - x0, 0, 7) | Math.clamp(camCx + rd - x0, 0, 7) << 3
                | Math.clamp(camCz - rd - z0, 0, 7) << 6 | Math.clamp(camCz + rd - z0, 0, 7) << 9) << 16;
    }

    /** After the camera changed chunk or a distance changed: drop regions out of reach, re-mesh those whose step or band changed. */
    private void restep() {
        int radius = distanceChunks();
        for (var it = regions.long2ObjectEntrySet().fastIterator(); it.hasNext(); ) {
            var entry = it.next();
            int distance = distance(entry.getLongKey());
            if (distance > radius) {
                entry.getValue().close();
                it.remove();
            } else if (entry.getValue().meshKey != meshKey(entry.getLongKey(), distance)) {
                store.dirtyRegions.add(entry.getLongKey());
            }
        }
    }

    private int meshDirty() {
        LongOpenHashSet dirty = store.dirtyRegions;
        if (dirty.isEmpty()) return 0;
        long[] keys = dirty.toLongArray();
        // Distance in the high word and index in the low word, so the sort puts the nearest first.
        long[] order = new long[keys.length];
        // Distances are never negative and indices fit in 32 bits, so a plain signed sort orders
        // by distance and then by index.
        for (int i = 0; i < keys.length; i++) order[i] = (long) distance(keys[i]) << 32 | i;
        Arrays.sort(order);
        int radius = distanceChunks(), done = 0;
        long deadline = System.nanoTime() + (long) (MESH_BUDGET_MS * 1e6);
        // At least one region is meshed even past the deadline; out-of-reach regions that are only
        // dropped do not count toward that one.
        for (int i = 0; i < order.length && (done == 0 || System.nanoTime() < deadline); i++) {
            long key = keys[(int) order[i]];
            int distance = (int) (order[i] >>> 32);
            // Removed before meshing; regions not reached this frame stay dirty for the next.
            dirty.remove(key);
            if (distance > radius) {
                Region gone = regions.remove(key);
                if (gone != null) gone.close();
                continue;
            }
            mesh(key, distance);
            done++;
        }
        return done;
    }

    private void mesh(long key, int distance) {
        // The mask strips the box bits and the shift drops the band flag, leaving the step.
        int meshKey = meshKey(key, distance), step = (meshKey & 0xFFFF) >> 1;
        LodColors colors = store.colors();
        mesher.begin(colors.rects(), colors.iceSprites());
        mesher.origin(originX, originZ);
        int x0 = ChunkPos.getX(key) << 3, z0 = ChunkPos.getZ(key) << 3;
        int minY = Integer.MAX_VALUE, maxY = Integer.MIN_VALUE;
        for (int cz = z0; cz < z0 + 8; cz++) {
            for (int cx = x0; cx < x0 + 8; cx++) {
                LodColumn c = store.get(cx, cz);
                // Missing and empty columns add no geometry and do not widen the Y range.
                if (c == null || c.isEmpty()) continue;
                LodColumn east = store.get(cx + 1, cz), south = store.get(cx, cz + 1);
                // The neighbours are baked first, so the handoff slot holds this column's horizons.
                mesher.seamHorizons(east == null ? null : store.ensureHorizon(east),
                        south == null ? null : store.ensureHorizon(south));
                store.ensureHorizon(c);
                // Band is decided per chunk by Chebyshev distance, so one region can mix band and
                // far chunks.
                boolean band = Math.max(Math.abs(cx - camCx), Math.abs(cz - camCz)) <= renderDistance;
                // Bit 1 is set when the -X neighbour is not sloped, 2 for +X, 4 for -Z and 8 for
                // +Z.
                mesher.slopeContext(store.get(cx + 1, cz + 1), sloped(cx, cz), (sloped(cx - 1, cz) ? 0 : 1)
                        | (sloped(cx + 1, cz) ? 0 : 2) | (sloped(cx, cz - 1) ? 0 : 4) | (sloped(cx, cz + 1) ? 0 : 8));
                mesher.chunk(c, step, store.get(cx - 1, cz), east, store.get(cx, cz - 1), south, band);
                minY = Math.min(minY, c.minHeight);
                maxY = Math.max(maxY, c.maxHeight);
            }
        }
        Region region = regions.get(key);
        // No column contributed, so the region holds nothing and is dropped.
        if (maxY == Integer.MIN_VALUE) {
            if (region != null) regions.remove(key).close();
            return;
        }
        if (region == null) regions.put(key, region = new Region());
        region.meshKey = meshKey;
        region.downTop = mesher.downTop();
        region.minY = minY;
        region.maxY = maxY;
        // Upload closes the old buffer first and leaves null for an empty stream, which draw then
        // skips.
        upload(region, 0, mesher.finishOpaque());
        upload(region, 1, mesher.finishCutout());
        for (int s = 0; s < 2; s++) {
            for (int b = 0; b < LodMesher.BUCKETS; b++) region.quads[s][b] = mesher.quadCount(s == 1, b);
        }
    }

    /** Whether the chunk's column is meshed with smooth slopes: outside the band, at a step of at least SLOPE_FROM. */
    private boolean sloped(int cx, int cz) {
        return Math.max(Math.abs(cx - camCx), Math.abs(cz - camCz)) > renderDistance
                && LodLevels.stepFor(distance(ChunkPos.pack(cx >> 3, cz >> 3)), renderDistance) >= LodMesher.SLOPE_FROM;
    }

    private static void upload(Region region, int stream, ByteBuffer data) {
        if (region.vertices[stream] != null) region.vertices[stream].close();
        region.vertices[stream] = null;
        if (!data.hasRemaining()) return;
        // Usage: vertex | copy destination.
        GpuBuffer buffer = RenderSystem.getDevice().createBuffer(() -> "galnefen/lod_region", 32 | 8, data.remaining());
        RenderSystem.getDevice().createCommandEncoder().writeToBuffer(buffer.slice(), data);
        region.vertices[stream] = buffer;
    }

    /**
     * Draw the regions inside the G-buffer pass: opaque streams with LOD_TERRAIN_SOLID where a region lies
     * wholly beyond the fade (LOD_TERRAIN otherwise), cutout streams with LOD_TERRAIN_CUTOUT. Regions
     * outside the frustum are skipped, and so are the face buckets facing away from the eye.
     */
    public void draw(RenderPass pass, GpuBufferSlice frameUbo, GpuTextureView atlas, GpuSampler sampler,
                     Matrix4f proj, Matrix4f view, double x, double y, double z) {
        if (!enabled() || regions.isEmpty()) return;
        int maxQuads = 0;
        for (Region region : regions.values()) {
            // The larger stream of any region sizes the shared sequential index buffer once, at
            // six indices per quad.
            for (int[] quads : region.quads) maxQuads = Math.max(maxQuads, sum(quads));
        }
        if (maxQuads == 0) return;
        RenderSystem.AutoStorageIndexBuffer indices = RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS);
        pass.setUniform("GalneFenFrame", frameUbo);
        pass.setUniform("Sampler0", atlas, sampler);
        pass.setIndexBuffer(indices.getBuffer(maxQuads * 6), indices.type());
        viewProj.set(proj).mul(view);
        float fadeEnd = fadeEnd();
        RenderPipeline bound = null;
        for (int s = 0; s < 2; s++) {
            for (var entry : regions.long2ObjectEntrySet()) {
                Region region = entry.getValue();
                if (region.vertices[s] == null) continue;
                // The region's box relative to the eye.
                float x0 = (float) ((ChunkPos.getX(entry.getLongKey()) << 7) - x);
                float z0 = (float) ((ChunkPos.getZ(entry.getLongKey()) << 7) - z);
                // Walls beside missing neighbours drop 8 below the lowest top.
                if (!viewProj.testAab(x0, (float) (region.minY - 8 - y), z0, x0 + 128, (float) (region.maxY - y), z0 + 128)) {
                    continue;
                }
                // Horizontal distance from the eye to the region's box, 0 while the eye is inside
                // it: x0 -300 gives 172, x0 -50 gives 0.
                float dx = Math.max(0f, Math.max(x0, -x0 - 128)), dz = Math.max(0f, Math.max(z0, -z0 - 128));
                RenderPipeline pipeline = s == 1 ? GalneFenPipelines.LOD_TERRAIN_CUTOUT
                        : dx * dx + dz * dz > fadeEnd * fadeEnd && usable(GalneFenPipelines.LOD_TERRAIN_SOLID)
                        ? GalneFenPipelines.LOD_TERRAIN_SOLID : GalneFenPipelines.LOD_TERRAIN;
                if (pipeline != bound) {
                    // A region whose pipeline is unusable is skipped and the bound pipeline stays
                    // as it was.
                    if (!usable(pipeline)) continue;
                    pass.setPipeline(RenderSystem.getCompiledPipeline(pipeline));
                    bound = pipeline;
                }
                pass.setVertexBuffer(0, region.vertices[s].slice());
                // Adjacent visible buckets are drawn as one range of quads.
                int first = 0, start = 0, run = 0;
                for (int b = 0; b < LodMesher.BUCKETS; b++) {
                    int quads = region.quads[s][b];
                    if (faces(b, region, x0, z0, y)) {
                        // A facing bucket with no quads keeps the run open, joining its neighbours
                        // into one draw.
                        if (run == 0) start = first;
                        run += quads;
                    } else if (run > 0) {
                        pass.drawIndexed(run * 6, 1, start * 6, 0, 0);
                        run = 0;
                    }
                    first += quads;
                }
                if (run > 0) pass.drawIndexed(run * 6, 1, start * 6, 0, 0);
            }
        }
    }

    private static int sum(int[] quads) {
        int total = 0;
        for (int q : quads) total += q;
        return total;
    }

    private static boolean usable(RenderPipeline pipeline) {
        return pipeline != null && PipelineStatus.usable(pipeline);
    }

    /** Whether any face of the bucket can face an eye at the given offsets from the region's corner. */
    private static boolean faces(int bucket, Region region, float x0, float z0, double eyeY) {
        if (bucket == LodMesher.B_ANY) return true;
        // Down faces can only be seen from below the highest of them.
        if (bucket == LodMesher.B_DOWN) return eyeY < region.downTop;
        // x0 is the region's min X minus the eye's, so this holds while the eye is west of the
        // region's east edge.
        if (bucket == LodMesher.B_NX) return x0 + 128 > 0;
        // Holds while the eye is east of the region's west edge.
        if (bucket == LodMesher.B_PX) return x0 < 0;
        if (bucket == LodMesher.B_NZ) return z0 + 128 > 0;
        return z0 < 0;
    }

    public GpuTextureView shadowView() {
        return shadow.view();
    }

    /** The shadow map's window: corner x and z relative to the far origin, blocks per texel, and its width in texels (0 = not built). */
    public void shadowOrigin(float[] out) {
        out[0] = shadow.originX();
        out[1] = shadow.originZ();
        out[2] = LodShadowMap.CELL;
        out[3] = shadow.size();
    }

    public int coveredCount() {
        return store.size();
    }

    /** The store has stopped reading and capturing (regions re-mesh as generated columns keep arriving). */
    public boolean settled() {
        return store.fillSettled();
    }

    public String settleState() {
        return store.fillState();
    }

    public String statsLine() {
        int opaque = 0, cutout = 0;
        for (Region region : regions.values()) {
            opaque += sum(region.quads[0]);
            cutout += sum(region.quads[1]);
        }
        LodStore s = store;
        return "lod columns=" + s.statColumns + " (~" + (s.byteSize() >> 20) + "MB) captured=" + s.statCaptured
                + " disk=" + s.statDiskHits + "/" + s.statDiskMisses + " gen=" + s.statGenHits + "/" + s.statGenMisses
                + " covered=" + s.statCovered + " synth=" + s.statSynth + " evicted=" + s.statEvicted
                + " heldQueued=" + s.statHeldQueued + " regions=" + regions.size() + " quads=" + opaque + "/" + cutout
                + " (" + ((opaque + cutout) * 4L * LodMesher.VERTEX_BYTES >> 10) + "KB)"
                + String.format(Locale.ROOT, " update=%.1fms", updateNs / 1e6) + " " + s.synthDescribe();
    }

    /** Keep the columns through a resource reload: re-read the sprite rects they name and re-mesh. */
    public void keepThroughReload(String reason) {
        // All regions are re-meshed so their vertices pick up the refreshed sprite rects.
        int missing = store.colors().refreshRects();
        store.dirtyRegions.addAll(regions.keySet());
        GalneFenClient.LOG.info("far terrain: {} columns kept through a reload ({}); {} sprites missing",
                store.size(), reason, missing);
    }

    /** Capture the chunks the client holds again. */
    public void recaptureHeld() {
        store.queueHeldNow();
    }
}
