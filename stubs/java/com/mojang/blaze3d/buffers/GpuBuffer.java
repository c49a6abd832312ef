// Stand-in for the game's com.mojang.blaze3d.buffers.GpuBuffer: a sized GPU buffer, and the usage bits buffers are made with.
package com.mojang.blaze3d.buffers;

import java.nio.ByteBuffer;

public abstract class GpuBuffer implements AutoCloseable {

    public static final int USAGE_COPY_DST = 8;
    public static final int USAGE_VERTEX = 32;
    public static final int USAGE_INDEX = 64;
    public static final int USAGE_UNIFORM = 128;

    private final int size;

    protected GpuBuffer(int usage, int size) {
        this.size = size;
    }

    public int size() {
        return size;
    }

    public GpuBufferSlice slice(int offset, int length) {
        if (offset < 0 || length < 0 || offset + length > size)
            throw new IllegalArgumentException("slice " + offset + "+" + length + " outside buffer of " + size);
        return new GpuBufferSlice(this, offset, length);
    }

    public GpuBufferSlice slice() {
        return new GpuBufferSlice(this, 0, size);
    }

    public abstract boolean isClosed();

    @Override
    public abstract void close();

    /** Mapped bytes of a buffer; closing unmaps them. */
    public interface MappedView extends AutoCloseable {
        ByteBuffer data();

        @Override
        void close();
    }
}
