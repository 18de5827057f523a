// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.client.renderer.chunk;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import java.util.List;
import java.util.Map;

/** The terrain draws of a frame per layer, each with the index of its section's block in {@code chunkSectionInfos}. */
public record ChunkSectionsToRender(Map<ChunkSectionLayer, List<RenderPass.Draw<GpuBufferSlice[]>>> drawsPerLayer, int maxIndicesRequired,
        GpuBufferSlice[] chunkSectionInfos, GpuBufferSlice terrainTransformUBO) {
    /** Draws the group's layers into the pass with the block atlas bound as Sampler0. */
    public void renderGroup(ChunkSectionLayerGroup group, RenderPass renderPass, GpuSampler atlasSampler, GpuTextureView atlas, boolean shaderFog) {
        drawLayers(group, renderPass, atlasSampler, atlas);
    }

    /** The draws of {@link #renderGroup}, for a terrain renderer that issues them itself. */
    public void drawLayers(ChunkSectionLayerGroup group, RenderPass renderPass, GpuSampler atlasSampler, GpuTextureView atlas) {
        RenderSystem.AutoStorageIndexBuffer indices = RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS);
        GpuBuffer indexBuffer = indices.getBuffer(Math.max(maxIndicesRequired, 6));
        if (atlas != null) renderPass.setUniform("Sampler0", atlas, atlasSampler);
        renderPass.setUniform("TerrainUniform", terrainTransformUBO);
        for (ChunkSectionLayer layer : group.layers()) {
            List<RenderPass.Draw<GpuBufferSlice[]>> draws = drawsPerLayer.get(layer);
            if (draws == null || draws.isEmpty()) continue;
            renderPass.setPipeline(RenderSystem.getCompiledPipeline(layer.pipeline(false)));
            renderPass.drawMultipleIndexed(draws, indexBuffer, indices.type(), List.of("ChunkSection"), chunkSectionInfos);
        }
    }
}
