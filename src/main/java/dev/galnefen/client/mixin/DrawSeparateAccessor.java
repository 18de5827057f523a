/*
 * Exposes two private fields of the chunk draw batch as Mixin accessor getters, so other code can
 * read them.
 */
package dev.galnefen.client.mixin;

import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;

import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.chunk.ChunkSectionsToRender;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** The chunk draw batch's separate draws per layer and the section blocks they index. */
@Mixin(ChunkSectionsToRender.class)
public interface DrawSeparateAccessor {

    /**
     * Getter for the map from each section layer to its draws, each draw carrying an array of
     * buffer slices.
     */
    @Accessor("drawsPerLayer")
    Map<ChunkSectionLayer, List<RenderPass.Draw<GpuBufferSlice[]>>> galnefen$drawsPerLayer();

    /**
     * Getter for the batch's own array of section info slices.
     */
    @Accessor("chunkSectionInfos")
    GpuBufferSlice[] galnefen$chunkSectionInfos();
}
