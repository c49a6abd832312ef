package main.walksy.lib.core.render;

import static org.junit.jupiter.api.Assertions.*;

import main.walksy.lib.core.render.element.WLRect;

import net.minecraft.class_310;

import org.joml.Matrix3x2f;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DevicePixelsTest {

    @BeforeEach
    void window() {
        // 1708x960 framebuffer at GUI scale 2.
        System.setProperty("stub.windowWidth", "1708");
        System.setProperty("stub.windowHeight", "960");
        System.setProperty("stub.guiScale", "2");
        class_310.reset();
    }

    @Test
    void snapsPosedValuesToWholeFramebufferPixels() {
        // 10.1 + 0.3 = 10.4 units = 20.8 px -> 21 px = 10.5 units -> 10.2 before the pose.
        Matrix3x2f shifted = new Matrix3x2f().translate(0.3f, 0f);
        assertEquals(10.2f, DevicePixels.snapX(10.1f, shifted), 1e-4f);
        assertEquals(5f, DevicePixels.snapY(5.1f, shifted), 1e-4f);
        // Scaled: 3.1 * 1.5 = 4.65 units = 9.3 px -> 9 px = 4.5 units -> 3.0.
        Matrix3x2f scaled = new Matrix3x2f().scale(1.5f);
        assertEquals(3f, DevicePixels.snapY(3.1f, scaled), 1e-4f);
        // A rotated pose mixes the axes and is left alone.
        Matrix3x2f rotated = new Matrix3x2f().rotate(0.3f);
        assertEquals(10.1f, DevicePixels.snapX(10.1f, rotated));

        assertTrue(DevicePixels.isUnscaled(shifted));
        assertFalse(DevicePixels.isUnscaled(scaled));
        assertTrue(DevicePixels.isAxisAligned(scaled));
        assertFalse(DevicePixels.isAxisAligned(rotated));
    }

    @Test
    void scissorIsFlippedBottomUpAndNullWhenEmpty() {
        // Rows 40..120 of 960 from the top are rows 840..920 from the bottom.
        assertArrayEquals(new int[]{20, 840, 60, 80}, DevicePixels.scissorToRenderPass(new WLRect(10, 20, 30, 40), 960));
        // Cut to the target's rows: 940..980 keeps 940..960, the bottom 20 rows.
        assertArrayEquals(new int[]{0, 0, 20, 20}, DevicePixels.scissorToRenderPass(new WLRect(0, 470, 10, 20), 960));
        assertNull(DevicePixels.scissorToRenderPass(new WLRect(10, 20, 0, 40), 960));
        assertNull(DevicePixels.scissorToRenderPass(new WLRect(0, 500, 10, 10), 960));
    }
}
