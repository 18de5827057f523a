// Stand-in for the game (the host), written from GalneFen's callers; not the game's code.
package net.minecraft.server.packs;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URL;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.IoSupplier;

/** A pack read from real folders: each root holds {@code assets/<namespace>/...}. */
public class PathPackResources implements PackResources {
    /** Each class-path {@code assets/} folder's root, by URL; rescanned per call, so folders created later are seen. */
    private static final java.util.Map<URL, Path> classPathRoots = new java.util.HashMap<>();
    private final String id;
    /**
     * Several roots are searched in order here, and the first one holding a file wins; the game's
     * PathPackResources reads a single root.
     */
    private final List<Path> roots;
    private final Predicate<String> namespaces;

    public PathPackResources(String id, List<Path> roots, Predicate<String> namespaces) {
        this.id = id;
        this.roots = List.copyOf(roots);
        this.namespaces = namespaces;
    }

    /**
     * The class path's {@code assets/} folders (directories and jars): the game's and the mods' own resources. A folder
     * named by -Dstandin.resources (holding {@code assets/}) is read as if it came first on the class path.
     */
    public static synchronized PathPackResources classPath(String id, Predicate<String> namespaces) {
        List<Path> roots = new ArrayList<>();
        if (System.getProperty("standin.resources") != null) roots.add(Path.of(System.getProperty("standin.resources")));
        try {
            for (URL url : Collections.list(PathPackResources.class.getClassLoader().getResources("assets"))) {
                Path root = classPathRoots.get(url);
                if (root == null && "jar".equals(url.getProtocol())) {
                    String file = url.toString().substring(4, url.toString().indexOf("!/"));
                    root = FileSystems.newFileSystem(Path.of(URI.create(file))).getPath("/");
                } else if (root == null && "file".equals(url.getProtocol())) {
                    root = Path.of(url.toURI()).getParent();
                }
                if (root == null) continue;
                classPathRoots.put(url, root);
                roots.add(root);
            }
        } catch (Exception e) {
            throw new IllegalStateException("class path resources: " + e, e);
        }
        return new PathPackResources(id, roots, namespaces);
    }

    @Override
    public String packId() {
        return id;
    }

    @Override
    public Set<String> getNamespaces(PackType type) {
        Set<String> out = new TreeSet<>();
        for (Path root : roots) {
            Path dir = root.resolve(type.directory);
            if (!Files.isDirectory(dir)) continue;
            try (Stream<Path> list = Files.list(dir)) {
                // Folder names are not checked as valid namespaces here; the game skips invalid
                // ones and logs a warning.
                list.filter(Files::isDirectory).map(p -> p.getFileName().toString().replace("/", ""))
                    .filter(namespaces).forEach(out::add);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return out;
    }

    @Override
    public IoSupplier<InputStream> getResource(PackType type, Identifier id) {
        if (!namespaces.test(id.getNamespace())) return null;
        for (Path root : roots) {
            Path file = root.resolve(type.directory).resolve(id.getNamespace()).resolve(id.getPath());
            if (Files.isRegularFile(file)) return () -> Files.newInputStream(file);
        }
        return null;
    }

    @Override
    public void listResources(PackType type, String namespace, String path, ResourceOutput output) {
        if (!namespaces.test(namespace)) return;
        Set<Identifier> seen = new java.util.HashSet<>();
        for (Path root : roots) {
            Path base = root.resolve(type.directory).resolve(namespace);
            Path dir = base.resolve(path);
            if (!Files.isDirectory(dir)) continue;
            try (Stream<Path> walk = Files.walk(dir)) {
                for (Path file : (Iterable<Path>) walk.filter(Files::isRegularFile).sorted()::iterator) {
                    Identifier id = Identifier.tryBuild(namespace, base.relativize(file).toString().replace('\\', '/'));
                    // The first root that holds a file wins, as in getResource.
                    if (id != null && seen.add(id)) output.accept(id, () -> Files.newInputStream(file));
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
