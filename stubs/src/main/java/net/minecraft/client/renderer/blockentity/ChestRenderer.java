// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.entity.BlockEntity;

/** The chest: its model is posed by the lid's openness, a state object made on each submit. */
public class ChestRenderer implements BlockEntityRenderer<BlockEntity, BlockEntityRenderState> {
    /**
     * One texture for every chest here; the game picks it by chest type, double-chest half and the
     * Christmas season.
     */
    private static final Identifier TEXTURE = Identifier.withDefaultNamespace("textures/entity/chest/normal.png");
    private final Model<Float> model;

    public ChestRenderer(BlockEntityRendererProvider.Context context) {
        ModelPart root = context.bakeLayer(ModelLayers.CHEST);
        ModelPart lid = root.getChild("lid");
        ModelPart lock = root.getChild("lock");
        this.model = new Model<>(root) {
            @Override
            public void setupAnim(Float open) {
                super.setupAnim(open);
                lid.xRot = lock.xRot = -(open * (float) (Math.PI / 2));
            }
        };
    }

    @Override
    public BlockEntityRenderState createRenderState() {
        return new BlockEntityRenderState();
    }

    @Override
    public void submit(BlockEntityRenderState state, PoseStack poseStack, SubmitNodeCollector nodes, CameraRenderState camera) {
        // The stand-in's chests stay shut: openness 0.
        Float open = 0.0F;
        model.setupAnim(open);
        // Always the single-chest model here; the game draws double chests as left and right
        // halves.
        nodes.order(0).submitModel(model, open, poseStack, RenderTypes.entityCutoutNoCull(TEXTURE), state.lightCoords, OverlayTexture.NO_OVERLAY, 0);
    }
}
