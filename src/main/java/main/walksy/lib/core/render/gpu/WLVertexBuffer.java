/*
 * Keeps one growable GPU vertex buffer plus a native staging buffer of the same size. map()
 * reallocates both when the buffer is missing or too small. It then returns a WLMapping over the
 * staging bytes, and closing that mapping uploads the written prefix into the GPU buffer. buffer()
 * exposes the current target to package code, and close() frees both.
 */
package main.walksy.lib.core.render.gpu;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.system.MemoryUtil;

public final class WLVertexBuffer implements AutoCloseable {

    private static final int MIN_CAPACITY = 65_536;
    private static final int MIN_STRIDE = 12;

    private final String label;

    private @Nullable GpuBuffer buffer;
    private @Nullable ByteBuffer staging;
    private int capacity;

    public WLVertexBuffer(String label) {
        this.label = label;
    }

    /**
     * @param bytesNeeded how much will be written this upload
     */
    public WLMapping map(int bytesNeeded) {
        // Growing discards the old contents, and capacity is at least 65,536 bytes; for example, a
        // 1,000-byte request still allocates 65,536.
        if (this.buffer == null || this.capacity < bytesNeeded) {
            this.close();
            this.capacity = Math.max(bytesNeeded, MIN_CAPACITY);

            this.buffer = RenderSystem.getDevice().createBuffer(() -> this.label, GpuBuffer.USAGE_VERTEX | GpuBuffer.USAGE_COPY_DST, this.capacity);
            this.staging = MemoryUtil.memAlloc(this.capacity);

            // Capacity divided by the 12-byte minimum stride bounds the vertex count (65,536 / 12
            // = 5,461), so enough quad indices are reserved for the most vertices that can fit.
            WLGpu.reserveQuadIndices(this.capacity / MIN_STRIDE);
        }

        final GpuBuffer target = this.buffer;
        final ByteBuffer bytes = this.staging;

        return new WLMapping(bytes, () -> {
            // A zero-byte write skips the upload; otherwise only the first bytesNeeded bytes are
            // copied.
            if (bytesNeeded > 0)
                RenderSystem.getDevice().createCommandEncoder().writeToBuffer(target.slice(0, bytesNeeded), bytes.clear().limit(bytesNeeded));
        });
    }

    GpuBuffer buffer() {
        return this.buffer;
    }

    @Override
    public void close() {
        if (this.buffer != null) {
            this.buffer.close();
            this.buffer = null;
        }
        if (this.staging != null) {
            MemoryUtil.memFree(this.staging);
            this.staging = null;
        }
    }
}
