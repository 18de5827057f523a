// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import org.joml.Matrix4f;

/** A uniform buffer holding a projection matrix, rewritten when asked for a different one. */
public class ProjectionMatrixBuffer implements AutoCloseable {
    private final GpuBuffer buffer;
    private final Matrix4f last = new Matrix4f().zero();
    private final ByteBuffer staging = ByteBuffer.allocateDirect(64).order(ByteOrder.nativeOrder());

    public ProjectionMatrixBuffer(String name) { buffer = RenderSystem.getDevice().createBuffer(() -> name + " projection matrix UBO", 136, 64); }

    public GpuBufferSlice getBuffer(Matrix4f projectionMatrix) {
        if (!projectionMatrix.equals(last)) {
            last.set(projectionMatrix);
            projectionMatrix.get(0, staging);
            RenderSystem.getDevice().createCommandEncoder().writeToBuffer(buffer.slice(), staging.clear());
        }
        return buffer.slice();
    }

    @Override
    public void close() { buffer.close(); }
}
