package main.walksy.lib.core.render.glass.gui;

import main.walksy.lib.core.render.DevicePixels;
import main.walksy.lib.core.render.WLRenderSystem;
import main.walksy.lib.core.render.element.WLElement;
import main.walksy.lib.core.render.element.WLElementKind;
import main.walksy.lib.core.render.element.WLRect;
import main.walksy.lib.core.render.element.WLVertexSink;
import main.walksy.lib.core.render.glass.LiquidGlassComposite;
import main.walksy.lib.core.render.gpu.WLTexture;

import org.jetbrains.annotations.Nullable;

/**
 * The frame's premultiplied liquid-glass layer, drawn as one quad over the framebuffer area it covers.
 * Emits an empty quad (zeroed positions, UVs and color) when the frame made no glass.
 */
public final class LiquidGlassLayerElement implements WLElement {

    private final WLTexture texture;
    private final WLRect bounds;
    private final long frame;

    public LiquidGlassLayerElement(WLTexture texture, WLRect bounds) {
        this.texture = texture;
        this.bounds = bounds;
        // The frame id is captured at construction, so emit looks up the glass layer of the frame
        // this element was built in, not whatever frame is current when it is emitted.
        this.frame = WLRenderSystem.frameId();
    }

    @Override
    public WLElementKind kind() {
        return WLElementKind.PREMULTIPLIED;
    }

    @Override
    public @Nullable WLTexture texture() {
        return this.texture;
    }

    @Override
    public @Nullable WLRect scissorArea() {
        return null;
    }

    @Override
    public @Nullable WLRect bounds() {
        return this.bounds;
    }

    @Override
    public void emit(WLVertexSink sink) {
        // The area is {x, y, width, height} in framebuffer pixels, or null when that frame
        // produced no glass.
        int[] area = LiquidGlassComposite.layerArea(this.frame);
        if (area == null) {
            // No glass this frame - degenerate quad, sampled but multiplied by zero.
            sink.vertex(0f, 0f).uv(0f, 0f).color(0);
            sink.vertex(0f, 0f).uv(0f, 0f).color(0);
            sink.vertex(0f, 0f).uv(0f, 0f).color(0);
            sink.vertex(0f, 0f).uv(0f, 0f).color(0);
            return;
        }
        // The layer is laid out on the framebuffer grid; map its pixel rect back to GUI units and
        // orientation-aware UVs.
        float pw = WLRenderSystem.targetWidth();
        float ph = WLRenderSystem.targetHeight();
        float sx = DevicePixels.perLogicalX();
        float sy = DevicePixels.perLogicalY();
        float px0 = area[0];
        float py0 = area[1];
        float px1 = area[0] + area[2];
        float py1 = area[1] + area[3];
        float x0 = px0 / sx, x1 = px1 / sx;
        // Framebuffer rows count up from the bottom, so the top edge in GUI units comes from py1.
        // Example: ph=1000, area y=100, h=50, sy=2 gives y0=425 and y1=450.
        float y0 = (ph - py1) / sy, y1 = (ph - py0) / sy;
        float u0 = px0 / pw, u1 = px1 / pw;
        boolean bottomUp = WLRenderSystem.renderTargetsBottomUp();
        // V follows the texture's row order: bottom-up targets use py/ph directly, top-down ones
        // flip it.
        float v0 = bottomUp ? py0 / ph : 1f - py0 / ph;
        float v1 = bottomUp ? py1 / ph : 1f - py1 / ph;
        // The GUI top edge (y0) pairs with v1 and the bottom edge with v0, matching the flip
        // applied to y above.
        sink.vertex(x0, y0).uv(u0, v1).color(0xFFFFFFFF);
        sink.vertex(x0, y1).uv(u0, v0).color(0xFFFFFFFF);
        sink.vertex(x1, y1).uv(u1, v0).color(0xFFFFFFFF);
        sink.vertex(x1, y0).uv(u1, v1).color(0xFFFFFFFF);
    }
}
