// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.client.renderer.entity.state;

public class LivingEntityRenderState extends EntityRenderState {
    public float bodyRot;
    /** Head yaw relative to the body, and pitch, in degrees. */
    public float yRot, xRot;
    public float walkAnimationPos, walkAnimationSpeed;
    public boolean isBaby;
}
