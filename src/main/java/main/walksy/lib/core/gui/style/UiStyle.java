package main.walksy.lib.core.gui.style;

import main.walksy.lib.core.WalksyLib;

/** The panel's look: glass and SF text, or the game's own blocky look. */
public enum UiStyle {
    MODERN,
    MINECRAFT;

    /** Whether the Appearance Style setting is the Minecraft one. */
    public static boolean minecraft() {
        return WalksyLib.getInstance().getAppearancePage().style() == MINECRAFT;
    }
}
