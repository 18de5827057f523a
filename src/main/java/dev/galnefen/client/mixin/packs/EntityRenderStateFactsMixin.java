/*
 * Gives each entity render state its own EntityFacts object, which other code reaches by casting
 * the state to FactsHolder.
 */
package dev.galnefen.client.mixin.packs;

import dev.galnefen.client.packs.entity.EntityFacts;
import dev.galnefen.client.packs.entity.FactsHolder;

import net.minecraft.client.renderer.entity.state.EntityRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/** Carries an {@link EntityFacts} on every entity render state. */
@Mixin(EntityRenderState.class)
public abstract class EntityRenderStateFactsMixin implements FactsHolder {

    /**
     * The object is created with its render state and never replaced, because the field is final,
     * so any update must change its fields in place.
     */
    @Unique
    private final EntityFacts galnefen$facts = new EntityFacts();

    @Override
    public EntityFacts galnefen$facts() {
        return galnefen$facts;
    }

}
