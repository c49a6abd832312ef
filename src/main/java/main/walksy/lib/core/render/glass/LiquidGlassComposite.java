package main.walksy.lib.core.render.glass;

import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTexture;

import main.walksy.lib.core.render.WLRenderSystem;
import main.walksy.lib.core.render.gpu.WLTexture;

import org.jetbrains.annotations.Nullable;

/**
 * The top layer's glass: drawn into its own framebuffer-sized layer texture, which a
 * LiquidGlassLayerElement then composites over the frame. Keeps the area the frame's glass covered.
 */
public final class LiquidGlassComposite {
    private static WLTexture layer;
    private static long areaFrame = -1;
    private static int[] area;

    private LiquidGlassComposite() {
    }

    /** The layer texture, sized like the main target (remade when that size changes). */
    public static WLTexture layer() {
        int w = WLRenderSystem.targetWidth(), h = WLRenderSystem.targetHeight();
        if (layer == null || layer.width() != w || layer.height() != h) {
            if (layer != null) layer.view().texture().close();
            GpuDevice device = RenderSystem.getDevice();
            GpuTexture texture = device.createTexture("walksylib liquid glass layer", w, h);
            layer = new WLTexture(device.createTextureView(texture), null);
        }
        return layer;
    }

    /**
     * Adds {x, y, width, height} (framebuffer pixels, y up from the bottom) to what {@code frame}'s
     * glass covered; a new frame starts over.
     */
    public static void cover(long frame, int @Nullable [] rect) {
        if (rect == null) return;
        if (frame != areaFrame || area == null) {
            areaFrame = frame;
            area = rect.clone();
            return;
        }
        int x0 = Math.min(area[0], rect[0]), y0 = Math.min(area[1], rect[1]);
        int x1 = Math.max(area[0] + area[2], rect[0] + rect[2]), y1 = Math.max(area[1] + area[3], rect[1] + rect[3]);
        area = new int[]{x0, y0, x1 - x0, y1 - y0};
    }

    /** The framebuffer rect {x, y, width, height} the glass of {@code frame} covered, or null when it drew none. */
    public static int @Nullable [] layerArea(long frame) {
        return frame == areaFrame && area != null ? area.clone() : null;
    }
}
