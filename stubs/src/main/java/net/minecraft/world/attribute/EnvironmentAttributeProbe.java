// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.world.attribute;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

// Reads the environment's attributes where the camera is; the camera moves it each frame.
public class EnvironmentAttributeProbe {
    private Level level;
    private Vec3 position = Vec3.ZERO;

    public void tick(Level level, Vec3 position) {
        this.level = level;
        this.position = position;
    }

    public <T> T getValue(EnvironmentAttribute<T> attribute, float partialTick) {
        double time = level == null ? 6000.0 : level.getOverworldClockTime() + partialTick;
        return attribute.sampler().sample(level, position, time);
    }
}
