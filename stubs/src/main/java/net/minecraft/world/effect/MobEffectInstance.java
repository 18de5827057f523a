// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.LivingEntity;

public final class MobEffectInstance {
    private final Holder<MobEffect> effect;
    private final int duration;

    public MobEffectInstance(Holder<MobEffect> effect, int duration) { this.effect = effect; this.duration = duration; }

    public int getDuration() { return duration; }
    /**
     * An infinite duration (-1) counts as ending here, while the game's endsWithin gives false for
     * it.
     */
    public boolean endsWithin(int ticks) { return duration <= ticks; }
    // Fades in over the first second and out over the last.
    public float getBlendFactor(LivingEntity entity, float partialTick) { return Math.clamp((duration - partialTick) / 20f, 0f, 1f); }
}
