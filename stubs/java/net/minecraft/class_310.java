// Stand-in for Minecraft's client (MinecraftClient): the window, main render target, texture manager, world and HUD.
package net.minecraft;

public class class_310 {
    private static class_310 instance;

    private final class_1041 window;
    private final class_276 mainTarget;
    private final class_1060 textures = new class_1060();
    /** The world; null while no world is loaded. */
    public class_638 field_1687;
    /** The in-game HUD. */
    public final class_329 field_1705 = new class_329();

    private class_310() {
        int w = Integer.getInteger("stub.windowWidth", 1708), h = Integer.getInteger("stub.windowHeight", 960);
        window = new class_1041(w, h, Integer.getInteger("stub.guiScale", 2));
        mainTarget = new class_276(w, h);
    }

    /** The client, made on first use from the stub.window* / stub.guiScale settings. */
    public static synchronized class_310 method_1551() {
        if (instance == null) instance = new class_310();
        return instance;
    }

    /** Stand-in: forgets the client, so the next method_1551() makes a new one. */
    public static synchronized void reset() {
        instance = null;
    }

    public class_1041 method_22683() {
        return window;
    }

    public class_276 method_1522() {
        return mainTarget;
    }

    public class_1060 method_1531() {
        return textures;
    }
}
