// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package com.mojang.renderpearl.api.pipeline;

/** A pipeline the device has compiled; the in-memory device keeps its description and whether it was closed. */
public interface CompiledRenderPipeline extends AutoCloseable {
    RenderPipeline info();

    boolean isClosed();

    @Override
    void close();

    /** A compile whose result is taken on the caller's thread. */
    final class Pending {
        private final CompiledRenderPipeline result;

        public Pending(CompiledRenderPipeline result) { this.result = result; }

        public CompiledRenderPipeline finishCompile() { return result; }
    }
}
