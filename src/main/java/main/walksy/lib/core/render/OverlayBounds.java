package main.walksy.lib.core.render;

/**
 * The GUI-space area an overlay texture covers: text flushed into the overlay writes its vertex
 * positions relative to (x, y).
 */
public record OverlayBounds(float x, float y, float width, float height) {
}
