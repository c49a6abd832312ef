package main.walksy.lib.core.gui.style;

import main.walksy.lib.core.gui.WalksyLibPanelScreen;

/**
 * The panel's two colour schemes. Tints and the accent are packed RGB where the name says so,
 * everything else is ARGB. The accent the user picked in Appearance replaces the stock one in both.
 */
public enum Theme {
    LIGHT(0xF2F2F7, 0xE5E5EA, 0xFFFFFF, 0x007AFF, 0xFF1C1C1E, 0x4D3C3C43, 1.0f,
            0xFFFF3B30, 0xFFFF9500, 0xFFFFCC00, 0xFF34C759, 0xFF007AFF, 0xFF5856D6, 0xFFAF52DE),
    DARK(0x1C1C1E, 0x2C2C2E, 0x3A3A3C, 0x0A84FF, 0xFFFFFFFF, 0x4DEBEBF5, 1.2f,
            0xFFFF453A, 0xFFFF9F0A, 0xFFFFD60A, 0xFF30D158, 0xFF0A84FF, 0xFF5E5CE6, 0xFFBF5AF2);

    /** The user's accent as ARGB, or null for the theme's own. Set by AppearanceConfig.setAccent. */
    private static volatile Integer accentOverride;

    private final int panelTint, sidebarTint, fieldTint, accentRgb, label, tertiaryLabel;
    private final float chroma;
    /** red, orange, yellow, green, blue, indigo, purple */
    private final int[] palette;

    Theme(int panelTint, int sidebarTint, int fieldTint, int accentRgb, int label, int tertiaryLabel, float chroma,
          int... palette) {
        this.panelTint = panelTint;
        this.sidebarTint = sidebarTint;
        this.fieldTint = fieldTint;
        this.accentRgb = accentRgb;
        this.label = label;
        this.tertiaryLabel = tertiaryLabel;
        this.chroma = chroma;
        this.palette = palette;
    }

    /** The theme the panel is showing. */
    public static Theme get() {
        return WalksyLibPanelScreen.THEME;
    }

    public static void setAccentOverride(int argb) {
        accentOverride = argb;
    }

    public int panelTint() {
        return panelTint;
    }

    public int sidebarTint() {
        return sidebarTint;
    }

    public int fieldTint() {
        return fieldTint;
    }

    /** The stock accent, packed RGB; the user's pick does not change it (it is the option's default). */
    public int accentRgb() {
        return accentRgb;
    }

    /** The accent in use, ARGB. */
    public int accent() {
        Integer override = accentOverride;
        return override != null ? override : 0xFF000000 | accentRgb;
    }

    /** Text drawn on the accent (or on the palette's colours). */
    public int onAccent() {
        return 0xFFFFFFFF;
    }

    public int label() {
        return label;
    }

    public int tertiaryLabel() {
        return tertiaryLabel;
    }

    public int destructive() {
        return palette[0];
    }

    /** A copy, so callers cannot repaint the theme. */
    public int[] systemPalette() {
        return palette.clone();
    }

    /** How much colour the glass lets through its edges. */
    public float chroma() {
        return chroma;
    }
}
