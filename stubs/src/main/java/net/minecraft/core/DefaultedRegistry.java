// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.core;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

// Unknown names read as the default entry (air for blocks, air for items).
public class DefaultedRegistry<T> extends Registry<T> {
    private final Identifier defaultId;

    public DefaultedRegistry(ResourceKey<? extends Registry<T>> key, String defaultName) {
        super(key);
        this.defaultId = Identifier.withDefaultNamespace(defaultName);
    }

    @Override public T getValue(Identifier id) {
        return getOptional(id).orElseGet(() -> getOptional(defaultId).orElse(null));
    }
}
