package main.walksy.lib.core.platform;

import net.minecraft.class_156;

/** Calls into the game client. */
public final class WLClient {
    private WLClient() {}

    /** Opens a link the way the game does (a browser, after its own checks). */
    public static void openUri(String uri) {
        class_156.method_668().method_670(uri);
    }
}
