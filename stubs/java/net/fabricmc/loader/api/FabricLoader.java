// Stand-in for Fabric Loader's FabricLoader: finds mods from fabric.mod.json files and serves their entrypoints.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import net.fabricmc.loader.api.entrypoint.EntrypointContainer;

public interface FabricLoader {
    /** The loader; the first call scans the class path and {@code <gameDir>/mods}. */
    static FabricLoader getInstance() {
        return StandinLoader.get();
    }

    /** Stand-in: forgets the scan, so the next getInstance() reads the settings and mods again. */
    static void reset() {
        StandinLoader.reset();
    }

    Optional<ModContainer> getModContainer(String id);

    Collection<ModContainer> getAllMods();

    boolean isModLoaded(String id);

    boolean isDevelopmentEnvironment();

    Path getGameDir();

    Path getConfigDir();

    <T> List<EntrypointContainer<T>> getEntrypointContainers(String key, Class<T> type);
}
