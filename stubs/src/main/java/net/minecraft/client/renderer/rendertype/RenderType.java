// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.client.renderer.rendertype;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import net.minecraft.resources.Identifier;

/** How a submitted model is drawn: its pipeline and the texture bound as Sampler0. */
public record RenderType(String name, RenderPipeline pipeline, Identifier texture, boolean translucent) {}
