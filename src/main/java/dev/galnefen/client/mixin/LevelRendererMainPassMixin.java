package dev.galnefen.client.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;

import dev.galnefen.client.GalneFenClient;
import dev.galnefen.client.gpu.DeferredVanilla;
import dev.galnefen.client.gpu.EntityDraws;
import dev.galnefen.client.gpu.NacreRenderer;
import dev.galnefen.client.rt.MetalBufferExport;
import dev.galnefen.client.rt.RtSystem;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.List;
import java.util.Optional;
import java.util.OptionalDouble;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.debug.DebugScreenEntries;
import net.minecraft.client.gui.components.debug.DebugScreenEntryStatus;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LevelTargetBundle;
import net.minecraft.client.renderer.WorldBorderRenderer;
import net.minecraft.client.renderer.state.level.WorldBorderRenderState;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Splits the vanilla main pass at {@code executeClassicTransparency} while the shader pack is active: the opaque pass
 * is closed, held particles are replayed in a pass of their own, shadows and the G-buffer are filled from the pending
 * opaque draws, and a fresh pass over the same color and depth is handed to the translucent batch. The resumed pass is
 * closed when {@code executeClassicTransparency} returns, or at the next {@code render} if that method threw.
 * <p>Also records the world border for later replay while the G-buffer is valid, marks the entity draw phase during
 * the see-through and always-on-top passes, and keeps world depth for the always-on-top pass while its draws are held.
 */
@Mixin(LevelRenderer.class)
public abstract class LevelRendererMainPassMixin {

    /**
     * Static because one main pass is split per frame; non-null only between the split and
     * executeClassicTransparency's return, or until the next render if that call threw.
     */
    @Unique private static @Nullable RenderPass galnefen$resumedPass;

    @Shadow @Final private LevelTargetBundle targets;

    /**
     * Swaps the pass argument at HEAD, so the whole body of executeClassicTransparency draws into
     * whatever pass is returned here.
     */
    @ModifyVariable(method = "executeClassicTransparency", at = @At("HEAD"), argsOnly = true)
    private RenderPass galnefen$splitMainPass(final RenderPass vanillaPass) {
        if (!GalneFenClient.isActive()) {
            // Held particles must still be drawn when the pack was turned off after they were
            // captured; otherwise they would vanish for that frame.
            if (DeferredVanilla.hasParticles()) { // pack off with a held capture: draw it in the original pass
                try {
                    DeferredVanilla.replayParticles(vanillaPass);
                } catch (final RuntimeException | LinkageError t) { // a failed replay drops the held groups
                    DeferredVanilla.clearParticles();
                    NacreRenderer.warnOnce("held particle groups could not be drawn: " + t);
                }
            }
            return vanillaPass;
        }
        final RenderTarget main = targets.main.get();
        // End the opaque pass before the G-buffer work below.
        vanillaPass.close();
        final NacreRenderer r = GalneFenClient.renderer();
        if (r != null) {
            r.markEnd("v_opaque");
            r.markBegin("v_split");
        }
        // Reset before the optional late snapshot so a frame without particles does not reuse the
        // previous frame's snapshot.
        if (r != null) r.resetLateSnapshot();
        // Held particles are replayed here, in a fresh pass over the same color and depth, between late depth and color snapshots.
        if (DeferredVanilla.hasParticles()) {
            try {
                // Depth is taken before the particles draw, so the late depth snapshot holds
                // opaque geometry only.
                if (r != null) r.snapshotVanillaDepthLate(main.getDepthTexture(), main.width, main.height, true);
                try (final RenderPass particles = RenderSystem.getDevice().createCommandEncoder()
                        .createRenderPass(() -> "galnefen/particles_after_split", main.getColorTextureView(),
                                Optional.empty(), main.getDepthTextureView(), OptionalDouble.empty())) {
                    final int n = DeferredVanilla.replayParticles(particles);
                    NacreRenderer.traceOrder("particles replayed at the split (" + n + " groups)");
                }
                // Color snapshot of the opaque scene with the particles drawn in.
                if (r != null) r.snapshotVanillaColorOpaque(main.getColorTexture());
            } catch (final RuntimeException | LinkageError t) {
                DeferredVanilla.clearParticles();
                NacreRenderer.warnOnce("held particle groups could not be drawn at the split: " + t);
            }
        }
        if (r != null) r.markEnd("v_split");
        // Taken and cleared in one step, so the opaque draws are consumed at most once, even if
        // shadows or the G-buffer fill throw.
        final NacreRenderer.TranslucentDraws opaque = NacreRenderer.pendingOpaque;
        NacreRenderer.pendingOpaque = null;
        if (r != null) {
            try {
                r.prepareLazyResources();
                if (opaque != null) {
                    // Probe the first non-empty chunk draw's vertex buffer once.
                    if (RtSystem.available()) probe:{
                        for (final Int2ObjectOpenHashMap<List<RenderPass.Draw<GpuBufferSlice[]>>> byBuf : opaque.groups().values()) {
                            for (final List<RenderPass.Draw<GpuBufferSlice[]>> ds : byBuf.values()) {
                                if (!ds.isEmpty()) {
                                    final var d0 = ds.getFirst();
                                    MetalBufferExport.probeOnce(d0.vertexBuffer(), d0.baseVertex());
                                    break probe;
                                }
                            }
                        }
                    }
                    long t0 = System.nanoTime();
                    r.renderShadows(opaque.atlas(), opaque.atlasSampler(), opaque.layers(), opaque.groups(),
                            opaque.indexBuffer(), opaque.indexType(), opaque.chunkSectionInfos(), r.uploadFrame());
                    long t1 = System.nanoTime();
                    r.fillGBuffer(opaque.atlas(), opaque.atlasSampler(),
                            Minecraft.getInstance().gameRenderer.lightmap(), opaque.layers(),
                            opaque.groups(), opaque.indexBuffer(), opaque.indexType(), opaque.chunkSectionInfos());
                    r.timer().addCpu("lv-shadows", t1 - t0);
                    r.timer().addCpu("lv-gbuffer", System.nanoTime() - t1);
                }
                // Runs even when no opaque draws were pending, so the depth snapshot always
                // matches this frame's main target.
                r.snapshotVanillaDepth(main.getDepthTexture(), main.width, main.height);
            } catch (final RuntimeException | LinkageError t) {
                // A failure turns the pack off but the split carries on, so vanilla still gets a
                // resumed pass for its translucent draws.
                GalneFenClient.disableAfterFailure("G-buffer fill at the main-pass split failed", t);
            }
        }
        if (r != null) r.markBegin("v_translucent");
        // Same color and depth views with no clear (both Optional empty), so the translucent draws
        // land over the opaque result.
        final RenderPass resumed = RenderSystem.getDevice().createCommandEncoder()
                .createRenderPass(() -> "galnefen/main_after_split", main.getColorTextureView(),
                        Optional.empty(), main.getDepthTextureView(), OptionalDouble.empty());
        // Bind the default uniforms to the fresh pass before the translucent draws use it.
        RenderSystem.bindDefaultUniforms(resumed);
        // Stored before returning so the RETURN hook, or the next render, can close it.
        galnefen$resumedPass = resumed;
        DeferredVanilla.setInResumedPass(true);
        return resumed;
    }

    /**
     * Fires only on a normal return; an exception leaves the pass for closeLeftoverPass.
     */
    @Inject(method = "executeClassicTransparency", at = @At("RETURN"))
    private void galnefen$closeResumedPass(final CallbackInfo ci) {
        final RenderPass resumed = galnefen$resumedPass;
        galnefen$resumedPass = null;
        DeferredVanilla.setInResumedPass(false);
        if (resumed != null) {
            resumed.close();
            final NacreRenderer r = GalneFenClient.renderer();
            if (r != null) r.markEnd("v_translucent");
        }
    }

    @Inject(method = "render", at = @At("HEAD"))
    private void galnefen$closeLeftoverPass(final CallbackInfo ci) {
        // Normally already closed when executeClassicTransparency returns; left over only if that method threw.
        final RenderPass leftover = galnefen$resumedPass;
        galnefen$resumedPass = null;
        if (leftover != null) leftover.close();
        // Drop any particle groups still held from the previous frame.
        DeferredVanilla.clearParticles();
        DeferredVanilla.setInResumedPass(false);
        DeferredVanilla.beginFrame();
        // Diagnostics only: turn the vanilla chunk-border debug overlay on once.
        if (CHUNK_BORDERS_DIAG && !galnefen$chunkBordersSet) {
            galnefen$chunkBordersSet = true;
            Minecraft.getInstance().debugEntries.setStatus(
                    DebugScreenEntries.CHUNK_BORDERS,
                    DebugScreenEntryStatus.ALWAYS_ON);
        }
    }

    /**
     * Read once at class load; the overlay is switched on at most once per run and never switched
     * back off.
     */
    @Unique private static final boolean CHUNK_BORDERS_DIAG = Boolean.getBoolean("galnefen.debug.chunkBorders");
    @Unique private static boolean galnefen$chunkBordersSet;

    @WrapOperation(method = "executeClassicTransparency", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/WorldBorderRenderer;render(Lnet/minecraft/client/renderer/state/level/WorldBorderRenderState;Lcom/mojang/renderpearl/api/commands/RenderPass;Lnet/minecraft/world/phys/Vec3;D)V"))
    private void galnefen$recordWorldBorder(final WorldBorderRenderer self,
            final WorldBorderRenderState state, final RenderPass pass,
            final Vec3 cameraPos, final double renderDistance,
            final Operation<Void> original) {
        // While active with a valid G-buffer and world-border replay, record the border instead of drawing it now.
        final NacreRenderer r = GalneFenClient.renderer();
        // The border is recorded only when it can be replayed later; in every other case it draws
        // now into the given pass.
        if (GalneFenClient.isActive() && r != null && r.gbufferValid() && NacreRenderer.overlayWorldBorderReplayed()) {
            DeferredVanilla.recordWorldBorder(self, state, cameraPos, renderDistance);
            return;
        }
        original.call(self, state, pass, cameraPos, renderDistance);
    }

    @Inject(method = "executeSeeThrough", at = @At("HEAD"))
    private void galnefen$seeThroughHead(final CallbackInfo ci) {
        EntityDraws.setPhase(1); // see-through phase
    }

    @Inject(method = "executeSeeThrough", at = @At("RETURN"))
    private void galnefen$seeThroughReturn(final CallbackInfo ci) {
        EntityDraws.setPhase(0);
    }

    @Inject(method = "executeAlwaysOnTop", at = @At("HEAD"))
    private void galnefen$alwaysOnTopHead(final CallbackInfo ci) {
        EntityDraws.setPhase(2); // always-on-top phase
        // Hold the always-on-top draws only while active, the G-buffer is valid and line overlays are replayed.
        final NacreRenderer r = GalneFenClient.renderer();
        // Holding needs both a valid G-buffer and line-overlay replay; otherwise the draws go
        // straight to the screen.
        EntityDraws.setHoldOnTop(GalneFenClient.isActive() && r != null && r.gbufferValid() && NacreRenderer.overlayLinesReplayed());
    }

    /**
     * Index 4 is the OptionalDouble clear-depth argument of createRenderPass.
     */
    @ModifyArg(method = "executeAlwaysOnTop", at = @At(value = "INVOKE", target = "Lcom/mojang/renderpearl/api/commands/CommandEncoder;createRenderPass(Ljava/util/function/Supplier;Lcom/mojang/renderpearl/api/textures/GpuTextureView;Ljava/util/Optional;Lcom/mojang/renderpearl/api/textures/GpuTextureView;Ljava/util/OptionalDouble;)Lcom/mojang/renderpearl/api/commands/RenderPass;"), index = 4)
    private OptionalDouble galnefen$keepWorldDepth(final OptionalDouble clearDepth) {
        // While holding, don't clear depth so the pass keeps the world depth.
        return EntityDraws.isHoldingOnTop() ? OptionalDouble.empty() : clearDepth;
    }

    @Inject(method = "executeAlwaysOnTop", at = @At("RETURN"))
    private void galnefen$alwaysOnTopReturn(final CallbackInfo ci) {
        EntityDraws.setPhase(0);
        // Reset on return so holding never carries into later passes or the next frame.
        EntityDraws.setHoldOnTop(false);
    }
}
