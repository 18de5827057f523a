/*
 * Captures entity quad meshes as the game uploads them, repacks each into a compact 28-byte vertex
 * layout, and hands them to the ray tracer as reflection-only geometry. A frame runs beginFrame,
 * then captureUpload for each staged upload and recordTexture for each textured draw, then
 * endFrame, which keeps only meshes that received a texture. After that, either queueOwned with
 * finishOwned or appendInstances alone consumes that set once and frees slots left over from the
 * previous frame. Meshes come from a fixed pool reused every frame and are keyed by target buffer
 * and vertex index; clear drops all state and slots.
 */
package dev.galnefen.client.rt;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.mojang.renderpearl.api.vertex.VertexFormat;
import com.mojang.renderpearl.api.vertex.VertexFormatElement;

import dev.galnefen.client.GalneFenClient;
import dev.galnefen.client.mixin.StagedDrawAccessor;
import dev.galnefen.client.settings.GalneFenConfig;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.StagedVertexBuffer;

public final class EntityReflection {
    /**
     * Owned slot ids count up from this base, so the nth mesh built in a frame uses SLOT_BASE + n;
     * this is what lets leftover slots be freed by range.
     */
    static final long SLOT_BASE = 0x200_0000_0000L;
    /**
     * Negative property values clamp to 0, which also turns the feature off through enabled().
     */
    static final int MAX = Math.max(0,
            Integer.getInteger("galnefen.entityReflection.max", 48));
    /**
     * Compared squared against the squared length of vertex positions, so the default 64 means
     * 4096; draws or quads lying wholly beyond it are dropped.
     */
    static final float RANGE = Float.parseFloat(
            System.getProperty("galnefen.entityReflection.range", "64"));
    /**
     * Without per-quad picking, a mesh with any vertex inside this distance is skipped; with
     * per-quad picking, only quads lying wholly inside it are skipped.
     */
    private static final float NEAR = 0.6f;
    /**
     * STRIDE is the repacked vertex size: 12 bytes position, 4 color, 8 UV0 and 4 UV2.
     */
    private static final int STRIDE = 28, MASK_REFLECT = 2;
    /**
     * One pooled capture: bytes holds vertexCount repacked vertices up to its limit, and texture
     * stays null until recordTexture matches a draw to it.
     */
    private static final class Mesh {
        /**
         * Zero capacity means the first capture always reallocates, because a kept draw has at
         * least 4 vertices; that reallocation sets native byte order.
         */
        ByteBuffer bytes = ByteBuffer.allocateDirect(0);
        int vertexCount;
        GpuTexture texture;
    }

    /**
     * Sized at least 1 so the array exists when MAX is 0. pooled is the next free index and is
     * reset each frame, so Mesh objects and their buffers are reused.
     */
    private static final Mesh[] POOL = new Mesh[Math.max(1, MAX)];
    private static int pooled;
    /**
     * Keyed per target buffer by identity, then by the draw's starting vertex index, so
     * recordTexture can find the mesh for a draw.
     */
    private static final Map<GpuBuffer, Map<Integer, Mesh>> PENDING = new IdentityHashMap<>();
    private static final List<Mesh> READY = new ArrayList<>();
    /**
     * readyX/Y/Z is the camera position at endFrame; consumers offset meshes by its difference
     * from the current camera.
     */
    private static double camX, camY, camZ, readyX, readyY, readyZ;
    /**
     * readyFresh lets the ready set be consumed only once; capturing gates every capture call
     * between beginFrame and endFrame.
     */
    private static boolean readyFresh, capturing;
    /**
     * Holds a contiguous copy of a draw's slices; it grows to a power of two and never shrinks.
     */
    private static byte[] scratch = new byte[1 << 16];
    static final boolean READ_IN_PLACE =
            !"false".equals(System.getProperty("galnefen.rt.readInPlace"));
    private static final StagedVertexReader READER = new StagedVertexReader();
    private static final Map<GpuTexture, Long> EXPORTED = new IdentityHashMap<>();
    /**
     * Slot count built last frame, used to free the surplus when fewer are built.
     */
    private static int builtLastFrame;
    private static boolean warned;

    /**
     * statVertices reports the previous frame's capture total, swapped in by beginFrame.
     */
    public static int statMeshes, statVertices;
    private static int statVerticesCapture;

    private static final boolean PER_QUAD =
            !"false".equals(System.getProperty("galnefen.entityReflection.perQuad"));
    /**
     * Draws with at least this many vertices get per-quad culling even when read in place.
     */
    private static final int PER_QUAD_MIN =
            Integer.getInteger("galnefen.entityReflection.perQuadMin", 2048);

    private EntityReflection() {}

    private static final boolean FORCED_OFF =
            "false".equals(System.getProperty("galnefen.entityReflection"));
    /**
     * Requires that the system property is not set to false, that MAX is positive, and that the
     * config toggle is on; unless the gate is turned off, reflections must also be active.
     */
    public static boolean enabled() {
        return !FORCED_OFF && MAX > 0 && GalneFenConfig.get().playerReflection
                && (!REFLECT_GATE || RtShadow.reflectionsActive());
    }

    static final boolean REFLECT_GATE =
            !"false".equals(System.getProperty("galnefen.rt.reflectGate"));

    /**
     * capturing is decided once here, so a settings change takes effect from the next frame.
     */
    public static void beginFrame(double camX, double camY, double camZ) {
        PENDING.clear();
        statVertices = statVerticesCapture;
        statVerticesCapture = 0;
        OVERLAY_RANK.clear();
        pooled = 0;
        EntityReflection.camX = camX;
        EntityReflection.camY = camY;
        EntityReflection.camZ = camZ;
        capturing = enabled() && RtSystem.available();
    }

    /**
     * Stops when the pool is full. Skips draws that are not ENTITY-format quads, lack position,
     * color or UV elements, or have fewer than four vertices. Each kept draw is range-tested,
     * optionally trimmed per quad, repacked into a pooled Mesh and filed under target by vertex
     * index.
     */
    public static void captureUpload(GpuBuffer target, List<StagedVertexBuffer.Draw> draws) {
        if (!capturing || target == null) return;
        Map<Integer, Mesh> bySlot = null;
        for (StagedVertexBuffer.Draw draw : draws) {
            if (pooled >= MAX) break;
            if (draw.isEmpty()) continue;
            StagedDrawAccessor d = (StagedDrawAccessor) (Object) draw;
            VertexFormat format = d.galnefen$format();
            if (format != DefaultVertexFormat.ENTITY
                    || d.galnefen$topology() != PrimitiveTopology.QUADS) continue;
            VertexFormatElement position = format.getElement("Position");
            VertexFormatElement color = format.getElement("Color");
            VertexFormatElement uv0 = format.getElement("UV0");
            VertexFormatElement uv2 = format.getElement("UV2");
            if (position == null || color == null || uv0 == null || uv2 == null) continue;
            VertexFormatElement normal = format.getElement("Normal");

            int vertexSize = format.getVertexSize();
            // Rounds down to whole quads: 10 vertices become 8, and 3 become 0 and are skipped.
            int vertexCount = d.galnefen$vertexCount() / 4 * 4;
            if (vertexCount < 4) continue;
            // In both modes totalBytes ends up as the slices' byte total, and the check below
            // keeps every vertex read inside it.
            int totalBytes = READ_IN_PLACE ? READER.bind(d.galnefen$slices()) : 0;
            if (!READ_IN_PLACE)
                for (ByteBufferBuilder.Result slice : d.galnefen$slices())
                    totalBytes += slice.byteBuffer().remaining();
            if (totalBytes < vertexCount * vertexSize) continue;
            float minSq = 0f;
            if (READ_IN_PLACE) {
                // In-place mode can reject a draw by range before anything is copied.
                minSq = READER.nearestSq(vertexCount, vertexSize, position.offset());
                if (minSq > RANGE * RANGE || !PER_QUAD && minSq < NEAR * NEAR) continue;
            }
            // In copy mode every draw gets per-quad picking; in place, only draws reaching inside
            // NEAR or with at least PER_QUAD_MIN vertices do.
            boolean quadPick = PER_QUAD
                    && (!READ_IN_PLACE || minSq < NEAR * NEAR || vertexCount >= PER_QUAD_MIN);
            // Repacking straight from the source needs a single slice and no per-quad test; every
            // other case goes through scratch.
            boolean inPlace = READ_IN_PLACE && READER.single() && !quadPick;
            boolean culled = false;
            if (!inPlace) {
                // For example, 70,000 bytes grows scratch to 131,072 (the highest bit, 65,536,
                // doubled).
                if (scratch.length < totalBytes) scratch = new byte[Integer.highestOneBit(totalBytes) << 1];
                if (READ_IN_PLACE) READER.copyAll(scratch);
                else {
                    int dst = 0;
                    for (ByteBufferBuilder.Result slice : d.galnefen$slices()) {
                        ByteBuffer view = slice.byteBuffer().duplicate();
                        int n = view.remaining();
                        view.get(scratch, dst, n);
                        dst += n;
                    }
                }
            }

            // Copy mode finds the nearest vertex only after the copy and then applies the same
            // range rules as in-place mode.
            if (!READ_IN_PLACE) {
                minSq = Float.MAX_VALUE;
                for (int i = 0; i < vertexCount; i++) {
                    int p = i * vertexSize + position.offset();
                    float x = readFloat(scratch, p), y = readFloat(scratch, p + 4), z = readFloat(scratch, p + 8);
                    float d2 = x * x + y * y + z * z;
                    if (d2 < minSq) minSq = d2;
                }
                if (minSq > RANGE * RANGE || !PER_QUAD && minSq < NEAR * NEAR) continue;
            }

            Mesh mesh = POOL[pooled];
            if (mesh == null) mesh = POOL[pooled] = new Mesh();
            // Grows to the next power of two: 100 vertices need 2,800 bytes, which gives 4,096.
            if (mesh.bytes.capacity() < vertexCount * STRIDE)
                mesh.bytes = ByteBuffer.allocateDirect(
                        Integer.highestOneBit(vertexCount * STRIDE) << 1).order(ByteOrder.nativeOrder());
            ByteBuffer out = mesh.bytes;

            if (inPlace) {
                READER.repackSingle(out, vertexCount, vertexSize,
                        position.offset(), color.offset(), uv0.offset(), uv2.offset());
            } else {
                out.clear();
                int kept = 0;
                // Kept quads are written densely, so once any quad is dropped, vertex indices in
                // out no longer match the source.
                for (int q = 0; q < vertexCount; q += 4) {
                    if (quadPick) {
                        float qMin = Float.MAX_VALUE, qMax = 0f;
                        for (int v = q; v < q + 4; v++) {
                            int p = v * vertexSize + position.offset();
                            float x = readFloat(scratch, p), y = readFloat(scratch, p + 4), z = readFloat(scratch, p + 8);
                            float d2 = x * x + y * y + z * z;
                            qMin = Math.min(qMin, d2);
                            qMax = Math.max(qMax, d2);
                        }
                        // A quad goes if all four of its vertices lie beyond RANGE or all four lie
                        // inside NEAR; quads that are only partly inside stay.
                        if (qMin > RANGE * RANGE || qMax < NEAR * NEAR) continue;
                    }
                    for (int v = q; v < q + 4; v++) {
                        int src = v * vertexSize;
                        out.put(scratch, src + position.offset(), 12);
                        out.put(scratch, src + color.offset(), 4);
                        out.put(scratch, src + uv0.offset(), 8);
                        out.put(scratch, src + uv2.offset(), 4);
                    }
                    kept += 4;
                }
                out.flip();
                // A draw with no quads left takes no pool entry.
                if (kept == 0) continue;
                if (kept != vertexCount) {
                    vertexCount = kept;
                    culled = true;
                }
            }

            // Stacked identical meshes (overlays) are pushed out along their normals so they don't z-fight.
            if (OVERLAY_PUSH > 0f && normal != null && vertexCount > 0 && !culled) {
                // The signature is the first vertex position plus the vertex count; meshes sharing
                // it in one frame get ranks 0, 1, 2 and so on in capture order.
                long sig = ((Float.floatToRawIntBits(out.getFloat(0)) * 31L
                        + Float.floatToRawIntBits(out.getFloat(4))) * 31L
                        + Float.floatToRawIntBits(out.getFloat(8))) * 31L + vertexCount;
                int rank = OVERLAY_RANK.merge(sig, 1, Integer::sum) - 1;
                if (rank > 0) {
                    // The in-place path never filled scratch, so the normals need a copy now.
                    if (inPlace) {
                        if (scratch.length < totalBytes)
                            scratch = new byte[Integer.highestOneBit(totalBytes) << 1];
                        READER.copyAll(scratch);
                    }
                    // Normal bytes are signed, so 127 maps to a full unit. The lift grows with
                    // rank up to 4: with the default 1/512, the second copy moves 1/512 along its
                    // normal, and the fifth and later copies move 4/512.
                    float lift = OVERLAY_PUSH * Math.min(rank, 4);
                    for (int v = 0; v < vertexCount; v++) {
                        int n = v * vertexSize + normal.offset();
                        int base = v * STRIDE;
                        out.putFloat(base, out.getFloat(base) + scratch[n] / 127f * lift);
                        out.putFloat(base + 4, out.getFloat(base + 4) + scratch[n + 1] / 127f * lift);
                        out.putFloat(base + 8, out.getFloat(base + 8) + scratch[n + 2] / 127f * lift);
                    }
                }
            }
            mesh.vertexCount = vertexCount;
            mesh.texture = null;
            statVerticesCapture += vertexCount;
            // Created only once a draw is kept, so uploads with no entity meshes leave no entry.
            if (bySlot == null) bySlot = PENDING.computeIfAbsent(target, k -> new HashMap<>());
            // The key is the draw's byte offset converted to vertices; recordTexture must be given
            // the same vertex index.
            bySlot.put(d.galnefen$vertexOffset() / vertexSize, mesh);
            pooled++;
        }
    }

    private static final float OVERLAY_PUSH = Float.parseFloat(
            System.getProperty("galnefen.entityReflection.overlayPush", "0.001953125"));
    /**
     * Counts signatures seen this frame and is cleared in beginFrame.
     */
    private static final Map<Long, Integer> OVERLAY_RANK = new HashMap<>();

    /**
     * Assembles a little-endian float from four bytes.
     */
    private static float readFloat(byte[] a, int i) {
        return Float.intBitsToFloat(a[i] & 0xFF | (a[i + 1] & 0xFF) << 8
                | (a[i + 2] & 0xFF) << 16 | (a[i + 3] & 0xFF) << 24);
    }

    private static final boolean BLOB_SHADOW =
            "true".equals(System.getProperty("galnefen.entityReflection.blobShadow"));

    /**
     * The first texture recorded for a mesh wins. Draws using the misc shadow texture are ignored
     * unless blobShadow is set, which leaves the mesh untextured unless another draw textures it.
     */
    public static void recordTexture(GpuBuffer target, int vertexOffset, GpuTextureView view) {
        if (!capturing || view == null || target == null) return;
        if (!BLOB_SHADOW) {
            String label = view.texture().getLabel();
            if (label != null && label.endsWith("textures/misc/shadow.png")) return;
        }
        Map<Integer, Mesh> bySlot = PENDING.get(target);
        if (bySlot == null) return;
        Mesh mesh = bySlot.get(vertexOffset);
        if (mesh != null && mesh.texture == null) mesh.texture = view.texture();
    }

    /**
     * Publishes textured meshes as the ready set, together with the camera they were captured at.
     * It does nothing if capture never started.
     */
    public static void endFrame() {
        if (!capturing) return;
        capturing = false;
        READY.clear();
        for (Map<Integer, Mesh> bySlot : PENDING.values())
            for (Mesh m : bySlot.values())
                if (m.texture != null) READY.add(m);
        readyX = camX;
        readyY = camY;
        readyZ = camZ;
        readyFresh = !READY.isEmpty();
    }

    /**
     * Queues each ready mesh whose texture exports to a non-zero id under consecutive slots,
     * offset by camera movement since capture, and returns the count for finishOwned. The set is
     * marked consumed even when the feature is disabled, so it is never queued twice.
     */
    static int queueOwned(RtGeometry g, double camX, double camY, double camZ) {
        int built = 0;
        if (readyFresh && enabled()) {
            float dx = (float) (readyX - camX), dy = (float) (readyY - camY), dz = (float) (readyZ - camZ);
            for (Mesh m : READY) {
                long tid = export(m.texture);
                if (tid == 0) continue;
                g.queueOwned(SLOT_BASE + built, m.bytes, m.vertexCount, tid, MASK_REFLECT, dx, dy, dz);
                built++;
            }
        }
        readyFresh = false;
        return built;
    }

    /**
     * Frees the slots last frame used beyond this frame's count: with 5 last frame and 3 now,
     * SLOT_BASE+3 and SLOT_BASE+4 are freed.
     */
    static void finishOwned(VrtBridge vrt, int built) {
        if (built < builtLastFrame) {
            long[] slots = new long[builtLastFrame - built];
            for (int s = 0; s < slots.length; s++) slots[s] = SLOT_BASE + built + s;
            vrt.blasFree(slots, slots.length);
        }
        builtLastFrame = built;
        statMeshes = built;
    }

    /**
     * Builds each ready mesh as an owned acceleration structure, adds an instance at index, and
     * returns the next index. The first build failure is logged once and ends the loop, so later
     * meshes are left out; surplus slots are then freed as in finishOwned.
     */
    static int appendInstances(VrtBridge vrt, RtGeometry g, int index, double camX, double camY, double camZ) {
        int built = 0;
        if (readyFresh && enabled()) {
            float dx = (float) (readyX - camX), dy = (float) (readyY - camY), dz = (float) (readyZ - camZ);
            for (Mesh m : READY) {
                long tid = export(m.texture);
                if (tid == 0) continue;
                long slot = SLOT_BASE + built;
                if (!vrt.blasBuildOwned(slot, m.bytes, STRIDE, m.vertexCount, tid,
                        MASK_REFLECT)) {
                    if (!warned) {
                        warned = true;
                        GalneFenClient.LOG.warn(
                                "Entity reflection: mesh build failed ({}); entities stay out of reflections",
                                vrt.lastError());
                    }
                    break;
                }
                index = g.addInstance(index, slot, dx, dy, dz);
                built++;
            }
        }
        readyFresh = false;
        if (built < builtLastFrame) {
            long[] slots = new long[builtLastFrame - built];
            for (int s = 0; s < slots.length; s++) slots[s] = SLOT_BASE + built + s;
            vrt.blasFree(slots, slots.length);
        }
        builtLastFrame = built;
        statMeshes = built;
        return index;
    }

    /**
     * Returns 0 for a null texture. Otherwise whatever MetalSync returns is cached per texture,
     * zero included, and the cache is emptied once it holds more than 256 entries.
     */
    private static long export(GpuTexture texture) {
        if (texture == null) return 0;
        Long ptr = EXPORTED.get(texture);
        if (ptr == null) {
            if (EXPORTED.size() > 256) EXPORTED.clear();
            ptr = MetalSync.exportTexture(texture);
            EXPORTED.put(texture, ptr);
        }
        return ptr;
    }

    /**
     * Frees every slot built last frame only when a bridge is given, then drops the ready, pending
     * and exported state.
     */
    static void clear(VrtBridge vrt) {
        if (builtLastFrame > 0 && vrt != null) {
            long[] slots = new long[builtLastFrame];
            for (int s = 0; s < slots.length; s++) slots[s] = SLOT_BASE + s;
            vrt.blasFree(slots, slots.length);
        }
        builtLastFrame = 0;
        READY.clear();
        PENDING.clear();
        readyFresh = false;
        EXPORTED.clear();
    }
}
