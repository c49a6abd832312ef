package main.walksy.lib.core.render.font.msdf;

import java.nio.ByteBuffer;

import net.minecraft.class_1011;

/** Copies baked glyph bitmaps into a font atlas image. */
final class AtlasGlyphWriter {
    // White with no alpha: what the gutter holds, so linear sampling at a glyph's edge blends
    // towards transparent white rather than towards a dark fringe.
    private static final int CLEAR = 0x00FFFFFF;

    private AtlasGlyphWriter() {
    }

    /**
     * Writes the {@code w}x{@code h} 8-bit coverage bitmap at (x, y) as white with the coverage as
     * alpha, and clears the {@code gutter}-pixel ring around it so sampling never reaches a
     * neighbouring glyph.
     */
    static void writeGrayscaleGlyphWithGutter(class_1011 img, ByteBuffer coverage, int x, int y, int w, int h, int gutter) {
        for (int row = -gutter; row < h + gutter; row++) {
            for (int col = -gutter; col < w + gutter; col++) {
                boolean inside = row >= 0 && row < h && col >= 0 && col < w;
                int alpha = inside ? coverage.get(row * w + col) & 0xFF : 0;
                img.method_61941(x + col, y + row, inside ? alpha << 24 | 0xFFFFFF : CLEAR);
            }
        }
    }
}
