package main.walksy.lib.core.render.font.msdf;

import java.nio.ByteBuffer;

import main.walksy.lib.core.render.ContentStretch;
import main.walksy.lib.core.render.OverlayBounds;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3x2f;

/** The vertex format glyph quads are written in. */
final class MsdfGlyph {
    private MsdfGlyph() {
    }

    /**
     * Writes one 24-byte vertex: position (x, y, z 0) as floats, (u, v) as floats, then the colour
     * as bytes R, G, B, A. (x, y) goes through the pose, then the stretch when one is given, and is
     * then made relative to the overlay's top-left when bounds are given.
     */
    static void writeVertex(ByteBuffer buf, Matrix3x2f pose, float x, float y, float u, float v, int argb,
                            @Nullable OverlayBounds bounds, @Nullable ContentStretch stretch) {
        float px = pose.m00() * x + pose.m10() * y + pose.m20();
        float py = pose.m01() * x + pose.m11() * y + pose.m21();
        if (stretch != null) {
            px = stretch.x(px);
            py = stretch.y(py);
        }
        if (bounds != null) {
            px -= bounds.x();
            py -= bounds.y();
        }
        buf.putFloat(px).putFloat(py).putFloat(0f).putFloat(u).putFloat(v);
        buf.put((byte) (argb >> 16)).put((byte) (argb >> 8)).put((byte) argb).put((byte) (argb >>> 24));
    }
}
