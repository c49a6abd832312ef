/*
 * Holds a font's glyph quads, atlas UVs and kerning, and lays text out from them. There are two
 * factories: pixel() maps a pre-drawn 16-column cell grid, while create() rasterises each charset
 * character with stb_truetype, picks the smallest doubling square the shelf packer accepts, copies
 * the bitmaps in with gutters, wraps the image in a class_1043 under a generated id and gathers
 * nonzero kerning pairs. Both pass their maps to the constructor, which copies codes below 128
 * into flat arrays that glyph() and kerning() check first. Layout methods move a pen in physical
 * pixels, add kerning between consecutive found glyphs and turn quad corners into logical units,
 * while widthPx() repeats the same pen walk to measure text.
 */
package main.walksy.lib.core.render.font.msdf;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import main.walksy.lib.core.render.ContentStretch;
import main.walksy.lib.core.render.DevicePixels;
import main.walksy.lib.core.render.OverlayBounds;
import main.walksy.lib.core.render.WLRenderSystem;
import main.walksy.lib.core.render.element.WLVertexSink;
import main.walksy.lib.core.render.gpu.WLFilter;
import main.walksy.lib.core.render.gpu.WLTexture;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1044;
import net.minecraft.class_2960;
import net.minecraft.class_310;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3x2f;
import org.lwjgl.BufferUtils;
import org.lwjgl.stb.STBTTFontinfo;
import org.lwjgl.stb.STBTruetype;

/** Glyph atlas and metrics of a bitmap font. Glyphs: metric rect + atlas UV rect. */
final class BitmapFontAtlas {
    // Empty border around each packed glyph so sampling does not pick up neighbouring glyphs.
    private static final int GLYPH_GUTTER = 2;
    /**
     * create() doubles the atlas side from this minimum (256, 512, 1024, 2048, 4096) until fits()
     * succeeds or the maximum is reached.
     */
    private static final int MIN_ATLAS_SIZE = 256;
    private static final int MAX_ATLAS_SIZE = 4096;

    private final class_1044 texture;
    /**
     * Keyed by UTF-16 char code; a code with no entry is a missing glyph, and layout skips it
     * without advancing the pen.
     */
    private final Map<Integer, Glyph> glyphs;
    /**
     * First code, then second code, then the pen offset in physical pixels; only nonzero pairs are
     * stored.
     */
    private final Map<Integer, Map<Integer, Float>> kernings;

    // Dense ASCII views of the glyph and kerning maps.
    private static final int ASCII = 128;
    private final Glyph[] asciiGlyphs = new Glyph[ASCII];
    /**
     * Row-major by first code: the pair 'A' (65), 'V' (86) sits at 65 * 128 + 86 = 8406. Pairs
     * with no kerning keep the array's default 0.
     */
    private final float[] asciiKerning = new float[ASCII * ASCII];

    private BitmapFontAtlas(class_1044 texture, Map<Integer, Glyph> glyphs,
                            Map<Integer, Map<Integer, Float>> kernings, float baselinePx, int physicalSize) {
        this.texture = texture;
        this.glyphs = glyphs;
        this.kernings = kernings;
        // Only codes in [0, 128) are copied; the maps stay the fallback for all other codes.
        for (Map.Entry<Integer, Glyph> entry : glyphs.entrySet()) {
            if (entry.getKey() >= 0 && entry.getKey() < ASCII) asciiGlyphs[entry.getKey()] = entry.getValue();
        }
        for (Map.Entry<Integer, Map<Integer, Float>> row : kernings.entrySet()) {
            int first = row.getKey();
            if (first < 0 || first >= ASCII) continue;
            for (Map.Entry<Integer, Float> pair : row.getValue().entrySet()) {
                if (pair.getKey() >= 0 && pair.getKey() < ASCII)
                    asciiKerning[first * ASCII + pair.getKey()] = pair.getValue();
            }
        }
        // Assigned here, after the dense copies; both fields are final and read only by layout and
        // measurement.
        this.baselinePx = baselinePx;
        this.physicalSize = physicalSize;
    }

    // Physical pixel size this atlas was baked at.
    private final int physicalSize;

    // Baseline distance from the line's top, in physical pixels, at the baked scale.
    private final float baselinePx;
    // Set for atlases built by pixel().
    private boolean pixelArt;

    @Nullable
    private WLTexture linearTexture;
    @Nullable
    private WLTexture nearestTexture;

    /**
     * Pixel-font atlas over a 16-column grid of cells spaced {@code stride} apart; a negative
     * cell width marks a missing glyph, zero an empty one.
     */
    static BitmapFontAtlas pixel(class_1044 texture, int textureWidth, int textureHeight,
                                 int[] cellWidths, int cell, int stride, int ascent) {
        Map<Integer, Glyph> glyphs = new HashMap<>();
        // The char code is the index into cellWidths, so codes beyond its length have no glyph.
        for (int code = 0; code < cellWidths.length; code++) {
            int width = cellWidths[code];
            if (width < 0) continue;
            // One pixel of spacing after each cell: a width of 5 advances the pen by 6.
            float advance = width + 1;
            // Zero-width cells are whitespace: they advance the pen but have a zero-size quad, so
            // renderable() is false.
            if (width == 0) {
                glyphs.put(code, new Glyph(advance, 0, 0, 0, 0, 0, 0, 0, 0));
                continue;
            }
            // Quad and UVs cover the drawn cell plus a one-pixel border on each side.
            int frameX = (code % 16) * stride, frameY = (code / 16) * stride;
            // For code 65 with stride 9, frameX = (65 % 16) * 9 = 9 and frameY = (65 / 16) * 9 =
            // 36. The quad starts one pixel left of the pen and ascent + 1 above the baseline.
            glyphs.put(code, new Glyph(advance, -1, -ascent - 1, width + 2, cell + 2,
                    (float) frameX / textureWidth, (float) frameY / textureHeight,
                    (float) (frameX + width + 2) / textureWidth,
                    (float) (frameY + cell + 2) / textureHeight));
        }
        // Pixel fonts have no kerning; the baseline is the ascent and the reported size is one
        // cell plus its border pixel.
        BitmapFontAtlas atlas = new BitmapFontAtlas(texture, glyphs, Map.of(), ascent, cell + 1);
        atlas.pixelArt = true;
        return atlas;
    }

    // True iff every renderable glyph given as [width, height] packs into an atlasSize square
    // atlas, gutters included; mirrors the packing in create.
    private static boolean fits(List<int[]> glyphSizes, int atlasSize) {
        // Shelf packing: a 10x12 glyph takes 14x16 with gutters, and the next glyph starts 15
        // pixels to its right because of the extra 1-pixel gap.
        int curX = 0, curY = 0, rowH = 0;
        for (int[] size : glyphSizes) {
            if (size[0] <= 0 || size[1] <= 0) continue;
            int packedW = size[0] + GLYPH_GUTTER * 2, packedH = size[1] + GLYPH_GUTTER * 2;
            if (curX + packedW > atlasSize) {
                curX = 0;
                // A new shelf starts one pixel below the tallest packed glyph of the finished row.
                curY += rowH + 1;
                rowH = 0;
            }
            // The first glyph that cannot fit below the last shelf fails the whole size, and
            // create() then tries the next doubling.
            if (curY + packedH > atlasSize) {
                return false;
            }
            rowH = Math.max(rowH, packedH);
            curX += packedW + 1;
        }
        return true;
    }

    /** Bakes {@code charset} at physical pixel height {@code size}. */
    static BitmapFontAtlas create(STBTTFontinfo info, String charset, int size) {
        // Scale converts font units into pixels so the font's ascent-to-descent height equals
        // size.
        float scale = STBTruetype.stbtt_ScaleForPixelHeight(info, size);
        IntBuffer ascBuf = BufferUtils.createIntBuffer(1);
        IntBuffer dscBuf = BufferUtils.createIntBuffer(1);
        IntBuffer gapBuf = BufferUtils.createIntBuffer(1);
        STBTruetype.stbtt_GetFontVMetrics(info, ascBuf, dscBuf, gapBuf);
        // The baseline sits at ascent plus line gap below the line's top, in physical pixels.
        float baselinePx = (ascBuf.get(0) + gapBuf.get(0)) * scale;

        IntBuffer wb = BufferUtils.createIntBuffer(1);
        IntBuffer hb = BufferUtils.createIntBuffer(1);
        IntBuffer xb = BufferUtils.createIntBuffer(1);
        IntBuffer yb = BufferUtils.createIntBuffer(1);
        IntBuffer advBuf = BufferUtils.createIntBuffer(1);
        IntBuffer lsbBuf = BufferUtils.createIntBuffer(1);

        record GlyphBitmap(int code, ByteBuffer pixels, int w, int h, int xoff, int yoff, float advance) {}
        Map<Integer, GlyphBitmap> bitmaps = new HashMap<>();
        for (int i = 0; i < charset.length(); i++) {
            // Codes come from charAt, so each UTF-16 unit is baked on its own and surrogate pairs
            // never form one glyph.
            int cp = charset.charAt(i);
            STBTruetype.stbtt_GetCodepointHMetrics(info, cp, advBuf, lsbBuf);
            float advance = advBuf.get(0) * scale;
            ByteBuffer bm = STBTruetype.stbtt_GetCodepointBitmap(info, 0, scale, cp, wb, hb, xb, yb);
            int w = wb.get(0);
            int h = hb.get(0);
            // Empty glyphs such as space keep their advance but get no bitmap or atlas space.
            if (bm == null || w <= 0 || h <= 0) {
                bitmaps.put(cp, new GlyphBitmap(cp, null, 0, 0, 0, 0, advance));
                continue;
            }
            bitmaps.put(cp, new GlyphBitmap(cp, bm, w, h, xb.get(0), yb.get(0), advance));
        }

        // Both the sizes here and the placement loop below walk bitmaps.values() of the same
        // unchanged map, so fits() sees glyphs in the same order create packs them.
        List<int[]> glyphSizes = new ArrayList<>(bitmaps.size());
        for (GlyphBitmap bm : bitmaps.values()) glyphSizes.add(new int[]{bm.w(), bm.h()});
        // If even 4096 does not fit, the loop stops there and the placement below skips every
        // glyph that overflows.
        int atlasSize = MIN_ATLAS_SIZE;
        while (atlasSize < MAX_ATLAS_SIZE && !fits(glyphSizes, atlasSize)) atlasSize *= 2;

        class_1011 img = new class_1011(class_1011.class_1012.field_4997, atlasSize, atlasSize, true);
        // The whole atlasSize square gets 0 before any glyph is copied in, so gutters and unused
        // space stay at that value.
        img.method_4326(0, 0, atlasSize, atlasSize, 0);

        int curX = 0, curY = 0, rowH = 0;
        Map<Integer, Glyph> glyphs = new HashMap<>();
        for (GlyphBitmap bm : bitmaps.values()) {
            if (bm.w() <= 0 || bm.h() <= 0) {
                glyphs.put(bm.code(), new Glyph(bm.advance(), 0, 0, 0, 0, 0, 0, 0, 0));
                continue;
            }
            int packedW = bm.w() + GLYPH_GUTTER * 2, packedH = bm.h() + GLYPH_GUTTER * 2;
            // Same shelf rules as fits(), so any size that fits() accepted places every glyph.
            if (curX + packedW > atlasSize) {
                curX = 0;
                curY += rowH + 1;
                rowH = 0;
            }
            // A skipped glyph is never added to glyphs, so layout treats it as missing rather than
            // blank.
            if (curY + packedH > atlasSize) {
                STBTruetype.stbtt_FreeBitmap(bm.pixels());
                continue; // atlas full; skip glyph
            }
            int glyphX = curX + GLYPH_GUTTER, glyphY = curY + GLYPH_GUTTER;
            AtlasGlyphWriter.writeGrayscaleGlyphWithGutter(img, bm.pixels(), glyphX, glyphY,
                    bm.w(), bm.h(), GLYPH_GUTTER);
            // UVs cover only the glyph, not its gutter: glyphX = 2 in a 256 atlas gives u0 = 2 /
            // 256 ≈ 0.0078.
            float u0 = (float) glyphX / atlasSize;
            float v0 = (float) glyphY / atlasSize;
            float u1 = (float) (glyphX + bm.w()) / atlasSize;
            float v1 = (float) (glyphY + bm.h()) / atlasSize;
            glyphs.put(bm.code(), new Glyph(bm.advance(), bm.xoff(), bm.yoff(), bm.w(), bm.h(), u0, v0, u1, v1));
            // The glyph is copied into the image above, so its stb bitmap is freed here.
            STBTruetype.stbtt_FreeBitmap(bm.pixels());
            rowH = Math.max(rowH, packedH);
            curX += packedW + 1;
        }

        // Kerning for every pair of charset characters, in physical pixels.
        Map<Integer, Map<Integer, Float>> kernings = new HashMap<>();
        for (int a = 0; a < charset.length(); a++) {
            for (int b = 0; b < charset.length(); b++) {
                int ca = charset.charAt(a), cb = charset.charAt(b);
                // One query per ordered pair, so a charset of n characters costs n * n lookups.
                int k = STBTruetype.stbtt_GetCodepointKernAdvance(info, ca, cb);
                if (k == 0) continue;
                kernings.computeIfAbsent(ca, kk -> new HashMap<>()).put(cb, k * scale);
            }
        }

        class_1043 dynTex = new class_1043(img::toString, img);
        // The id holds the size and the identity hash of info, so the same font baked at two sizes
        // gets two ids.
        class_2960 texId = class_2960.method_60655("walksylib", "bitmap_font_atlas/" + size + "x_" + System.identityHashCode(info));
        class_310.method_1551().method_1531().method_4616(texId, dynTex);

        return new BitmapFontAtlas(dynTex, glyphs, kernings, baselinePx, size);
    }

    class_1044 texture() {
        return texture;
    }

    // Number of characters in text that produce a quad.
    int countRenderable(String text) {
        int n = 0;
        for (int i = 0; i < text.length(); i++) {
            // Uses the same lookup as layout, so missing and empty glyphs both count zero,
            // matching the quads buildVerticesRaw writes.
            Glyph g = glyph(text.charAt(i));
            if (g != null && g.renderable()) n++;
        }
        return n;
    }

    boolean pixelArt() {
        return pixelArt;
    }

    /** Physical pixel size this atlas was baked at. */
    int physicalSize() {
        return physicalSize;
    }

    // Writes four vertices per renderable glyph into buf. The pen advances in physical pixels and,
    // with snap, each glyph and the baseline are snapped to the device pixel grid.
    void buildVerticesRaw(ByteBuffer buf, Matrix3x2f pose, String text, float x, float y, int color,
                          @Nullable OverlayBounds bounds, float layoutScale, @Nullable ContentStretch stretch, boolean snap) {
        float sx = DevicePixels.perLogicalX(), sy = DevicePixels.perLogicalY();
        float penXPx = x * sx;
        // Baseline = baked physical baseline scaled by layoutScale, below the physical y.
        float rawBaseY = (y * sy + baselinePx * layoutScale) / sy;
        // Snapping works in logical units, hence the divide and multiply by sy. For example, y =
        // 10, sy = 2, baselinePx = 12 and layoutScale = 0.5 give (20 + 6) / 2 = 13 logical and
        // baseYPx = 26.
        float baseYPx = (snap ? DevicePixels.snapY(rawBaseY, pose) : rawBaseY) * sy;
        int prev = -1;
        for (int i = 0; i < text.length(); i++) {
            int ch = text.charAt(i);
            Glyph g = glyph(ch);
            // A missing glyph neither moves the pen nor becomes prev, so kerning is looked up
            // between the characters on either side of it.
            if (g == null) continue;
            // Kerning is applied before drawing the current glyph and is zero for the first glyph,
            // where prev is -1.
            penXPx += kerning(prev, ch) * layoutScale;
            if (g.renderable()) {
                // Only the glyph origin is snapped; penXPx keeps its unsnapped value so rounding
                // does not build up along the line.
                float glyphXPx = snap ? DevicePixels.snapX(penXPx / sx, pose) * sx : penXPx;
                g.emitRaw(buf, pose, glyphXPx, baseYPx, sx, sy, color, bounds, layoutScale, stretch);
            }
            // Empty glyphs still advance the pen and become prev.
            penXPx += g.advance() * layoutScale;
            prev = ch;
        }
    }

    /**
     * Same layout as {@link #buildVerticesRaw}, but corners go through {@code sink.posed}.
     */
    void emitVertices(WLVertexSink sink, Matrix3x2f pose, String text, float x, float y, int color,
                                  float layoutScale, boolean snap) {
        float sx = DevicePixels.perLogicalX(), sy = DevicePixels.perLogicalY();
        float penXPx = x * sx;
        // Same baseline, kerning and snap rules as buildVerticesRaw; only the vertex output
        // differs.
        float rawBaseY = (y * sy + baselinePx * layoutScale) / sy;
        float baseYPx = (snap ? DevicePixels.snapY(rawBaseY, pose) : rawBaseY) * sy;
        int prev = -1;
        for (int i = 0; i < text.length(); i++) {
            int ch = text.charAt(i);
            Glyph g = glyph(ch);
            if (g == null) continue;
            penXPx += kerning(prev, ch) * layoutScale;
            if (g.renderable()) {
                float glyphXPx = snap ? DevicePixels.snapX(penXPx / sx, pose) * sx : penXPx;
                g.emitSink(sink, pose, glyphXPx, baseYPx, sx, sy, color, layoutScale);
            }
            penXPx += g.advance() * layoutScale;
            prev = ch;
        }
    }

    // Atlas texture with linear or nearest filtering; each view is created on first use.
    WLTexture filtered(boolean linear) {
        // The two filtered views are cached separately, so switching between linear and nearest
        // does not create new views after first use.
        if (linear) {
            if (linearTexture == null) {
                linearTexture = WLRenderSystem.withFilter(WLRenderSystem.texture(texture), WLFilter.LINEAR);
            }
            return linearTexture;
        }

        if (nearestTexture == null) {
            nearestTexture = WLRenderSystem.withFilter(WLRenderSystem.texture(texture), WLFilter.NEAREST);
        }
        return nearestTexture;
    }

    // Vertical extent of a line in layout units, used for element bounds.
    float lineExtent(float layoutScale) {
        // Size 16, baseline 12, scale 1 and sy 2 give (24 + 12) / 2 = 18 layout units.
        return (physicalSize * 1.5f + baselinePx) * layoutScale / DevicePixels.perLogicalY();
    }

    // Width of text in layout units at layoutScale.
    float layoutWidth(String text, float layoutScale) {
        return widthPx(text) * layoutScale / DevicePixels.perLogicalX();
    }

    @Nullable
    private Glyph glyph(int ch) {
        // Char codes are never negative, so the array index is in range whenever ch < 128.
        return ch < ASCII ? asciiGlyphs[ch] : glyphs.get(ch);
    }

    private float kerning(int prev, int ch) {
        // prev = -1 means no earlier glyph in the line.
        if (prev < 0) return 0f;
        if (prev < ASCII && ch < ASCII) return asciiKerning[prev * ASCII + ch];
        var kern = kernings.get(prev);
        return kern == null ? 0f : kern.getOrDefault(ch, 0f);
    }

    // Width of text in logical units.
    float width(String text) {
        return widthPx(text) / DevicePixels.perLogicalX();
    }

    // Unscaled width in physical pixels, kerning included.
    private float widthPx(String text) {
        float w = 0f;
        int prev = -1;
        for (int i = 0; i < text.length(); i++) {
            int ch = text.charAt(i);
            Glyph g = glyph(ch);
            if (g == null) continue;
            // Measures the same kerning and advances as layout, but at layoutScale 1 and with no
            // snapping.
            w += kerning(prev, ch);
            w += g.advance();
            prev = ch;
        }
        return w;
    }

    @Override
    public String toString() {
        return "BitmapFontAtlas{" + physicalSize + "px}";
    }

    private record Glyph(float advance, int xoff, int yoff, int w, int h, float u0, float v0, float u1, float v1) {
        /**
         * Whitespace and pixel-font empty cells have zero size and produce no vertices.
         */
        boolean renderable() {
            return w > 0 && h > 0;
        }

        // Same corner order, UVs and color as emitRaw, written through a vertex sink.
        void emitSink(WLVertexSink sink, Matrix3x2f pose, float xPx, float baselineYPx,
                      float sx, float sy, int color, float layoutScale) {
            // For xPx = 20, xoff = 1, layoutScale = 2 and sx = 2, px0 = (20 + 2) / 2 = 11 logical
            // units.
            float px0 = (xPx + xoff * layoutScale) / sx, py0 = (baselineYPx + yoff * layoutScale) / sy;
            float px1 = (xPx + (xoff + w) * layoutScale) / sx, py1 = (baselineYPx + (yoff + h) * layoutScale) / sy;
            sink.posed(pose, px0, py0).uv(u0, v0).color(color);
            sink.posed(pose, px0, py1).uv(u0, v1).color(color);
            sink.posed(pose, px1, py1).uv(u1, v1).color(color);
            sink.posed(pose, px1, py0).uv(u1, v0).color(color);
        }

        // xPx/baselineYPx arrive in physical pixels; the glyph's bearings are scaled by
        // layoutScale and the corners converted to logical units.
        void emitRaw(ByteBuffer buf, Matrix3x2f pose, float xPx, float baselineYPx,
                     float sx, float sy, int color, @Nullable OverlayBounds b, float layoutScale,
                     @Nullable ContentStretch stretch) {
            float px0 = (xPx + xoff * layoutScale) / sx, py0 = (baselineYPx + yoff * layoutScale) / sy;
            float px1 = (xPx + (xoff + w) * layoutScale) / sx, py1 = (baselineYPx + (yoff + h) * layoutScale) / sy;
            // Corners go in the order (x0,y0), (x0,y1), (x1,y1), (x1,y0), which emitSink repeats.
            MsdfGlyph.writeVertex(buf, pose, px0, py0, u0, v0, color, b, stretch);
            MsdfGlyph.writeVertex(buf, pose, px0, py1, u0, v1, color, b, stretch);
            MsdfGlyph.writeVertex(buf, pose, px1, py1, u1, v1, color, b, stretch);
            MsdfGlyph.writeVertex(buf, pose, px1, py0, u1, v0, color, b, stretch);
        }
    }
}
