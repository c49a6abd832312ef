package main.walksy.lib.core.render.font.msdf;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import main.walksy.lib.core.gui.style.UiStyle;
import main.walksy.lib.core.render.DevicePixels;
import main.walksy.lib.core.render.WLGraphics2D;

import net.minecraft.class_2960;
import net.minecraft.class_310;

import org.lwjgl.BufferUtils;
import org.lwjgl.stb.STBTTFontinfo;
import org.lwjgl.stb.STBTruetype;

/**
 * A UI font at any size in GUI units. Each size is baked once, lazily, into a bitmap atlas at the
 * physical pixel height it covers on screen (px x framebuffer pixels per GUI unit). In the
 * Minecraft style every font lays out and draws with the game's pixel font instead.
 */
public final class MsdfFont {
    // Printable ASCII plus the punctuation UI text uses (ellipsis, bullet, dashes, quotes, nbsp, middle dot, times).
    private static final String CHARSET;
    static {
        StringBuilder chars = new StringBuilder();
        for (char c = 32; c < 127; c++) chars.append(c);
        CHARSET = chars.append("\u2026\u2022\u2013\u2014\u2018\u2019\u201C\u201D\u00A0\u00B7\u00D7").toString();
    }

    // The game's ASCII pixel font: a 128x128 sheet of 16x16 cells, 8 pixels each, baseline 7 below the cell top.
    private static final class_2960 PIXEL_FONT = class_2960.method_60656("textures/font/ascii.png");
    private static final int PIXEL_SHEET = 128, PIXEL_CELL = 8, PIXEL_ASCENT = 7;
    private static BitmapFontAtlas pixelAtlas;

    private final String resource;
    // Kept referenced: stb reads the font data in place for as long as info is used.
    private ByteBuffer data;
    private STBTTFontinfo info;
    // Baseline below the line top, as a fraction of the pixel height (ascent plus line gap over ascent minus descent).
    private float baselineRatio;
    private final Map<Integer, BitmapFontAtlas> atlases = new HashMap<>();

    /** A font file under {@code /assets/walksylib/fonts/}. */
    public MsdfFont(String resource) {
        this.resource = resource;
    }

    /** Width of {@code text} at {@code px} GUI units, kerning included. */
    public float width(String text, float px) {
        if (text.isEmpty() || px <= 0f) return 0f;
        BitmapFontAtlas atlas = atlas(px);
        return atlas.layoutWidth(text, layoutScale(atlas, px));
    }

    /** {@code text} when it fits {@code maxWidth}, else its longest prefix that fits with "..." after it. */
    public String truncate(String text, float px, float maxWidth) {
        if (width(text, px) <= maxWidth) return text;
        int end = text.length();
        while (end > 0 && width(text.substring(0, end) + "...", px) > maxWidth) end--;
        return text.substring(0, end) + "...";
    }

    /** The line top that puts the baseline at {@code baseline} for text of size {@code px}. */
    public float topForBaseline(float baseline, float px) {
        if (UiStyle.minecraft()) return baseline - px * PIXEL_ASCENT / (PIXEL_CELL + 1f);
        load();
        return baseline - px * baselineRatio;
    }

    /** Queues {@code text} with its line top at (x, top), under the graphics' pose and scissor. */
    public void extract(WLGraphics2D g, String text, float x, float top, float px, int argb) {
        if (text.isEmpty() || px <= 0f) return;
        BitmapFontAtlas atlas = atlas(px);
        // The pose is copied: the queue replays the item after the caller has moved on.
        BitmapTextRenderQueue.enqueue(g, atlas, layoutScale(atlas, px), text, new org.joml.Matrix3x2f(g.pose()),
                x, top, argb, g.scissor());
    }

    // Scale from the atlas's baked pixels to px on screen: 1 for an exact bake, e.g. 2 for the 9-pixel
    // game font at px 9 and 2 framebuffer pixels per GUI unit.
    private static float layoutScale(BitmapFontAtlas atlas, float px) {
        return px * DevicePixels.perLogicalY() / atlas.physicalSize();
    }

    private BitmapFontAtlas atlas(float px) {
        if (UiStyle.minecraft()) return pixelAtlas();
        load();
        int size = Math.max(1, Math.round(px * DevicePixels.perLogicalY()));
        return atlases.computeIfAbsent(size, s -> BitmapFontAtlas.create(info, CHARSET, s));
    }

    private void load() {
        if (info != null) return;
        try (InputStream in = MsdfFont.class.getResourceAsStream("/assets/walksylib/fonts/" + resource)) {
            if (in == null) throw new IllegalStateException("font " + resource + " is missing from the resources");
            byte[] bytes = in.readAllBytes();
            data = BufferUtils.createByteBuffer(bytes.length).put(bytes).flip();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        STBTTFontinfo font = STBTTFontinfo.create();
        if (!STBTruetype.stbtt_InitFont(font, data)) throw new IllegalStateException("font " + resource + " cannot be read");
        IntBuffer asc = BufferUtils.createIntBuffer(1), desc = BufferUtils.createIntBuffer(1), gap = BufferUtils.createIntBuffer(1);
        STBTruetype.stbtt_GetFontVMetrics(font, asc, desc, gap);
        baselineRatio = (asc.get(0) + gap.get(0)) / (float) (asc.get(0) - desc.get(0));
        info = font;
    }

    // The game's font texture with a fixed table of cell widths (the widths the sheet's glyphs are drawn at).
    private static BitmapFontAtlas pixelAtlas() {
        if (pixelAtlas != null) return pixelAtlas;
        int[] widths = new int[128];
        Arrays.fill(widths, -1);
        Arrays.fill(widths, 33, 127, 5);
        String[] narrow = {" 3", "!1", "\"3", "'1", "(3", ")3", "*3", ",1", ".1", ":1", ";1", "<4", ">4", "@6",
                "I3", "[3", "]3", "`2", "f4", "i1", "k4", "l2", "t3", "{3", "|1", "}3", "~6"};
        for (String n : narrow) widths[n.charAt(0)] = n.charAt(1) - '0';
        pixelAtlas = BitmapFontAtlas.pixel(class_310.method_1551().method_1531().method_4619(PIXEL_FONT),
                PIXEL_SHEET, PIXEL_SHEET, widths, PIXEL_CELL, PIXEL_CELL, PIXEL_ASCENT);
        return pixelAtlas;
    }
}
