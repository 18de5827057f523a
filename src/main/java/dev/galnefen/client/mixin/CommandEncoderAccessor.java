/*
 * Mixin accessor that reads the private backend field of the frontend command encoder.
 */
package dev.galnefen.client.mixin;

import com.mojang.renderpearl.backend.api.CommandEncoderBackend;
import com.mojang.renderpearl.frontend.FrontendCommandEncoder;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Frontend {@link FrontendCommandEncoder} → its backend. */
@Mixin(value = FrontendCommandEncoder.class)
public interface CommandEncoderAccessor {

    /**
     * Callers cast a FrontendCommandEncoder to this interface to reach its backend.
     */
    @Accessor("backend")
    CommandEncoderBackend galnefen$backend();
}
