package main.walksy.lib.core.gui.widget.options.control;

import main.walksy.lib.core.render.glass.api.GlassStyle;

/** The glass knob on sliders and switches: its bevelled look. */
public final class LiquidKnob {
    private LiquidKnob() {
    }

    /** A knob with a narrow, steep bevel: the edge bends strongly, the face stays clear. */
    public static GlassStyle bevelKnobStyle(int layer) {
        return GlassStyle.ofLayer(layer)
                .blurRadius(4)
                .refractionThickness(8f)
                .refractionReach(6f)
                .refractionDispersion(0.4f)
                .toneRange(0.05f, 0.9f);
    }
}
