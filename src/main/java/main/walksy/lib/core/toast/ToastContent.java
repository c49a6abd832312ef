package main.walksy.lib.core.toast;

import main.walksy.lib.core.render.WLGraphics2D;

/**
 * Custom body of a toast: sizes the card (before padding) and draws inside it.
 */
public interface ToastContent {
    float width(float scale);

    float height(float scale);

    /**
     * Draw into the card's inner box; {@code alpha} is the body fade, {@code layer} the glass layer above the card.
     */
    void extract(WLGraphics2D g, float x, float y, float w, float h, float alpha, float scale, int layer);
}
