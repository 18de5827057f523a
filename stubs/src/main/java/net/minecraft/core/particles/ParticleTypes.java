// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.core.particles;

public final class ParticleTypes {
    private ParticleTypes() {}

    public static final ParticleOptions RAIN = new ParticleOptions() {
        @Override public String toString() { return "minecraft:rain"; }
    };
}
