package main.walksy.lib.core.render.element;

import main.walksy.lib.core.render.gpu.WLTexture;

import org.jetbrains.annotations.Nullable;

/** One batched GUI draw: its kind, the texture it samples, and the vertices it emits (4 per quad). */
public interface WLElement {

    WLElementKind kind();

    @Nullable WLTexture texture();

    void emit(WLVertexSink sink);

    /** The GUI-space clip, or null for none. */
    @Nullable WLRect scissorArea();

    /** The GUI-space area it paints, or null when it paints nothing. */
    @Nullable WLRect bounds();
}
