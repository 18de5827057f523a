// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class Registry<T> implements Iterable<T>, HolderLookup.RegistryLookup<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final List<T> values = new ArrayList<>();
    private final Map<Identifier, Holder.Reference<T>> byId = new HashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) { this.key = key; }

    /**
     * Duplicates pass unchecked: the later entry replaces the earlier one in both maps while
     * values keeps both, whereas the game's registry throws on a duplicate key.
     */
    public synchronized Holder.Reference<T> register(Identifier id, T value) {
        Holder.Reference<T> ref = new Holder.Reference<>(ResourceKey.create(key, id), value);
        values.add(value);
        byId.put(id, ref);
        byValue.put(value, ref);
        return ref;
    }

    public Identifier getKey(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        return ref == null ? null : ref.key().identifier();
    }
    public Optional<T> getOptional(Identifier id) {
        Holder.Reference<T> ref = byId.get(id);
        return ref == null ? Optional.empty() : Optional.of(ref.value());
    }
    public T getValue(Identifier id) { return getOptional(id).orElse(null); }
    public Holder.Reference<T> wrapAsHolder(T value) { return byValue.get(value); }

    @Override public Holder.Reference<T> getOrThrow(ResourceKey<T> k) {
        Holder.Reference<T> ref = byId.get(k.identifier());
        if (ref == null) throw new IllegalStateException("Missing element " + k);
        return ref;
    }
    @Override public Iterator<T> iterator() { return List.copyOf(values).iterator(); }
    public ResourceKey<? extends Registry<T>> key() { return key; }
}
