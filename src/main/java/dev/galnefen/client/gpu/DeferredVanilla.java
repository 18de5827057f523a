package dev.galnefen.client.gpu;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;

import dev.galnefen.client.GalneFenClient;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.WorldBorderRenderer;
import net.minecraft.client.renderer.feature.FeatureFrameContext;
import net.minecraft.client.renderer.feature.QuadParticleFeatureRenderer;
import net.minecraft.client.renderer.oit.OitStage;
import net.minecraft.client.renderer.state.level.WorldBorderRenderState;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.jspecify.annotations.Nullable;

/**
 * Vanilla particle and world-border draws held back from their normal position and replayed later into a render
 * pass chosen by the renderer.
 */
public final class DeferredVanilla {

    private record ParticleGroup(
            QuadParticleFeatureRenderer renderer,
            FeatureFrameContext context,
            int groupIndex,
            List<QuadParticleFeatureRenderer.Submit> submits,
            boolean strictlyOrdered) {}

    private static final List<ParticleGroup> PARTICLES = new ArrayList<>(8);

    private static boolean replaying;
    private static boolean loggedDefer;

    /** Whether the opaque particle split is on ({@code particleSplit} tunable, default on). */
    private static boolean splitEnabled() {
        final float v = GalneFenPipelines.tuneHost("particleSplit", 1f);
        return v >= 0.5f;
    }

    /**
     * Hold an opaque particle group for later replay — only inside the level feature window, while the shaders are
     * active and the split is on. Returns true when the group was taken.
     */
    public static boolean deferParticles(
            final QuadParticleFeatureRenderer renderer,
            final FeatureFrameContext context,
            final @Nullable OitStage oitStage,
            final int groupIndex,
            final List<QuadParticleFeatureRenderer.Submit> submits,
            final boolean strictlyOrdered) {
        // While replaying, the renderer's own executeGroup calls land here again; refusing them
        // stops a group from being held twice.
        if (replaying || oitStage != null || submits.isEmpty()) {
            return false;
        }
        final boolean translucent = submits.getFirst().translucent();
        NacreRenderer.traceOrder("particles group " + groupIndex + (translucent ? " translucent" : " opaque"));
        if (translucent
                || !NacreRenderer.inLevelFeatureWindow
                || !GalneFenClient.isActive()) {
            // Translucent groups are handled by recordTranslucentParticles.
            return false;
        }
        if (!splitEnabled()) {
            return false;
        }
        // The submits list is kept by reference, so it has to stay unchanged until replay.
        PARTICLES.add(new ParticleGroup(renderer, context, groupIndex, submits, strictlyOrdered));
        if (!loggedDefer) {
            loggedDefer = true;
            GalneFenClient.LOG.info(
                    "galnefen: opaque particle groups held for the main-pass split (the 2026-09-22 feature audit, F54 finding 1)");
        }
        return true;
    }

    public static boolean hasParticles() {
        return !PARTICLES.isEmpty();
    }

    /**
     * Replay every held particle group into {@code pass}, in submit order. Empties the list and returns how many
     * groups were replayed.
     */
    public static int replayParticles(final RenderPass pass) {
        final int count = PARTICLES.size();
        replaying = true;
        try {
            for (final ParticleGroup group : PARTICLES) {
                // Replayed without an OIT stage.
                group.renderer()
                        .executeGroup(
                                group.context(),
                                null,
                                pass,
                                group.groupIndex(),
                                group.submits(),
                                group.strictlyOrdered());
            }
        } finally {
            // The finally clears the list even when a replayed group throws, so a failed frame
            // does not replay again.
            replaying = false;
            PARTICLES.clear();
        }
        return count;
    }

    public static void clearParticles() {
        PARTICLES.clear();
        TRANSLUCENT.clear();
        // Resetting the flag here recovers from a frame that left it set.
        replaying = false;
    }

    /**
     * One recorded {@link RenderPass} call. The pass handed to {@code executeGroup} cannot be kept, so a dynamic proxy
     * records the calls made on it and they are re-issued on a real pass later.
     */
    private record Call(Method method, Object @Nullable [] args) {}

    /** Per-group recorded calls, in submit order. */
    private static final List<List<Call>> TRANSLUCENT = new ArrayList<>(4);

    private static boolean inResumedPass;

    public static void setInResumedPass(final boolean resumed) {
        inResumedPass = resumed;
    }

    private static boolean translucentEnabled() {
        // Both the particleTranslucentReplay and the overlayReplay switches have to be on.
        if (GalneFenPipelines.tuneHost("particleTranslucentReplay", 1f) < 0.5f) {
            return false;
        }
        return GalneFenPipelines.tuneHost("overlayReplay", 1f) >= 0.5f;
    }

    /**
     * Record one translucent particle group instead of issuing it. Returns true only when the group was recorded;
     * otherwise, and on any failure, the caller issues the draw itself.
     */
    public static boolean recordTranslucentParticles(
            final QuadParticleFeatureRenderer renderer,
            final FeatureFrameContext context,
            final @Nullable OitStage oitStage,
            final int groupIndex,
            final List<QuadParticleFeatureRenderer.Submit> submits,
            final boolean strictlyOrdered) {
        if (oitStage != null || submits.isEmpty() || !submits.getFirst().translucent()) {
            return false;
        }
        if (!inResumedPass || replaying || !GalneFenClient.isActive() || !translucentEnabled()) {
            return false;
        }
        final NacreRenderer renderer2 = GalneFenClient.renderer();
        if (renderer2 == null || !renderer2.gbufferValid()) {
            return false;
        }
        final ArrayList<Call> calls = new ArrayList<>(24);
        final RenderPass fake = (RenderPass) Proxy.newProxyInstance(
                RenderPass.class.getClassLoader(), new Class<?>[] {RenderPass.class}, (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        return switch (method.getName()) {
                            case "hashCode" -> System.identityHashCode(proxy);
                            // Object methods are answered locally so the proxy can serve as a map
                            // key or be compared without being recorded.
                            case "equals" -> proxy == args[0];
                            default -> "galnefen/translucent_particle_recorder";
                        };
                    }
                    // close() is not recorded; the replaying pass owns its own lifecycle.
                    if (!"close".equals(method.getName())) {
                        // Arguments are cloned so that later changes to the caller's array do not
                        // alter the recording.
                        calls.add(new Call(method, args == null ? null : args.clone()));
                    }
                    // Every recorded call returns null; a RenderPass method whose return value the
                    // renderer reads would get null here.
                    return null;
                });
        replaying = true; // keeps the group from being captured again while it is recorded
        try {
            renderer.executeGroup(context, null, fake, groupIndex, submits, strictlyOrdered);
        } catch (final RuntimeException | LinkageError e) {
            NacreRenderer.warnOnce("translucent particle group could not be recorded: " + e);
            // On failure the partial recording is dropped and the caller draws the group itself.
            return false;
        } finally {
            replaying = false;
        }
        // The group is kept only after executeGroup completes, so no half-recorded group is
        // replayed.
        TRANSLUCENT.add(calls);
        return true;
    }

    public static boolean hasTranslucentParticles() {
        return !TRANSLUCENT.isEmpty();
    }

    /**
     * Re-issue every recorded translucent group on {@code pass}. A recorded {@code Projection} uniform is replaced by
     * {@code liveProjection} when one is given. Empties the list and returns how many groups there were.
     */
    public static int replayTranslucentParticles(
            final RenderPass pass, final @Nullable GpuBufferSlice liveProjection) {
        final int count = TRANSLUCENT.size();
        try {
            for (final List<Call> group : TRANSLUCENT) {
                for (final Call call : group) {
                    Object[] args = call.args();
                    // The recorded Projection slice belongs to the record session; hand the draws the slice the
                    // pass runs with.
                    if (liveProjection != null
                            && args != null
                            && args.length == 2
                            && "Projection".equals(args[0])
                            && "setUniform".equals(call.method().getName())) {
                        // The match needs a setUniform call with exactly two arguments, the first
                        // being "Projection"; other uniforms replay as recorded.
                        args = new Object[] {"Projection", liveProjection};
                    }
                    call.method().invoke(pass, args);
                }
            }
        } catch (final ReflectiveOperationException e) {
            NacreRenderer.warnOnce("translucent particle replay failed: " + e);
            // A failure stops the replay partway, yet the count still reports every group and the
            // list is still cleared.
            return count;
        } finally {
            TRANSLUCENT.clear();
        }
        return count;
    }

    /** One captured world border: the renderer plus everything its {@code render} reads. */
    private static @Nullable WorldBorderRenderer border;

    private static @Nullable WorldBorderRenderState borderState;
    private static @Nullable Vec3 borderCamera;
    private static double borderDistance;

    /** The model-view matrix at capture, restored around the replay. */
    private static final Matrix4f BORDER_MODEL_VIEW = new Matrix4f();

    /** Capture the world border's inputs and the current model-view matrix. */
    public static void recordWorldBorder(
            final WorldBorderRenderer renderer,
            final WorldBorderRenderState state,
            final Vec3 cameraPos,
            final double distance) {
        border = renderer;
        borderState = state;
        borderCamera = cameraPos;
        borderDistance = distance;
        BORDER_MODEL_VIEW.set(RenderSystem.getModelViewMatrixCopy());
    }

    public static boolean hasWorldBorder() {
        // A zero alpha border counts as absent, so nothing is replayed for it.
        return border != null && borderState != null && borderCamera != null && borderState.alpha > 0.0D;
    }

    /** Replay the captured world border under the model-view matrix it was captured with. */
    public static void replayWorldBorder(final RenderPass pass) {
        if (!hasWorldBorder()) return;
        final Matrix4fStack modelViewStack = RenderSystem.getModelViewStack();
        modelViewStack.pushMatrix();
        try {
            // The stack is pushed before being overwritten, and the finally pops it so the
            // caller's matrix comes back even if render throws.
            modelViewStack.set(BORDER_MODEL_VIEW);
            border.render(borderState, pass, borderCamera, borderDistance);
        } finally {
            modelViewStack.popMatrix();
        }
    }

    /**
     * Only the references are reset; the distance and matrix keep their stale values until the
     * next capture.
     */
    public static void beginFrame() {
        border = null;
        borderState = null;
        borderCamera = null;
    }

    private DeferredVanilla() {}
}
