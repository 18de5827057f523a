package dev.galnefen.client.mixin;

import dev.galnefen.client.GalneFenClient;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Silences vanilla's {@code RAIN} splash particle spawned by
 * {@code ClientLevel#tickWeatherEffects} while the shaders are active. Other particles
 * spawned there pass through unchanged.
 */
@Mixin(ClientLevel.class)
public abstract class ClientLevelRainMixin {

    /** Escape hatch: {@code -Dgalnefen.vanillaRainSplash=true} restores vanilla splashes. */
    private static final boolean KEEP_VANILLA =
        "true".equals(System.getProperty("galnefen.vanillaRainSplash"));

    /**
     * Replaces every addParticle call inside tickWeatherEffects, so non-rain particles must be
     * forwarded unchanged.
     */
    @Redirect(
        method = "tickWeatherEffects",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/client/multiplayer/ClientLevel;addParticle(Lnet/minecraft/core/particles/ParticleOptions;DDDDDD)V"
        )
    )
    private void galnefen$dropVanillaRainSplash(final ClientLevel self, final ParticleOptions particle,
            final double x, final double y, final double z, final double dx, final double dy, final double dz) {
        // Compared by identity because RAIN is a single shared particle type instance.
        if (!KEEP_VANILLA && particle == ParticleTypes.RAIN
            && GalneFenClient.isActive()) {
            return;
        }
        self.addParticle(particle, x, y, z, dx, dy, dz);
    }
}
