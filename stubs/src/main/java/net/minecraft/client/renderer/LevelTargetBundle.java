// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.resource.ResourceHandle;

/** The targets the level passes draw into; {@link #main} is the game's main target. */
public class LevelTargetBundle {
    /**
     * The game bundles more targets.
     */
    public ResourceHandle<RenderTarget> main;

    public void setMain(RenderTarget target) { main = () -> target; }
}
