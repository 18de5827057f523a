/*
 * Mixin accessor interface that lets other code read the boss health overlay's private map of boss
 * events, keyed by UUID.
 */
package dev.galnefen.client.mixin;

import java.util.Map;
import java.util.UUID;

import net.minecraft.client.gui.components.BossHealthOverlay;
import net.minecraft.client.gui.components.LerpingBossEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * {@link BossHealthOverlay}'s live boss-event map.
 */
@Mixin(BossHealthOverlay.class)
public interface BossHealthOverlayAccessor {

    /**
     * Mixin generates this getter, which returns the overlay's events field itself.
     */
    @Accessor("events")
    Map<UUID, LerpingBossEvent> galnefen$events();
}
