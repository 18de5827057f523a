// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.client.renderer.rendertype;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

public final class RenderTypes {
    public static RenderType eyes(Identifier texture) { return new RenderType("eyes", RenderPipelines.ENTITY_EYES, texture, true); }

    public static RenderType entityCutoutNoCull(Identifier texture) {
        return new RenderType("entity_cutout_no_cull", RenderPipelines.ENTITY_CUTOUT_NO_CULL, texture, false);
    }

    private RenderTypes() {}
}
