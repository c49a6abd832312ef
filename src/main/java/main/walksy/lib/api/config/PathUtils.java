package main.walksy.lib.api.config;

import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Where config files live: {@code <name>.json} in one of three folders.
 */
public final class PathUtils {
    private PathUtils() {}

    /**
     * The folder shared by every game instance: the {@code walksylib.globalDir} property, or
     * {@code .walksylib} in the user's home.
     */
    public static Path ofGlobalDir(String name) {
        String dir = System.getProperty("walksylib.globalDir");
        Path root = dir != null ? Path.of(dir) : Path.of(System.getProperty("user.home"), ".walksylib");
        return root.resolve(name + ".json");
    }

    /** The library's own folder inside the loader's config folder. */
    public static Path ofLibraryDir(String name) {
        return FabricLoader.getInstance().getConfigDir().resolve("walksylib").resolve(name + ".json");
    }

    /** The loader's config folder itself. */
    public static Path ofConfigDir(String name) {
        return FabricLoader.getInstance().getConfigDir().resolve(name + ".json");
    }
}
