// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.client;

import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.attribute.EnvironmentAttributeProbe;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.joml.Vector3fc;

/** The eye the level is seen from: it follows the camera entity's eye each frame. */
public class Camera {
    private final EnvironmentAttributeProbe attributeProbe = new EnvironmentAttributeProbe();
    private final Vector3f forwards = new Vector3f(0.0F, 0.0F, 1.0F);
    private Vec3 position = Vec3.ZERO;
    private float xRot;
    private float yRot;
    private float depthFar;
    private float fov;
    private boolean detached;

    public void update(DeltaTracker deltaTracker) {
        Minecraft mc = Minecraft.getInstance();
        Entity entity = mc.getCameraEntity();
        if (entity != null) {
            // The current position, with no partial-tick blend; the game interpolates between
            // ticks.
            position = new Vec3(entity.getX(), entity.getEyeY(), entity.getZ());
            xRot = entity.getXRot();
            yRot = entity.getYRot();
        }
        attributeProbe.tick(mc.level, position);
        double yaw = Math.toRadians(yRot);
        double pitch = Math.toRadians(xRot);
        forwards.set((float) (-Math.sin(yaw) * Math.cos(pitch)), (float) -Math.sin(pitch), (float) (Math.cos(yaw) * Math.cos(pitch)));
        depthFar = mc.options.getEffectiveRenderDistance() * 16 * 4;
        attributeProbe.tick(mc.level, position);
    }

    public float calculateFov(float partialTick) {
        // The raw option; the game also applies FOV effects.
        return Minecraft.getInstance().options.fov().get();
    }

    /** Fills the frame's camera state: position, the fog type of what the eye is in, view rotation and the projection out to the depth-far plane. */
    public void extractRenderState(CameraRenderState state, float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        state.pos = position;
        state.blockPos = BlockPos.containing(position);
        BlockState eye = mc.level == null ? null : mc.level.getBlockState(state.blockPos);
        state.fogType = eye == null ? FogType.NONE
                : eye.getFluidState().is(FluidTags.WATER) ? FogType.WATER
                : eye.getFluidState().is(FluidTags.LAVA) ? FogType.LAVA
                : eye.is(Blocks.POWDER_SNOW) ? FogType.POWDER_SNOW : FogType.NONE;
        // World directions into view space, where the eye looks down -Z.
        state.viewRotationMatrix.rotationX((float) Math.toRadians(xRot)).rotateY((float) Math.toRadians(yRot) + (float) Math.PI);
        float aspect = (float) mc.getWindow().getWidth() / mc.getWindow().getHeight();
        fov = calculateFov(partialTick);
        // Reversed-Z, zero to one: the near plane at depth 1, the depth-far plane at 0.
        state.projectionMatrix.setPerspective((float) Math.toRadians(fov), aspect, depthFar, 0.05F, true);
    }

    /** The field of view, in degrees, the last frame was drawn with. */
    public float fov() {
        return fov;
    }

    /** The stand-in draws no title-screen panorama, so the camera is never in panoramic mode. */
    public boolean isPanoramicMode() {
        return false;
    }

    public boolean isDetached() {
        // Never set, so always false; the game's camera detaches in third person.
        return detached;
    }

    public Vec3 position() {
        return position;
    }

    public Vector3fc forwardVector() {
        return forwards;
    }

    public EnvironmentAttributeProbe attributeProbe() {
        return attributeProbe;
    }
}
