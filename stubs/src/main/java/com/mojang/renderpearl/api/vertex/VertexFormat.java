// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package com.mojang.renderpearl.api.vertex;

import com.mojang.renderpearl.api.GpuFormat;
import java.util.ArrayList;
import java.util.List;

/** Named attributes packed one after the other. */
public final class VertexFormat {
    private final List<VertexFormatElement> elements;
    private final int vertexSize;

    private VertexFormat(List<VertexFormatElement> elements, int vertexSize) {
        this.elements = List.copyOf(elements);
        this.vertexSize = vertexSize;
    }

    public static Builder builder(int inputRate) { return new Builder(); }

    public List<VertexFormatElement> getElements() { return elements; }

    public VertexFormatElement getElement(String name) {
        for (VertexFormatElement e : elements) if (e.name().equals(name)) return e;
        return null;
    }

    public int getVertexSize() { return vertexSize; }

    @Override
    public String toString() { return "VertexFormat" + elements.stream().map(VertexFormatElement::name).toList(); }

    public static final class Builder {
        private final List<VertexFormatElement> elements = new ArrayList<>();
        private int offset;

        public Builder addAttribute(String name, GpuFormat format) {
            elements.add(new VertexFormatElement(name, format, offset));
            offset += format.blockSize();
            return this;
        }

        public VertexFormat build() { return new VertexFormat(elements, offset); }
    }
}
