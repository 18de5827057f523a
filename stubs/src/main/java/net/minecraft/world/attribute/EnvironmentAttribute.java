// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.world.attribute;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

// An attribute of the environment, sampled for a level (null: none loaded) at a position and time of day.
public record EnvironmentAttribute<T>(String id, Sampler<T> sampler) {
    public interface Sampler<T> {
        T sample(Level level, Vec3 pos, double dayTime);
    }
}
