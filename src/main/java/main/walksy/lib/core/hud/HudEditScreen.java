package main.walksy.lib.core.hud;

/**
 * The Edit HUD screen's open state: while it is open the screen draws the elements itself, so the
 * in-game HUD leaves them out.
 */
public final class HudEditScreen {

    private static volatile boolean open;

    private HudEditScreen() {
    }

    public static boolean isOpen() {
        return open;
    }

    /** Set as the screen opens and closes. */
    public static void setOpen(boolean value) {
        open = value;
    }
}
