package main.walksy.lib.core.gui.widget;

import main.walksy.lib.core.render.glass.api.GlassStyle;

/**
 * The panel's round glass Reset knob: its glass look, which other cards borrow, and the lift that
 * draws content with or above it.
 */
public final class ResetButton {
    private ResetButton() {
    }

    /** A soft, thick glass slab on {@code layer}: little blur, a wide rim that bends the backdrop. */
    public static GlassStyle knobStyle(int layer) {
        return GlassStyle.ofLayer(layer)
                .blurRadius(6)
                .refractionThickness(14f)
                .refractionReach(18f)
                .refractionDispersion(0.25f)
                .toneRange(0.1f, 0.85f);
    }

    /**
     * Draws {@code draw} resting on the knob ({@code lifted} false) or raised with it while it is
     * pressed out. Only the knob draws itself raised, so the content draws as given either way.
     */
    public static void lift(boolean lifted, Runnable draw) {
        draw.run();
    }
}
