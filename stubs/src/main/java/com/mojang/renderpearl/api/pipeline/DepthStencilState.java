// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package com.mojang.renderpearl.api.pipeline;

public record DepthStencilState(CompareOp depthTest, boolean writeDepth, float depthBiasScaleFactor, float depthBiasConstant) {
    public DepthStencilState(CompareOp depthTest, boolean writeDepth) { this(depthTest, writeDepth, 0f, 0f); }
}
