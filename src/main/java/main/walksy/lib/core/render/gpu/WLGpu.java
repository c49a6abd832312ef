package main.walksy.lib.core.render.gpu;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The shared quad index buffer: 6 indices (two triangles, corners 0-1-2 and 2-3-0) per 4
 * vertices, 32-bit. It only grows.
 */
public final class WLGpu {

    private static GpuBuffer quadIndices;
    private static int quads;

    private WLGpu() {
    }

    /** Makes sure the quad index buffer covers {@code vertices} vertices. */
    public static void reserveQuadIndices(int vertices) {
        int needed = Math.max(1, (vertices + 3) / 4);
        // A new buffer is made only when more quads are needed than the current one holds.
        if (quadIndices != null && quads >= needed) return;
        quads = needed;
        ByteBuffer data = ByteBuffer.allocate(quads * 6 * 4).order(ByteOrder.nativeOrder());
        for (int q = 0; q < quads; q++) {
            int v = q * 4;
            data.putInt(v).putInt(v + 1).putInt(v + 2).putInt(v + 2).putInt(v + 3).putInt(v);
        }
        if (quadIndices != null) quadIndices.close();
        quadIndices = RenderSystem.getDevice().createBuffer(() -> "walksylib quad indices", GpuBuffer.USAGE_INDEX, data.flip());
    }

    /** Null until the first reserveQuadIndices. */
    public static GpuBuffer quadIndices() {
        return quadIndices;
    }
}
