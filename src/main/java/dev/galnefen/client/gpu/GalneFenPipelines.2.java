package dev.galnefen.client.gpu;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.pipeline.BlendFactor;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.CompareOp;
import com.mojang.renderpearl.api.pipeline.DepthStencilState;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import java.util.Optional;

import net.minecraft.client.renderer.BindGroupLayouts;

// Builds the render pipelines used by the shaders.
public final class GalneFenPipelines {

  // Fullscreen base: one triangle list, no culling, composite/fullscreen vertex shader.
  private static final RenderPipeline.Snippet FULLSCREEN = RenderPipeline.builder()
      .withBindGroupLayout(GalneFenBindGroups.FRAME)
      .withVertexShader(id("composite/fullscreen"))
      .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
      .withCull(false)
      .buildSnippet();

  // Builds the water-ripple step pipeline; recenter is passed as RIPPLE_RECENTER.
  // Both colour targets are RGBA16_FLOAT.
  private static RenderPipeline.Builder rippleBase(String name, int recenter) {
    // The FULLSCREEN snippet already adds the FRAME layout, so RIPPLE_STEP_READ is added after it.
    // Reordering the layouts would change their group slots. Each define is read through tune
    // once, when the builder is made, so a changed knob only applies to a rebuilt pipeline.
    // Integer defines are cut by the (int) cast, so a knob set to 1.7 becomes 1 and one set to 0.9
    // becomes 0. The outflow knob is scaled by 0.01, so its default of 120 reaches the shader as
    // 1.2. For RIPPLE_FLOW_GAIN, the inner waterFlowBumpAll lookup only picks the default; an
    // explicit rippleFlowGain value still wins. RIPPLE_FREEZE defaults to 1 only when the burst
    // property is above 1 and the stride property is 1 or less, for example burst=4 with stride=1.
    // Both targets have a write mask of 15, so all four channels are written.
    return RenderPipeline.builder(FULLSCREEN)
        .withLocation(id(name))
        .withShaderDefine("RIPPLE_RECENTER", recenter)
        .withFragmentShader(id("deferred/water_ripple"))
        .withShaderDefine("RIPPLE_STIR_N", WaterRippleField.STIR_N)
        .withShaderDefine("RIPPLE_SPEED", tune("rippleSpeed", 1.5f))
        .withShaderDefine("RIPPLE_TAU", tune("rippleDamp", 6.0f))
        .withShaderDefine("RIPPLE_TAU_SHALLOW", tune("rippleDampShallow", 0.4f))
        .withShaderDefine("RIPPLE_TAU_DEPTH", tune("rippleDampDepth", 1.0f))
        .withShaderDefine("RIPPLE_SMOOTH", tune("rippleSmooth", 0.002f))
        .withShaderDefine("RIPPLE_MAX_SLOPE", tune("rippleMaxSlope", 0.18f))
        .withShaderDefine("RIPPLE_MAX_H", tune("rippleMaxH", 0.16f))
        .withShaderDefine("RIPPLE_MASK_SMOOTH", (int) tune("rippleMaskSmooth", 1.0f))
        .withShaderDefine("RIPPLE_HULL_RATE", tune("rippleHull", 60.0f))
        // the knob is a percentage
        .withShaderDefine("RIPPLE_PLUNGE_OUTFLOW_SPEED", tune("waterPlungeOutflow", 120.0f) * 0.01f)
        .withShaderDefine("RIPPLE_MAX_V", tune("rippleMaxV", 1.2f))
        .withShaderDefine("RIPPLE_STIR_GAIN", tune("rippleStir", 1.2f))
        .withShaderDefine("RIPPLE_PLUNGE_GAIN", tune("ripplePlunge", 2.0f))
        .withShaderDefine("RIPPLE_RAIN_GAIN", tune("rippleRainGain", 0.12f))
        .withShaderDefine("RIPPLE_FLOW_SPEED", tune("rippleFlowSpeed", 1.4f))
        // defaults to 0 while waterFlowBumpAll is on, otherwise 0.05
        .withShaderDefine("RIPPLE_FLOW_GAIN",
            tune("rippleFlowGain", tune("waterFlowBumpAll", 1.0f) > 0.0f ? 0.0f : 0.05f))
        .withShaderDefine("VT_RIPPLE_STENCIL", tune("rippleStencil", 1.0f))
        .withShaderDefine("RIPPLE_RAIN", (int) tune("rippleRain", 0.0f))
        .withShaderDefine("RIPPLE_FOAM_TAU", tune("rippleFoamTau", 3.5f))
        .withShaderDefine("RIPPLE_FOAM_PLUNGE", tune("rippleFoamPlunge", 0.5f))
        .withShaderDefine("RIPPLE_FOAM_BREAK", tune("rippleFoamBreak", 1.5f))
        .withShaderDefine("RIPPLE_FOAM_BREAK_SLOPE", tune("rippleFoamBreakSlope", 0.18f))
        .withShaderDefine("RIPPLE_FOAM_STIR", tune("rippleFoamStir", 0.6f))
        .withShaderDefine("VT_RAIN_GUST_SCALE", tune("rainGustScale", 48.0f))
        .withShaderDefine("VT_RAIN_GUST_SPEED", tune("rainGustSpeed", 9.0f))
        .withShaderDefine("VT_RAIN_GUST_DEPTH", tune("rainGustDepth", 0.55f))
        .withShaderDefine("RIPPLE_MASK", (int) tune("rippleMask", 1.0f))
        .withShaderDefine("RIPPLE_KICKS", (int) tune("rippleKicks", 1.0f))
        .withShaderDefine("RIPPLE_DEBUG_KICK", (int) tune("rippleDebugKick", 0.0f))
        .withShaderDefine("RIPPLE_KICK_RATE", tune("rippleKickRate", 90.0f))
        .withShaderDefine("RIPPLE_KICK_GAIN", tune("rippleKickGain", 0.06f))
        .withShaderDefine("RIPPLE_KICK_FOAM", tune("rippleKickFoam", 0.008f))
        .withShaderDefine("RIPPLE_KICK_SIGMA", tune("rippleKickSigma", 2.5f))
        .withShaderDefine("RIPPLE_KICK_CLEAN", (int) tune("rippleKickClean", 1.0f))
        .withShaderDefine("RIPPLE_KICK_PERIOD", tune("rippleKickPeriod", 0.55f))
        .withShaderDefine("RIPPLE_KICK_CLEAN_SIGMA", tune("rippleKickCleanSigma", 0.22f))
        .withShaderDefine("RIPPLE_WAKE_KICKS", (int) tune("rippleWakeKicks", 1.0f))
        .withShaderDefine("RIPPLE_WAKE_GAIN", tune("rippleWakeGain", 0.03f))
        .withShaderDefine("RIPPLE_ENTRY", (int) tune("rippleEntry", 1.0f))
        .withShaderDefine("RIPPLE_ENTRY_GAIN", tune("rippleEntryGain", 4.0f))
        .withShaderDefine("RIPPLE_SOURCE_GAIN", tune("rippleSourceGain", 12.0f))
        .withShaderDefine("RIPPLE_WAKE_FOAM", tune("rippleWakeFoam", 0.02f))
        .withShaderDefine("RIPPLE_WAKE_RATE", tune("rippleWakeRate", 3.0f))
        .withShaderDefine("RIPPLE_POOL_CURRENT", tune("ripplePoolCurrent", 0.12f))
        .withShaderDefine("RIPPLE_FOAM_DIFFUSE", tune("rippleFoamDiffuse", 0.1f))
        .withShaderDefine("RIPPLE_DISP_SHARP", tune("rippleDispSharp", 0.21f))
        // frozen by default when the autopilot bursts frames with a stride of at most 1
        .withShaderDefine("RIPPLE_FREEZE",
            (int) tune("rippleFreeze", Integer.getInteger("galnefen.autopilot.burst", 1) > 1
                && Integer.getInteger("galnefen.autopilot.burstStride", 1) <= 1 ? 1.0f
                : 0.0f))
        .withBindGroupLayout(GalneFenBindGroups.RIPPLE_STEP_READ)
        .withColorTargetState(0, new ColorTargetState(Optional.empty(), GpuFormat.RGBA16_FLOAT, 15))
        .withColorTargetState(1, new ColorTargetState(Optional.empty(), GpuFormat.RGBA16_FLOAT, 15));
  }

  // Shadow depth: less-or-equal test with depth writes.
  private static final DepthStencilState SHADOW_DEPTH =
      new DepthStencilState(CompareOp.LESS_THAN_OR_EQUAL, true, 2.5f, 1.25f);

  // Shadow pipeline for one cascade; the colour target is bound with an empty write mask.
  private static RenderPipeline.Builder shadowBase(int cascade) {
    // Depth uses SHADOW_DEPTH, with a less-or-equal test, depth writes, and bias factors of 2.5
    // and 1.25, unlike the greater-or-equal test of the G-buffer. The colour mask of 0 writes no
    // channels, so only depth comes out of this pass. Culling is off, so faces are drawn whichever
    // way they face the light. CASCADE is baked in as a define, so each cascade needs its own
    // pipeline.
    return shadowRes(RenderPipeline.builder())
        .withBindGroupLayout(GalneFenBindGroups.FRAME)
        .withBindGroupLayout(BindGroupLayouts.GLOBALS)
        .withBindGroupLayout(BindGroupLayouts.CHUNK_SECTION)
        .withBindGroupLayout(BindGroupLayouts.TERRAIN_INFO)
        .withVertexShader(id("gbuffers/shadow"))
        .withFragmentShader(id("gbuffers/shadow"))
        .withShaderDefine("CASCADE", cascade)
        .withShaderDefine("VT_TINT_CHROMA_LO", tintChromaLo())
        .withShaderDefine("VT_LEAF_SPRITE_WAVE", (int) tune("leafSpriteWave", 1.0f))
        .withShaderDefine("VT_TINT_CHROMA_HI", tintChromaHi())
        .withVertexBinding(0, DefaultVertexFormat.BLOCK)
        .withPrimitiveTopology(PrimitiveTopology.QUADS)
        .withCull(false)
        .withDepthStencilState(SHADOW_DEPTH)
        .withColorTargetState(0, new ColorTargetState(Optional.empty(), GpuFormat.RGBA8_UNORM, 0));
  }

  /**
   * Holds one slot per cascade, 0 to 3, and every slot starts as null. Any slot that is read
   * before a pipeline is stored in it yields null. The tint depth state and MULTIPLY blend
   * declared below leave depth unwritten and scale the destination colour by the source colour.
   */
  public static final RenderPipeline[] SHADOW_TRANSLUCENT = new RenderPipeline[4];
  // Less-or-equal depth test without depth writes.
  private static final DepthStencilState SHADOW_TINT_DEPTH =
      new DepthStencilState(CompareOp.LESS_THAN_OR_EQUAL, false);
  // Multiplies the destination colour by the source colour.
  private static final BlendFunction MULTIPLY =
      new BlendFunction(BlendFactor.DST_COLOR, BlendFactor.ZERO);

  // One pipeline per shadow cascade.
  public static final RenderPipeline[] SHADOW_SOLID = new RenderPipeline[4];
  /**
   * Holds one slot per cascade, like the other arrays, and each slot is null until it is assigned.
   */
  public static final RenderPipeline[] SHADOW_CUTOUT = new RenderPipeline[4];
  /**
   * Holds one slot per cascade, and each slot is null until it is assigned.
   */
  public static final RenderPipeline[] SHADOW_ENTITY = new RenderPipeline[4];
  /**
   * Holds one slot per cascade, and each slot is null until it is assigned.
   */
  public static final RenderPipeline[] SHADOW_ENTITY_GLINT_SPECIAL = new RenderPipeline[4];
  /**
   * Holds one slot per cascade, and each slot is null until it is assigned.
   */
  public static final RenderPipeline[] SHADOW_ENTITY_BLOCK = new RenderPipeline[4];

  // G-buffer base: four colour targets and a greater-or-equal depth test with writes.
  private static final RenderPipeline.Snippet GBUFFER_MRT = RenderPipeline.builder()
      .withBindGroupLayout(GalneFenBindGroups.FRAME)
      .withBindGroupLayout(BindGroupLayouts.GLOBALS)
      .withBindGroupLayout(BindGroupLayouts.FOG)
      .withBindGroupLayout(BindGroupLayouts.PROJECTION)
      .withBindGroupLayout(BindGroupLayouts.CHUNK_SECTION)
      .withBindGroupLayout(BindGroupLayouts.TERRAIN_INFO)
      .withBindGroupLayout(BindGroupLayouts.SAMPLER0_SAMPLER2)
      .withVertexBinding(0, DefaultVertexFormat.BLOCK)
      .withPrimitiveTopology(PrimitiveTopology.QUADS)
      .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, true))
      .withColorTargetState(0, new ColorTargetState(Optional.empty(), GpuFormat.RGBA8_UNORM, 15))
      .withColorTargetState(1, new ColorTargetState(Optional.empty(), GpuFormat.RGBA16_FLOAT, 15))
      .withColorTargetState(2, new ColorTargetState(Optional.empty(), GpuFormat.RGBA8_UNORM, 15))
      .withColorTargetState(3, new ColorTargetState(Optional.empty(), GpuFormat.RG16_FLOAT, 15))
      .buildSnippet();

  /**
   * This field and the ones below are non-final and null until assigned, so reading one before
   * setup gives null. Pipelines built on GBUFFER_MRT test depth with greater-or-equal, while the
   * shadow ones use less-or-equal. Mixing the two depth states on a pass flips which fragments
   * survive the test.
   */
  public static RenderPipeline WATER;
  public static RenderPipeline WATER_NODEPTH;
  public static RenderPipeline WATER_BEHIND;
  public static RenderPipeline TERRAIN_SOLID;
  public static RenderPipeline LOD_TERRAIN;
  public static RenderPipeline LOD_TERRAIN_CUTOUT;
  public static RenderPipeline LOD_TERRAIN_SOLID;

}
