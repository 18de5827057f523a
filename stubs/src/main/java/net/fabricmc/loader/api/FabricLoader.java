// Stand-in for Fabric Loader, written from GalneFen's callers; not Fabric's code.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import net.fabricmc.loader.impl.StandInLoader;

public interface FabricLoader {
    static FabricLoader getInstance() {
        return StandInLoader.INSTANCE;
    }

    Optional<ModContainer> getModContainer(String id);

    /** Mods with a fabric.mod.json on the class path, the host's ids, and those named in -Dfabric.standin.mods=a,b. */
    boolean isModLoaded(String id);

    /** One new instance of each class a mod names under this entry point key, in class-path order. */
    <T> List<T> getEntrypoints(String key, Class<T> type);

    Path getGameDir();

    Path getConfigDir();

    boolean isDevelopmentEnvironment();
}
