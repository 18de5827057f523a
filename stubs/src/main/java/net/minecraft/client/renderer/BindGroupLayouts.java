// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.client.renderer;

import com.mojang.renderpearl.api.pipeline.BindGroupLayout;
import com.mojang.renderpearl.api.pipeline.BindGroupLayout.UniformDescription;

public final class BindGroupLayouts {
    public static final BindGroupLayout GLOBALS = BindGroupLayout.of(UniformDescription.buffer("Globals"));
    public static final BindGroupLayout PROJECTION = BindGroupLayout.of(UniformDescription.buffer("Projection"));
    public static final BindGroupLayout FOG = BindGroupLayout.of(UniformDescription.buffer("Fog"));
    public static final BindGroupLayout DYNAMIC_TRANSFORMS = BindGroupLayout.of(UniformDescription.buffer("DynamicTransforms"));
    public static final BindGroupLayout CHUNK_SECTION = BindGroupLayout.of(UniformDescription.buffer("ChunkSection"));
    public static final BindGroupLayout TERRAIN_INFO = BindGroupLayout.of(UniformDescription.buffer("TerrainUniform"));
    public static final BindGroupLayout SAMPLER0 = BindGroupLayout.of(UniformDescription.sampler("Sampler0"));
    public static final BindGroupLayout SAMPLER0_SAMPLER2 = BindGroupLayout.of(UniformDescription.sampler("Sampler0"),
            UniformDescription.sampler("Sampler2"));

    private BindGroupLayouts() {}
}
