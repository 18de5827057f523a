// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;

/** Head, body and four legs: the head follows the look angles, the legs swing with the walk cycle. */
public class QuadrupedModel<S extends LivingEntityRenderState> extends EntityModel<S> {
    private final ModelPart head, rightHindLeg, leftHindLeg, rightFrontLeg, leftFrontLeg;

    public QuadrupedModel(ModelPart root) {
        super(root);
        head = root.getChild("head");
        rightHindLeg = root.getChild("right_hind_leg");
        leftHindLeg = root.getChild("left_hind_leg");
        rightFrontLeg = root.getChild("right_front_leg");
        leftFrontLeg = root.getChild("left_front_leg");
    }

    @Override
    public void setupAnim(S state) {
        super.setupAnim(state);
        head.xRot = state.xRot * ((float) Math.PI / 180);
        head.yRot = state.yRot * ((float) Math.PI / 180);
        float swing = (float) Math.cos(state.walkAnimationPos * 0.6662f) * 1.4f * state.walkAnimationSpeed;
        rightHindLeg.xRot = swing;
        leftHindLeg.xRot = -swing;
        rightFrontLeg.xRot = -swing;
        leftFrontLeg.xRot = swing;
    }
}
