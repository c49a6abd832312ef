package main.walksy.lib.core.platform;

/** Which mod loader is running. */
public final class WLLoader {
    private WLLoader() {}

    /** NeoForge's loader class; present only when NeoForge runs the game. */
    private static final boolean NEOFORGE = present("net.neoforged.fml.loading.FMLLoader");

    public static boolean isNeoForge() {
        return NEOFORGE;
    }

    private static boolean present(String className) {
        try {
            Class.forName(className, false, WLLoader.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }
}
