// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.client.renderer.state.level;

import net.minecraft.client.renderer.fog.FogData;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import org.joml.Matrix4f;

/** The camera of a frame: position, block, fog, matrices and its entity's state. */
public class CameraRenderState {
    public Vec3 pos = Vec3.ZERO;
    public BlockPos blockPos = new BlockPos(0, 0, 0);
    public FogType fogType = FogType.NONE;
    public FogData fogData = new FogData();
    public CameraEntityRenderState entityRenderState = new CameraEntityRenderState();
    public final Matrix4f projectionMatrix = new Matrix4f();
    public final Matrix4f viewRotationMatrix = new Matrix4f();
}
