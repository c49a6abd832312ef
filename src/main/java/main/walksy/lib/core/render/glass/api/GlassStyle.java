package main.walksy.lib.core.render.glass.api;

/**
 * How a liquid-glass shape looks. Immutable: every call returns a new style, so a style kept in a
 * final field and re-derived each frame ({@code base.scaled(s).opacity(a)}) never compounds.
 * Sizes (blur, refraction thickness and reach) are authored at scale 1; {@link #scaled} sets the
 * scale they are drawn at rather than multiplying into them.
 */
public final class GlassStyle {
    private final int layer;
    private final float scale, opacity;
    private final long fadeKey;
    private final int blurRadius;
    private final int tintRgb;
    private final float tintStrength;
    private final float thickness, reach, dispersion;
    private final float toneLow, toneHigh;
    private final float chroma;

    private GlassStyle(int layer, float scale, float opacity, long fadeKey, int blurRadius, int tintRgb,
                       float tintStrength, float thickness, float reach, float dispersion,
                       float toneLow, float toneHigh, float chroma) {
        this.layer = layer;
        this.scale = scale;
        this.opacity = opacity;
        this.fadeKey = fadeKey;
        this.blurRadius = blurRadius;
        this.tintRgb = tintRgb;
        this.tintStrength = tintStrength;
        this.thickness = thickness;
        this.reach = reach;
        this.dispersion = dispersion;
        this.toneLow = toneLow;
        this.toneHigh = toneHigh;
        this.chroma = chroma;
    }

    /** A plain style on {@code layer} (the Appearance blur setting is chosen by layer): white, untinted, blur 8. */
    public static GlassStyle ofLayer(int layer) {
        return new GlassStyle(layer, 1f, 1f, 0L, 8, 0xFFFFFF, 0f, 0f, 0f, 0f, 0f, 1f, 0f);
    }

    public GlassStyle scaled(float scale) {
        return new GlassStyle(layer, scale, opacity, fadeKey, blurRadius, tintRgb, tintStrength, thickness, reach, dispersion, toneLow, toneHigh, chroma);
    }

    public GlassStyle opacity(float opacity) {
        return new GlassStyle(layer, scale, opacity, fadeKey, blurRadius, tintRgb, tintStrength, thickness, reach, dispersion, toneLow, toneHigh, chroma);
    }

    /** Identifies the shape across frames, so the effect can fade it in and out. */
    public GlassStyle fadeKey(long fadeKey) {
        return new GlassStyle(layer, scale, opacity, fadeKey, blurRadius, tintRgb, tintStrength, thickness, reach, dispersion, toneLow, toneHigh, chroma);
    }

    /** Authored blur radius, before the scale and the Appearance percentage for the layer. */
    public GlassStyle blurRadius(int blurRadius) {
        return new GlassStyle(layer, scale, opacity, fadeKey, blurRadius, tintRgb, tintStrength, thickness, reach, dispersion, toneLow, toneHigh, chroma);
    }

    public GlassStyle tint(int rgb, float strength) {
        return new GlassStyle(layer, scale, opacity, fadeKey, blurRadius, rgb & 0xFFFFFF, strength, thickness, reach, dispersion, toneLow, toneHigh, chroma);
    }

    public GlassStyle refractionThickness(float thickness) {
        return new GlassStyle(layer, scale, opacity, fadeKey, blurRadius, tintRgb, tintStrength, thickness, reach, dispersion, toneLow, toneHigh, chroma);
    }

    public GlassStyle refractionReach(float reach) {
        return new GlassStyle(layer, scale, opacity, fadeKey, blurRadius, tintRgb, tintStrength, thickness, reach, dispersion, toneLow, toneHigh, chroma);
    }

    public GlassStyle refractionDispersion(float dispersion) {
        return new GlassStyle(layer, scale, opacity, fadeKey, blurRadius, tintRgb, tintStrength, thickness, reach, dispersion, toneLow, toneHigh, chroma);
    }

    /** The backdrop brightness range the glass maps into, 0..1. */
    public GlassStyle toneRange(float low, float high) {
        return new GlassStyle(layer, scale, opacity, fadeKey, blurRadius, tintRgb, tintStrength, thickness, reach, dispersion, low, high, chroma);
    }

    public GlassStyle chroma(float chroma) {
        return new GlassStyle(layer, scale, opacity, fadeKey, blurRadius, tintRgb, tintStrength, thickness, reach, dispersion, toneLow, toneHigh, chroma);
    }

    public int layer() {
        return layer;
    }

    // Read by the glass stand-in when it draws a shape.

    public float opacity() { return opacity; }
    public long fadeKey() { return fadeKey; }
    /** The authored blur at this style's scale, e.g. 6 at scale 1.5 gives 9. */
    public int scaledBlurRadius() { return Math.round(blurRadius * scale); }
    public int tintRgb() { return tintRgb; }
    public float tintStrength() { return tintStrength; }
    public float refractionThickness() { return thickness * scale; }
    public float refractionReach() { return reach * scale; }
    public float refractionDispersion() { return dispersion; }
    public float toneLow() { return toneLow; }
    public float toneHigh() { return toneHigh; }
    public float chroma() { return chroma; }
}
