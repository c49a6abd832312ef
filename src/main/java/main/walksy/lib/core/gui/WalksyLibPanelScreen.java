package main.walksy.lib.core.gui;

import main.walksy.lib.core.gui.style.Theme;

/**
 * The settings panel. The panel screen itself is not built yet: only the theme it shows and the
 * two calls Appearance makes when a setting changes.
 */
public final class WalksyLibPanelScreen {
    /** The theme showing. Appearance's Light Mode sets it. */
    public static Theme THEME = Theme.LIGHT;

    private WalksyLibPanelScreen() {
    }

    /**
     * Refreshes what shows the Appearance settings. Everything built so far reads them while it
     * draws (Theme.get(), UiStyle.minecraft(), the toast styles), so there is nothing to rebuild.
     */
    public static void applyAppearance() {
    }

    /**
     * Offers a style or theme change to an open panel, which would animate into it and run
     * {@code apply} itself. With no panel built, none takes it: false, and the caller applies it.
     */
    public static boolean swapAppearance(Runnable apply) {
        return false;
    }
}
