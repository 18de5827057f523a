// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package com.mojang.blaze3d.vertex;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.vertex.VertexFormat;

public final class DefaultVertexFormat {
    public static final VertexFormat POSITION = VertexFormat.builder(0).addAttribute("Position", GpuFormat.RGB32_FLOAT).build();
    public static final VertexFormat POSITION_COLOR = VertexFormat.builder(0).addAttribute("Position", GpuFormat.RGB32_FLOAT)
            .addAttribute("Color", GpuFormat.RGBA8_UNORM).build();
    /** 28 bytes: position, colour, texture UV, lightmap UV. */
    public static final VertexFormat POSITION_TEX_COLOR = VertexFormat.builder(0).addAttribute("Position", GpuFormat.RGB32_FLOAT)
            .addAttribute("UV0", GpuFormat.RG32_FLOAT).addAttribute("Color", GpuFormat.RGBA8_UNORM).build();
    public static final VertexFormat BLOCK = VertexFormat.builder(0).addAttribute("Position", GpuFormat.RGB32_FLOAT)
            .addAttribute("Color", GpuFormat.RGBA8_UNORM).addAttribute("UV0", GpuFormat.RG32_FLOAT)
            .addAttribute("UV2", GpuFormat.RG16_UNORM).build();
    public static final VertexFormat ENTITY = VertexFormat.builder(0).addAttribute("Position", GpuFormat.RGB32_FLOAT)
            .addAttribute("Color", GpuFormat.RGBA8_UNORM).addAttribute("UV0", GpuFormat.RG32_FLOAT)
            .addAttribute("UV1", GpuFormat.RG16_UNORM).addAttribute("UV2", GpuFormat.RG16_UNORM)
            .addAttribute("Normal", GpuFormat.RGBA8_SNORM).build();
    public static final VertexFormat ENTITY_GLINT_SPECIAL = VertexFormat.builder(0).addAttribute("Position", GpuFormat.RGB32_FLOAT)
            .addAttribute("UV0", GpuFormat.RG32_FLOAT).build();

    private DefaultVertexFormat() {}
}
