package dev.galnefen.client.mixin;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.vertex.VertexFormat;

import java.util.List;

import net.minecraft.client.renderer.StagedVertexBuffer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Accesses the private fields of {@code StagedVertexBuffer.Draw}, the element type of the
 * {@code draws} list handed to {@code uploadDrawsToBuffers}, so reflection can capture an entity
 * mesh (its format, topology, staged vertex data, counts and vertex offset) from the draw that is
 * about to be uploaded.
 */
@Mixin(StagedVertexBuffer.Draw.class)
public interface StagedDrawAccessor {
    /**
     * The string names the private field in Draw; a mismatch fails the mixin at load, so it must
     * track the target's field names.
     */
    @Accessor("format")
    VertexFormat galnefen$format();

    @Accessor("primitiveTopology")
    PrimitiveTopology galnefen$topology();

    /**
     * The staged vertex data, one result per slice; callers read the bytes from here.
     */
    @Accessor("vertexBufferSlices")
    List<ByteBufferBuilder.Result> galnefen$slices();

    @Accessor("vertexCount")
    int galnefen$vertexCount();

    /**
     * Offset of this draw's first vertex inside the destination vertex buffer.
     */
    @Accessor("vertexOffset")
    int galnefen$vertexOffset();
}
