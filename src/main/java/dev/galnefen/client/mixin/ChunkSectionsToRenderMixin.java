/*
 * Hooks vanilla's per-group chunk rendering so the Nacre renderer can replay terrain draws itself.
 * At the start of each group it updates the shared level-feature window flag. When a skip property
 * is set and the client is active, it also captures the group's draws early and cancels vanilla's
 * render. At the end of a group it bundles the reversed per-layer draw lists, a sized index
 * buffer, the lightmap and the section infos as TranslucentDraws. The opaque bundle is parked on
 * NacreRenderer, other groups go to captureTranslucent, and any failure disables the client.
 */
package dev.galnefen.client.mixin;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.IndexType;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import dev.galnefen.client.GalneFenClient;
import dev.galnefen.client.gpu.NacreRenderer;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.chunk.ChunkSectionLayerGroup;
import net.minecraft.client.renderer.chunk.ChunkSectionsToRender;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ChunkSectionsToRender.class)
public abstract class ChunkSectionsToRenderMixin {

    /**
     * {@code -Dgalnefen.skipVanillaOpaque=true} captures the opaque group's
     * draws and cancels vanilla's own opaque render.
     */
    private static final boolean SKIP_VANILLA_OPAQUE =
        java.lang.Boolean.getBoolean("galnefen.skipVanillaOpaque");

    /** {@code -Dgalnefen.skipVanillaTranslucent=true} does the same for the
     *  non-opaque groups. */
    private static final boolean SKIP_VANILLA_TRANSLUCENT =
        Boolean.getBoolean("galnefen.skipVanillaTranslucent");

    /**
     * Runs before vanilla draws the group, and is cancellable so the skip properties can suppress
     * vanilla's draw.
     */
    @Inject(method = "renderGroup", at = @At("HEAD"), cancellable = true)
    private void galnefen$groupHead(ChunkSectionLayerGroup group, RenderPass renderpass,
                                           GpuSampler lightmapSampler, GpuTextureView lightmapTexture,
                                           boolean shaderFog, CallbackInfo ci) {
        NacreRenderer.traceOrder("chunkGroup HEAD " + group);
        // Non-opaque groups render outside the opaque batch's level-feature window.
        if (group != ChunkSectionLayerGroup.OPAQUE) NacreRenderer.inLevelFeatureWindow = false;
        // Opaque and non-opaque groups are gated separately; with only skipVanillaOpaque set,
        // vanilla still draws the translucent groups.
        if ((SKIP_VANILLA_OPAQUE && group == ChunkSectionLayerGroup.OPAQUE)
                || (SKIP_VANILLA_TRANSLUCENT && group != ChunkSectionLayerGroup.OPAQUE)) {
            // While the client is inactive, vanilla renders normally even if a skip property is
            // set.
            if (GalneFenClient.isActive()) {
                // Capture now, since cancelling skips the RETURN hook, then drop vanilla's draws.
                galnefen$captureDraws(group, renderpass, lightmapSampler, lightmapTexture, shaderFog, ci);
                ci.cancel();
            }
        }
    }

    // Captures this group's separate draws, grouped per layer, for replay by our renderer:
    // the opaque group is stashed as pending, the others are handed to captureTranslucent.
    @Inject(method = "renderGroup", at = @At("RETURN"))
    private void galnefen$captureDraws(ChunkSectionLayerGroup group, RenderPass renderpass,
                                              GpuSampler lightmapSampler, GpuTextureView lightmapTexture,
                                              boolean shaderFog, CallbackInfo ci) {
        NacreRenderer.traceOrder("chunkGroup RETURN " + group);
        // The opaque group is done, so what follows draws inside the level-feature window.
        if (group == ChunkSectionLayerGroup.OPAQUE) NacreRenderer.inLevelFeatureWindow = true;
        // These early returns come after the window flag is set, so the flag stays in step even
        // when nothing is captured.
        if (!GalneFenClient.isActive()) return;
        final NacreRenderer renderer = GalneFenClient.renderer();
        if (renderer == null) return;
        try {
            // Only the separate-draws form carries per-layer draw lists; any other form logs one
            // warning and replays nothing.
            if (!(this instanceof DrawSeparateAccessor separate)) {
                NacreRenderer.warnOnce("chunk draws are not the separate-draws list (indirect path active);"
                    + " terrain is not replayed this frame");
                return;
            }
            final int maxIndicesRequired = ((ChunkSectionsToRenderAccessor) this).galnefen$maxIndicesRequired();
            // A zero count means no sections in range; the opaque group continues anyway so
            // pendingOpaque is still replaced.
            if (maxIndicesRequired == 0 && group != ChunkSectionLayerGroup.OPAQUE) return; // this group has no sections in range
            final RenderSystem.AutoStorageIndexBuffer autoIndices =
                RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS);
            // At least 6 indices (one quad) are requested, so an opaque group with zero indices
            // still gets a buffer.
            final GpuBuffer indexBuffer =
                autoIndices.getBuffer(Math.max(maxIndicesRequired, 6));
            final IndexType indexType = autoIndices.type();
            // A null buffer stops here, leaving pendingOpaque and the terrain uniform as they
            // were.
            if (indexBuffer == null) return;
            final EnumMap<ChunkSectionLayer, Int2ObjectOpenHashMap<List<RenderPass.Draw<GpuBufferSlice[]>>>> groups =
                new EnumMap<>(ChunkSectionLayer.class);
            // One vertex-buffer group (key 0) per layer.
            for (final Map.Entry<ChunkSectionLayer, List<RenderPass.Draw<GpuBufferSlice[]>>> e
                    : separate.galnefen$drawsPerLayer().entrySet()) {
                final Int2ObjectOpenHashMap<List<RenderPass.Draw<GpuBufferSlice[]>>> byBuffer = new Int2ObjectOpenHashMap<>();
                // Every layer's draws sit under buffer key 0, in the reverse of vanilla's order.
                byBuffer.put(0, e.getValue().reversed());
                groups.put(e.getKey(), byBuffer);
            }
            // This static field is overwritten by every captured group, so it holds the transform
            // of the last group that got this far.
            NacreRenderer.terrainUniform = ((ChunkSectionsToRenderAccessor) this).galnefen$terrainTransformUBO();
            NacreRenderer.TranslucentDraws draws = new NacreRenderer.TranslucentDraws(
                lightmapTexture, lightmapSampler, group.layers(), groups, indexBuffer, indexType,
                separate.galnefen$chunkSectionInfos());
            if (group == ChunkSectionLayerGroup.OPAQUE) {
                // The opaque bundle is only stored here; the next opaque capture replaces it.
                NacreRenderer.pendingOpaque = draws;
            } else {
                renderer.captureTranslucent(draws);
            }
        } catch (final RuntimeException | LinkageError e) {
            // LinkageError is caught as well, so a missing or changed field or method disables the
            // client instead of failing the frame.
            GalneFenClient.disableAfterFailure("terrain draw capture failed", e);
        }
    }
}
