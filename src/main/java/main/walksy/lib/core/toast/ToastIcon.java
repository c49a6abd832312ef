package main.walksy.lib.core.toast;

import main.walksy.lib.core.render.WLGraphics2D;

/**
 * The icon at the left of a toast, drawn in a {@code size} square at (x, y) in the toast's accent.
 */
public interface ToastIcon {
    void extract(WLGraphics2D g, float x, float y, float size, int accent, float alpha, int layer);
}
