/*
 * Exposes Minecraft's private backendCreationException field through a generated getter, reached
 * by casting the Minecraft instance to this interface.
 */
package dev.galnefen.client.mixin;

import com.mojang.renderpearl.api.device.BackendCreationException;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Minecraft.class)
public interface MinecraftBackendAccessor {
    @Accessor("backendCreationException")
    BackendCreationException galnefen$backendCreationException();
}
