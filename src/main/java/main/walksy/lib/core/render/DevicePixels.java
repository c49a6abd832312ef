package main.walksy.lib.core.render;

import main.walksy.lib.core.render.element.WLRect;

import net.minecraft.class_310;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3x2f;

/** GUI units against framebuffer pixels: the scale between them and snapping to the pixel grid. */
public final class DevicePixels {

    private static final float EPSILON = 1.0E-5f;

    private DevicePixels() {
    }

    /** Framebuffer pixels per GUI unit across: the window's GUI scale. */
    public static float perLogicalX() {
        return (float) class_310.method_1551().method_22683().method_4495();
    }

    /** Framebuffer pixels per GUI unit down. */
    public static float perLogicalY() {
        return (float) class_310.method_1551().method_22683().method_4495();
    }

    /**
     * The x near v whose posed position falls on a whole framebuffer pixel. Poses that mix the
     * axes leave v as it is.
     */
    public static float snapX(float v, Matrix3x2f pose) {
        if (!isAxisAligned(pose) || Math.abs(pose.m00()) < EPSILON) return v;
        float s = perLogicalX();
        return (Math.round((pose.m00() * v + pose.m20()) * s) / s - pose.m20()) / pose.m00();
    }

    public static float snapY(float v, Matrix3x2f pose) {
        if (!isAxisAligned(pose) || Math.abs(pose.m11()) < EPSILON) return v;
        float s = perLogicalY();
        return (Math.round((pose.m11() * v + pose.m21()) * s) / s - pose.m21()) / pose.m11();
    }

    /** No rotation or shear: x maps to x and y to y. */
    public static boolean isAxisAligned(Matrix3x2f pose) {
        return Math.abs(pose.m01()) < EPSILON && Math.abs(pose.m10()) < EPSILON;
    }

    /** Axis-aligned with scale 1 (translation allowed). */
    public static boolean isUnscaled(Matrix3x2f pose) {
        return isAxisAligned(pose) && Math.abs(pose.m00() - 1f) < EPSILON && Math.abs(pose.m11() - 1f) < EPSILON;
    }

    /**
     * A GUI rect as a render-pass scissor {x, y, width, height} in framebuffer pixels, widened to
     * whole pixels, cut to the target's rows, y counted up from the bottom row. Null when empty.
     */
    public static int @Nullable [] scissorToRenderPass(WLRect rect, int targetHeightPx) {
        float sx = perLogicalX(), sy = perLogicalY();
        int x0 = Math.max(0, (int) Math.floor(rect.x() * sx)), x1 = (int) Math.ceil((rect.x() + rect.width()) * sx);
        int y0 = Math.max(0, (int) Math.floor(rect.y() * sy));
        int y1 = Math.min(targetHeightPx, (int) Math.ceil((rect.y() + rect.height()) * sy));
        if (x1 <= x0 || y1 <= y0) return null;
        return new int[]{x0, targetHeightPx - y1, x1 - x0, y1 - y0};
    }
}
