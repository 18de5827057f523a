// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.CompareOp;
import com.mojang.renderpearl.api.pipeline.DepthStencilState;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import java.util.Optional;
import net.minecraft.resources.Identifier;

/** The game's own pipeline descriptions that the stand-in draws with. */
public final class RenderPipelines {
    private static final DepthStencilState DEPTH = new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, true, 0f, 0f);
    private static final ColorTargetState OPAQUE = new ColorTargetState(Optional.empty(), GpuFormat.RGBA8_UNORM, 15);
    private static final ColorTargetState BLENDED = new ColorTargetState(Optional.of(BlendFunction.TRANSLUCENT), GpuFormat.RGBA8_UNORM, 15);

    private static final RenderPipeline.Snippet TERRAIN = RenderPipeline.builder()
            .withVertexShader(id("core/terrain")).withFragmentShader(id("core/terrain"))
            .withBindGroupLayout(BindGroupLayouts.GLOBALS).withBindGroupLayout(BindGroupLayouts.FOG)
            .withBindGroupLayout(BindGroupLayouts.PROJECTION).withBindGroupLayout(BindGroupLayouts.CHUNK_SECTION)
            .withBindGroupLayout(BindGroupLayouts.TERRAIN_INFO).withBindGroupLayout(BindGroupLayouts.SAMPLER0_SAMPLER2)
            .withVertexBinding(0, DefaultVertexFormat.BLOCK).withPrimitiveTopology(PrimitiveTopology.QUADS)
            .withDepthStencilState(DEPTH).withColorTargetState(0, OPAQUE).buildSnippet();

    public static final RenderPipeline SOLID_TERRAIN = RenderPipeline.builder(TERRAIN).withLocation(id("pipeline/solid_terrain")).build();
    public static final RenderPipeline CUTOUT_TERRAIN = RenderPipeline.builder(TERRAIN).withLocation(id("pipeline/cutout_terrain"))
            .withShaderDefine("ALPHA_CUTOUT", 0.5f).build();
    public static final RenderPipeline TRANSLUCENT_TERRAIN = RenderPipeline.builder(TERRAIN).withLocation(id("pipeline/translucent_terrain"))
            .withColorTargetState(0, BLENDED).build();
    private static final RenderPipeline.Snippet ENTITY = RenderPipeline.builder()
            .withVertexShader(id("core/entity")).withFragmentShader(id("core/entity"))
            .withBindGroupLayout(BindGroupLayouts.GLOBALS).withBindGroupLayout(BindGroupLayouts.PROJECTION)
            .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS).withBindGroupLayout(BindGroupLayouts.SAMPLER0)
            .withVertexBinding(0, DefaultVertexFormat.ENTITY).withPrimitiveTopology(PrimitiveTopology.QUADS)
            .withDepthStencilState(DEPTH).withColorTargetState(0, OPAQUE).buildSnippet();

    public static final RenderPipeline ENTITY_CUTOUT_NO_CULL = RenderPipeline.builder(ENTITY).withLocation(id("pipeline/entity_cutout_no_cull"))
            .withShaderDefine("ALPHA_CUTOUT", 0.1f).withCull(false).build();
    public static final RenderPipeline PARTICLE = RenderPipeline.builder(ENTITY).withLocation(id("pipeline/particle"))
            .withShaderDefine("ALPHA_CUTOUT", 0.1f).withColorTargetState(0, BLENDED).build();
    public static final RenderPipeline WORLD_BORDER = RenderPipeline.builder(ENTITY).withLocation(id("pipeline/world_border"))
            .withColorTargetState(0, BLENDED).withCull(false).build();
    public static final RenderPipeline ENTITY_EYES = RenderPipeline.builder(ENTITY).withLocation(id("pipeline/eyes")).withShaderDefine("EMISSIVE")
            .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false, 0f, 0f))
            .withColorTargetState(0, new ColorTargetState(Optional.of(BlendFunction.ADDITIVE), GpuFormat.RGBA8_UNORM, 15)).build();
    public static final RenderPipeline GUI_TEXTURED = RenderPipeline.builder().withLocation(id("pipeline/gui_textured"))
            .withVertexShader(id("core/position_tex_color")).withFragmentShader(id("core/position_tex_color"))
            .withBindGroupLayout(BindGroupLayouts.PROJECTION).withBindGroupLayout(BindGroupLayouts.SAMPLER0)
            .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR).withColorTargetState(0, BLENDED).withCull(false).build();

    private static Identifier id(String path) { return Identifier.withDefaultNamespace(path); }

    private RenderPipelines() {}
}
