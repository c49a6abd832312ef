/*
 * A drawable text element that pairs a font atlas with a string, pose, colour and optional drop
 * shadow. The factories compute padded bounds covering both text and shadow before building the
 * record. The rendering side then reads kind() and texture() to pick a pipeline and filter, and
 * emit() asks the atlas for the shadow's vertices first and the text's second.
 */
package main.walksy.lib.core.render.font.msdf;

import main.walksy.lib.core.render.element.WLElement;
import main.walksy.lib.core.render.element.WLElementKind;
import main.walksy.lib.core.render.element.WLRect;
import main.walksy.lib.core.render.element.WLVertexSink;
import main.walksy.lib.core.render.gpu.WLTexture;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3x2f;

record BitmapTextElement(
        BitmapFontAtlas atlas, float layoutScale,
        String text, Matrix3x2f pose, float x, float y, int color,
        float shadowX, float shadowY, int shadowColor, boolean snap,
        @Nullable WLRect scissorArea, @Nullable WLRect bounds) implements WLElement {
    private static final int BOUNDS_PAD = 2;
    private static final int NO_SHADOW = 0;

    static BitmapTextElement of(BitmapFontAtlas atlas, float layoutScale, String text, Matrix3x2f pose,
                         float x, float y, int color, boolean snap, @Nullable WLRect scissorArea) {
        // The plain variant is a shadowed element with zero offsets and the no-shadow colour.
        return shadowed(atlas, layoutScale, text, pose, x, y, color, 0f, 0f, NO_SHADOW, snap, scissorArea);
    }

    // Bounds: padded box around text and shadow, transformed by the pose, then clipped to the scissor area.
    static BitmapTextElement shadowed(BitmapFontAtlas atlas, float layoutScale, String text, Matrix3x2f pose,
                               float x, float y, int color, float shadowX, float shadowY, int shadowColor,
                               boolean snap, @Nullable WLRect scissorArea) {
        // Shadow glyphs can reach up/left of the main block, so the paint box spans their union.
        float left = Math.min(x, x + shadowX), top = Math.min(y, y + shadowY);
        // Example: x = 10 and shadowX = -1 give left = 9, so x0 = 9 - 2 = 7.
        int x0 = (int) Math.floor(left) - BOUNDS_PAD, y0 = (int) Math.floor(top) - BOUNDS_PAD;
        int x1 = (int) Math.ceil(Math.max(x, x + shadowX) + atlas.layoutWidth(text, layoutScale)) + BOUNDS_PAD;
        int y1 = (int) Math.ceil(Math.max(y, y + shadowY) + atlas.lineExtent(layoutScale)) + BOUNDS_PAD;
        // Bounds are computed once here and stored, so later changes to pose do not update them.
        WLRect bounds = WLRect.clipped(new WLRect(x0, y0, x1 - x0, y1 - y0).transformMaxBounds(pose), scissorArea);
        return new BitmapTextElement(atlas, layoutScale, text, pose, x, y, color,
                shadowX, shadowY, shadowColor, snap, scissorArea, bounds);
    }

    // Pixel-font atlases use their own element kind.
    @Override
    public WLElementKind kind() {
        return atlas.pixelArt() ? WLElementKind.BITMAP_TEXT_PIXEL : WLElementKind.BITMAP_TEXT;
    }

    @Override
    public WLTexture texture() {
        // Pixel fonts: nearest at whole-number scales, linear between. Other atlases: nearest
        // only when snapped.
        boolean smooth = atlas.pixelArt() ? Math.abs(layoutScale - Math.round(layoutScale)) > 1e-4f : !snap;
        // Example: layoutScale 2.0 gives |2 - 2| = 0, so nearest; 1.5 gives 0.5 > 1e-4, so linear.
        return atlas.filtered(smooth);
    }

    @Override
    public void emit(WLVertexSink sink) {
        // A shadowColor of 0 turns off the shadow pass. The shadow is emitted first, so it comes
        // before the main text in vertex order.
        if (shadowColor != NO_SHADOW)
            atlas.emitVertices(sink, pose, text, x + shadowX, y + shadowY, shadowColor, layoutScale, snap);
        atlas.emitVertices(sink, pose, text, x, y, color, layoutScale, snap);
    }

    @Override
    public @Nullable WLRect scissorArea() {
        return scissorArea;
    }

    @Override
    public @Nullable WLRect bounds() {
        return bounds;
    }
}
