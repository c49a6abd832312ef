package main.walksy.lib.core.toast;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.systems.RenderSystem;

import main.walksy.lib.api.config.option.Option;
import main.walksy.lib.core.TestGame;
import main.walksy.lib.core.WalksyLib;
import main.walksy.lib.core.gui.style.Type;
import main.walksy.lib.core.gui.style.UiStyle;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.WLRenderSystem;
import main.walksy.lib.core.render.glass.LiquidGlassEffect;

import net.minecraft.class_10865;
import net.minecraft.class_310;
import standin.ModrinthServer;
import net.minecraft.class_332;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Toasts stepped frame by frame on the stand-in window (854x480 GUI units at the default UI scale 1:
 * margin 10, gap 8, card padding 12 x 7).
 */
class ToastManagerTest {
    private static final float DT = 1f / 60f;
    private static final float EPS = 0.01f;
    private static final String TEXTURED = "walksylib:pipeline/textured";
    private static final String GLASS = LiquidGlassEffect.PIPELINE.getLocation();

    @TempDir
    Path tmp;
    private WalksyLib lib;
    private ToastManager toasts;
    private WLGraphics2D g;

    @BeforeEach
    void start() {
        this.lib = TestGame.start(this.tmp);
        this.toasts = this.lib.getToastManager();
        this.g = WLGraphics2D.of(new class_332(class_310.method_1551()));
    }

    /** Runs frames as the game does; the device then holds what the last one drew. */
    private void step(float seconds, float dt) {
        for (int i = Math.round(seconds / dt); i > 0; i--) {
            ((class_10865) RenderSystem.getDevice()).clear();
            this.toasts.frame(this.g, dt);
            WLRenderSystem.flushText();
        }
    }

    /** The quads {x, y, w, h} the last frame drew with a pipeline, optionally only those sampling a texture. */
    private static List<float[]> drawn(String pipeline, String texture) {
        List<float[]> quads = new ArrayList<>();
        for (class_10865.Pass pass : ((class_10865) RenderSystem.getDevice()).passes()) {
            for (class_10865.Draw draw : pass.draws) {
                class_10865.Sampler sampler = draw.samplers().get("Sampler0");
                if (!draw.pipeline().getLocation().equals(pipeline) || texture != null
                        && (sampler == null || !sampler.texture().getLabel().contains(texture))) continue;
                ByteBuffer v = draw.vertexData();
                for (int q = 0; q < draw.vertices(); q += 4) {
                    float x = v.getFloat(q * 24), y = v.getFloat(q * 24 + 4);
                    quads.add(new float[]{x, y, v.getFloat((q + 2) * 24) - x, v.getFloat((q + 2) * 24 + 4) - y});
                }
            }
        }
        return quads;
    }

    private void step(float seconds) {
        step(seconds, DT);
    }

    @SuppressWarnings("unchecked")
    private Option<Object> option(String name) {
        return (Option<Object>) this.lib.getAppearancePage().config().options().stream()
                .filter(o -> o.getName().equals(name)).findFirst().orElseThrow();
    }

    /** Custom content that keeps where and how it was last drawn. */
    private static final class Probe implements ToastContent {
        final float w, h;
        float x, y, drawnW, alpha;
        int draws;

        Probe(float w, float h) {
            this.w = w;
            this.h = h;
        }

        public float width(float scale) { return this.w * scale; }

        public float height(float scale) { return this.h * scale; }

        public void extract(WLGraphics2D g, float x, float y, float w, float h, float alpha, float scale, int layer) {
            this.x = x;
            this.y = y;
            this.drawnW = w;
            this.alpha = alpha;
            this.draws++;
        }
    }

    private Probe show(Object id, float seconds, float w, float h) {
        Probe probe = new Probe(w, h);
        this.toasts.submit(WLToast.of("", null).id(id).seconds(seconds).content(probe).info());
        return probe;
    }

    @Test
    void anInfoToastAnimatesInStaysItsSecondsThenLeavesAndIsDropped() {
        this.toasts.submit(WLToast.of("Saved", "Your settings were saved.").info());
        Probe below = show("below", 8f, 100f, 30f);
        assertTrue(this.toasts.hasCards());
        step(0.05f);
        float[] entering = drawn(GLASS, null).get(0);
        step(1f);
        float[] settled = drawn(GLASS, null).get(0);
        assertTrue(entering[1] < settled[1] && entering[2] < settled[2], "it drops in from above, growing");
        assertEquals(854f - 10f, settled[0] + settled[2], EPS);
        assertEquals(10f, settled[1], EPS);
        step(3.7f);
        // An info card is 7+7 padding around a 14 title row, 1 gap and one 12 message row: 41 high.
        assertEquals(10f + 41f + 8f + 7f, below.y, EPS);
        step(2.2f);
        // The info card has left and given up its slot.
        assertEquals(10f + 7f, below.y, EPS);
        step(2f);
        assertFalse(this.toasts.hasCards());
    }

    @Test
    void aToastWithTheSameIdReplacesItsCardInPlaceAndCardsStackWithoutOverlapping() {
        Probe a = show("a", 0f, 100f, 30f);
        Probe b = show("b", 0f, 80f, 50f);
        step(1f);
        assertEquals(17f, a.y, EPS);
        assertTrue(b.y - 7f >= a.y + 30f + 7f, "b's card starts below a's");
        assertEquals(10f + 44f + 8f + 7f, b.y, EPS);
        Probe c = show("a", 0f, 100f, 30f);
        int aDraws = a.draws;
        step(DT);
        assertEquals(aDraws, a.draws);
        assertEquals(17f, c.y, EPS);
        assertEquals(1f, c.alpha, EPS);
        assertEquals(10f + 44f + 8f + 7f, b.y, EPS);
    }

    @Test
    void modernDrawsAGlassCardAndMinecraftTheAdvancementFrame() {
        String frame = "toast/advancement.png";
        this.toasts.submit(WLToast.of("Modern", "glass").info());
        step(1f);
        assertEquals(1, drawn(GLASS, null).size());
        assertEquals(0, drawn(TEXTURED, frame).size());
        option("Style").set(UiStyle.MINECRAFT);
        step(0.1f);
        assertEquals(0, drawn(GLASS, null).size());
        // The frame is a nine-slice around the card.
        assertEquals(9, drawn(TEXTURED, frame).size());
    }

    @Test
    void theMessageWrapsToAtMostThreeLines() {
        this.toasts.submit(WLToast.of("Update", "lorem ipsum dolor ".repeat(40)).info());
        Probe below = show("below", 0f, 100f, 30f);
        step(1f);
        // Three message rows: 7 + 14 + 1 + 3 * 12 + 7 = 65 high.
        assertEquals(10f + 65f + 8f + 7f, below.y, EPS);
    }

    @Test
    void customContentSizesAndDrawsTheCard() {
        Probe probe = show(null, 5f, 100f, 30f);
        step(0.05f);
        assertEquals(0, probe.draws, "the body fades in late in the entry");
        step(0.5f);
        assertTrue(probe.draws > 0);
        step(1f);
        // Right corner: the card's right edge sits a margin from the screen's, its body a padding inside.
        assertEquals(854f - 10f - 12f, probe.x + probe.drawnW, EPS);
        assertEquals(100f, probe.drawnW, EPS);
        assertEquals(17f, probe.y, EPS);
        assertEquals(1f, probe.alpha, EPS);
    }

    @Test
    void showMeOneAndTheStartsUpdateCallbackGoThroughTheManager() throws Exception {
        ((Runnable) option("Show Me One").get()).run();
        assertTrue(this.toasts.hasCards());
        step(5.8f);
        assertFalse(this.toasts.hasCards());

        // The library is 1.0.0 and the stand-in Modrinth has 1.1.0: the start's check submits a toast.
        ModrinthServer modrinth = ModrinthServer.start(Path.of("stubs/modrinth"));
        try {
            ToastManager started = TestGame.start(this.tmp, modrinth.baseUrl()).getToastManager();
            for (int i = 0; i < 200 && !started.hasCards(); i++) Thread.sleep(50);
            assertTrue(started.hasCards());
        } finally {
            modrinth.stop();
        }
    }

    @Test
    void timingRules() {
        // A title wider than the screen stays until it has scrolled through once.
        String title = "A rather long title that keeps on going ".repeat(8);
        assertTrue(Type.HEADLINE.emphasized().width(title, Type.HEADLINE.size()) > 1200f);
        this.toasts.submit(WLToast.of(title, "scrolls").info());
        step(12f, 0.1f);
        assertTrue(this.toasts.hasCards());
        step(60f, 0.1f);
        assertFalse(this.toasts.hasCards());
        // Replaced in place by custom content, it keeps no read time for the title it no longer shows.
        this.toasts.submit(WLToast.of(title, "scrolls").id("t").seconds(2f).info());
        step(1f, 0.1f);
        show("t", 2f, 50f, 20f);
        step(3f, 0.1f);
        assertFalse(this.toasts.hasCards());

        // Zero seconds never times out; replacing restarts the timer.
        show("forever", 0f, 50f, 20f);
        show("x", 5f, 50f, 20f);
        step(4f, 0.1f);
        Probe x = show("x", 5f, 50f, 20f);
        step(4f, 0.1f);
        int shown = x.draws;
        step(DT);
        assertEquals(shown + 1, x.draws);
        assertEquals(1f, x.alpha, EPS);
        step(2f);
        shown = x.draws;
        step(DT);
        assertEquals(shown, x.draws, "gone after its restarted 5 s");

        // A leaving card with the same id comes back in place.
        Probe y = show("y", 1f, 50f, 20f);
        step(1.2f);
        int leavingDraws = y.draws;
        Probe revived = show("y", 0f, 50f, 20f);
        step(30f, 0.1f);
        assertTrue(this.toasts.hasCards());
        assertEquals(leavingDraws, y.draws);
        assertEquals(1f, revived.alpha, EPS);
        assertEquals(17f + 34f + 8f, revived.y, EPS);
    }

    @Test
    void layoutRules() {
        // Bottom corners stack upward from the bottom edge.
        option("Corner").set(ToastCorner.BOTTOM_LEFT);
        Probe first = show("first", 1f, 100f, 30f);
        Probe second = show("second", 0f, 80f, 50f);
        step(0.9f);
        assertEquals(22f, first.x, EPS);
        assertEquals(480f - 10f - 44f + 7f, first.y, EPS);
        assertEquals(480f - 10f - 44f - 8f - 64f + 7f, second.y, EPS);
        // The first one leaves: while it still fades out, the second already glides down into its slot.
        float from = second.y;
        boolean early = false;
        for (int i = 0; i < 150; i++) {
            step(DT);
            early |= drawn(GLASS, null).size() == 2 && second.y > from + 1f;
        }
        assertTrue(early);
        assertEquals(480f - 10f - 64f + 7f, second.y, EPS);

        // The UI scale scales the margin, the padding and the content.
        option("Corner").set(ToastCorner.TOP_RIGHT);
        option("UI Scale").set(150);
        Probe big = show("big", 0f, 100f, 30f);
        step(2f);
        assertEquals(150f, big.drawnW, EPS);
        assertEquals(854f - 15f - 18f, big.x + big.drawnW, EPS);
    }
}
