package dev.galnefen.client.packs.cem;

import dev.galnefen.client.packs.entity.EntityFacts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One compiled {@code .jem} rig: its model parts plus the expression
 * bindings that drive them. Values are written straight into the
 * {@link ModelPart} fields.
 * <p>
 * Variables ({@code var.*}/{@code varb.*}) live in per-entity vectors; by
 * default the slot table is shared by all rigs, so one rig can read vars
 * another rig wrote. {@code global_var}/{@code global_varb} form one static
 * namespace across every rig.
 */
public final class CemRig {
    /** Shared logger for compiler warnings and debug traces. */
    private static final Logger LOG =
            LoggerFactory.getLogger("GalneFen/CEM");

    /** Warnings already logged, so a repeated warning logs once. */
    private static final Set<String> WARNED = ConcurrentHashMap.newKeySet();

    /** One model-part register write; lets assignments dispatch without per-call switches. */
    private interface Setter { void set(float value); }
    /** One compiled line: the value expression plus where its result lands. */
    private record Line(CemExpr.Node expr, Setter target, String text) {}

    final String name;
    /** Texture for this rig; may be {@code null}. */
    public Identifier texture;
    final Map<String, ModelPart> parts = new HashMap<>();

    private final List<Line> lines = new ArrayList<>();
    private final Map<String, Integer> varIndex = new HashMap<>();
    private int skipped;
    private static float[] globals = new float[16];

    CemRig(String name) {
        this.name = name;
    }

    int lineCount() {
        return lines.size();
    }

    int skippedCount() {
        return skipped;
    }

    /** Compiles target=expression pairs into lines; unknown targets and parse errors count as skipped. */
    void compile(Map<String, String> animation, ModelPart wholeRig) {
        for (Map.Entry<String, String> entry : animation.entrySet()) {
            // All whitespace is removed from the key, so "head . rx" compiles as "head.rx".
            String key = entry.getKey().replaceAll("\\s+", "");
            String value = entry.getValue();
            try {
                Setter target = setter(key, wholeRig);
                if (target == null) {
                    skipped++;
                    warn("unknown target '" + key + "'");
                    continue;
                }
                // The reader resolves references in the value when the line is compiled, so
                // unknown parts are reported once here rather than each frame.
                lines.add(new Line(CemExpr.compile(value, ref -> reader(ref, wholeRig)), target, key));
            } catch (CemExpr.ParseException ex) {
                skipped++;
                warn(ex.getMessage());
            }
        }
    }

    /**
     * Evaluate every line against this entity's fact snapshot, writing the
     * results into the model parts. One pass, straight-line, so any
     * {@code var} assigned on one line is visible to every line after it.
     */
    void animate(EntityFacts facts) {
        // Invalid or null facts fall back to NONE, and such entities share seed key 0 below, so
        // they also share one variable vector.
        CemContext.facts = facts != null && facts.valid ? facts : CemContext.NONE;
        CemContext.rig = name;
        if (SHARED_VARS) {
            // Shared mode: bind this entity's pack-wide vector.
            if (!varIndex.isEmpty()) {
                // Binding is skipped for rigs with no vars; current then keeps whichever vector
                // was last bound.
                shared(facts != null && facts.valid ? facts.seed : 0L);
            }
        } else if (!varIndex.isEmpty()) {
            // Swap this entity's variable set in, keyed by its seed.
            long key = facts != null && facts.valid ? facts.seed : 0L;
            float[] state = perEntity.get(key);
            if (state == null) {
                // Non-shared vectors are sized to this rig's own slot count and zero-initialized
                // on first sight of a seed.
                state = new float[varIndex.size()];
                perEntity.put(key, state);
            }
            current = state;
            // Variables advance once per clock frame: on a repeated pass in
            // the same frame the vector restarts from the frame-start
            // snapshot, so feedback assignments (var=var+…) apply once.
            if (ONCE_PER_FRAME) {
                Integer lastPass = evalFrame.get(key);
                float[] snapshot = frameStartVars.get(key);
                if (snapshot == null) {
                    snapshot = new float[state.length];
                    frameStartVars.put(key, snapshot);
                }
                // A second pass in the same frame restores the frame-start copy before any line
                // runs, so var=var+1 adds 1 per frame however often the entity is drawn; the first
                // pass instead records the current values as the new snapshot.
                if (lastPass != null && lastPass == CemContext.frameCounter) {
                    System.arraycopy(snapshot, 0, state, 0, state.length);
                } else {
                    System.arraycopy(state, 0, snapshot, 0, state.length);
                    evalFrame.put(key, CemContext.frameCounter);
                }
            }
            // Sweep abandoned entities now and then so the maps track the
            // live set instead of growing with every mob ever rendered.
            lastSeen.put(key, CemContext.frameCounter);
            // Sweep only every 1024th frame (low ten bits zero) and only once more than 64
            // entities are tracked, so the common path never walks the maps.
            if ((CemContext.frameCounter & 0x3FF) == 0 && perEntity.size() > 64) {
                int frame = CemContext.frameCounter;
                lastSeen.entrySet().removeIf(e -> {
                    // Frame age is taken modulo 27720 with floorMod, so the distance stays
                    // non-negative if the counter wraps within that period; entries older than
                    // REPLAY_MAX_AGE_FRAMES (2400) go, e.g. frame 5000 against a last touch of
                    // 2000 gives 3000 and is swept.
                    boolean stale = Math.floorMod(frame - e.getValue(), 27720) > REPLAY_MAX_AGE_FRAMES;
                    if (stale) {
                        perEntity.remove(e.getKey());
                        frameStartVars.remove(e.getKey());
                        evalFrame.remove(e.getKey());
                    }
                    return stale;
                });
            }
        }
        // Same-frame replay: if this entity was already evaluated this frame
        // with identical facts, reapply the stored results instead of
        // re-evaluating. Otherwise evaluate below and refresh the entry.
        float[] replayIn = null;
        if (REPLAY && facts != null && facts.valid) {
            int frame = CemContext.frameCounter;
            long key = facts.seed;
            Integer storedFrame = replayFrame.get(key);
            float[] fingerprint = replayPrint.get(key);
            float[] out = replayVals.get(key);
            // Replay requires the stored results to be from this frame, to match the current line
            // count, and to come from bit-equal facts; any mismatch falls through to a full
            // evaluation.
            if (storedFrame != null && storedFrame == frame && fingerprint != null && out != null
                    && out.length == lines.size() && sameFacts(fingerprint, facts)) {
                for (int i = 0; i < out.length; i++) {
                    float value = out[i];
                    // Non-finite results are stored but never written to parts, matching the live
                    // path, so a NaN line leaves the part's previous value in place.
                    if (!Float.isNaN(value) && !Float.isInfinite(value)) {
                        lines.get(i).target.set(value);
                    }
                }
                // The facts context is reset on the early return as on the normal exit, so no
                // later reader sees this entity's facts.
                CemContext.facts = CemContext.NONE;
                return;
            }
            // The results array is recreated when the line count changed, so replay indexes always
            // match lines.
            if (out == null || out.length != lines.size()) {
                out = new float[lines.size()];
                replayVals.put(key, out);
            }
            if (fingerprint == null) {
                fingerprint = new float[9];
                replayPrint.put(key, fingerprint);
            }
            // The fingerprint is refreshed before evaluation so the next same-frame pass compares
            // against these facts.
            writeFacts(fingerprint, facts);
            replayIn = out;
            replayFrame.put(key, frame);
            // Leak guard for a rig that sees many distinct seeds.
            if ((frame & 0x3FF) == 0 && replayFrame.size() > 256) {
                replayFrame.entrySet().removeIf(e -> {
                    boolean stale = Math.floorMod(frame - e.getValue(), 27720) > REPLAY_MAX_AGE_FRAMES;
                    if (stale) { replayVals.remove(e.getKey()); replayPrint.remove(e.getKey()); }
                    return stale;
                });
            }
        }
        boolean debug = DEBUG != null && DEBUG.equals(name) && debugFrames < 3
                && facts != null && facts.valid && facts.age > 40.0f;
        if (debug) debugFrames++;
        int count = lines.size();
        // Lines run in insertion order of the animation map, so a var written on one line is only
        // visible to lines after it.
        for (int i = 0; i < count; i++) {
            Line line = lines.get(i);
            float value = line.expr.eval();
            if (replayIn != null) replayIn[i] = value;
            if (!Float.isNaN(value) && !Float.isInfinite(value)) line.target.set(value);
            // Debug output logs only part targets, for at most three frames, for the rig named by
            // the property, and only after age exceeds 40.
            if (debug && !line.text.startsWith("var.")) {
                LOG.info("CEM debug {} {} = {}", name, line.text, value);
            }
        }
        CemContext.facts = CemContext.NONE;
    }

    /**
     * Same-frame replay. Enabled by default; {@code -Dgalnefen.cem.replay=false}
     * disables it.
     */
    private static final boolean REPLAY =
            !"false".equals(System.getProperty("galnefen.cem.replay"));

    /** Entries untouched for more frames than this are swept. */
    private static final long REPLAY_MAX_AGE_FRAMES = 2400;

    private final Map<Long, float[]> replayVals = new HashMap<>();
    private final Map<Long, float[]> replayPrint = new HashMap<>();
    private final Map<Long, Integer> replayFrame = new HashMap<>();

    /** The facts the replay compares, in a fixed order. */
    private static void writeFacts(float[] out, EntityFacts f) {
        out[0] = f.age; out[1] = f.limbSwing; out[2] = f.limbSpeed;
        out[3] = f.headYaw; out[4] = f.headPitch; out[5] = f.bodyYaw;
        out[6] = (float) f.posX; out[7] = (float) f.posY; out[8] = (float) f.posZ;
    }

    private static boolean sameFacts(float[] out, EntityFacts f) {
        // Exact float equality is intended: any change in a fact, even a tiny one, forces
        // re-evaluation. Positions are compared after narrowing to float, the same way writeFacts
        // stores them.
        return out[0] == f.age && out[1] == f.limbSwing && out[2] == f.limbSpeed
                && out[3] == f.headYaw && out[4] == f.headPitch && out[5] == f.bodyYaw
                && out[6] == (float) f.posX && out[7] == (float) f.posY && out[8] == (float) f.posZ;
    }

    // --- Shared-variable mode (default) -----------------------------------
    // One key→slot table for all rigs and one value vector per entity, so a
    // rig can read vars another rig wrote.
    private static final boolean SHARED_VARS =
            !"false".equals(System.getProperty("galnefen.cem.sharedVars"));

    /** Shared var key → slot table. */
    private static final Map<String, Integer> SHARED_INDEX = new HashMap<>();

    /** Live size of {@link #SHARED_INDEX}. */
    private static volatile int sharedCount;

    /** Per-entity shared vectors, swapped in like {@link #perEntity}. */
    private static final Map<Long, float[]> SHARED = new HashMap<>();

    /** Per entity: the shared vector as it stood at the first bind of the current frame. */
    private static final Map<Long, float[]> SHARED_START = new HashMap<>();

    /** Last shared-mode touch per entity, for the leak sweep. */
    private static final Map<Long, Integer> SHARED_FRAME = new HashMap<>();

    private int[] writeSlots;

    /** Binds the entity's shared vector; on a repeated pass within one frame,
     *  restores the slots this rig writes from the frame-start snapshot. */
    private void shared(long key) {
        int count = sharedCount;
        float[] state = SHARED.get(key);
        // The shared table may have gained slots since this entity's vector was made; copyOf keeps
        // the old values and zero-fills the new slots.
        if (state == null || state.length < count) {
            state = state == null ? new float[count] : Arrays.copyOf(state, count);
            SHARED.put(key, state);
        }
        current = state;
        int frame = CemContext.frameCounter;
        Integer lastSharedFrame = SHARED_FRAME.put(key, frame);
        if (ONCE_PER_FRAME) {
            if (writeSlots == null) {
                // Built lazily on first bind because compile() is still adding slots to writes;
                // later compiles on the same rig would not be reflected.
                writeSlots = writes.stream().mapToInt(Integer::intValue).toArray();
            }
            // Snapshot the vector on the first bind of each frame.
            float[] postTick = SHARED_START.get(key);
            // A fresh snapshot is taken on the first bind of a new frame, or when the vector has
            // grown since the last snapshot so slot indexes would not line up.
            if (lastSharedFrame == null || lastSharedFrame != frame
                    || postTick == null || postTick.length != state.length) {
                postTick = state.clone();
                SHARED_START.put(key, postTick);
            }
            Integer last = evalFrame.get(key);
            if (last != null && last == frame) {
                // Re-pass in the same frame: reset just the slots this rig
                // writes so feedback assignments advance once per frame.
                for (int slot : writeSlots) state[slot] = postTick[slot];
            } else {
                evalFrame.put(key, frame);
            }
        }
        lastSeen.put(key, frame);
        // Sweep stale entities every 1024 frames once the maps have grown.
        if ((frame & 0x3FF) == 0 && lastSeen.size() > 64) {
            lastSeen.entrySet().removeIf(e -> {
                boolean stale = Math.floorMod(frame - e.getValue(), 27720) > REPLAY_MAX_AGE_FRAMES;
                if (stale) {
                    evalFrame.remove(e.getKey());
                }
                return stale;
            });
            if (SHARED.size() > 64) {
                SHARED_FRAME.entrySet().removeIf(e -> {
                    boolean stale = Math.floorMod(frame - e.getValue(), 27720) > REPLAY_MAX_AGE_FRAMES;
                    if (stale) {
                        SHARED.remove(e.getKey());
                        SHARED_START.remove(e.getKey());
                    }
                    return stale;
                });
            }
        }
    }

    // Compile-time dispatch: resolve the target to a single register-write
    // lambda once, so the hot loop is one virtual call per line.
    private Setter setter(String name, ModelPart wholeRig) {
        int dot = name.lastIndexOf('.');
        if (dot < 0) return null;
        String objectSegment = name.substring(0, dot);
        String field = name.substring(dot + 1).toLowerCase(Locale.ROOT);
        switch (objectSegment) {
            case "var":
            case "varb": {
                // read-modify-write: var.x = var.x + 1 must reuse one slot.
                final int v = var(varKey(objectSegment, field));
                // The slot is recorded as written so the shared-mode re-pass restore resets it.
                writes.add(v);
                return f -> current[v] = f;
            }
            case "global_var":
            case "global_varb": {
                final int g = global(varKey(objectSegment, field));
                return f -> globals[g] = f;
            }
            case "render":
                // Render targets are accepted but discarded, so they count as compiled rather than
                // skipped.
                return f -> { };
            default:
                break;
        }
        // "this" addresses the whole-rig part; an unknown part name makes the target unknown and
        // the line skipped.
        final ModelPart part = objectSegment.equals("this") ? wholeRig : part(objectSegment);
        if (part == null) return null;
        return switch (field) {
            case "tx" -> x -> part.x = x;
            case "ty" -> y -> part.y = y;
            case "tz" -> z -> part.z = z;
            case "rx" -> rx -> part.xRot = rx;
            case "ry" -> ry -> part.yRot = ry;
            case "rz" -> rz -> part.zRot = rz;
            case "sx" -> sx -> part.xScale = sx;
            case "sy" -> sy -> part.yScale = sy;
            case "sz" -> sz -> part.zScale = sz;
            // Any non-zero value shows the part; visible_boxes is inverted into skipDraw, so 0
            // hides the boxes.
            case "visible" -> f -> part.visible = f != 0;
            case "visible_boxes" -> f -> part.skipDraw = f == 0;
            default -> null;
        };
    }

    /**
     * Resolve a reference to a value reader. Undotted names are entity
     * variables; unknown parts read as 0, unknown fields yield {@code null}.
     */
    private CemExpr.Node reader(String ref, ModelPart wholeRig) {
        int dot = ref.lastIndexOf('.');
        // A leading dot (dot == 0) also counts as an undotted entity variable name.
        if (dot <= 0) return CemVariables.entity(ref.toLowerCase(Locale.ROOT));
        String objectSegment = ref.substring(0, dot);
        String field = ref.substring(dot + 1).toLowerCase(Locale.ROOT);
        switch (objectSegment) {
            case "var":
            case "varb": {
                final int index = var(varKey(objectSegment, field));
                return () -> current[index];
            }
            case "global_var":
            case "global_varb": {
                final int index = global(varKey(objectSegment, field));
                return () -> globals[index];
            }
            case "render":
                return () -> 0;
            default:
                break;
        }
        final ModelPart part = objectSegment.equals("this") ? wholeRig : part(objectSegment);
        if (part == null) {
            warn("unknown part '" + objectSegment + "' (reads as 0)");
            // Unknown parts read as a constant 0 instead of failing, while an unknown field
            // returns null for the parser to reject.
            return () -> 0;
        }
        switch (field) {
            case "tx": return () -> part.x;
            case "ty": return () -> part.y;
            case "tz": return () -> part.z;
            case "rx": return () -> part.xRot;
            case "ry": return () -> part.yRot;
            case "rz": return () -> part.zRot;
            case "sx": return () -> part.xScale;
            case "sy": return () -> part.yScale;
            case "sz": return () -> part.zScale;
            case "visible": return () -> part.visible ? 1 : 0;
            case "visible_boxes": return () -> part.skipDraw ? 0 : 1;
            default: return null;
        }
    }

    /** Look the part up by its bare name, ignoring anything up to the last {@code :}. */
    private ModelPart part(String ref) {
        int colon = ref.lastIndexOf(':');
        // For "a:b:body" only "body" is looked up.
        return parts.get(colon < 0 ? ref : ref.substring(colon + 1));
    }

    /**
     * When enabled (the default), var keys include the object segment, so
     * {@code var.x} and {@code varb.x} get separate slots; with
     * {@code galnefen.cem.splitVarb=false} they share one slot keyed
     * by the field name alone.
     */
    private static final boolean SPLIT_VARB =
            !"false".equals(System.getProperty("galnefen.cem.splitVarb"));

    /** Default true: every entity advances each var once per clock frame. */
    private static final boolean ONCE_PER_FRAME =
            !"false".equals(System.getProperty("galnefen.cem.oncePerFrame"));


    /** Var slots written by this rig — what the shared restore touches. */
    private final Set<Integer> writes = new HashSet<>();

    private static String varKey(String objectSegment, String field) {
        return SPLIT_VARB ? objectSegment + "." + field : field;
    }

    private int var(String key) {
        Integer index = varIndex.get(key);
        if (index == null) {
            // Shared mode: one append-only table for all rigs.
            if (SHARED_VARS) {
                // The lock keeps slot numbers unique when rigs compile concurrently. sharedCount
                // is published after the put, so shared() sizes vectors to cover every assigned
                // slot.
                synchronized (SHARED_INDEX) {
                    index = SHARED_INDEX.get(key);
                    if (index == null) {
                        index = SHARED_INDEX.size();
                        SHARED_INDEX.put(key, index);
                        sharedCount = SHARED_INDEX.size();
                    }
                }
            } else {
                // In non-shared mode, slots are numbered densely per rig, so perEntity vectors
                // sized to varIndex.size() cover them.
                index = varIndex.size();
            }
            // The local cache also holds shared indexes, so later lookups skip the lock.
            varIndex.put(key, index);
        }
        return index;
    }

    // static: one namespace across every rig in the session.
    private static synchronized int global(String key) {
        Integer index = GLOBAL_INDEX.get(key);
        if (index == null) {
            index = GLOBAL_INDEX.size();
            GLOBAL_INDEX.put(key, index);
            // Doubling covers each new index, since indexes grow by one at a time, e.g. index 16
            // grows the array from 16 to 32.
            if (index >= globals.length) globals = Arrays.copyOf(globals, globals.length * 2);
        }
        return index;
    }

    private static final Map<String, Integer> GLOBAL_INDEX = new HashMap<>();

    // Per-entity variable state of this rig when vars are not shared (see animate()).
    private final Map<Long, float[]> perEntity = new HashMap<>();
    /** Clock frame each entity was last touched, for the leak sweep. */
    private final Map<Long, Integer> lastSeen = new HashMap<>();
    /** Per entity: var/varb at frame start, restored on re-passes (if enabled). */
    private final Map<Long, float[]> frameStartVars = new HashMap<>();
    /** Last clock frame this entity's vars advanced on. */
    private final Map<Long, Integer> evalFrame = new HashMap<>();
    /** The active entity's working vector (what the setters write through). */
    private float[] current = new float[0];

    private static final String DEBUG = System.getProperty("galnefen.cem.debug");
    private int debugFrames;

    private void warn(String message) {
        String line = name + ": " + message;
        // Deduplicated by rig name plus message, so each distinct warning is logged once per
        // session.
        if (WARNED.add(line)) LOG.warn("CEM {}", line);
    }
}
