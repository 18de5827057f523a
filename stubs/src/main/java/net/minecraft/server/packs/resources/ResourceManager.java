// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.server.packs.resources;

import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackResources;

public interface ResourceManager {
    /** The file from the highest pack that holds it. */
    Optional<Resource> getResource(Identifier id);

    /** Files under {@code <any namespace>:<path>/} that pass the filter; a higher pack's file replaces a lower one's. */
    Map<Identifier, Resource> listResources(String path, Predicate<Identifier> filter);

    /** The packs, lowest priority first. */
    Stream<PackResources> listPacks();
}
