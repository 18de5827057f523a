// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package com.mojang.renderpearl.api.pipeline;

import java.util.List;

/** The uniforms (buffers and sampled textures) a pipeline binds by name. */
public record BindGroupLayout(List<UniformDescription> uniforms) {
    public static BindGroupLayout of(UniformDescription... uniforms) { return new BindGroupLayout(List.of(uniforms)); }

    public record UniformDescription(String name, boolean texture) {
        public static UniformDescription buffer(String name) { return new UniformDescription(name, false); }

        public static UniformDescription sampler(String name) { return new UniformDescription(name, true); }
    }
}
