// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import net.minecraft.client.renderer.state.level.WorldBorderRenderState;
import net.minecraft.world.phys.Vec3;

/** Draws the four walls of the world border (camera-relative) while it is visible. */
public class WorldBorderRenderer {
    private final StagedVertexBuffer staged = new StagedVertexBuffer();

    public void render(WorldBorderRenderState state, RenderPass pass, Vec3 camera, double renderDistance) {
        if (state.alpha <= 0) return;
        staged.endFrame();
        float lo = (float) -renderDistance, hi = (float) renderDistance;
        float x0 = (float) (state.minX - camera.x), x1 = (float) (state.maxX - camera.x);
        float z0 = (float) (state.minZ - camera.z), z1 = (float) (state.maxZ - camera.z);
        int color = (int) (state.alpha * 255) << 24 | state.tint & 0xFFFFFF;
        float[][] walls = {{x0, z0, x1, z0}, {x1, z0, x1, z1}, {x1, z1, x0, z1}, {x0, z1, x0, z0}};
        StagedVertexBuffer.Draw draw = staged.stage(DefaultVertexFormat.ENTITY, PrimitiveTopology.QUADS, out -> {
            for (float[] w : walls) {
                // In this stub, each wall's UVs are fixed from 0 to 1 and no texture is bound. The
                // game's border renderer instead tiles and scrolls its force-field texture along
                // the walls.
                out.addVertex(w[0], lo, w[1], color, 0, 1, 0, 0xF000F0, 0, 0, 0);
                out.addVertex(w[2], lo, w[3], color, 1, 1, 0, 0xF000F0, 0, 0, 0);
                out.addVertex(w[2], hi, w[3], color, 1, 0, 0, 0xF000F0, 0, 0, 0);
                out.addVertex(w[0], hi, w[1], color, 0, 0, 0, 0xF000F0, 0, 0, 0);
            }
        });
        GpuBuffer vertices = staged.upload(RenderSystem.getDevice(), DefaultVertexFormat.ENTITY.getVertexSize());
        RenderSystem.AutoStorageIndexBuffer indices = RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS);
        pass.setPipeline(RenderSystem.getCompiledPipeline(RenderPipelines.WORLD_BORDER));
        pass.setVertexBuffer(0, vertices.slice());
        pass.setIndexBuffer(indices.getBuffer(24), indices.type());
        pass.drawIndexed(draw.vertexCount() / 4 * 6, 1, 0, draw.vertexOffset(), 0);
    }
}
