/*
 * Pairs a device uniform buffer with a heap staging buffer of the same size; write fills the
 * staging bytes through a Std140Writer, then uploads them, and slice gives the whole buffer to a
 * render pass.
 */
package main.walksy.lib.core.render.gpu;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;
import java.util.function.Consumer;

/** A device uniform buffer, rewritten whole through a std140 writer. */
public final class WLUniformBuffer {

    private final GpuBuffer buffer;
    /**
     * Writing more bytes than the size passed to create overflows this buffer before anything is
     * uploaded.
     */
    private final ByteBuffer staging;

    private WLUniformBuffer(GpuBuffer buffer, int size) {
        this.buffer = buffer;
        this.staging = ByteBuffer.allocate(size);
    }

    public static WLUniformBuffer create(String label, int size) {
        return new WLUniformBuffer(RenderSystem.getDevice().createBuffer(() -> label,
                GpuBuffer.USAGE_UNIFORM | GpuBuffer.USAGE_COPY_DST, size), size);
    }

    /** Writes the values from offset 0 and uploads the bytes written. */
    public void write(Consumer<Std140Writer> values) {
        // Position returns to zero, so the writer's std140 alignment counts from the buffer's
        // start.
        this.staging.clear();
        values.accept(Std140Writer.into(this.staging));
        // Flipping limits the upload to the bytes actually written.
        this.staging.flip();
        RenderSystem.getDevice().createCommandEncoder().writeToBuffer(this.buffer.slice(), this.staging);
    }

    public GpuBufferSlice slice() {
        return this.buffer.slice();
    }
}
