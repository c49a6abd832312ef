package main.walksy.lib.core.gui;

import main.walksy.lib.core.WalksyLib;

/** The library's screens share this. Only the scale they draw at is built so far. */
public final class WLScreen {
    private WLScreen() {
    }

    /** The Appearance UI Scale as a factor, e.g. 1.5 at 150%. */
    public static float uiScaleFactor() {
        return WalksyLib.getInstance().getAppearancePage().uiScale();
    }
}
