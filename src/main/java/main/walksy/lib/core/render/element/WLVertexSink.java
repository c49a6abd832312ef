package main.walksy.lib.core.render.element;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.joml.Matrix3x2f;

/**
 * Writes 24-byte vertices into a buffer: x, y, z (0) as floats, u, v as floats, then the colour
 * as the GPU reads it (bytes R, G, B, A). Each vertex is {@code vertex/posed}, {@code uv},
 * {@code color}, in that order.
 */
public final class WLVertexSink {

    private final ByteBuffer buf;
    private int vertices;

    private WLVertexSink(ByteBuffer buf) {
        this.buf = buf.order(ByteOrder.nativeOrder());
    }

    public static WLVertexSink into(ByteBuffer buf) {
        return new WLVertexSink(buf);
    }

    public WLVertexSink vertex(float x, float y) {
        this.buf.putFloat(x).putFloat(y).putFloat(0f);
        this.vertices++;
        return this;
    }

    /** A vertex at (x, y) moved by the pose. */
    public WLVertexSink posed(Matrix3x2f pose, float x, float y) {
        return vertex(pose.m00() * x + pose.m10() * y + pose.m20(), pose.m01() * x + pose.m11() * y + pose.m21());
    }

    public WLVertexSink uv(float u, float v) {
        this.buf.putFloat(u).putFloat(v);
        return this;
    }

    public WLVertexSink color(int argb) {
        this.buf.put((byte) (argb >> 16)).put((byte) (argb >> 8)).put((byte) argb).put((byte) (argb >>> 24));
        return this;
    }

    /** Vertices written so far. */
    public int vertices() {
        return this.vertices;
    }
}
