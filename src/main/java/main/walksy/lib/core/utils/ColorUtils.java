package main.walksy.lib.core.utils;

/** ARGB colour arithmetic. */
public final class ColorUtils {
    private ColorUtils() {
    }

    /** {@code argb} with its alpha multiplied by {@code factor}, clamped to 0..255; nesting multiplies again. */
    public static int withAlpha(int argb, float factor) {
        int alpha = Math.max(0, Math.min(255, Math.round((argb >>> 24) * factor)));
        return alpha << 24 | argb & 0xFFFFFF;
    }

    /** Each channel, alpha included, {@code t} of the way from {@code a} to {@code b}. */
    public static int lerpColor(int a, int b, float t) {
        int out = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            int from = a >>> shift & 0xFF, to = b >>> shift & 0xFF;
            out |= Math.round(from + (to - from) * t) << shift;
        }
        return out;
    }
}
