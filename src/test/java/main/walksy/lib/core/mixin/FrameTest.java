/*
 * Runs one game frame with the library's mixins applied and checks which render passes it
 * produces. The JUnit method swaps the thread's context loader for a MixinLoader, loads Frame by
 * name through it, and restores the old loader afterwards. Frame starts the game and queues a
 * toast. It then renders the HUD and GUI and checks that only bitmap text is flushed there. A
 * later present call yields the glass layer, top layer and text passes, plus a framebuffer blit.
 */
package main.walksy.lib.core.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.blaze3d.opengl.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.file.Path;
import java.util.List;

import main.walksy.lib.core.TestGame;
import main.walksy.lib.core.WalksyLib;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.font.Fonts;
import main.walksy.lib.core.toast.WLToast;

import net.minecraft.class_10219;
import net.minecraft.class_10865;
import net.minecraft.class_11228;
import net.minecraft.class_310;
import net.minecraft.class_332;
import standin.MixinLoader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Drives one frame through the merged mixins as standin.Example does: HUD, GUI render, present with a toast up. */
class FrameTest {
    @TempDir
    Path tmp;

    @Test
    void guiRenderFlushesTextAndPresentCompositesTheTopLayer() throws Exception {
        Thread thread = Thread.currentThread();
        ClassLoader old = thread.getContextClassLoader(), loader = new MixinLoader(old, "walksylib.mixins.json");
        thread.setContextClassLoader(loader);
        try {
            // Invoked reflectively with a null receiver because run is static; an assertion that
            // fails inside reaches JUnit wrapped in an InvocationTargetException.
            loader.loadClass(Frame.class.getName()).getMethod("run", Path.class).invoke(null, tmp);
        } finally {
            // Restored in finally so a failing frame never leaves later tests on the mixin loader;
            // settle runs after it whatever the outcome.
            thread.setContextClassLoader(old);
            TestGame.settle();
        }
    }

    /** Run inside the MixinLoader, where the game classes are merged. */
    public static final class Frame {
        public static void run(Path tmp) throws InterruptedException {
            TestGame.start(tmp); // WalksyLib's client entrypoint, the only one
            class_11228 gui = new class_11228();
            gui.method_71291(); // an earlier frame starts the toasts' clock
            WalksyLib.getInstance().getToastManager().submit(WLToast.of("Hello", "world").info());
            // Lets time pass between the clock-starting frame and the measured one, so the toast
            // has moved on when it is drawn.
            Thread.sleep(100);

            class_310 client = class_310.method_1551();
            class_10865 device = (class_10865) RenderSystem.getDevice();
            class_332 context = new class_332(client);
            client.field_1705.method_1753(context, 1f);
            Fonts.SFPRO_DISPLAY.extract(WLGraphics2D.of(context), "Hi", 0, 0, 13, -1);
            gui.add("a vanilla element");
            gui.method_71291();
            // The GUI render flushes only the queued bitmap text; the glass and top layers are not
            // drawn at this point.
            assertEquals(List.of("walksylib bitmap text"), device.passes().stream().map(p -> p.label).toList());

            // Cleared so the next assertion sees only the passes that the present call issues.
            device.clear();
            client.method_22683().method_15998(new class_10219());
            assertEquals(List.of("walksylib liquid glass layer", "walksylib top layer", "walksylib bitmap text"),
                    device.passes().stream().map(p -> p.label).toList());
            // The fourth recorded GL call copies the full 1708x960 source rectangle to a
            // destination rectangle of the same size.
            assertEquals("_glBlitFrameBuffer(0, 0, 1708, 960, 0, 0, 1708, 960, 16384, 9728)", GlStateManager.CALLS.get(3));
        }
    }
}
