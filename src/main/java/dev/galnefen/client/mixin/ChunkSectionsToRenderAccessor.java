package dev.galnefen.client.mixin;

import com.mojang.renderpearl.api.buffers.GpuBufferSlice;

import net.minecraft.client.renderer.chunk.ChunkSectionsToRender;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** The chunk draw batch's required index count and terrain transform uniform. */
@Mixin(ChunkSectionsToRender.class)
public interface ChunkSectionsToRenderAccessor {

    /**
     * Zero when the batch has no sections; the capture code relies on that to skip empty
     * non-opaque groups.
     */
    @Accessor("maxIndicesRequired")
    int galnefen$maxIndicesRequired();

    @Accessor("terrainTransformUBO")
    GpuBufferSlice galnefen$terrainTransformUBO();
}
