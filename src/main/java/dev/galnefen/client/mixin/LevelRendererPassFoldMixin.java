/*
 * Holds back the level's combined colour and depth clear and, when the main render pass targets
 * the same textures, passes the held values in as that pass's load values instead of issuing a
 * separate clear. Each frame, the render head first drops any clear still pending from before. The
 * clear call inside render is then handed to LevelClearFold.hold. The main pass's createRenderPass
 * wrapper arms the fold, may fill the G-buffer early, and swaps in the held load values when they
 * fit, marking them taken afterwards. The held clear lives in LevelClearFold's static state, so
 * the three hooks rely on running in that order within a frame.
 */
package dev.galnefen.client.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import dev.galnefen.client.GalneFenClient;
import dev.galnefen.client.gpu.LevelClearFold;
import dev.galnefen.client.gpu.NacreRenderer;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.function.Supplier;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.chunk.ChunkSectionLayerGroup;
import net.minecraft.client.renderer.chunk.ChunkSectionsToRender;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureManager;

import org.joml.Vector4fc;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Holds the level's colour/depth clear and folds it into the load operations of the main render pass when the targets fit.
 */
@Mixin(LevelRenderer.class)
public abstract class LevelRendererPassFoldMixin {
    /**
     * Supplies the block atlas texture view that galnefen$fillEarly hands to the renderer.
     */
    @Shadow
    @Final
    private TextureManager textureManager;
    /**
     * Sampler passed with the atlas to the early G-buffer fill; when it is null the fill is
     * skipped.
     */
    @Shadow
    private GpuSampler chunkLayerSampler;

    /** Set once a held clear was still pending at the next frame; from then on the clear is no longer held. */
    @Unique
    private static boolean galnefen$staleWarned;

    /**
     * Runs at the head of every render call, before this frame's clear is reached, so a clear
     * still pending here was held earlier but never taken by a main pass.
     */
    @Inject(method = "render", at = @At("HEAD"))
    private void galnefen$dropStaleClear(CallbackInfo ci) {
        if (!LevelClearFold.pending()) {
            return;
        }
        // Dropping discards the held values. The first time this happens the static flag is set,
        // and from then on galnefen$holdLevelClear passes every clear straight through.
        LevelClearFold.drop();
        if (!galnefen$staleWarned) {
            galnefen$staleWarned = true;
            NacreRenderer.warnOnce("a held level clear reached the next frame; the fold stays on the separate clear");
        }
    }

    /**
     * With require = 0 the mixin still applies if this call site is absent, in which case the
     * level clear is issued unchanged.
     */
    @WrapOperation(method = "lambda$render$0", require = 0, at = @At(
        value = "INVOKE",
        target = "Lcom/mojang/renderpearl/api/commands/CommandEncoder;clearColorAndDepthTextures(Lcom/mojang/renderpearl/api/textures/GpuTexture;Lorg/joml/Vector4fc;Lcom/mojang/renderpearl/api/textures/GpuTexture;D)V"
    ))
    private void galnefen$holdLevelClear(CommandEncoder encoder, GpuTexture color, Vector4fc colorValue,
                                                GpuTexture depth, double depthValue, Operation<Void> original) {
        // Once the flag is set, hold is not called at all; otherwise a false from hold means it
        // declined the clear, and the original clear is issued right away.
        if (galnefen$staleWarned || !LevelClearFold.hold(color, colorValue, depth, depthValue)) {
            original.call(encoder, color, colorValue, depth, depthValue);
        }
    }

    @WrapOperation(method = "lambda$addMainPass$0", require = 0, at = @At(
        value = "INVOKE",
        target = "Lcom/mojang/renderpearl/api/commands/CommandEncoder;createRenderPass(Ljava/util/function/Supplier;Lcom/mojang/renderpearl/api/textures/GpuTextureView;Ljava/util/Optional;Lcom/mojang/renderpearl/api/textures/GpuTextureView;Ljava/util/OptionalDouble;)Lcom/mojang/renderpearl/api/commands/RenderPass;"
    ))
    private RenderPass galnefen$mainPassHead(CommandEncoder encoder, Supplier<String> label,
                                                    GpuTextureView colorView, Optional<Vector4fc> colorLoad,
                                                    GpuTextureView depthView, OptionalDouble depthLoad,
                                                    Operation<RenderPass> original,
                                                    @Local(argsOnly = true) ChunkSectionsToRender sections) {
        // Arming happens first for every main pass created here, before the early fill and before
        // the pending check.
        LevelClearFold.arm();
        NacreRenderer renderer = GalneFenClient.isActive() ? GalneFenClient.renderer() : null;
        if (renderer != null) {
            // The early fill runs after the v_pre mark ends and before v_opaque begins.
            renderer.markEnd("v_pre");
            if (NacreRenderer.GBUFFER_EARLY) {
                galnefen$fillEarly(renderer, sections);
            }
        }
        // c and d start as the vanilla load values and are swapped for the held clear values only
        // when the clear is taken.
        Optional<Vector4fc> c = colorLoad;
        OptionalDouble d = depthLoad;
        // A pending clear whose targets match this pass becomes the pass's load values
        boolean take = LevelClearFold.pending() && LevelClearFold.fits(colorView, colorLoad, depthView, depthLoad);
        if (take) {
            c = LevelClearFold.colorClear();
            d = LevelClearFold.depthClear();
        }
        if (renderer != null) {
            renderer.markBegin("v_opaque");
        }
        RenderPass pass = original.call(encoder, label, colorView, c, depthView, d);
        // taken is called only after the pass exists, so if creation throws, the clear stays
        // pending; it is then dropped at the next render head, which also sets the stale flag.
        if (take) {
            LevelClearFold.taken();
        }
        return pass;
    }

    /** Fills the G-buffer with the opaque terrain at the head of the main pass. */
    @Unique
    private void galnefen$fillEarly(NacreRenderer renderer, ChunkSectionsToRender sections) {
        // Viewing sections as Object lets the checks against the accessor interfaces compile,
        // since those interfaces are added by mixins at runtime.
        Object self = sections;
        if (!(self instanceof DrawSeparateAccessor separate) || chunkLayerSampler == null) {
            return;
        }
        try {
            int maxIndices = ((ChunkSectionsToRenderAccessor) self).galnefen$maxIndicesRequired();
            RenderSystem.AutoStorageIndexBuffer autoIndices =
                RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS);
            // At least six indices are requested, the size of one quad; with maxIndices 0 a
            // six-index buffer is still fetched.
            GpuBuffer indexBuffer = autoIndices.getBuffer(Math.max(maxIndices, 6));
            // Without an index buffer the fill is skipped and the main pass proceeds as usual.
            if (indexBuffer == null) {
                return;
            }
            EnumMap<ChunkSectionLayer, Int2ObjectOpenHashMap<List<RenderPass.Draw<GpuBufferSlice[]>>>> groups =
                new EnumMap<>(ChunkSectionLayer.class);
            // Each layer's draws go in reversed order under the single buffer key 0
            for (Map.Entry<ChunkSectionLayer, List<RenderPass.Draw<GpuBufferSlice[]>>> e : separate.galnefen$drawsPerLayer().entrySet()) {
                Int2ObjectOpenHashMap<List<RenderPass.Draw<GpuBufferSlice[]>>> byBuffer = new Int2ObjectOpenHashMap<>();
                byBuffer.put(0, e.getValue().reversed());
                groups.put(e.getKey(), byBuffer);
            }
            GpuTextureView atlas = textureManager.getTexture(TextureAtlas.LOCATION_BLOCKS).getTextureView();
            // The terrain transform buffer is published through a static field before fillEarly
            // runs.
            NacreRenderer.terrainUniform = ((ChunkSectionsToRenderAccessor) self).galnefen$terrainTransformUBO();
            renderer.fillEarly(new NacreRenderer.TranslucentDraws(atlas, chunkLayerSampler,
                ChunkSectionLayerGroup.OPAQUE.layers(), groups, indexBuffer, autoIndices.type(),
                separate.galnefen$chunkSectionInfos()));
        } catch (RuntimeException | LinkageError e) {
            // Catching LinkageError as well covers accessor methods or classes missing at runtime;
            // any failure goes to disableAfterFailure instead of propagating out of the main pass
            // setup.
            GalneFenClient.disableAfterFailure("G-buffer fill at the head of the main pass failed", e);
        }
    }
}
