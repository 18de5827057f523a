package dev.galnefen.client.rt;

import dev.galnefen.client.GalneFenClient;
import dev.galnefen.client.gpu.GpuTimer;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicLongArray;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.ViewArea;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.chunk.CompiledSectionMesh;
import net.minecraft.client.renderer.chunk.SectionMesh;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;

import org.jspecify.annotations.Nullable;

/**
 * Per-section triangle geometry for the ray-traced shadow path.
 *
 * <p>The {@code solid} and (optionally) {@code cutout} layers of the sections the walk
 * collects are built into bottom-level acceleration structures from their exported
 * vertex buffers. The BLASes live across frames and are rebuilt only when a section's
 * compiled mesh changes; every frame a TLAS is built over them.
 *
 * <h3>Coordinates</h3>
 *
 * BLAS vertices are section-local. The section render origin minus the camera
 * position arrives as the TLAS per-instance transform's translation.
 */
public final class RtGeometry {

    public static final int VERTEX_STRIDE = 28;

    static final int    FRAME_LAG           = 2;
    static final int    MAX_BUILDS_PER_FRAME = Integer.getInteger("galnefen.rt.buildsPerFrame", 96);
    static final int    FREE_AFTER_FRAMES   = 120;
    static final int    COMPACT_PER_FRAME   = Integer.getInteger("galnefen.rt.compactPerFrame", 64);
    /** Horizontal walk radius around the camera section (sections). */
    static final int    RADIUS   = Integer.getInteger("galnefen.rt.radius", 6);
    /** Vertical walk radius around the camera section (sections). */
    static final int    RADIUS_Y = Integer.getInteger("galnefen.rt.radiusY", 4);
    /** Sun-path march length, in steps of a section. */
    static final int SUN_STEPS = Integer.getInteger("galnefen.rt.sunSteps", 10);

    // ── Slots ──────────────────────────────────────────────────────────────────

    // Only the solid and cutout layers go into the acceleration structures.
    private static final ChunkSectionLayer[] LAYERS =
            { ChunkSectionLayer.SOLID, ChunkSectionLayer.CUTOUT };

    private static final class Slot {
        final long id;
        final CompiledSectionMesh matKey;
        /** Render section that handed us this mesh; the walk early-out checks that it
            still holds the same mesh. */
        SectionRenderDispatcher.RenderSection renderSection;
        final ChunkSectionLayer layer;
        final boolean opaque; // false for the cutout layer
        final int ox, oy, oz; // section render origin, block coords
        final int indexCount; // layer index count — gives the vertex and triangle counts
        long lastSeen;
        long uploadSeenFrame = -1;
        boolean built;
        Slot predecessor;     // last built solid slot at the same origin
        boolean freed;        // a freed slot can no longer stand in as a predecessor

        Slot(long id, CompiledSectionMesh matKey, ChunkSectionLayer layer, BlockPos orig,
             int indexCount, long frame) {
            this.id = id;
            this.matKey = matKey;
            this.layer = layer;
            this.opaque = (layer == ChunkSectionLayer.SOLID);
            this.ox = orig.getX();
            this.oy = orig.getY();
            this.oz = orig.getZ();
            this.indexCount = indexCount;
            // Start one frame behind so the creating walk's `lastSeen != frame`
            // check adds the new slot to the seen list.
            this.lastSeen = frame - 1;
        }
    }

    /**
     * Newest built solid slot per section origin, for {@link Slot#predecessor}.
     */
    private final Long2ObjectOpenHashMap<Slot> lastBuiltSolid = new Long2ObjectOpenHashMap<>();

    /** {@code -Dgalnefen.rt.predecessor=false} stops unbuilt slots from standing in
        with their predecessor's BLAS. `statPredecessors` counts this frame's stand-ins. */
    private static final boolean PREDECESSORS =
            !"false".equals(System.getProperty("galnefen.rt.predecessor"));
    public int statPredecessors;

    private final Map<CompiledSectionMesh, Slot> solidSlots = new IdentityHashMap<>();
    private final Map<CompiledSectionMesh, Slot> cutoutSlots = new IdentityHashMap<>();

    private final List<Slot> seen = new ArrayList<>();

    private long nextId  = 1;
    private long frame;
    private boolean loggedExportFailure;
    private boolean loggedBuildFailure;
    public boolean cutoutEnabled;

    // BLAS batch arrays (also reused for the ids passed to blasFree) and TLAS arrays.
    private long[]          bIds    = new long[256];
    private long[]          bVb     = new long[256], bVo = new long[256];
    private Slot[]          bSlots  = new Slot[256];
    private long[]          bVc     = new long[256], bTc = new long[256];
    private int[]           bOp     = new int[256];
    private long[]          tIds    = new long[1024];
    private float[]         tXf     = new float[1024 * 12];

    public int statSeen;
    public int statBuiltThisFrame;

    /** Seen slots still waiting for a BLAS build. */
    public int statPending;

    /** Instances handed to the TLAS this frame. */
    public int statInstances;
    /** TLAS instances this frame that come from the cutout layer. */
    public int statCutoutInstances;
    public int statSlots;
    /** Running total reported by BLAS compaction. */
    public long statCompacted;

    // ── Frame update ───────────────────────────────────────────────────────────

    private final BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();

    /** Whole-update wall time (ms, EMA). */
    public double statUpdateMs;
    public double statTlasMs;

    /**
     * Walks the scene, builds BLASes for newly uploaded sections, frees sections no
     * longer seen and builds the TLAS.
     *
     * @return true if a TLAS was built this frame (scene non-empty)
     */
    public boolean update(VrtBridge bridge, LevelRenderer levelRenderer,
                          double camX, double camY, double camZ,
                          float sunX, float sunY, float sunZ) {
        long t0 = System.nanoTime();
        boolean result = updateInner(bridge, levelRenderer, camX, camY, camZ, sunX, sunY, sunZ);
        double ms = (System.nanoTime() - t0) / 1_000_000.0;
        statUpdateMs = statUpdateMs == 0 ? ms : statUpdateMs * 0.95 + ms * 0.05;
        return result;
    }

    private boolean updateInner(VrtBridge bridge, LevelRenderer levelRenderer,
                                double camX, double camY, double camZ,
                                float sunX, float sunY, float sunZ) {
        frame++;
        statBuiltThisFrame = 0;
        SectionRenderDispatcher dispatcher = levelRenderer.sectionRenderDispatcher();
        if (dispatcher == null) return false;

        ViewArea viewArea = levelRenderer.viewArea();

        // Collect the sections that can cast: the visible ones, the ones along the
        // sun direction from them, and a box around the camera section.
        // The walk is skipped when nothing it depends on changed, except that a
        // full walk still happens every WALK_BACKSTOP_FRAMES and after the mark
        // arrays had to grow.
        boolean grewMarks = WALK_LOCAL && viewArea != null && ensureMarks(viewArea.size());
        // Unless the walk key proves the inputs unchanged, the walk runs again; any missing key
        // state (no view area, grown mark arrays, backstop reached) forces a full walk.
        boolean rebuildWalk = true;
        if (viewArea != null && !grewMarks && frame - lastWalkFrame < WALK_BACKSTOP_FRAMES) {
            rebuildWalk = !walkKeyUnchanged(levelRenderer, viewArea, sunX, sunY, sunZ);
        }
        long walkGeneration = MESH_GENERATION.get();
        // Published before the walk so tintCasters() reads this instance's lists, which the walk
        // below refills in place.
        last = this;     // tintCasters() is only ever asked of the geometry that walked
        if (rebuildWalk) {
            seen.clear();
            tintCasters.clear();
            tintSet.clear();
            lastWalkFrame = frame;
            // Bumping walkId invalidates every walkMark entry at once, so the mark array never has
            // to be cleared between walks.
            walkId++;
            consideredN = 0;
            consideredAll = true;

            // (1) the visible scene,
            for (SectionRenderDispatcher.RenderSection section : levelRenderer.visibleSections()) {
                consider(section);
            }
            // (2) sections along the sun ray,
            if (viewArea != null && sunY > 0.02f) {
                for (SectionRenderDispatcher.RenderSection section : levelRenderer.visibleSections()) {
                    BlockPos orig = section.getRenderOrigin();
                    //m- Walk SUN_STEPS sections outward along the sun direction
                    //m- and pull any sections the camera cull missed back in.

                    for (int i = 1; i <= SUN_STEPS; i++) {
                        //m- Step in whole-section increments (16 blocks).
                        float d = 16f * i;
                        //m- Test the section's centre voxel; the +8 puts us in the middle.
                        probe.set(
                                orig.getX() + 8 + (int) Math.floor(sunX * d),
                                orig.getY() + 8 + (int) Math.floor(sunY * d),
                                orig.getZ() + 8 + (int) Math.floor(sunZ * d)
                        );

                        SectionRenderDispatcher.RenderSection s = viewArea.getRenderSectionAt(probe);
                        if (s != null) consider(s);
                    }
                }
            }

            // (3) a box of RADIUS x RADIUS_Y sections around the camera section.
            if (viewArea != null) {
                SectionPos camSection = viewArea.getCameraSectionPos();
                for (int dy = -RADIUS_Y; dy <= RADIUS_Y; dy++) {
                    for (int dz = -RADIUS; dz <= RADIUS; dz++) {
                        for (int dx = -RADIUS; dx <= RADIUS; dx++) {
                            probe.set(
                                    SectionPos.sectionToBlockCoord(camSection.x() + dx),
                                    SectionPos.sectionToBlockCoord(camSection.y() + dy),
                                    SectionPos.sectionToBlockCoord(camSection.z() + dz)
                            );
                            SectionRenderDispatcher.RenderSection s = viewArea.getRenderSectionAt(probe);
                            if (s != null) consider(s);
                        }
                    }
                }
            }
            rememberWalkKey(levelRenderer, viewArea, sunX, sunY, sunZ);
            keyMeshGen = walkGeneration;
            keyLocal = WALK_LOCAL && consideredAll;
        } else {
            // Early-out: stamp the slots we already have; no geometry walk.
            // The seen set and tint set persist.
            statWalksSkipped++;
            // Restamping keeps the seen slots from aging past FREE_AFTER_FRAMES while walks are
            // skipped; slots not in the seen list still age and get freed.
            for (Slot slot : seen) slot.lastSeen = frame;
        }
        statSeen = seen.size();

        // Batch every unbuilt seen slot whose vertex buffer has been uploaded
        // for at least FRAME_LAG frames.
        int batchN = 0;
        int pending = 0;
        for (Slot slot : seen) {
            if (slot.built) continue;

            if (!slot.matKey.isVertexBufferUploaded(slot.layer)) {
                pending++;
                continue;
            }
            // The lag counts from the first frame the upload was observed, not from slot creation;
            // with FRAME_LAG 2, a buffer first seen uploaded on frame 10 is batched on frame 12.
            if (slot.uploadSeenFrame < 0) slot.uploadSeenFrame = frame;
            if (frame - slot.uploadSeenFrame < FRAME_LAG) {
                pending++;
                continue;
            }
            // Over the cap the slot stays pending and is retried next frame, so a burst of 300 new
            // sections at 96 per frame takes four frames.
            if (batchN >= MAX_BUILDS_PER_FRAME) {
                pending++;
                continue;
            }
            SectionRenderDispatcher.RenderSectionBufferSlice slice =
                    dispatcher.getRenderSectionSlice(slot.matKey, slot.layer);
            if (slice == null) {
                pending++;
                continue;
            }

            MetalBufferExport.Exported exp = MetalBufferExport.export(slice.vertexBuffer());
            if (!exp.valid()) {
                if (!loggedExportFailure) {
                    loggedExportFailure = true;
                    GalneFenClient.LOG.warn(
                            "Ray tracing geometry: a section vertex buffer could not be exported; "
                            + "those sections cast no ray-traced shadow");
                }
                // An export failure is neither counted as pending nor marked built, so the same
                // slot is retried every frame but logged once.
                continue;
            }
            if (batchN == bIds.length) growBatch();
            bIds[batchN] = slot.id;
            bSlots[batchN] = slot;
            bVb[batchN] = exp.mtlBuffer();
            // The exported heap offset and the slice offset add up to the byte position of this
            // section's first vertex.
            bVo[batchN] = exp.heapOffset() + slice.vertexBufferOffset();
            // Quads: 6 indices and 4 vertices each.
            bVc[batchN] = (long) (slot.indexCount / 6) * 4L;
            bTc[batchN] = slot.indexCount / 3;
            bOp[batchN] = slot.opaque ? 1 : 0;
            batchN++;

        }

        if (batchN > 0) {
            // On failure no slot is marked built, so the whole batch is gathered again next frame.
            if (bridge.blasBuild(bIds, bVb, bVo, VERTEX_STRIDE, bVc, bTc, bOp, batchN)) {
                markBuilt(batchN);
                statBuiltThisFrame = batchN;
            } else if (!loggedBuildFailure) {
                loggedBuildFailure = true;
                GalneFenClient.LOG.warn(
                        "Ray tracing geometry: BLAS build failed ({}); will keep trying",
                        bridge.lastError());
            }
        }
        statPending = pending;

        long tCompact = System.nanoTime();
        // Compaction runs every frame with a cap of COMPACT_PER_FRAME, whether or not anything was
        // built.
        statCompacted += (long) bridge.blasCompact(COMPACT_PER_FRAME);
        GpuTimer.addCpuActive("rt-compact", System.nanoTime() - tCompact);
        // Free slots not seen for FREE_AFTER_FRAMES frames.
        int frees = 0;
        if (LEAN_ALLOC) {
            frees = freeUnseen(solidSlots, frees);
            frees = freeUnseen(cutoutSlots, frees);
        } else {
            for (Map<CompiledSectionMesh, Slot> slotsForLayer : List.of(solidSlots, cutoutSlots)) {
                var it = slotsForLayer.entrySet().iterator();
                while (it.hasNext()) {
                    Slot slot = it.next().getValue();
                    if (frame - slot.lastSeen > FREE_AFTER_FRAMES) {
                        if (slot.opaque) {
                            // The two-argument remove drops the origin's entry only when it still
                            // maps to this slot, leaving a newer slot at the same origin in place.
                            lastBuiltSolid.remove(BlockPos.asLong(slot.ox, slot.oy, slot.oz), slot);
                        }
                        // Marking it freed stops any slot that still names it as predecessor from
                        // using the released BLAS this frame.
                        slot.freed = true;
                        if (slot.built) {
                            if (frees == bIds.length) growBatch();
                            // bIds is reused here as the free list; the build batch above has
                            // already been submitted, so its contents may be overwritten.
                            bIds[frees++] = slot.id;
                        }
                        it.remove();
                    }
                }
            }
        }
        if (frees > 0) bridge.blasFree(bIds, frees);

        statSlots = solidSlots.size() + cutoutSlots.size();

        // ── Build instances ────────────────────────────────────────────────────
        int tlasN = 0;
        int predecessors = 0;
        int cutoutKept = 0;
        for (Slot live : seen) {
            // An unbuilt slot uses its predecessor's BLAS, if that one is still
            // built and not freed; otherwise it is left out this frame.
            Slot slot = live;
            if (!slot.built) {
                Slot pred = slot.predecessor;
                if (!PREDECESSORS || pred == null || !pred.built || pred.freed) continue;
                // Touching the predecessor after the free pass keeps it alive next frame; it is
                // already past this frame's free check.
                slot = pred;              // touch it so it is not freed while in use
                slot.lastSeen = frame;
                predecessors++;
            }
            if (tlasN == tIds.length) growTlas();
            tIds[tlasN] = slot.id;
            int to = tlasN * 12;
            // Each instance is a 3x4 row of 12 floats: the identity 3x3 basis followed by the
            // translation in elements 9 to 11.
            tXf[to]     = 1f; tXf[to + 1] = 0f; tXf[to + 2] = 0f; tXf[to + 3] = 0f;
            tXf[to + 4] = 1f; tXf[to + 5] = 0f; tXf[to + 6] = 0f; tXf[to + 7] = 0f;
            tXf[to + 8] = 1f;
            // Translation: section origin relative to the camera.
            tXf[to + 9]  = (float) (slot.ox - camX);
            tXf[to + 10] = (float) (slot.oy - camY);
            tXf[to + 11] = (float) (slot.oz - camZ);
            if (!slot.opaque) cutoutKept++;
            tlasN++;
        }

        // Owned meshes (the player and entities) are appended after the section
        // instances in the same TLAS build.
        if (BATCH_OWNED && bridge.hasOwnedBatch()) {
            long t0 = System.nanoTime();
            ownedN = 0;
            int playerOwned = PlayerReflection.queueOwned(this, camX, camY, camZ);
            int entityOwned = EntityReflection.queueOwned(this, camX, camY, camZ);
            // With no owned meshes queued the batch call is skipped and counts as success.
            boolean ok = ownedN == 0
                    || bridge.blasBuildOwnedBatch(oIds, oBufs, oCounts, VERTEX_STRIDE,
                                                  oTex, oMasks, ownedN);
            if (ok) {
                for (int i = 0; i < ownedN; i++) {
                    tlasN = addInstance(tlasN, oIds[i], oTx[i], oTy[i], oTz[i]);
                }
            } else {
                if (!loggedOwnedFailure) {
                    loggedOwnedFailure = true;
                    GalneFenClient.LOG.warn(
                            "Ray tracing: owned-mesh batch build failed ({}); the player "
                            + "and entities stay out of reflections this frame and it will keep trying",
                            bridge.lastError());
                }
                // Zero counts tell finishOwned that none of the queued meshes made it into the
                // TLAS.
                playerOwned = 0;
                entityOwned = 0;
            }
            PlayerReflection.finishOwned(bridge, playerOwned);
            EntityReflection.finishOwned(bridge, entityOwned);
            double ms = (System.nanoTime() - t0) / 1_000_000.0;
            statOwnedMs = statOwnedMs == 0 ? ms : statOwnedMs * 0.95 + ms * 0.05;
            lastOwnedMs = ms;
        } else {
            // Player first, then entities: each appends behind what came before.
            long t0 = System.nanoTime();
            tlasN = PlayerReflection.appendInstances(bridge, this, tlasN, camX, camY, camZ);
            tlasN = EntityReflection.appendInstances(bridge, this, tlasN, camX, camY, camZ);
            double ms = (System.nanoTime() - t0) / 1_000_000.0;
            statOwnedMs = statOwnedMs == 0 ? ms : statOwnedMs * 0.95 + ms * 0.05;
            lastOwnedMs = ms;
        }
        statInstances = tlasN;
        statPredecessors = predecessors;
        statCutoutInstances = cutoutKept;

        // No instances means no TLAS build, and the caller gets false.
        if (tlasN == 0) return false;

        long tTlas = System.nanoTime();
        boolean ok = bridge.tlasBuild(tIds, tXf, tlasN);
        double tlasMs = (System.nanoTime() - tTlas) / 1_000_000.0;
        statTlasMs = statTlasMs == 0 ? tlasMs : statTlasMs * 0.95 + tlasMs * 0.05;
        if (!ok) {
            if (!loggedBuildFailure) {
                loggedBuildFailure = true;
                GalneFenClient.LOG.warn(
                        "Ray tracing geometry: TLAS build failed ({})", bridge.lastError());
            }
            return false;
        }
        return true;
    }

    // ── Walk key: what a full walk depends on ─────────────────────────────────

    /**
     * Global counter bumped by {@link #sectionMeshChanged}. The walk early-out must
     * not outlive a change to a section's mesh outside the walked set.
     */
    public static final AtomicLong MESH_GENERATION = new AtomicLong();
    private long keyMeshGen = -1;

    static final int WALK_BACKSTOP_FRAMES =
            Integer.getInteger("galnefen.rt.walkBackstop", 60);
    /**
     * Half of Long.MIN_VALUE leaves room for frame - lastWalkFrame without overflow, and the
     * difference is always over the backstop, so the first frame walks.
     */
    private long lastWalkFrame = Long.MIN_VALUE / 2;  // first frame always walks

    private SectionRenderDispatcher.RenderSection[] keySections = new SectionRenderDispatcher.RenderSection[0];
    private int keyCount;
    private net.minecraft.client.renderer.ViewArea keyViewArea;
    private long keyCamSection = Long.MIN_VALUE;
    private final int[] keyProbe = new int[3 * SUN_STEPS];
    private boolean keyProbeOn;
    private boolean keyCutout;
    public long statWalksSkipped;

    static final boolean WALK_LOCAL = !"false".equals(System.getProperty("galnefen.rt.walkLocal"));
    /** markBuilt without the per-frame HashSet, and the freeUnseen helper;
        {@code false} uses the older paths. */
    static final boolean LEAN_ALLOC = !"false".equals(System.getProperty("galnefen.rt.leanAlloc"));

    /**
     * Per-section-index generation of the last mesh change, set by
     * {@link #sectionMeshChanged}.
     */
    private static volatile AtomicLongArray stamps = new AtomicLongArray(0);

    private int[] walkMark = new int[0];
    private int walkId;

    // Section indices the last walk considered; consideredAll is false when one
    // of them fell outside the mark array.
    private int[] considered = new int[4096];
    private int consideredN;
    private boolean consideredAll;
    private boolean keyLocal;
    public long statWalksLocal;

    public static void sectionMeshChanged(int sectionIndex) {
        long gen = MESH_GENERATION.incrementAndGet();
        AtomicLongArray s = stamps;
        // Indices outside the current stamp array bump only the global generation, which then
        // fails the locality test for any walk that lacked them.
        if (sectionIndex >= 0 && sectionIndex < s.length()) s.set(sectionIndex, gen);
    }

    private boolean ensureMarks(int size) {
        // Returns true when either array had to grow.
        boolean need = stamps.length() < size;
        // The stamps are replaced without copying, losing old stamps; the caller treats growth as
        // a reason to walk fully, which makes this harmless.
        if (need) stamps = new AtomicLongArray(size);
        if (walkMark.length < size) {
            walkMark = new int[size];
            need = true;
        }
        return need;
    }

    private int freeUnseen(Map<CompiledSectionMesh, Slot> slots, int frees) {
        var it = slots.values().iterator();
        while (it.hasNext()) {
            Slot slot = it.next();
            if (frame - slot.lastSeen > FREE_AFTER_FRAMES) {
                if (slot.opaque) {
                    lastBuiltSolid.remove(BlockPos.asLong(slot.ox, slot.oy, slot.oz), slot);
                }
                slot.freed = true;
                if (slot.built) {
                    if (frees == bIds.length) growBatch();
                    bIds[frees++] = slot.id;
                }
                it.remove();
            }
        }
        return frees;
    }

    private static long camKey(net.minecraft.client.renderer.ViewArea va) {
        SectionPos c = va.getCameraSectionPos();
        return SectionPos.asLong(c.x(), c.y(), c.z());
    }

    private void probeOffsets(float sunX, float sunY, float sunZ, int[] out) {
        for (int i = 1; i <= SUN_STEPS; i++) {
            float d = 16f * i;
            out[(i - 1) * 3]     = (int) Math.floor(sunX * d);
            out[(i - 1) * 3 + 1] = (int) Math.floor(sunY * d);
            out[(i - 1) * 3 + 2] = (int) Math.floor(sunZ * d);
        }
    }

    private final int[] probeScratch = new int[3 * SUN_STEPS];

    // True when every input of the last walk is unchanged: the view area, the
    // cutout flag, the mesh generation (or only local changes), the camera
    // section, the sun-probe offsets, the exact visibleSections() list, and
    // every seen slot's section still holding the slot's mesh.
    private boolean walkKeyUnchanged(LevelRenderer lr, net.minecraft.client.renderer.ViewArea va,
                                     float sx, float sy, float sz) {
        if (va != keyViewArea || cutoutEnabled != keyCutout) return false;
        long gen = MESH_GENERATION.get();
        // With keyLocal false, any mesh change anywhere forces a walk; with it true, the stamp
        // check further down decides.
        if (gen != keyMeshGen && !keyLocal) return false;
        if (camKey(va) != keyCamSection) return false;
        // Must match the sun gate in updateInner, or the key and the walk would disagree about
        // whether probes ran.
        boolean probeOn = sy > 0.02f;    // mirrors the walk's gate
        if (probeOn != keyProbeOn) return false;
        if (probeOn) {
            probeOffsets(sx, sy, sz, probeScratch);
            // The walk probes with these same floor offsets, so equal offsets mean the sun probes
            // would land on the same sections.
            for (int i = 0; i < probeScratch.length; i++)
                if (probeScratch[i] != keyProbe[i]) return false;
        }
        List<SectionRenderDispatcher.RenderSection> vis = lr.visibleSections();
        if (vis.size() != keyCount) return false;
        // Compared by identity and order, so a reordered but otherwise equal visible list still
        // forces a walk.
        for (int i = 0; i < keyCount; i++)
            if (vis.get(i) != keySections[i]) return false;
        // Locality: mesh changes since the last walk are fine as long as none of
        // them touched a section the walk considered.
        if (gen != keyMeshGen) {
            AtomicLongArray s = stamps;
            for (int i = 0; i < consideredN; i++) {
                int idx = considered[i];
                // A stamp newer than the key generation means a considered section changed after
                // the last walk.
                if (idx >= s.length() || s.get(idx) > keyMeshGen) return false;
            }
            statWalksLocal++;
        }
        for (Slot slot : seen) {
            SectionRenderDispatcher.RenderSection r = slot.renderSection;
            // A section that has taken a new mesh means its slot is stale, so the walk must run to
            // create the new slot.
            if (r == null || r.getSectionMesh() != slot.matKey) return false;
        }
        return true;
    }

    private void rememberWalkKey(LevelRenderer lr, net.minecraft.client.renderer.ViewArea va,
                                 float sx, float sy, float sz) {
        keyViewArea = va;
        keyCutout = cutoutEnabled;
        // A null view area stores MIN_VALUE, but walkKeyUnchanged is only reached with a view
        // area, so this key is never compared against null.
        keyCamSection = va == null ? Long.MIN_VALUE : camKey(va);
        keyProbeOn = sy > 0.02f;
        probeOffsets(sx, sy, sz, keyProbe);
        List<SectionRenderDispatcher.RenderSection> vis = lr.visibleSections();
        keyCount = vis.size();
        // The 256 spare entries avoid a reallocation on every small growth of the visible list.
        if (keySections.length < keyCount) keySections = new SectionRenderDispatcher.RenderSection[keyCount + 256];
        for (int i = 0; i < keyCount; i++) keySections[i] = vis.get(i);
    }

    /**
     * Sections found by the last walk that have a translucent layer.
     */
    private final List<SectionRenderDispatcher.RenderSection> tintCasters = new ArrayList<>();
    private final Set<SectionRenderDispatcher.RenderSection> tintSet =
            java.util.Collections.newSetFromMap(new IdentityHashMap<>());

    /** The geometry that walked most recently; source of {@link #tintCasters()}. */
    private static volatile @Nullable RtGeometry last;
    public static List<SectionRenderDispatcher.RenderSection> tintCasters() {
        RtGeometry g = last;
        // Hands out the live list, which the next walk clears and refills.
        return g == null ? List.of() : g.tintCasters;
    }

    private void consider(SectionRenderDispatcher.RenderSection section) {
        if (WALK_LOCAL) {
            int idx = section.index;
            if (idx < 0 || idx >= walkMark.length) {
                // The section is still processed; only the locality early-out is given up for the
                // next frames.
                consideredAll = false;   // index outside the mark array
            } else {
                // Visible, sun-probe and box passes overlap, and this check keeps each section
                // from being processed twice in one walk.
                if (walkMark[idx] == walkId) return;   // considered once per walk
                walkMark[idx] = walkId;
                if (consideredN == considered.length)
                    considered = java.util.Arrays.copyOf(considered, consideredN * 2);
                considered[consideredN++] = idx;
            }
        }
        if (!(section.getSectionMesh() instanceof CompiledSectionMesh matKey)) return;
        // Sections with a translucent layer are collected as tint casters.
        if (matKey.getSectionDraw(ChunkSectionLayer.TRANSLUCENT) != null && tintSet.add(section))
            tintCasters.add(section);
        for (ChunkSectionLayer layer : LAYERS) {
            if (layer == ChunkSectionLayer.CUTOUT && !cutoutEnabled) continue;
            Map<CompiledSectionMesh, Slot> slots = layer == ChunkSectionLayer.SOLID
                    ? solidSlots : cutoutSlots;
            Slot slot = slots.get(matKey);
            if (slot == null) {
                SectionMesh.SectionDraw draw = matKey.getSectionDraw(layer);
                // Layers with fewer than 3 indices hold no triangle and get no slot, so they are
                // checked again on every walk.
                if (draw == null || draw.indexCount() < 3) continue;
                slot = new Slot(nextId++, matKey, layer, section.getRenderOrigin(),
                        draw.indexCount(), frame);
                slot.renderSection = section;
                slots.put(matKey, slot);
                if (layer == ChunkSectionLayer.SOLID) {
                    Slot prev = lastBuiltSolid.get(section.getRenderOrigin().asLong());
                    if (prev != null && prev != slot && prev.built)
                        slot.predecessor = prev;
                }
            }
            // lastSeen guards against adding a slot to seen twice in one frame.
            if (slot.lastSeen != frame) { slot.lastSeen = frame; seen.add(slot); }
        }
    }

    /** After the batch built: mark its slots, drop their predecessors. */
    private void markBuilt(int n) {
        if (LEAN_ALLOC) {
            // Only this batch's slots, without allocating.
            for (int i = 0; i < n; i++) {
                // Nulling each cell here keeps the batch array from holding the slot after it has
                // been freed.
                Slot slot = bSlots[i];   // clear the cell so the batch array
                bSlots[i] = null;        // does not keep the slot alive
                slot.built = true;
                slot.predecessor = null;
                if (slot.opaque) {
                    // The newest built solid slot at the origin replaces older ones, so later mesh
                    // versions stand in with it.
                    lastBuiltSolid.put(BlockPos.asLong(slot.ox, slot.oy, slot.oz), slot);
                }
            }
            return;
        }
        // Older path: find the batch's slots in the seen list by id.
        var builtIds = new HashSet<Long>();
        for (int i = 0; i < n; i++) builtIds.add(bIds[i]);
        for (Slot slot : seen) {
            if (!builtIds.contains(slot.id)) continue;
            slot.built = true;
            slot.predecessor = null;
            if (slot.opaque)
                lastBuiltSolid.put(BlockPos.asLong(slot.ox, slot.oy, slot.oz), slot);
        }
    }

    private void growBatch() {
        int to = bIds.length * 2;
        bIds = Arrays.copyOf(bIds, to);
        bSlots = Arrays.copyOf(bSlots, to);
        bVb = Arrays.copyOf(bVb, to);
        bVo = Arrays.copyOf(bVo, to);
        bVc = Arrays.copyOf(bVc, to);
        bTc = Arrays.copyOf(bTc, to);
        bOp = Arrays.copyOf(bOp, to);
    }

    private void growTlas() {
        int to = tIds.length * 2;
        tIds = Arrays.copyOf(tIds, to);
        // tXf grows in step with tIds so each id keeps its 12 transform floats.
        tXf = Arrays.copyOf(tXf, to * 12);
    }

    /**
     * Owned-mesh batching: the player and entities queue their meshes through
     * {@link #queueOwned}, all of them are built in one
     * {@code blasBuildOwnedBatch} call, and their instances join the section TLAS.
     * {@code -Dgalnefen.rt.batchOwned=false} uses the per-owner append path instead.
     */
    static final boolean BATCH_OWNED = !"false".equals(System.getProperty("galnefen.rt.batchOwned"));
    private int ownedN;
    private long[] oIds = new long[64];
    private long[] oTex = new long[64];
    private ByteBuffer[] oBufs = new ByteBuffer[64];
    private int[] oCounts = new int[64];
    private int[] oMasks = new int[64];
    private float[] oTx = new float[64];
    private float[] oTy = new float[64];
    private float[] oTz = new float[64];
    private boolean loggedOwnedFailure;

    /** Whole owned step's wall time (ms, EMA). */
    public double statOwnedMs;
    /** Same phase, last frame, un-smoothed. */
    public double lastOwnedMs;

    void queueOwned(long id, ByteBuffer positions, int vertexCount, long texId, int masks,
                    float ox, float oy, float oz) {
        if (ownedN == oIds.length) {
            int to = oIds.length * 2;
            oIds = Arrays.copyOf(oIds, to);
            oTex = Arrays.copyOf(oTex, to);
            oBufs = Arrays.copyOf(oBufs, to);
            oCounts = Arrays.copyOf(oCounts, to);
            oMasks = Arrays.copyOf(oMasks, to);
            oTx = Arrays.copyOf(oTx, to);
            oTy = Arrays.copyOf(oTy, to);
            oTz = Arrays.copyOf(oTz, to);
        }
        // Queued entries stay until ownedN is reset at the start of the next owned step; the
        // arrays only grow.
        int i = ownedN++;
        oIds[i] = id;
        oBufs[i] = positions;
        oCounts[i] = vertexCount;
        oTex[i] = texId;
        oMasks[i] = masks;
        oTx[i] = ox;
        oTy[i] = oy;
        oTz[i] = oz;
    }

    int addInstance(int n, long id, float ox, float oy, float oz) {
        if (n == tIds.length) growTlas();
        tIds[n] = id;
        int to = n * 12;
        tXf[to] = 1f;     tXf[to + 1] = 0f;  tXf[to + 2] = 0f;  tXf[to + 3] = 0f;
        tXf[to + 4] = 1f; tXf[to + 5] = 0f;  tXf[to + 6] = 0f;  tXf[to + 7] = 0f;
        // Owned instances use an identity basis and are positioned only by the translation passed
        // in.
        tXf[to + 8] = 1f; tXf[to + 9] = ox;  tXf[to + 10] = oy; tXf[to + 11] = oz;
        return n + 1;
    }

    /**
     * Drops every section's predecessor link and the last-built map.
     */
    public void forgetPredecessors() {
        lastBuiltSolid.clear();
        for (var ss : List.of(solidSlots, cutoutSlots))
            for (Slot s : ss.values()) s.predecessor = null;
    }

    /**
     * Drops all slots and frees their acceleration structures. {@code bridge} may be
     * {@code null}, in which case the BLASes are not freed through it.
     */
    public void clear(VrtBridge bridge) {
        tintCasters.clear();
        tintSet.clear();
        PlayerReflection.clear(bridge);
        EntityReflection.clear(bridge);
        // These slots also sit in the layer maps, so clearing this map releases nothing; the loop
        // below does the freeing.
        lastBuiltSolid.clear(); // its values are the slots below: shared, not owned
        int n = 0;
        for (var ss : List.of(solidSlots, cutoutSlots)) {
            for (Slot s : ss.values()) {
                if (!s.built) continue;
                if (n == bIds.length) growBatch();
                bIds[n++] = s.id;
            }
        }
        // Without a bridge the slots are dropped anyway, so their BLASes are no longer tracked
        // here.
        if (n > 0 && bridge != null) bridge.blasFree(bIds, n);
        solidSlots.clear();
        cutoutSlots.clear();
        seen.clear();
        // Nulling the stored view area makes the next walk key mismatch, forcing a full walk after
        // a clear.
        keyViewArea = null;
        consideredN = 0;
    }
}
