package dev.galnefen.client.mixin;

import net.minecraft.client.multiplayer.ClientLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Reads the private {@code skyFlashTime} backing {@code ClientLevel#getSkyFlashTime}. */
@Mixin(ClientLevel.class)
public interface ClientLevelFlashAccessor {

    /**
     * Lightning flash countdown in ticks; nonzero while the sky flash is showing.
     */
    @Accessor("skyFlashTime")
    int galnefen$skyFlashTime();
}
