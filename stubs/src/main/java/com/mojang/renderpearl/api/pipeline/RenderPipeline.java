// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package com.mojang.renderpearl.api.pipeline;

import com.mojang.renderpearl.api.vertex.VertexFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import net.minecraft.resources.Identifier;

/** The description of a pipeline: location, shaders, defines, bind groups, vertex bindings and fixed state. */
public final class RenderPipeline {
    public record Shaders(Identifier vertex, Identifier fragment) {}

    private final Identifier location;
    private final Shaders shaders;
    private final ShaderDefines defines;
    private final List<BindGroupLayout> bindGroupLayouts;
    private final Map<Integer, VertexFormat> vertexBindings;

    private RenderPipeline(Builder b) {
        location = b.location;
        shaders = new Shaders(b.vertexShader, b.fragmentShader);
        defines = new ShaderDefines(Map.copyOf(b.defines), Set.copyOf(b.flags));
        bindGroupLayouts = List.copyOf(b.bindGroupLayouts);
        vertexBindings = Map.copyOf(b.vertexBindings);
    }

    public static Builder builder(Snippet... snippets) {
        Builder b = new Builder();
        for (Snippet s : snippets) b.apply(s.builder());
        return b;
    }

    public Identifier getLocation() { return location; }
    public Shaders getShaders() { return shaders; }
    public ShaderDefines getShaderDefines() { return defines; }
    public List<BindGroupLayout> getBindGroupLayouts() { return bindGroupLayouts; }
    public VertexFormat getVertexFormatBinding(int slot) { return vertexBindings.get(slot); }

    @Override
    public String toString() { return String.valueOf(location); }

    /** A reusable part of a description, applied first by {@link #builder(Snippet...)}. */
    public record Snippet(Builder builder) {}

    public static final class Builder {
        private Identifier location, vertexShader, fragmentShader;
        private final Map<String, String> defines = new TreeMap<>();
        private final Set<String> flags = new LinkedHashSet<>();
        private final List<BindGroupLayout> bindGroupLayouts = new ArrayList<>();
        private final Map<Integer, VertexFormat> vertexBindings = new LinkedHashMap<>();
        private final Map<Integer, ColorTargetState> colorTargets = new LinkedHashMap<>();
        private DepthStencilState depthStencilState;
        private PrimitiveTopology topology = PrimitiveTopology.TRIANGLES;
        private boolean cull = true;

        private void apply(Builder o) {
            if (o.location != null) location = o.location;
            if (o.vertexShader != null) vertexShader = o.vertexShader;
            if (o.fragmentShader != null) fragmentShader = o.fragmentShader;
            defines.putAll(o.defines);
            flags.addAll(o.flags);
            bindGroupLayouts.addAll(o.bindGroupLayouts);
            vertexBindings.putAll(o.vertexBindings);
            colorTargets.putAll(o.colorTargets);
            if (o.depthStencilState != null) depthStencilState = o.depthStencilState;
            topology = o.topology;
            cull = o.cull;
        }

        public Builder withLocation(Identifier id) { location = id; return this; }
        public Builder withVertexShader(Identifier id) { vertexShader = id; return this; }
        public Builder withFragmentShader(Identifier id) { fragmentShader = id; return this; }
        public Builder withShaderDefine(String flag) { flags.add(flag); return this; }
        public Builder withShaderDefine(String name, int value) { defines.put(name, Integer.toString(value)); return this; }
        public Builder withShaderDefine(String name, float value) { defines.put(name, Float.toString(value)); return this; }
        public Builder withBindGroupLayout(BindGroupLayout layout) { bindGroupLayouts.add(layout); return this; }
        public Builder withVertexBinding(int slot, VertexFormat format) { vertexBindings.put(slot, format); return this; }
        public Builder withColorTargetState(int slot, ColorTargetState state) { colorTargets.put(slot, state); return this; }
        public Builder withDepthStencilState(DepthStencilState state) { depthStencilState = state; return this; }
        public Builder withPrimitiveTopology(PrimitiveTopology t) { topology = t; return this; }
        public Builder withCull(boolean c) { cull = c; return this; }

        public Snippet buildSnippet() {
            Builder copy = new Builder();
            copy.apply(this);
            return new Snippet(copy);
        }

        public RenderPipeline build() {
            if (location == null) throw new IllegalStateException("pipeline without a location");
            return new RenderPipeline(this);
        }
    }
}
