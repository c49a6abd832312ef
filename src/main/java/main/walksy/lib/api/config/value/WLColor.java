package main.walksy.lib.api.config.value;

/**
 * A colour setting: packed RGB, plus whether it cycles through the rainbow instead.
 */
public final class WLColor {
    private final int rgb;
    private boolean rainbow;

    public WLColor(int rgb) {
        // Any alpha byte given is dropped.
        this.rgb = rgb & 0xFFFFFF;
    }

    public int getRed() {
        return (rgb >> 16) & 0xFF;
    }

    public int getGreen() {
        return (rgb >> 8) & 0xFF;
    }

    public int getBlue() {
        return rgb & 0xFF;
    }

    public void setRainbow(boolean rainbow) {
        this.rainbow = rainbow;
    }
}
