// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package com.mojang.renderpearl.api.commands;

import com.mojang.renderpearl.api.textures.GpuTextureView;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.function.Supplier;
import org.joml.Vector4fc;

public record RenderPassDescriptor(Supplier<String> label, List<ColorAttachment> colorAttachments,
        GpuTextureView depthAttachment, OptionalDouble clearDepth, RenderPass.RenderArea renderArea) {
    public record ColorAttachment(GpuTextureView view, Optional<? extends Vector4fc> clearColor) {}

    public static Builder builder(Supplier<String> label) { return new Builder(label); }

    public static final class Builder {
        private final Supplier<String> label;
        private final List<ColorAttachment> colors = new ArrayList<>();
        private GpuTextureView depth;
        private OptionalDouble clearDepth = OptionalDouble.empty();
        private RenderPass.RenderArea area;

        Builder(Supplier<String> label) { this.label = label; }

        public Builder withColorAttachment(GpuTextureView view, Optional<? extends Vector4fc> clearColor) {
            colors.add(new ColorAttachment(view, clearColor));
            return this;
        }

        public Builder withDepthAttachment(GpuTextureView view, OptionalDouble clear) {
            depth = view;
            clearDepth = clear;
            return this;
        }

        public Builder withRenderArea(RenderPass.RenderArea renderArea) {
            area = renderArea;
            return this;
        }

        public RenderPassDescriptor build() { return new RenderPassDescriptor(label, List.copyOf(colors), depth, clearDepth, area); }
    }
}
