package main.walksy.lib.core.render.element;

/** What an element draws, which picks how it is batched and blended. */
public enum WLElementKind {
    BITMAP_TEXT,
    BITMAP_TEXT_PIXEL,
    /** A premultiplied-alpha texture, such as the frame's glass layer. */
    PREMULTIPLIED,
    FILL,
    TEXTURED,
    GLASS
}
