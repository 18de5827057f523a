// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.server.packs.resources;

import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;

/** The resources of a fixed list of packs, lowest priority first. */
public class MultiPackResourceManager implements ResourceManager {
    private final List<PackResources> packs;

    /**
     * Pack filters are not applied, so a higher pack never hides a lower pack's files, unlike the
     * game, which reads each pack's filter from its metadata.
     */
    public MultiPackResourceManager(List<PackResources> packs) {
        this.packs = List.copyOf(packs);
    }

    @Override
    public Optional<Resource> getResource(Identifier id) {
        for (int i = packs.size() - 1; i >= 0; i--) {
            IoSupplier<InputStream> supplier = packs.get(i).getResource(PackType.CLIENT_RESOURCES, id);
            if (supplier != null) return Optional.of(new Resource(packs.get(i), supplier));
        }
        return Optional.empty();
    }

    @Override
    public Map<Identifier, Resource> listResources(String path, Predicate<Identifier> filter) {
        Map<Identifier, Resource> out = new TreeMap<>((a, b) -> a.toString().compareTo(b.toString()));
        for (PackResources pack : packs) {
            for (String namespace : pack.getNamespaces(PackType.CLIENT_RESOURCES)) {
                pack.listResources(PackType.CLIENT_RESOURCES, namespace, path, (id, supplier) -> {
                    if (filter.test(id)) out.put(id, new Resource(pack, supplier));
                });
            }
        }
        return out;
    }

    @Override
    public Stream<PackResources> listPacks() {
        return packs.stream();
    }
}
