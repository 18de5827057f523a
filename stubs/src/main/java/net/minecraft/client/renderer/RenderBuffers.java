// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.client.renderer;

/** The vertex staging a renderer's features write into. */
public class RenderBuffers {
    private final StagedVertexBuffer stagedVertexBuffer = new StagedVertexBuffer();

    /**
     * Count ignored here; the game uses it.
     */
    public RenderBuffers(int sectionBufferCount) {}

    public StagedVertexBuffer stagedVertexBuffer() { return stagedVertexBuffer; }
}
