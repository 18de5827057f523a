// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.client.renderer.chunk;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import net.minecraft.client.renderer.RenderPipelines;

public enum ChunkSectionLayer {
    SOLID, CUTOUT, TRANSLUCENT;

    /** The terrain pipeline of this layer (the same with or without wireframe in the stand-in). */
    public RenderPipeline pipeline(boolean wireframe) {
        return switch (this) {
            case SOLID -> RenderPipelines.SOLID_TERRAIN;
            case CUTOUT -> RenderPipelines.CUTOUT_TERRAIN;
            case TRANSLUCENT -> RenderPipelines.TRANSLUCENT_TERRAIN;
        };
    }
}
