package main.walksy.lib.core.gui.style;

import main.walksy.lib.core.render.font.Fonts;
import main.walksy.lib.core.render.font.msdf.MsdfFont;

/** Text styles: a design size in pixels at UI scale 1, and the faces drawn with it. */
public enum Type {
    CAPTION1(10f),
    SUBHEADLINE(12f),
    HEADLINE(13f),
    TITLE3(16f);

    private final float size;

    Type(float size) {
        this.size = size;
    }

    public float size() {
        return size;
    }

    public MsdfFont regular() {
        return Fonts.SFPRO_DISPLAY;
    }

    public MsdfFont emphasized() {
        return Fonts.SFPRO_DISPLAY_BOLD;
    }
}
