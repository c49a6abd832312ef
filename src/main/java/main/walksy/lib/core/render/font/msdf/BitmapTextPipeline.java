package main.walksy.lib.core.render.font.msdf;

import com.mojang.blaze3d.pipeline.RenderPipeline;

/** The render pipelines bitmap text draws with: vector atlases, pixel-font atlases, and text under a content stretch. */
public final class BitmapTextPipeline {
    private static final RenderPipeline TEXT = new RenderPipeline("walksylib:pipeline/bitmap_text");
    private static final RenderPipeline PIXEL = new RenderPipeline("walksylib:pipeline/bitmap_text_pixel");
    private static final RenderPipeline STRETCHED = new RenderPipeline("walksylib:pipeline/bitmap_text_stretched");

    private BitmapTextPipeline() {
    }

    public static RenderPipeline get() {
        return TEXT;
    }

    public static RenderPipeline pixel() {
        return PIXEL;
    }

    public static RenderPipeline stretched() {
        return STRETCHED;
    }
}
