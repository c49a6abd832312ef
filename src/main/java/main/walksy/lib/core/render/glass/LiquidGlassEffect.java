package main.walksy.lib.core.render.glass;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import main.walksy.lib.core.WalksyLib;
import main.walksy.lib.core.render.glass.api.GlassStyle;

/**
 * Stand-in for the liquid-glass shader effect (the blur, refraction and tone mapping of the
 * backdrop behind a shape), which is not rebuilt here. Each glass shape is drawn as one tinted
 * rounded quad through this pipeline; the style's numbers and the blur radius the Appearance page
 * gives for its layer go to the draw as its "ShapeParams" uniform (see WLRenderSystem).
 */
public final class LiquidGlassEffect {
    public static final RenderPipeline PIPELINE = new RenderPipeline("walksylib:pipeline/liquid_glass_standin");

    private LiquidGlassEffect() {
    }

    /** The blur the shape is drawn with: the style's scaled blur, scaled again by the Appearance percentage for its layer. */
    public static int blurRadius(GlassStyle style) {
        return WalksyLib.getInstance().getAppearancePage().blurRadius(style.scaledBlurRadius(), style.layer());
    }

    /** The shape's vertex colour: the tint colour at the style's opacity. */
    public static int color(GlassStyle style) {
        int alpha = Math.round(255f * Math.max(0f, Math.min(1f, style.opacity())));
        return alpha << 24 | style.tintRgb();
    }
}
