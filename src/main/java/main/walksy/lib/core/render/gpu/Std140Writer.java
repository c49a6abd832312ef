package main.walksy.lib.core.render.gpu;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.joml.Matrix4f;

/**
 * Writes uniform values with std140 layout: scalars on 4 bytes, vec4 and mat4 on 16, offsets
 * counted from where the writer started. Values go in native order, as the GPU reads them.
 */
public final class Std140Writer {

    private final ByteBuffer buf;
    private final int start;

    private Std140Writer(ByteBuffer buf) {
        this.buf = buf.order(ByteOrder.nativeOrder());
        this.start = buf.position();
    }

    public static Std140Writer into(ByteBuffer buf) {
        return new Std140Writer(buf);
    }

    private void align(int alignment) {
        while ((this.buf.position() - this.start) % alignment != 0) this.buf.put((byte) 0);
    }

    /** Column-major, four vec4 columns. */
    public Std140Writer putMat4f(Matrix4f m) {
        align(16);
        for (int col = 0; col < 4; col++)
            for (int row = 0; row < 4; row++) this.buf.putFloat(m.get(col, row));
        return this;
    }

    public Std140Writer putVec4(float x, float y, float z, float w) {
        align(16);
        this.buf.putFloat(x).putFloat(y).putFloat(z).putFloat(w);
        return this;
    }

    public Std140Writer putInt(int v) {
        align(4);
        this.buf.putInt(v);
        return this;
    }
}
