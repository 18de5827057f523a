package dev.galnefen.client.rt;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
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

/**
 * Puts the player into RT reflections as owned BLAS meshes: the player's entity quads are
 * captured at upload, each batch is matched to the texture it draws, and the meshes are
 * built and listed as instances in the reflection scene.
 *
 * <p>Meshes are pooled across frames; everything here runs single-threaded on the render
 * thread.
 */
public final class PlayerReflection {
    /** Base of the BLAS slot ids owned by the player meshes. */
    static final long SLOT_BASE = 1L << 40;
    /**
     * Caps how many batches are captured per frame, and so how many slots from SLOT_BASE upward
     * can be in use at once.
     */
    private static final int MAX_MESHES = 16;
    /** Bytes per repacked vertex: position, colour, UV0 and UV2. */
    private static final int STRIDE = 28;
    /** Instance mask for the player meshes. */
    private static final int MASK_PLAYER = 2;

    /** One captured player quad batch. */
    private static final class Mesh {
        /**
         * Zero-capacity start, so the first capture always allocates a native-order buffer of the
         * right size.
         */
        ByteBuffer bytes = ByteBuffer.allocateDirect(0);  // 28-byte vertices
        int vertexCount;
        GpuTexture texture;  // the texture the batch draws, resolved the same frame
    }

    private static final Mesh[] POOL = new Mesh[MAX_MESHES];
    private static int pooled;
    /** Captured meshes by base vertex, matched to their texture in {@link #recordTexture}. */
    private static final Map<Integer, Mesh> BY_BASE_VERTEX = new HashMap<>();
    /** The batches ready to build this frame, with the anchor they were drawn at. */
    private static final List<Mesh> READY = new ArrayList<>();
    private static double readyX, readyY, readyZ;
    private static boolean readyFresh;
    /** Capture runs only between {@link #beginSubmit} and {@link #endSubmit}. */
    private static boolean capturing;

    /**
     * Grows on demand to the next power of two above the total slice bytes and is never shrunk.
     */
    private static byte[] scratch = new byte[64 * 1024];
    /** Reads the slice bytes in place when there is a single slice; otherwise they are
     *  copied into {@link #scratch}. */
    private static final StagedVertexReader READER = new StagedVertexReader();
    /**
     * Keyed by identity, so two equal-looking textures still get separate exports; failed exports
     * are cached as 0 as well.
     */
    private static final Map<GpuTexture, Long> EXPORTED = new IdentityHashMap<>();
    private static int builtLastFrame;
    private static boolean warned;

    /** Meshes built last frame, for diagnostics. */
    public static int statMeshes;

    private PlayerReflection() {}

    /** {@code -Dgalnefen.playerReflection=false} turns the player reflection off. */
    private static final boolean FORCED_OFF = "false".equals(System.getProperty(
            "galnefen.playerReflection"));

    /** The config bit, under the force-off property and the shared reflection gate. */
    public static boolean enabled() {
        return !FORCED_OFF
                && GalneFenConfig.get().playerReflection
                && (!EntityReflection.REFLECT_GATE || RtShadow.reflectionsActive());
    }

    /**
     * When set (the default), the meshes are placed with no anchor offset.
     * {@code -Dgalnefen.playerReflection.followCamera=false} offsets them by the
     * capture anchor relative to the current one.
     */
    private static final boolean FOLLOW_CAMERA =
            !"false".equals(System.getProperty("galnefen.playerReflection.followCamera"));

    /** Arm capture for this frame's scene submit. */
    public static void beginSubmit() {
        BY_BASE_VERTEX.clear();
        // Resetting the count reuses the pooled Mesh objects and their buffers, which overwrites
        // last frame's vertex data.
        pooled = 0;
        capturing = enabled();
    }

    /** Capture the entity-format quad draws of this upload. */
    public static void captureUpload(List<StagedVertexBuffer.Draw> draws) {
        if (!capturing) return;
        for (StagedVertexBuffer.Draw draw : draws) {
            // Draws beyond the pool size are dropped silently for this frame.
            if (pooled >= MAX_MESHES) break;
            if (draw.isEmpty()) continue;
            StagedDrawAccessor acc = (StagedDrawAccessor) (Object) draw;
            VertexFormat fmt = acc.galnefen$format();
            if (fmt != DefaultVertexFormat.ENTITY
                    || acc.galnefen$topology() != PrimitiveTopology.QUADS) {
                continue;
            }
            VertexFormatElement posElem = fmt.getElement("Position");
            VertexFormatElement colElem = fmt.getElement("Color");
            VertexFormatElement uvElem = fmt.getElement("UV0");
            VertexFormatElement ovlElem = fmt.getElement("UV2");
            if (posElem == null || colElem == null || uvElem == null || ovlElem == null) continue;
            int stride = fmt.getVertexSize();
            // Rounded down to whole quads; for example, a count of 10 becomes 8, and any count
            // under 4 skips the draw.
            int vertCount = (acc.galnefen$vertexCount() / 4) * 4;
            if (vertCount < 4) continue;

            boolean inPlace = EntityReflection.READ_IN_PLACE;
            int total = 0;
            if (inPlace) {
                total = READER.bind(acc.galnefen$slices());
                // In-place reading is only kept when the draw has a single slice; otherwise it
                // falls back to copying into scratch.
                inPlace = READER.single();
            } else {
                for (ByteBufferBuilder.Result slice : acc.galnefen$slices()) {
                    total += slice.byteBuffer().remaining();
                }
            }
            // Skips draws whose slices hold fewer bytes than the claimed vertices need, so the
            // repack below never reads past the data.
            if (total < vertCount * stride) continue;
            if (!inPlace) {
                // For example, 70,000 bytes gives a 131,072-byte array; the doubling keeps
                // reallocations rare.
                if (scratch.length < total) scratch = new byte[Integer.highestOneBit(total) << 1];
                int pos = 0;
                for (ByteBufferBuilder.Result slice : acc.galnefen$slices()) {
                    // A duplicate is used so reading does not move the slice buffer's own
                    // position.
                    ByteBuffer sb = slice.byteBuffer().duplicate();
                    int len = sb.remaining();
                    sb.get(scratch, pos, len);
                    pos += len;
                }
            }

            Mesh m = POOL[pooled];
            if (m == null) m = POOL[pooled] = new Mesh();
            int need = vertCount * STRIDE;
            if (m.bytes.capacity() < need) {
                // Rounded up the same way as scratch; for example, 1,000 vertices need 28,000
                // bytes and get 32,768.
                m.bytes = ByteBuffer.allocateDirect(Integer.highestOneBit(need) << 1)
                    .order(ByteOrder.nativeOrder());
            }
            // Repack to 28-byte vertices directly into the mesh's persistent buffer.
            ByteBuffer out = m.bytes;
            if (inPlace) {
                READER.repackSingle(out, vertCount, stride, posElem.offset(), colElem.offset(),
                        uvElem.offset(), ovlElem.offset());
            } else {
                out.clear();
                for (int v = 0; v < vertCount; v++) {
                    int off = v * stride;
                    // Copies 12 + 4 + 8 + 4 bytes, matching STRIDE = 28: three position floats, a
                    // colour, two UV0 floats and the UV2 pair.
                    out.put(scratch, off + posElem.offset(), 12);
                    out.put(scratch, off + colElem.offset(), 4);
                    out.put(scratch, off + uvElem.offset(), 8);
                    out.put(scratch, off + ovlElem.offset(), 4);
                }
                // Flip so position 0 and limit vertexCount * 28 frame exactly the packed vertices
                // for the BLAS build.
                out.flip();
            }
            m.vertexCount = vertCount;
            // Cleared so that a pooled mesh cannot keep a texture from an earlier frame; only
            // recordTexture sets it again.
            m.texture = null;
            // Byte offset divided by the source stride gives the base vertex that recordTexture is
            // later called with; two draws at the same base leave only the later one in the map.
            BY_BASE_VERTEX.put(acc.galnefen$vertexOffset() / stride, m);
            pooled++;
        }
    }

    /**
     * Match a draw's texture to the quads captured at its base vertex. Only captured
     * vertices are in the map, so draws that were not captured create no entry.
     */
    public static void recordTexture(int baseVertex, GpuTextureView view) {
        if (!capturing || view == null) return;
        Mesh m = BY_BASE_VERTEX.get(baseVertex);
        // The first texture wins when several draws share a base vertex.
        if (m != null && m.texture == null) m.texture = view.texture();
    }

    /** Seal the frame's capture: keep the textured meshes and the anchor they were drawn at. */
    public static void endSubmit(double anchorX, double anchorY, double anchorZ) {
        if (!capturing) return;
        capturing = false;
        READY.clear();
        for (Mesh m : BY_BASE_VERTEX.values()) {
            // Untextured meshes are dropped, because they cannot be exported and built.
            if (m.texture != null) READY.add(m);
        }
        readyX = anchorX;
        readyY = anchorY;
        readyZ = anchorZ;
        // Only a non-empty capture counts as fresh, so a frame with nothing captured leaves the
        // earlier builds to be freed later.
        readyFresh = !READY.isEmpty();
    }

    /**
     * Export each ready mesh's texture to its MTLTexture (per-texture cache) and queue its
     * owned BLAS build. Returns the slot count queued this frame.
     */
    static int queueOwned(RtGeometry geom, double anchorX, double anchorY, double anchorZ) {
        int n = 0;
        if (readyFresh && enabled()) {
            // The offset is the capture anchor minus the current anchor, narrowed to float once
            // per frame.
            float dx = FOLLOW_CAMERA ? 0f : (float) (readyX - anchorX);
            float dy = FOLLOW_CAMERA ? 0f : (float) (readyY - anchorY);
            float dz = FOLLOW_CAMERA ? 0f : (float) (readyZ - anchorZ);
            for (Mesh m : READY) {
                long mtl = export(m.texture);
                if (mtl == 0L) continue;
                // Slots are numbered densely from SLOT_BASE, skipping failed exports, so slot n
                // always means the nth mesh that was queued.
                geom.queueOwned(SLOT_BASE + n, m.bytes, m.vertexCount, mtl, MASK_PLAYER,
                        dx, dy, dz);
                n++;
            }
        }
        // Cleared even when nothing was queued, so the same capture is never queued twice.
        readyFresh = false;
        return n;
    }

    /** Free the slots that were built last frame but not this one. */
    static void finishOwned(VrtBridge bridge, int n) {
        // Slots n up to builtLastFrame - 1 were used last frame but not this one; for example, 5
        // last frame and 3 now frees SLOT_BASE+3 and SLOT_BASE+4.
        if (n < builtLastFrame) {
            long[] stale = new long[builtLastFrame - n];
            for (int i = 0; i < stale.length; i++) stale[i] = SLOT_BASE + n + i;
            bridge.blasFree(stale, stale.length);
        }
        builtLastFrame = n;
        statMeshes = n;
    }

    /**
     * Build this frame's player meshes and add their instances. Slots left over from a
     * larger previous frame are freed. Returns the running instance index.
     */
    static int appendInstances(VrtBridge bridge, RtGeometry geom, int inst,
                               double anchorX, double anchorY, double anchorZ) {
        int n = 0;
        if (readyFresh && enabled()) {
            float dx = FOLLOW_CAMERA ? 0f : (float) (readyX - anchorX);
            float dy = FOLLOW_CAMERA ? 0f : (float) (readyY - anchorY);
            float dz = FOLLOW_CAMERA ? 0f : (float) (readyZ - anchorZ);
            for (Mesh m : READY) {
                long mtl = export(m.texture);
                if (mtl == 0L) continue;  // skip meshes without an exported texture
                long slot = SLOT_BASE + n;
                if (!bridge.blasBuildOwned(slot, m.bytes, STRIDE, m.vertexCount, mtl, MASK_PLAYER)) {
                    if (!warned) {
                        warned = true;
                        GalneFenClient.LOG.warn(
                            "Player reflection: mesh build failed ({}); the player stays out of reflections",
                            bridge.lastError());
                    }
                    // The first build failure ends the loop; the later meshes are left out and
                    // their slots count as stale below.
                    break;
                }
                // The instance is added only after its BLAS is built, so no instance ever refers
                // to an empty slot.
                inst = geom.addInstance(inst, slot, dx, dy, dz);
                n++;
            }
        }
        readyFresh = false;

        if (n < builtLastFrame) {
            long[] stale = new long[builtLastFrame - n];
            for (int i = 0; i < stale.length; i++) stale[i] = SLOT_BASE + n + i;
            bridge.blasFree(stale, stale.length);
        }
        builtLastFrame = n;
        statMeshes = n;
        return inst;
    }

    /** The mesh's texture exported to Metal, cached per texture. */
    private static long export(GpuTexture texture) {
        if (texture == null) return 0L;
        Long hit = EXPORTED.get(texture);
        if (hit == null) {
            // Once the cache holds more than 64 entries it is emptied entirely; later lookups then
            // export again.
            if (EXPORTED.size() > 64) EXPORTED.clear();  // bound the cache
            hit = MetalSync.exportTexture(texture);
            EXPORTED.put(texture, hit);
        }
        return hit;
    }

    /** Free every held slot and reset the state. */
    static void clear(VrtBridge bridge) {
        // Slots follow the dense numbering from SLOT_BASE, so freeing 0 up to builtLastFrame - 1
        // covers every held slot.
        if (builtLastFrame > 0 && bridge != null) {
            long[] slots = new long[builtLastFrame];
            for (int i = 0; i < slots.length; i++) slots[i] = SLOT_BASE + i;
            bridge.blasFree(slots, slots.length);
        }
        builtLastFrame = 0;
        READY.clear();
        readyFresh = false;
        EXPORTED.clear();
    }
}
