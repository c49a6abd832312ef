package main.walksy.lib.core.toast;

/**
 * The screen corner the toasts stack from (the Appearance page's "Corner" setting).
 */
public enum ToastCorner {
    TOP_LEFT,
    TOP_RIGHT,
    BOTTOM_LEFT,
    BOTTOM_RIGHT;

    /** Whether cards hang from the right edge of the screen. */
    public boolean isRight() {
        return this == TOP_RIGHT || this == BOTTOM_RIGHT;
    }
}
