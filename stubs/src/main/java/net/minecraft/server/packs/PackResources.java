// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.server.packs;

import java.io.InputStream;
import java.util.Set;
import java.util.function.BiConsumer;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.IoSupplier;

public interface PackResources {
    String packId();

    Set<String> getNamespaces(PackType type);

    IoSupplier<InputStream> getResource(PackType type, Identifier id);

    /** Every file under {@code <namespace>/<path>/}, with its id. */
    void listResources(PackType type, String namespace, String path, ResourceOutput output);

    interface ResourceOutput extends BiConsumer<Identifier, IoSupplier<InputStream>> {
    }
}
