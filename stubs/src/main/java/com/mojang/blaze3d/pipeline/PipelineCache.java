// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.pipeline.ShaderSource;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Compiled pipelines by their description, compiled on first use from the shader source it was made with. */
public class PipelineCache implements AutoCloseable {
    private final ShaderSource shaderSource;
    private final Map<RenderPipeline, CompiledRenderPipeline> compiled = new ConcurrentHashMap<>();

    public PipelineCache(ShaderSource shaderSource) { this.shaderSource = shaderSource; }

    public void insert(RenderPipeline pipeline, CompiledRenderPipeline pipelineCompiled) {
        CompiledRenderPipeline old = compiled.put(pipeline, pipelineCompiled);
        if (old != null && old != pipelineCompiled) old.close();
    }

    public CompiledRenderPipeline getOrCompile(RenderPipeline pipeline) {
        return compiled.computeIfAbsent(pipeline,
                p -> RenderSystem.getDevice().compilePipeline(p, shaderSource, Runnable::run).join().finishCompile());
    }

    @Override
    public void close() {
        compiled.values().forEach(CompiledRenderPipeline::close);
        compiled.clear();
    }
}
