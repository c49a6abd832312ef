package main.walksy.lib.core.render;

import org.jetbrains.annotations.Nullable;

/**
 * A stretch of drawn content about an anchor (GUI units), such as an overscroll pull. It is
 * active only while {@link #apply} runs its drawing; text queued meanwhile keeps it and draws
 * with the stretched pipeline.
 */
public record ContentStretch(float anchorX, float anchorY, float scaleX, float scaleY) {

    private static @Nullable ContentStretch current;

    /** The active stretch, or null. */
    public static @Nullable ContentStretch current() {
        return current;
    }

    /** Runs draw with this stretch active, then restores the one before. */
    public void apply(Runnable draw) {
        ContentStretch previous = current;
        current = this;
        try {
            draw.run();
        } finally {
            current = previous;
        }
    }

    public float x(float x) {
        return this.anchorX + (x - this.anchorX) * this.scaleX;
    }

    public float y(float y) {
        return this.anchorY + (y - this.anchorY) * this.scaleY;
    }
}
