package main.walksy.lib.core.render;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTexture;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;
import java.util.function.Supplier;

import main.walksy.lib.core.WalksyLib;
import main.walksy.lib.core.render.element.WLElement;
import main.walksy.lib.core.render.element.WLElementKind;
import main.walksy.lib.core.render.element.WLRect;
import main.walksy.lib.core.render.element.WLVertexSink;
import main.walksy.lib.core.render.font.msdf.BitmapTextPipeline;
import main.walksy.lib.core.render.font.msdf.BitmapTextRenderQueue;
import main.walksy.lib.core.render.glass.LiquidGlassComposite;
import main.walksy.lib.core.render.glass.LiquidGlassEffect;
import main.walksy.lib.core.render.glass.api.GlassStyle;
import main.walksy.lib.core.render.glass.gui.LiquidGlassLayerElement;
import main.walksy.lib.core.render.gpu.WLFilter;
import main.walksy.lib.core.render.gpu.WLMapping;
import main.walksy.lib.core.render.gpu.WLPass;
import main.walksy.lib.core.render.gpu.WLTexture;
import main.walksy.lib.core.render.gpu.WLTransform;
import main.walksy.lib.core.render.gpu.WLUniformBuffer;
import main.walksy.lib.core.render.gpu.WLVertexBuffer;
import main.walksy.lib.core.toast.ToastManager;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1044;
import net.minecraft.class_276;
import net.minecraft.class_310;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3x2fStack;
import org.joml.Matrix4f;

/**
 * The library's frame state and GPU glue: the frame id, the HUD pass, the render targets, the
 * element batches of the GUI and of the deferred top layer, and the frame hooks the mixins call.
 */
public final class WLRenderSystem {
    private static final int VERTEX_BYTES = 24;

    /** Elements drawn by graphics made with WLGraphics2D.of, waiting for the GUI flush. */
    static final List<WLElement> GUI = new ArrayList<>();
    /** Elements of the deferred top layer (the toasts), waiting for renderGlassTop. */
    private static final List<WLElement> TOP = new ArrayList<>();

    private static final WLVertexBuffer GUI_VERTS = vertexBuffer("walksylib gui verts");
    private static final WLVertexBuffer TOP_VERTS = vertexBuffer("walksylib top verts");
    private static final WLVertexBuffer GLASS_VERTS = vertexBuffer("walksylib glass layer verts");

    private static final RenderPipeline FILL = new RenderPipeline("walksylib:pipeline/rounded_fill");
    private static final RenderPipeline TEXTURED = new RenderPipeline("walksylib:pipeline/textured");
    private static final RenderPipeline PREMULTIPLIED = new RenderPipeline("walksylib:pipeline/premultiplied");

    private static long frameId;
    private static long lastFrameNanos;
    private static boolean inHud;
    private static boolean topPending;
    private static boolean frameEndHookSeen;
    private static WLGraphics2D top;
    private static WLTexture mainTarget;
    private static ByteBuffer scratch = ByteBuffer.allocate(1 << 16).order(ByteOrder.nativeOrder());

    // Per-draw "ShapeParams" uniforms for fills and glass, reused from the start each frame.
    private static final List<WLUniformBuffer> SHAPE_PARAMS = new ArrayList<>();
    private static int shapeParamsUsed;
    private static long shapeParamsFrame = -1;

    private WLRenderSystem() {
    }

    // ---- frame state ----

    /** Counts GUI frames; it advances when a frame's GUI finishes, so the top layer drawn after belongs to the new id. */
    public static long frameId() {
        return frameId;
    }

    public static void beginHud() {
        inHud = true;
    }

    public static void endHud() {
        inHud = false;
    }

    public static boolean inHud() {
        return inHud;
    }

    /** HUD text is always batched into its context, and drawn by the context's flushHud. */
    public static boolean hudBatching() {
        return true;
    }

    /** Nothing in the mod animates the pose between frames, so text may always snap. */
    public static boolean inMotion() {
        return false;
    }

    // ---- targets ----

    /** The game's main render target (framebuffer-sized colour texture). */
    public static WLTexture mainTarget() {
        GpuTexture colour = target().method_30277();
        if (mainTarget == null || mainTarget.view().texture() != colour)
            mainTarget = new WLTexture(RenderSystem.getDevice().createTextureView(colour), null);
        return mainTarget;
    }

    public static int targetWidth() {
        return target().field_1482;
    }

    public static int targetHeight() {
        return target().field_1481;
    }

    /** OpenGL targets keep their rows bottom-up; under VulkanMod they run top-down. */
    public static boolean renderTargetsBottomUp() {
        return !vulkanMod();
    }

    private static class_276 target() {
        return class_310.method_1551().method_1522();
    }

    // ---- GPU glue ----

    public static WLVertexBuffer vertexBuffer(String label) {
        return new WLVertexBuffer(label);
    }

    public static WLPass pass(Supplier<String> label, WLTexture target) {
        return new WLPass(label, target, OptionalInt.empty());
    }

    /** A game texture's view, sampled with whatever filter the draw picks. */
    public static WLTexture texture(class_1044 texture) {
        return new WLTexture(texture.method_71659(), null);
    }

    public static WLTexture withFilter(WLTexture texture, WLFilter filter) {
        return new WLTexture(texture.view(), filter);
    }

    public static WLTransform transform(Matrix4f modelView) {
        return WLTransform.of(modelView);
    }

    // ---- overlay bounds: no overlay texture is drawn, so text is never offset ----

    public static @Nullable OverlayBounds earlyTextBounds() {
        return null;
    }

    public static @Nullable OverlayBounds contentBounds() {
        return null;
    }

    public static @Nullable OverlayBounds popoverContentBounds() {
        return null;
    }

    // ---- frame hooks ----

    /** At the end of the game's GUI pass: the GUI's batched elements, then its queued text. */
    public static void flushText() {
        drawGui();
        BitmapTextRenderQueue.flush();
    }

    /**
     * Once a frame, after the GUI: draws what the GUI left batched, advances the frame id and,
     * while there are toasts, updates and draws them into the deferred top layer and marks it pending.
     */
    public static void finishGuiFrame() {
        drawGui();
        frameId++;
        long now = System.nanoTime();
        float dt = lastFrameNanos == 0 ? 0f : (now - lastFrameNanos) / 1e9f;
        lastFrameNanos = now;
        ToastManager toasts = WalksyLib.getInstance().getToastManager();
        if (!toasts.hasCards()) return;
        // A top layer nobody took last frame is replaced by this one.
        TOP.clear();
        if (top == null) top = new WLGraphics2D(new Matrix3x2fStack(16), TOP);
        top.pose().identity();
        int mark = BitmapTextRenderQueue.queuedCount();
        toasts.frame(top, dt);
        BitmapTextRenderQueue.markTopSince(mark);
        topPending = true;
    }

    public static void flushDev() {
        BitmapTextRenderQueue.flushDev();
    }

    public static boolean vulkanMod() {
        return FabricLoader.getInstance().isModLoaded("vulkanmod");
    }

    /** Whether VulkanMod's frame-end hook has ever run; from then on it, not the present hook, draws the top layer. */
    public static boolean frameEndHookSeen() {
        return frameEndHookSeen;
    }

    /** True once for each pending top layer: the caller then draws it with renderGlassTop. */
    public static boolean takeDeferredTop() {
        boolean pending = topPending;
        topPending = false;
        return pending;
    }

    /** takeDeferredTop for VulkanMod's frame-end hook, which is noted as seen. */
    public static boolean takeDeferredTopAtFrameEnd() {
        frameEndHookSeen = true;
        return takeDeferredTop();
    }

    /**
     * Draws the top layer onto the main target: its glass into the glass layer, cleared first (keeping
     * the area covered), composited by a LiquidGlassLayerElement, then its other elements, then its text.
     */
    public static void renderGlassTop() {
        List<WLElement> glass = new ArrayList<>(), rest = new ArrayList<>();
        for (WLElement e : TOP) (e.kind() == WLElementKind.GLASS ? glass : rest).add(e);
        TOP.clear();
        if (!glass.isEmpty()) {
            WLTexture layer = LiquidGlassComposite.layer();
            draw(() -> "walksylib liquid glass layer", glass, GLASS_VERTS, layer, OptionalInt.of(0));
            for (WLElement e : glass)
                if (e.bounds() != null) LiquidGlassComposite.cover(frameId, DevicePixels.scissorToRenderPass(e.bounds(), layer.height()));
            int guiW = (int) Math.ceil(targetWidth() / DevicePixels.perLogicalX());
            int guiH = (int) Math.ceil(targetHeight() / DevicePixels.perLogicalY());
            rest.add(0, new LiquidGlassLayerElement(layer, new WLRect(0, 0, guiW, guiH)));
        }
        draw(() -> "walksylib top layer", rest, TOP_VERTS, mainTarget(), OptionalInt.empty());
        BitmapTextRenderQueue.flushTop();
    }

    /** Keeps HUD text in its context's batch, drawn by the context's flushHud. */
    public static void deferHudText(WLGraphics2D.Context context, WLElement element) {
        context.hud.add(element);
    }

    // ---- element drawing ----

    /** Draws and clears the GUI's batched elements. */
    static void drawGui() {
        List<WLElement> elements = new ArrayList<>(GUI);
        GUI.clear();
        draw(() -> "walksylib gui", elements, GUI_VERTS, mainTarget(), OptionalInt.empty());
    }

    /**
     * One pass onto {@code target}, cleared first to {@code clearArgb} when given: every element's
     * vertices go into one upload, and back-to-back elements of the same kind, texture and scissor
     * share a draw. Fills and glass draw one each, with their own "ShapeParams".
     */
    private static void draw(Supplier<String> label, List<WLElement> elements, WLVertexBuffer verts, WLTexture target,
                             OptionalInt clearArgb) {
        if (elements.isEmpty()) return;
        record Run(WLElement first, int offset, int vertices) {}
        List<Run> runs = new ArrayList<>();
        ByteBuffer bytes = scratch.clear();
        for (WLElement e : elements) {
            int start = bytes.position();
            int n;
            while (true) {
                try {
                    WLVertexSink sink = WLVertexSink.into(bytes);
                    e.emit(sink);
                    n = sink.vertices();
                    break;
                } catch (BufferOverflowException full) {
                    // Twice the room, keeping what the earlier elements wrote.
                    ByteBuffer bigger = ByteBuffer.allocate(bytes.capacity() * 2).order(ByteOrder.nativeOrder());
                    bigger.put(bytes.limit(start).position(0));
                    scratch = bytes = bigger;
                }
            }
            bytes.position(start + n * VERTEX_BYTES);
            Run last = runs.isEmpty() ? null : runs.get(runs.size() - 1);
            if (last != null && batches(last.first(), e)) runs.set(runs.size() - 1, new Run(last.first(), last.offset(), last.vertices() + n));
            else runs.add(new Run(e, start, n));
        }
        try (WLMapping map = verts.map(bytes.position())) {
            map.data().put(bytes.flip());
        }
        try (WLPass pass = new WLPass(label, target, clearArgb)) {
            pass.defaultUniforms();
            for (Run run : runs) {
                if (run.vertices() == 0) continue;
                WLElement e = run.first();
                int[] rect = null;
                if (e.scissorArea() != null) {
                    rect = DevicePixels.scissorToRenderPass(e.scissorArea(), target.height());
                    // A scissor with nothing inside hides the whole run.
                    if (rect == null) continue;
                }
                pass.pipeline(pipeline(e.kind()));
                if (e instanceof WLGraphics2D.Shape s && (s.style() != null || s.kind() == WLElementKind.FILL))
                    pass.uniform("ShapeParams", shapeParams(s));
                if (e.texture() != null) pass.texture("Sampler0", e.texture(), null);
                if (rect != null) pass.scissor(rect[0], rect[1], rect[2], rect[3]);
                else pass.noScissor();
                pass.drawQuads(verts, run.offset(), run.vertices() * VERTEX_BYTES, run.vertices());
            }
        }
    }

    private static boolean batches(WLElement a, WLElement b) {
        boolean shape = a instanceof WLGraphics2D.Shape s && s.texture() == null
                || b instanceof WLGraphics2D.Shape t && t.texture() == null;
        return !shape && a.kind() == b.kind() && java.util.Objects.equals(a.texture(), b.texture())
                && java.util.Objects.equals(a.scissorArea(), b.scissorArea());
    }

    private static RenderPipeline pipeline(WLElementKind kind) {
        return switch (kind) {
            case BITMAP_TEXT -> BitmapTextPipeline.get();
            case BITMAP_TEXT_PIXEL -> BitmapTextPipeline.pixel();
            case PREMULTIPLIED -> PREMULTIPLIED;
            case FILL -> FILL;
            case TEXTURED -> TEXTURED;
            case GLASS -> LiquidGlassEffect.PIPELINE;
        };
    }

    /**
     * A fill's or glass shape's draw parameters (std140, 64 bytes): vec4(width, height, corner
     * radius, blur radius); for glass also vec4(tint strength, opacity, chroma, dispersion),
     * vec4(refraction thickness, reach, tone low, tone high), ivec4(layer, fade key low, high, 0).
     */
    private static WLUniformBuffer shapeParams(WLGraphics2D.Shape s) {
        if (shapeParamsFrame != frameId) {
            shapeParamsFrame = frameId;
            shapeParamsUsed = 0;
        }
        if (shapeParamsUsed == SHAPE_PARAMS.size())
            SHAPE_PARAMS.add(WLUniformBuffer.create("walksylib shape params " + shapeParamsUsed, 64));
        WLUniformBuffer buffer = SHAPE_PARAMS.get(shapeParamsUsed++);
        GlassStyle g = s.style();
        buffer.write(w -> {
            w.putVec4(s.w(), s.h(), s.radius(), s.blur());
            if (g == null) {
                w.putVec4(0f, 0f, 0f, 0f).putVec4(0f, 0f, 0f, 0f).putInt(0).putInt(0).putInt(0).putInt(0);
                return;
            }
            w.putVec4(g.tintStrength(), g.opacity(), g.chroma(), g.refractionDispersion())
                    .putVec4(g.refractionThickness(), g.refractionReach(), g.toneLow(), g.toneHigh())
                    .putInt(g.layer()).putInt((int) g.fadeKey()).putInt((int) (g.fadeKey() >>> 32)).putInt(0);
        });
        return buffer;
    }
}
