package main.walksy.lib.core.render.element;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3x2f;

/** An integer rectangle in GUI units. */
public record WLRect(int x, int y, int width, int height) {

    /** rect cut to the scissor (unchanged without one); null when nothing is left. */
    public static @Nullable WLRect clipped(WLRect rect, @Nullable WLRect scissor) {
        if (scissor == null) return rect;
        int x0 = Math.max(rect.x, scissor.x), y0 = Math.max(rect.y, scissor.y);
        int x1 = Math.min(rect.x + rect.width, scissor.x + scissor.width);
        int y1 = Math.min(rect.y + rect.height, scissor.y + scissor.height);
        return x1 > x0 && y1 > y0 ? new WLRect(x0, y0, x1 - x0, y1 - y0) : null;
    }

    /** The smallest whole rectangle holding this one's four corners after the pose. */
    public WLRect transformMaxBounds(Matrix3x2f pose) {
        float minX = Float.POSITIVE_INFINITY, minY = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY, maxY = Float.NEGATIVE_INFINITY;
        for (int corner = 0; corner < 4; corner++) {
            float cx = (corner & 1) == 0 ? x : x + width, cy = (corner & 2) == 0 ? y : y + height;
            float px = pose.m00() * cx + pose.m10() * cy + pose.m20();
            float py = pose.m01() * cx + pose.m11() * cy + pose.m21();
            minX = Math.min(minX, px);
            minY = Math.min(minY, py);
            maxX = Math.max(maxX, px);
            maxY = Math.max(maxY, py);
        }
        int x0 = (int) Math.floor(minX), y0 = (int) Math.floor(minY);
        return new WLRect(x0, y0, (int) Math.ceil(maxX) - x0, (int) Math.ceil(maxY) - y0);
    }
}
