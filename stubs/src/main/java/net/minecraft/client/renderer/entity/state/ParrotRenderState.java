// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.client.model.animal.parrot.ParrotModel;

public class ParrotRenderState extends LivingEntityRenderState {
    public ParrotModel.Pose pose = ParrotModel.Pose.FLYING;
}
