package main.walksy.lib.core.gui;

import main.walksy.lib.core.WalksyLib;

/** What the library's screens share: the scale they draw at. */
public final class WLScreen {
    private WLScreen() {
    }

    /** The Appearance UI Scale as a factor, e.g. 1.5 at 150%. */
    public static float uiScaleFactor() {
        return WalksyLib.getInstance().getAppearancePage().uiScale();
    }
}
