// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.server.packs.resources;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackResources;

/** The client's resource manager: swaps in the selected packs on reload, then runs the listeners in order. */
public class ReloadableResourceManager implements ResourceManager {
    private final List<ResourceManagerReloadListener> listeners = new ArrayList<>();
    private ResourceManager resources = new MultiPackResourceManager(List.of());

    public void registerReloadListener(ResourceManagerReloadListener listener) {
        listeners.add(listener);
    }

    /**
     * Reloads at once on the calling thread; the game's reload runs asynchronously.
     */
    public void reload(List<PackResources> packs) {
        resources = new MultiPackResourceManager(packs);
        for (ResourceManagerReloadListener listener : listeners) listener.onResourceManagerReload(this);
    }

    @Override
    public Optional<Resource> getResource(Identifier id) {
        return resources.getResource(id);
    }

    @Override
    public Map<Identifier, Resource> listResources(String path, Predicate<Identifier> filter) {
        return resources.listResources(path, filter);
    }

    @Override
    public Stream<PackResources> listPacks() {
        return resources.listPacks();
    }
}
