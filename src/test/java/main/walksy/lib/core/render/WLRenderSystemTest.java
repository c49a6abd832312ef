/*
 * Checks how WLRenderSystem turns queued GUI drawing into device passes, reading each pass's
 * label, pipeline, uniforms and raw vertex bytes from the class_10865 device. Each test starts the
 * game, then flushes text and takes and renders any deferred top layer before clearing the device,
 * so leftovers from earlier tests do not appear. The tests cover glass drawn with the appearance
 * blur, and the deferred top layer that toasts draw into along with the frame counter that keys
 * it. They also cover the fresh glass layer each frame and HUD text held in its context until
 * flushHud.
 */
package main.walksy.lib.core.render;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;

import main.walksy.lib.api.config.option.Option;
import main.walksy.lib.core.TestGame;
import main.walksy.lib.core.WalksyLib;
import main.walksy.lib.core.render.font.Fonts;
import main.walksy.lib.core.render.font.msdf.BitmapTextRenderQueue;
import main.walksy.lib.core.render.glass.LiquidGlassComposite;
import main.walksy.lib.core.render.glass.api.GlassStyle;
import main.walksy.lib.core.toast.WLToast;

import net.minecraft.class_10865;
import net.minecraft.class_310;
import net.minecraft.class_332;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Drawing on the stand-in window: 1708x960 framebuffer pixels, GUI scale 2. */
class WLRenderSystemTest {
    @TempDir
    Path tmp;
    private WalksyLib lib;
    private class_10865 device;
    private WLGraphics2D g;

    @BeforeEach
    void start() {
        lib = TestGame.start(tmp);
        device = (class_10865) RenderSystem.getDevice();
        // Drains anything earlier tests left queued, in frame order, before the device record is
        // cleared.
        WLRenderSystem.flushText();
        WLRenderSystem.takeDeferredTop();
        WLRenderSystem.renderGlassTop();
        device.clear();
        g = WLGraphics2D.of(new class_332(class_310.method_1551()));
    }

    @SuppressWarnings("unchecked")
    private void set(String name, Class<?> type, Object value) {
        lib.getAppearancePage().config().options().stream()
                .filter(o -> o.getName().equals(name) && o.getType() == type).findFirst()
                .map(o -> (Option<Object>) o).orElseThrow().set(value);
    }

    /**
     * Reads n floats, four bytes each, in the platform's byte order in which uniforms are written.
     */
    private static float[] floats(byte[] bytes, int n) {
        float[] out = new float[n];
        ByteBuffer b = ByteBuffer.wrap(bytes).order(ByteOrder.nativeOrder());
        for (int i = 0; i < n; i++) out[i] = b.getFloat(i * 4);
        return out;
    }

    @Test
    void glassDrawsThroughTheStandInWithTheAppearanceBlur() {
        set("Controls", Integer.class, 150);
        GlassStyle style = GlassStyle.ofLayer(12).blurRadius(4).tint(0x336699, 0.5f).opacity(0.5f);
        g.glass().dimensions(10, 20, 100, 40).cornerRadius(8).style(style).extract();
        // The glass shape reaches the device on this flush, as the one draw of the walksylib gui
        // pass.
        WLRenderSystem.flushText();

        class_10865.Pass pass = device.passes().get(0);
        assertEquals("walksylib gui", pass.label);
        assertEquals(1, pass.draws.size());
        class_10865.Draw draw = pass.draws.get(0);
        assertEquals("walksylib:pipeline/liquid_glass_standin", draw.pipeline().getLocation());
        // A quad of four vertices.
        assertEquals(4, draw.vertices());
        // Width, height, corner radius, then the blur: 4 at the Controls' 150% is 6.
        assertArrayEquals(new float[]{100, 40, 8, 6}, floats(draw.uniforms().get("ShapeParams"), 4));
        ByteBuffer v = draw.vertexData();
        // The first vertex holds the box's top-left corner, 10 and 20, as floats at bytes 0 and 4.
        assertEquals(10f, v.getFloat(0));
        assertEquals(20f, v.getFloat(4));
        // The tint's RGB bytes at offsets 20 to 22, then an alpha of 0x80, about half of 255.
        assertArrayEquals(new byte[]{0x33, 0x66, (byte) 0x99, (byte) 0x80}, new byte[]{v.get(20), v.get(21), v.get(22), v.get(23)});

        // Styles are values: re-deriving from a kept one never compounds.
        assertEquals(8, style.scaled(2f).scaled(2f).scaledBlurRadius());
        // The kept style still has radius 4 after the scaled copies are made.
        assertEquals(4, style.scaledBlurRadius());
    }

    @Test
    void toastsDrawIntoTheDeferredTopLayerTakenOnce() {
        WLRenderSystem.finishGuiFrame();
        // With no toasts, finishing a frame defers nothing.
        assertFalse(WLRenderSystem.takeDeferredTop(), "no toasts, nothing deferred");

        lib.getToastManager().submit(WLToast.of("Hello", "world").info());
        // Brings the card in, drawn on a scratch graphics, so the frame below shows it settled.
        for (int i = 0; i < 40; i++) lib.getToastManager().frame(g, 0.05f);
        // Text from the scratch frames is flushed and the record cleared, so the passes below come
        // only from the measured frame.
        WLRenderSystem.flushText();
        device.clear();

        long id = WLRenderSystem.frameId();
        WLRenderSystem.finishGuiFrame();
        assertEquals(id + 1, WLRenderSystem.frameId());
        // The top layer is handed out once per frame; a second take in the same frame returns
        // false.
        assertTrue(WLRenderSystem.takeDeferredTop());
        assertFalse(WLRenderSystem.takeDeferredTop());
        WLRenderSystem.renderGlassTop();

        List<String> labels = device.passes().stream().map(p -> p.label).toList();
        assertEquals(List.of("walksylib liquid glass layer", "walksylib top layer", "walksylib bitmap text"), labels);
        assertEquals("walksylib:pipeline/liquid_glass_standin", device.passes().get(0).draws.get(0).pipeline().getLocation());
        // The layer area is keyed by frame id: the current frame has one, the previous frame none.
        int[] area = LiquidGlassComposite.layerArea(WLRenderSystem.frameId());
        assertNotNull(area);
        assertNull(LiquidGlassComposite.layerArea(id));
        // The layer is composited over exactly that area: 1708 wide, the card near the top right.
        class_10865.Draw composite = device.passes().get(1).draws.get(0);
        assertEquals("walksylib:pipeline/premultiplied", composite.pipeline().getLocation());
        assertEquals("walksylib liquid glass layer", composite.samplers().get("Sampler0").texture().getLabel());
        // The quad's x is the layer's framebuffer x divided by the GUI scale of 2.
        assertEquals(area[0] / 2f, composite.vertexData().getFloat(0));
        // area[0] past 854 is beyond half the 1708 width; area[1] past 480 is beyond half the 960
        // height.
        assertTrue(area[0] > 854 && area[1] > 480, java.util.Arrays.toString(area));
        // Title and message: 5 + 5 glyphs.
        assertEquals(40, device.passes().get(2).draws.stream().mapToInt(d -> d.vertices()).sum());

        // VulkanMod's frame-end hook takes the layer the same way, and is remembered as seen.
        WLRenderSystem.finishGuiFrame();
        // The frame-end take is also once per frame.
        assertTrue(WLRenderSystem.takeDeferredTopAtFrameEnd());
        assertFalse(WLRenderSystem.takeDeferredTopAtFrameEnd());
        assertTrue(WLRenderSystem.frameEndHookSeen());
    }

    @Test
    void eachFramesGlassLayerStartsClearAndHoldsOnlyThatFramesGlass() throws Exception {
        WLRenderSystem.finishGuiFrame(); // no toasts: only starts the frame clock
        lib.getToastManager().submit(WLToast.of("Hello", "world").info());
        List<List<Float>> corners = new ArrayList<>();
        for (int frame = 0; frame < 2; frame++) {
            Thread.sleep(100); // the card slides on between the frames
            // Cleared each frame so pass 0 is that frame's glass layer.
            device.clear();
            WLRenderSystem.finishGuiFrame();
            assertTrue(WLRenderSystem.takeDeferredTop());
            WLRenderSystem.renderGlassTop();
            class_10865.Pass layer = device.passes().get(0);
            assertEquals("walksylib liquid glass layer", layer.label);
            // The layer pass clears to 0 first, so no earlier frame's glass remains, and it holds
            // just this frame's single card.
            assertEquals(OptionalInt.of(0), layer.clear);
            assertEquals(1, layer.draws.size());
            ByteBuffer v = layer.draws.get(0).vertexData();
            corners.add(List.of(v.getFloat(0), v.getFloat(4)));
        }
        // The card's corner moved between frames, so each layer was drawn fresh.
        assertNotEquals(corners.get(0), corners.get(1));
    }

    @Test
    void hudTextWaitsInItsContextUntilFlushHud() {
        // The queue length must not grow, since HUD text is kept in the context instead.
        int queued = BitmapTextRenderQueue.queuedCount();
        g.fillRoundedGradient(0, 0, 20, 10, -1, -1, -1, -1, 3);
        WLRenderSystem.beginHud();
        Fonts.SFPRO_DISPLAY.extract(g, "HUD", 0, 0, 13, -1);
        WLRenderSystem.endHud();
        assertEquals(queued, BitmapTextRenderQueue.queuedCount());
        // Nothing reaches the device before flushHud, not even the fill drawn before beginHud.
        assertTrue(device.passes().isEmpty());

        g.context().flushHud();
        List<class_10865.Draw> draws = device.passes().get(0).draws;
        // flushHud draws in one pass, the fill first, then the text, in the order they were made.
        assertEquals("walksylib:pipeline/rounded_fill", draws.get(0).pipeline().getLocation());
        assertEquals("walksylib:pipeline/bitmap_text", draws.get(1).pipeline().getLocation());
        // Three glyphs of four vertices each.
        assertEquals(12, draws.get(1).vertices());
        // Drawn once: a second flush has nothing left.
        g.context().flushHud();
        assertEquals(1, device.passes().size());
    }
}
