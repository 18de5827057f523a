// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.textures.FilterMode;
import java.util.Optional;
import java.util.OptionalDouble;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.FluidTags;

/** The overlays drawn over the level in first person when the camera is inside something (here: water). */
public class ScreenEffectRenderer {
    private static final Identifier UNDERWATER = Identifier.withDefaultNamespace("textures/misc/underwater.png");

    /** Each frame in a world: the water overlay while the camera's eye is in water. */
    public void renderScreenEffect(CameraRenderState camera, RenderTarget target, TextureManager textures) {
        ClientLevel level = Minecraft.getInstance().level;
        // Only water here; the game also draws fire and in-block overlays.
        if (level != null && level.getFluidState(BlockPos.containing(camera.pos)).is(FluidTags.WATER)) submitWater(target, textures);
    }

    private static void submitWater(RenderTarget target, TextureManager textures) {
        try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(() -> "Underwater overlay",
                target.getColorTextureView(), Optional.empty(), null, OptionalDouble.empty())) {
            RenderSystem.bindDefaultUniforms(pass);
            pass.setPipeline(RenderSystem.getCompiledPipeline(RenderPipelines.GUI_TEXTURED));
            pass.setUniform("Sampler0", textures.getTexture(UNDERWATER).getTextureView(), RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR));
            pass.draw(4, 1, 0, 0);
        }
    }
}
