package main.walksy.lib.core.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ColorUtilsTest {
    @Test
    void alphaIsScaledAndClampedAndLerpMovesEveryChannel() {
        assertEquals(0x80123456, ColorUtils.withAlpha(0xFF123456, 0.5f));
        assertEquals(0xFF123456, ColorUtils.withAlpha(0x80123456, 3f));
        assertEquals(0x00123456, ColorUtils.withAlpha(0xFF123456, -1f));
        // Alpha moves with the colour: the banner's darkened green stays opaque only because both ends are.
        assertEquals(0x80800000, ColorUtils.lerpColor(0x00FF0000, 0xFF000000, 0.5f));
    }
}
