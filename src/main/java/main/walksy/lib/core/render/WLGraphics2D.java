package main.walksy.lib.core.render;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import main.walksy.lib.core.gui.widget.WLWidget;
import main.walksy.lib.core.render.element.WLElement;
import main.walksy.lib.core.render.element.WLElementKind;
import main.walksy.lib.core.render.element.WLRect;
import main.walksy.lib.core.render.element.WLVertexSink;
import main.walksy.lib.core.render.glass.LiquidGlassEffect;
import main.walksy.lib.core.render.glass.api.GlassStyle;
import main.walksy.lib.core.render.gpu.WLTexture;

import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3x2f;

/**
 * The library's 2D drawing surface. Fills, blits and glass are batched as elements and drawn by
 * WLRenderSystem: those of a graphics made with {@link #of} onto the main target when the GUI
 * flushes, those of the top-layer graphics into the deferred top layer. Text goes through
 * MsdfFont into the bitmap text queue. Coordinates are GUI units under {@link #pose()}.
 */
public final class WLGraphics2D {
    private final Matrix3x2f pose;
    private final List<WLElement> out;
    private final Context context = new Context();
    private final Deque<WLRect> scissors = new ArrayDeque<>();

    WLGraphics2D(Matrix3x2f pose, List<WLElement> out) {
        this.pose = pose;
        this.out = out;
    }

    /** Draws inside the game's GUI pass, under the context's pose. */
    public static WLGraphics2D of(class_332 context) {
        return new WLGraphics2D(context.method_51448(), WLRenderSystem.GUI);
    }

    /** The live pose: changing it moves what is drawn after. */
    public Matrix3x2f pose() {
        return pose;
    }

    public Context context() {
        return context;
    }

    /** The current scissor (pose-transformed GUI units), or null when none is on. */
    public @Nullable WLRect scissor() {
        return scissors.peek();
    }

    public GlassBuilder glass() {
        return new GlassBuilder();
    }

    /** A rounded rectangle with a colour at each corner (top-left, top-right, bottom-right, bottom-left). */
    public void fillRoundedGradient(float x0, float y0, float x1, float y1, int tl, int tr, int br, int bl, float radius) {
        if (x1 <= x0 || y1 <= y0) return;
        add(WLElementKind.FILL, null, x0, y0, x1 - x0, y1 - y0, 0f, 0f, 1f, 1f, new int[]{tl, bl, br, tr}, radius, null, 0);
    }

    /** The (u0, v0)..(u1, v1) part of a texture over the rectangle, tinted {@code argb}. */
    public void blitUv(class_2960 texture, float x, float y, float w, float h, float u0, float v0, float u1, float v1, int argb) {
        if (w <= 0f || h <= 0f) return;
        WLTexture tex = WLRenderSystem.texture(class_310.method_1551().method_1531().method_4619(texture));
        add(WLElementKind.TEXTURED, tex, x, y, w, h, u0, v0, u1, v1, new int[]{argb, argb, argb, argb}, 0f, null, 0);
    }

    /** Draws a widget inside this one. */
    public void widget(WLWidget widget, int mouseX, int mouseY, float partialTick) {
        widget.draw(this, mouseX, mouseY, partialTick);
    }

    /** Clips what follows to the rectangle (under the pose), inside any scissor already on. */
    public void enableScissor(int x0, int y0, int x1, int y1) {
        WLRect rect = new WLRect(x0, y0, x1 - x0, y1 - y0).transformMaxBounds(pose);
        WLRect inside = WLRect.clipped(rect, scissors.peek());
        // Nothing left inside: an empty scissor, which hides what is drawn under it.
        scissors.push(inside != null ? inside : new WLRect(rect.x(), rect.y(), 0, 0));
    }

    /** Ends the innermost scissor. */
    public void disableScissor() {
        scissors.poll();
    }

    private void add(WLElementKind kind, @Nullable WLTexture texture, float x, float y, float w, float h,
                     float u0, float v0, float u1, float v1, int[] colors, float radius, @Nullable GlassStyle style, int blur) {
        WLRect scissor = scissor();
        int bx = (int) Math.floor(x), by = (int) Math.floor(y);
        WLRect box = new WLRect(bx, by, (int) Math.ceil(x + w) - bx, (int) Math.ceil(y + h) - by);
        // The pose is copied: the element is drawn after the caller has moved on.
        out.add(new Shape(kind, texture, new Matrix3x2f(pose), x, y, w, h, u0, v0, u1, v1, colors, radius, style, blur,
                scissor, WLRect.clipped(box.transformMaxBounds(pose), scissor)));
    }

    /** Builds one glass shape: {@code glass().dimensions(..).cornerRadius(..).style(..).extract()}. */
    public final class GlassBuilder {
        private float x, y, w, h, radius;
        private GlassStyle style = GlassStyle.ofLayer(0);

        public GlassBuilder dimensions(float x, float y, float w, float h) {
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            return this;
        }

        public GlassBuilder cornerRadius(float radius) {
            this.radius = radius;
            return this;
        }

        public GlassBuilder style(GlassStyle style) {
            this.style = style;
            return this;
        }

        /** Adds the shape, drawn by the glass effect stand-in with its Appearance blur radius. */
        public void extract() {
            if (w <= 0f || h <= 0f) return;
            int color = LiquidGlassEffect.color(style);
            add(WLElementKind.GLASS, null, x, y, w, h, 0f, 0f, 1f, 1f, new int[]{color, color, color, color},
                    radius, style, LiquidGlassEffect.blurRadius(style));
        }
    }

    /** What the HUD draws into: HUD text deferred by WLRenderSystem.deferHudText waits here for {@link #flushHud()}. */
    public static final class Context {
        final List<WLElement> hud = new ArrayList<>();

        /** Draws what the GUI batched so far, then this context's HUD text over it. */
        public void flushHud() {
            WLRenderSystem.GUI.addAll(hud);
            hud.clear();
            WLRenderSystem.drawGui();
        }
    }

    /**
     * A quad of GUI units under a pose: a rounded fill, a blit or a glass shape. Colours and UVs
     * run top-left, bottom-left, bottom-right, top-right; fills and glass also carry the corner
     * radius (and glass its style and blur) to their draw.
     */
    record Shape(WLElementKind kind, @Nullable WLTexture texture, Matrix3x2f pose, float x, float y, float w, float h,
                 float u0, float v0, float u1, float v1, int[] colors, float radius, @Nullable GlassStyle style, int blur,
                 @Nullable WLRect scissorArea, @Nullable WLRect bounds) implements WLElement {
        @Override
        public void emit(WLVertexSink sink) {
            sink.posed(pose, x, y).uv(u0, v0).color(colors[0]);
            sink.posed(pose, x, y + h).uv(u0, v1).color(colors[1]);
            sink.posed(pose, x + w, y + h).uv(u1, v1).color(colors[2]);
            sink.posed(pose, x + w, y).uv(u1, v0).color(colors[3]);
        }
    }
}
