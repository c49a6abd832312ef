package main.walksy.lib.core.gui;

import main.walksy.lib.core.gui.style.Theme;

/**
 * The settings panel as Appearance reaches it: the theme it shows and the two calls Appearance
 * makes when a setting changes.
 */
public final class WalksyLibPanelScreen {
    /** The theme showing. Appearance's Light Mode sets it. */
    public static Theme THEME = Theme.LIGHT;

    private WalksyLibPanelScreen() {
    }

    /**
     * Refreshes what shows the Appearance settings. Theme.get(), UiStyle.minecraft() and the toast
     * styles read them while they draw; a widget that takes a setting when it is built (a
     * ModUpdateBanner's UI scale) keeps it until it is built again. Nothing is rebuilt here.
     */
    public static void applyAppearance() {
    }

    /**
     * Offers a style or theme change to an open panel, which would animate into it and run
     * {@code apply} itself. No panel takes it here: false, and the caller applies it.
     */
    public static boolean swapAppearance(Runnable apply) {
        return false;
    }
}
