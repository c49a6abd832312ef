/*
 * Checks MsdfFont measuring and truncation, and how queued glyphs are grouped into device draws
 * when WLRenderSystem flushes them. Each test starts the game, then drains text, dev text and the
 * glass layer left by earlier tests before clearing the device, so passes are indexed from zero.
 * Grouping is checked by atlas, scissor, stretch and scale. The tests also cover the dev list's
 * separate flush, the pixel pipeline of the Minecraft style, and atlas growth at large sizes.
 */
package main.walksy.lib.core.render.font.msdf;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;

import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.List;

import main.walksy.lib.core.TestGame;
import main.walksy.lib.core.WalksyLib;
import main.walksy.lib.core.gui.style.UiStyle;
import main.walksy.lib.core.render.ContentStretch;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.WLRenderSystem;
import main.walksy.lib.core.render.font.Fonts;

import net.minecraft.class_10865;
import net.minecraft.class_310;
import net.minecraft.class_332;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Text on the stand-in window: 1708x960 framebuffer pixels, GUI scale 2. */
class BitmapTextTest {
    @TempDir
    Path tmp;
    private WalksyLib lib;
    private class_10865 device;
    private WLGraphics2D g;

    @BeforeEach
    void start() {
        lib = TestGame.start(tmp);
        device = (class_10865) RenderSystem.getDevice();
        // Whatever earlier tests left queued is drawn and forgotten.
        WLRenderSystem.flushText();
        WLRenderSystem.flushDev();
        WLRenderSystem.renderGlassTop();
        device.clear();
        g = WLGraphics2D.of(new class_332(class_310.method_1551()));
    }

    @Test
    void fontsMeasureAndFlushOneDrawPerAtlas() {
        MsdfFont regular = Fonts.SFPRO_DISPLAY, bold = Fonts.SFPRO_DISPLAY_BOLD;
        float hello = regular.width("Hello", 13);
        assertTrue(hello > 20f && hello < 40f, "width " + hello);
        // Hello at size 13 measures between 20 and 40 units, and bold is wider.
        assertTrue(bold.width("Hello", 13) > hello);
        // Text that fits is kept, a limit of exactly the width of Hello... gives Hello..., and a
        // limit too small for any character gives just the ellipsis.
        assertEquals("Hello world", regular.truncate("Hello world", 13, 1000));
        assertEquals("Hello...", regular.truncate("Hello world", 13, regular.width("Hello...", 13)));
        assertEquals("...", regular.truncate("Hello", 13, 1));

        regular.extract(g, "Hi there", 10, 10, 13, 0xFFFFFFFF);
        bold.extract(g, "Bold", 10, 30, 13, 0x80FF0000);
        regular.extract(g, "again", 10, 50, 13, 0xFFFFFFFF);
        WLRenderSystem.flushText();

        // All three strings flush in one pass onto the main color target.
        assertEquals(1, device.passes().size());
        class_10865.Pass pass = device.passes().get(0);
        assertEquals("Main / Color", pass.target.getLabel());
        // "Hithere" + "again" share the regular atlas; the space draws nothing.
        assertEquals(List.of(48, 16), pass.draws.stream().map(d -> d.vertices()).toList());
        class_10865.Draw boldDraw = pass.draws.get(1);
        assertEquals("walksylib:pipeline/bitmap_text", boldDraw.pipeline().getLocation());
        assertEquals(FilterMode.NEAREST, boldDraw.samplers().get("Sampler0").filter());
        ByteBuffer v = boldDraw.vertexData();
        // The bold draw's first vertex lies near the text's origin at 10, 30.
        assertTrue(v.getFloat(0) > 9f && v.getFloat(0) < 12f && v.getFloat(4) > 30f && v.getFloat(4) < 45f);
        // For color 0x80FF0000, red 0xFF sits at byte 20 and alpha 0x80 at byte 23.
        assertEquals(0xFF, v.get(20) & 0xFF);
        assertEquals(0x80, v.get(23) & 0xFF);
        // One buffer write of 64 vertices at 24 bytes each, matching the 48 + 16 drawn.
        assertEquals(64 * 24, device.writes("walksylib bitmap text verts").get(0).length());

        // The dev list flushes the same way, on its own buffer.
        int mark = BitmapTextRenderQueue.queuedCount();
        regular.extract(g, "dev", 0, 0, 13, 0xFFFFFFFF);
        // Text queued after the mark becomes dev text, which flushDev draws in its own pass: three
        // glyphs, 12 vertices.
        BitmapTextRenderQueue.markDevSince(mark);
        WLRenderSystem.flushDev();
        assertEquals(12, device.passes().get(1).draws.get(0).vertices());
    }

    @Test
    void groupsSplitByAtlasScissorStretchAndSmoothness() {
        MsdfFont font = Fonts.SFPRO_DISPLAY;
        font.extract(g, "ab", 0, 0, 13, -1);
        g.enableScissor(0, 0, 50, 50);
        font.extract(g, "cd", 0, 0, 13, -1);
        // A scissor disjoint from the one it is inside hides its text.
        g.enableScissor(60, 60, 70, 70);
        // The two scissors do not intersect, so hidden is never drawn.
        font.extract(g, "hidden", 0, 0, 13, -1);
        g.disableScissor();
        g.disableScissor();
        new ContentStretch(0f, 0f, 1.5f, 1f).apply(() -> font.extract(g, "ef", 20, 0, 13, -1));
        g.pose().scale(1.5f);
        // A scaled pose starts its own group on the plain pipeline.
        font.extract(g, "gh", 0, 0, 13, -1);
        g.pose().identity();
        // Back on the first group's key: joins it rather than starting a fifth draw.
        font.extract(g, "ij", 0, 0, 13, -1);
        WLRenderSystem.flushText();

        List<class_10865.Draw> draws = device.passes().get(0).draws;
        // ab and ij share one draw of 16 vertices; cd, ef and gh get 8 each.
        assertEquals(List.of(16, 8, 8, 8), draws.stream().map(d -> d.vertices()).toList());
        assertNull(draws.get(0).scissor());
        // At GUI scale 2 the scissor 0,0,50,50 becomes 100 by 100 pixels, with y counted from the
        // bottom: 960 - 100 = 860.
        assertArrayEquals(new int[]{0, 860, 100, 100}, draws.get(1).scissor());
        assertEquals("walksylib:pipeline/bitmap_text_stretched", draws.get(2).pipeline().getLocation());
        // Stretched and scaled groups sample with LINEAR rather than the NEAREST used for unscaled
        // text.
        assertEquals(FilterMode.LINEAR, draws.get(2).samplers().get("Sampler0").filter());
        assertEquals("walksylib:pipeline/bitmap_text", draws.get(3).pipeline().getLocation());
        assertEquals(FilterMode.LINEAR, draws.get(3).samplers().get("Sampler0").filter());
        // Stretched by 1.5 across from x 0: text at x 20 starts near 30.
        float x = draws.get(2).vertexData().getFloat(0);
        assertTrue(x > 29f && x < 32f, "x " + x);
    }

    @Test
    void minecraftStyleDrawsTheGamePixelFont() {
        // Switching Style to MINECRAFT makes the same font object measure and draw with the game
        // font.
        lib.getAppearancePage().config().options().stream().filter(o -> o.getName().equals("Style")).findFirst()
                .map(o -> (main.walksy.lib.api.config.option.Option<Object>) o).orElseThrow().set(UiStyle.MINECRAFT);
        // The game font: "il" is 1 + 2 pixels wide plus a pixel after each, at 9 px a line: 5 GUI units.
        assertEquals(5f, Fonts.SFPRO_DISPLAY.width("il", 9), 1e-4f);
        Fonts.SFPRO_DISPLAY.extract(g, "Hi", 0, 0, 9, -1);
        WLRenderSystem.flushText();
        class_10865.Draw draw = device.passes().get(0).draws.get(0);
        assertEquals("walksylib:pipeline/bitmap_text_pixel", draw.pipeline().getLocation());
        // The pixel font keeps nearest filtering.
        assertEquals(FilterMode.NEAREST, draw.samplers().get("Sampler0").filter());
    }

    @Test
    void atlasesGrowToFitTheirGlyphs() {
        // Sizes no other test bakes: 13 physical pixels fit the smallest atlas, 150 do not.
        int before = device.textures().size();
        // Measuring bakes the glyph: 6.5 at GUI scale 2 is 13 pixels, and the new texture appended
        // after the earlier ones is 256 wide.
        Fonts.SFPRO_DISPLAY_MEDIUM.width("x", 6.5f);
        assertEquals(256, device.textures().get(before).getWidth(0));
        // 75 is 150 pixels, and the next new texture is at least 1024 wide.
        Fonts.SFPRO_DISPLAY_MEDIUM.width("x", 75f);
        assertTrue(device.textures().get(before + 1).getWidth(0) >= 1024);
    }
}
