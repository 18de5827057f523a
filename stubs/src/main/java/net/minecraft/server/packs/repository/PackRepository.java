// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.server.packs.repository;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PathPackResources;

/**
 * The packs the client knows and the ones it has selected, in order (later wins). The built-in
 * "vanilla" pack (namespace minecraft) and "fabric" pack (the mods' namespaces) are read from the
 * class path and always selected first; folder packs are "file/<folder name>".
 */
public class PackRepository {
    private final Map<String, PackResources> available = new LinkedHashMap<>();
    private final List<String> selected = new ArrayList<>();
    private final Path packDir;

    /** @param packDir the resourcepacks folder whose sub-folders are packs, or null */
    public PackRepository(Path packDir) {
        this.packDir = packDir;
        register(PathPackResources.classPath("vanilla", "minecraft"::equals));
        register(PathPackResources.classPath("fabric", ns -> !"minecraft".equals(ns)));
        selected.addAll(available.keySet());
    }

    /** Makes a resource-pack folder (holding {@code assets/}) available and selects it on top; returns its id. */
    public String addFolder(Path folder) {
        PackResources pack = folderPack(folder);
        register(pack);
        selected.remove(pack.packId());
        selected.add(pack.packId());
        return pack.packId();
    }

    public boolean addPack(String id) {
        scan();
        if (!available.containsKey(id) || selected.contains(id)) return false;
        selected.add(id);
        return true;
    }

    public boolean removePack(String id) {
        return !"vanilla".equals(id) && !"fabric".equals(id) && selected.remove(id);
    }

    public List<PackResources> openAllSelected() {
        return selected.stream().map(available::get).toList();
    }

    private void scan() {
        if (packDir == null || !Files.isDirectory(packDir)) return;
        try (Stream<Path> list = Files.list(packDir)) {
            // Any sub-folder becomes a pack here; the game lists only folders holding a
            // pack.mcmeta.
            list.filter(Files::isDirectory).forEach(dir -> available.putIfAbsent("file/" + dir.getFileName(), folderPack(dir)));
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    private static PackResources folderPack(Path folder) {
        return new PathPackResources("file/" + folder.getFileName(), List.of(folder), ns -> true);
    }

    private void register(PackResources pack) {
        available.put(pack.packId(), pack);
    }
}
