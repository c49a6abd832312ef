package main.walksy.lib.api.hud;

import java.util.List;

import main.walksy.lib.core.render.WLGraphics2D;

/**
 * Something a mod draws on the in-game HUD. The library places it: the element only says where it
 * starts, how large it is at a scale, and how to draw itself at a position.
 */
public interface HudElement {

    /** Save keys of the options its settings page shows; null shows the options of its own group. */
    default List<String> hudOptions() {
        return null;
    }

    /** Default anchor per axis: 0 start edge, 0.5 centre, 1 end edge (snapped to those three). */
    default float defaultAnchorX() {
        return 0f;
    }

    default float defaultAnchorY() {
        return 0f;
    }

    /** Default pixel offset from the anchored position. */
    default float defaultOffsetX() {
        return 0f;
    }

    default float defaultOffsetY() {
        return 0f;
    }

    /** Whether it is drawn now. */
    default boolean visible() {
        return true;
    }

    /** Scale grid step; 0 for none. */
    default float scaleStep() {
        return 0f;
    }

    /** Whether free resizing also snaps to the {@link #scaleStep()} grid. */
    default boolean snapScale() {
        return false;
    }

    /** Size in GUI pixels at {@code scale}. */
    float width(float scale);

    float height(float scale);

    /** Draws it with its top-left at x, y; {@code editing} is true inside the Edit HUD screen. */
    void render(WLGraphics2D g, float x, float y, float scale, boolean editing);
}
