package main.walksy.lib.core.render.font;

import main.walksy.lib.core.render.font.msdf.MsdfFont;

/**
 * The library's UI fonts. The design names SF Pro Display; the mod ships Inter Display (SIL Open
 * Font License, see assets/walksylib/fonts/LICENSE-Inter.txt) in its place. Each is read and baked
 * on first use.
 */
public final class Fonts {
    public static final MsdfFont SFPRO_DISPLAY = new MsdfFont("InterDisplay-Regular.otf");
    public static final MsdfFont SFPRO_DISPLAY_MEDIUM = new MsdfFont("InterDisplay-Medium.otf");
    public static final MsdfFont SFPRO_DISPLAY_BOLD = new MsdfFont("InterDisplay-Bold.otf");

    private Fonts() {
    }
}
