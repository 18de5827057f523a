// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public interface Holder<T> {
    T value();
    boolean is(ResourceKey<T> key);
    default boolean is(Identifier id) { return unwrapKey().map(k -> k.identifier().equals(id)).orElse(false); }
    Optional<ResourceKey<T>> unwrapKey();

    static <T> Holder<T> direct(T value) {
        return new Holder<>() {
            @Override public T value() { return value; }
            @Override public boolean is(ResourceKey<T> key) { return false; }
            @Override public Optional<ResourceKey<T>> unwrapKey() { return Optional.empty(); }
        };
    }

    final class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        private final T value;

        public Reference(ResourceKey<T> key, T value) { this.key = key; this.value = value; }

        /**
         * A null value comes back as is, whereas the game's reference throws IllegalStateException
         * while it is unbound.
         */
        @Override public T value() { return value; }
        @Override public boolean is(ResourceKey<T> k) { return key == k; }
        @Override public Optional<ResourceKey<T>> unwrapKey() { return Optional.of(key); }
        public ResourceKey<T> key() { return key; }
        @Override public String toString() { return "Reference{" + key + "=" + value + "}"; }
    }
}
