package dev.galnefen.client.packs.entity;

/** Gives access to the {@link EntityFacts} carried by a render state. */
public interface FactsHolder {
    /**
     * The prefixed name keeps it from clashing with methods on the render state classes that carry
     * it.
     */
    EntityFacts galnefen$facts();
}
