/*
 * Wraps a writable byte region in one of two forms: a mapped GPU buffer view, or a staging
 * ByteBuffer paired with a close callback. data() and writer() expose the same bytes, and close()
 * either releases the view or runs the callback, so all writes must finish before close().
 */
package main.walksy.lib.core.render.gpu;

import com.mojang.blaze3d.buffers.GpuBuffer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.jetbrains.annotations.Nullable;

public final class WLMapping implements AutoCloseable {

    private final GpuBuffer.@Nullable MappedView view;
    private final @Nullable ByteBuffer staging;
    private final @Nullable Runnable onClose;

    public WLMapping(GpuBuffer.MappedView view) {
        this.view = view;
        this.staging = null;
        this.onClose = null;
    }

    public WLMapping(ByteBuffer staging, Runnable onClose) {
        this.view = null;
        // clear() resets position and limit, so every staging mapping starts writing at offset
        // zero.
        this.staging = staging.clear().order(ByteOrder.nativeOrder());
        this.onClose = onClose;
    }

    public ByteBuffer data() {
        return this.view != null ? this.view.data().order(ByteOrder.nativeOrder()) : this.staging;
    }

    public Std140Writer writer() {
        return Std140Writer.into(this.view != null ? this.view.data() : this.staging);
    }

    @Override
    public void close() {
        if (this.view != null) this.view.close();
        else this.onClose.run();
    }
}
