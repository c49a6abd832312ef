package main.walksy.lib.core.render.font.msdf;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import main.walksy.lib.core.render.ContentStretch;
import main.walksy.lib.core.render.DevicePixels;
import main.walksy.lib.core.render.OverlayBounds;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.WLRenderSystem;
import main.walksy.lib.core.render.element.WLRect;
import main.walksy.lib.core.render.gpu.WLFilter;
import main.walksy.lib.core.render.gpu.WLMapping;
import main.walksy.lib.core.render.gpu.WLPass;
import main.walksy.lib.core.render.gpu.WLTexture;
import main.walksy.lib.core.render.gpu.WLTransform;
import main.walksy.lib.core.render.gpu.WLUniformBuffer;
import main.walksy.lib.core.render.gpu.WLVertexBuffer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3x2f;
import org.joml.Matrix4f;

/**
 * Bitmap glyph queue: every {@code drawBitmapText} call appends one item, and each flush replays
 * them. Items are grouped by font atlas in first-use order, so glyphs from the same font merge into
 * one draw call per flush.
 */
@Environment(EnvType.CLIENT)
public final class BitmapTextRenderQueue {

    // Model-view matrix for every text pass; its translation is set to z = -11000 at render time.
    private static final Matrix4f MODEL_VIEW = new Matrix4f();

    private record Item(BitmapFontAtlas atlas, float layoutScale, String text, Matrix3x2f pose,
                        float x, float y, int color, @Nullable WLRect scissor,
                        @Nullable ContentStretch stretch, boolean snap) {}

    /**
     * Items land here first. The mark methods split them off into the lists below, which have
     * their own flushes.
     */
    private static final List<Item> QUEUE = new ArrayList<>();
    private static final List<Item> EARLY = new ArrayList<>();
    private static final List<Item> CONTENT = new ArrayList<>();
    private static final List<Item> POPOVER = new ArrayList<>();
    private static final List<Item> DEV = new ArrayList<>();
    private static final List<Item> TOP = new ArrayList<>();

    // One vertex buffer per list.
    private static final WLVertexBuffer TAIL_VERTS =
            WLRenderSystem.vertexBuffer("walksylib bitmap text verts");
    private static final WLVertexBuffer EARLY_VERTS =
            WLRenderSystem.vertexBuffer("walksylib bitmap text verts (early)");
    private static final WLVertexBuffer CONTENT_VERTS =
            WLRenderSystem.vertexBuffer("walksylib bitmap text verts (content)");
    private static final WLVertexBuffer POPOVER_VERTS =
            WLRenderSystem.vertexBuffer("walksylib bitmap text verts (popover)");
    private static final WLVertexBuffer DEV_VERTS =
            WLRenderSystem.vertexBuffer("walksylib bitmap text verts (dev)");
    private static final WLVertexBuffer TOP_VERTS =
            WLRenderSystem.vertexBuffer("walksylib bitmap text verts (top)");

    private static final Supplier<String> PASS_LABEL = () -> "walksylib bitmap text";

    private BitmapTextRenderQueue() {
    }

    static void enqueue(WLGraphics2D graphics, BitmapFontAtlas atlas, float layoutScale,
                        String text, Matrix3x2f pose, float x, float y, int color,
                        @Nullable WLRect scissor) {
        // Pixel-art text snaps whenever the pose is axis-aligned; vector text only when nothing is
        // in motion and the pose is unscaled.
        final boolean snap = atlas.pixelArt()
                ? DevicePixels.isAxisAligned(pose)
                : !WLRenderSystem.inMotion() && DevicePixels.isUnscaled(pose);
        // A non-null stretch keeps the text in this queue even during HUD batching. Stretch
        // presence is part of the group key and selects the stretched pipeline.
        ContentStretch stretch = ContentStretch.current();
        // Without an active stretch, HUD text is deferred to the HUD batch instead of this queue.
        if (stretch == null && WLRenderSystem.inHud() && WLRenderSystem.hudBatching()) {
            WLRenderSystem.deferHudText(graphics.context(),
                    BitmapTextElement.of(atlas, layoutScale, text, pose, x, y, color, snap, scissor));
            return;
        }
        // Until a mark method moves it, the item stays in QUEUE and is drawn by flush().
        QUEUE.add(new Item(atlas, layoutScale, text, pose, x, y, color, scissor, stretch, snap));
    }

    static void enqueueShadowed(WLGraphics2D graphics, BitmapFontAtlas atlas, float layoutScale,
                                String text, Matrix3x2f pose, float x, float y, int color,
                                float shadowX, float shadowY, int shadowColor,
                                @Nullable WLRect scissor) {
        // Two queue items for one string: shadow first, so it draws behind the fill.
        final boolean snap = atlas.pixelArt()
                ? DevicePixels.isAxisAligned(pose)
                : !WLRenderSystem.inMotion() && DevicePixels.isUnscaled(pose);
        ContentStretch stretch = ContentStretch.current();
        if (stretch == null && WLRenderSystem.inHud() && WLRenderSystem.hudBatching()) {
            WLRenderSystem.deferHudText(graphics.context(),
                    BitmapTextElement.shadowed(atlas, layoutScale, text, pose, x, y, color,
                            shadowX, shadowY, shadowColor, snap, scissor));
            return;
        }
        QUEUE.add(new Item(atlas, layoutScale, text, pose, x + shadowX, y + shadowY, shadowColor,
                scissor, stretch, snap));
        QUEUE.add(new Item(atlas, layoutScale, text, pose, x, y, color, scissor, stretch, snap));
    }

    // The mark methods move everything enqueued since a mark from the queue into their own list.

    public static void markEarlySince(int mark) {
        // A mark at or past the queue end moves nothing. A negative mark is clamped to 0 and moves
        // the whole queue. Clearing the subList view removes the moved items from QUEUE itself.
        if (mark >= QUEUE.size()) return;
        List<Item> tail = QUEUE.subList(Math.max(0, mark), QUEUE.size());
        EARLY.addAll(tail);
        tail.clear();
    }

    /**
     * Current queue end, usable as the mark for the {@code mark*Since} methods.
     */
    public static int queuedCount() {
        return QUEUE.size();
    }

    /**
     * Moves everything enqueued since {@code mark} into the content list, drawn by
     * {@link #flushContent(WLTexture)}.
     */
    public static void markContentSince(int mark) {
        if (mark >= QUEUE.size()) return;
        List<Item> tail = QUEUE.subList(Math.max(0, mark), QUEUE.size());
        CONTENT.addAll(tail);
        tail.clear();
    }

    /**
     * Moves everything enqueued since {@code mark} into the popover list, drawn by
     * {@link #flushPopoverContent(WLTexture)}.
     */
    public static void markPopoverContentSince(int mark) {
        if (mark >= QUEUE.size()) return;
        List<Item> tail = QUEUE.subList(Math.max(0, mark), QUEUE.size());
        POPOVER.addAll(tail);
        tail.clear();
    }

    public static void markDevSince(int mark) {
        if (mark >= QUEUE.size()) return;
        List<Item> tail = QUEUE.subList(Math.max(0, mark), QUEUE.size());
        DEV.addAll(tail);
        tail.clear();
    }

    public static void markTopSince(int mark) {
        if (mark >= QUEUE.size()) return;
        List<Item> tail = QUEUE.subList(Math.max(0, mark), QUEUE.size());
        TOP.addAll(tail);
        tail.clear();
    }

    public static boolean hasEarly() {
        return !EARLY.isEmpty();
    }

    public static boolean hasContent() {
        return !CONTENT.isEmpty();
    }

    public static boolean hasPopoverContent() {
        return !POPOVER.isEmpty();
    }

    /** Early text onto the given target, clipped to the early text bounds. */
    public static void flushEarly(WLTexture target) {
        render(EARLY, new WLTexture[]{target}, true, EARLY_VERTS, WLRenderSystem.earlyTextBounds());
    }

    /** Content text onto the overlay texture, clipped to the content bounds. */
    public static void flushContent(WLTexture overlay) {
        render(CONTENT, new WLTexture[]{overlay}, true, CONTENT_VERTS, WLRenderSystem.contentBounds());
    }

    /** Popover text onto the overlay texture, clipped to the popover content bounds. */
    public static void flushPopoverContent(WLTexture overlay) {
        render(POPOVER, new WLTexture[]{overlay}, true, POPOVER_VERTS, WLRenderSystem.popoverContentBounds());
    }

    /** Puts any still-marked early, content and popover text in front of the queue and renders it all onto the main target. */
    public static void flush() {
        if (!EARLY.isEmpty()) {
            // Each list is inserted at index 0 in turn, so the final order is popover, content,
            // early, then the remaining queue. Moving one of these blocks changes which text draws
            // first.
            QUEUE.addAll(0, EARLY);
            EARLY.clear();
        }
        if (!CONTENT.isEmpty()) {
            QUEUE.addAll(0, CONTENT);
            CONTENT.clear();
        }
        if (!POPOVER.isEmpty()) {
            QUEUE.addAll(0, POPOVER);
            POPOVER.clear();
        }
        render(QUEUE, new WLTexture[]{WLRenderSystem.mainTarget()}, true, TAIL_VERTS, null);
    }

    /** Dev overlay text onto the main target. */
    public static void flushDev() {
        render(DEV, new WLTexture[]{WLRenderSystem.mainTarget()}, true, DEV_VERTS, null);
    }

    /** Top-layer text onto the main target. */
    public static void flushTop() {
        render(TOP, new WLTexture[]{WLRenderSystem.mainTarget()}, true, TOP_VERTS, null);
    }

    /**
     * An empty list returns at once without mapping the buffer or opening a pass.
     */
    private static void render(List<Item> queue, WLTexture[] targets, boolean ownProjection,
                               WLVertexBuffer vertexSlot, @Nullable OverlayBounds bounds) {
        if (queue.isEmpty()) {
            return;
        }

        // atlas identity in first-use order, not back-to-back runs
        Map<GroupKey, List<Item>> byAtlas = new LinkedHashMap<>();
        GroupKey key = null;
        List<Item> bucket = null;
        for (Item item : queue) {
            boolean stretched = item.stretch() != null;
            // A pixel-art atlas is smooth only at a non-integer layout scale: 2.0 stays sharp, 1.5
            // is smooth. A vector atlas is smooth whenever the item was not snapped.
            boolean smooth = item.atlas().pixelArt()
                    ? Math.abs(item.layoutScale() - Math.round(item.layoutScale())) > 1.0E-4f
                    : !item.snap();
            if (bucket == null
                    || key.atlas() != item.atlas()
                    || key.stretched() != stretched
                    || key.smooth() != smooth
                    || !Objects.equals(key.scissor(), item.scissor())) {
                key = new GroupKey(item.atlas(), item.scissor(), stretched, smooth);
                bucket = byAtlas.computeIfAbsent(key, k -> new ArrayList<>());
            }
            bucket.add(item);
        }

        // This mutates the shared static matrix on every render. Only its translation is set.
        Matrix4f modelView = MODEL_VIEW.setTranslation(0.0f, 0.0f, -11000.0f);
        WLTransform transform = WLRenderSystem.transform(modelView);

        record Group(BitmapFontAtlas atlas, @Nullable WLRect scissor, boolean stretched, boolean smooth,
                     List<Item> items, int totalGlyphs,
                     int byteOffset, int byteLength) {
        }

        List<Group> groups = new ArrayList<>();
        int totalBytes = 0;
        for (Map.Entry<GroupKey, List<Item>> entry : byAtlas.entrySet()) {
            BitmapFontAtlas atlas = entry.getKey().atlas();
            List<Item> items = entry.getValue();

            int totalGlyphs = 0;
            for (Item it : items) {
                totalGlyphs += atlas.countRenderable(it.text());
            }

            // A group with no renderable glyphs gets no slice of the buffer and no draw call. Its
            // items are still dropped when the queue is cleared.
            if (totalGlyphs == 0) {
                continue;
            }

            // 4 vertices per glyph, 24 bytes per vertex
            int byteLength = totalGlyphs * 4 * 24;
            groups.add(new Group(atlas, entry.getKey().scissor(), entry.getKey().stretched(), entry.getKey().smooth(),
                    items, totalGlyphs, totalBytes, byteLength));
            totalBytes += byteLength;
        }

        if (groups.isEmpty()) {
            //Nothing renderable, but the queue is still drained.
            queue.clear();
            return;
        }

        //each group writes its glyph vertices starting at its byteOffset
        try (WLMapping map = vertexSlot.map(totalBytes)) {
            ByteBuffer buf = map.data();
            // The vertex bytes are written in native order, so the buffer has to be switched to it
            // before any write.
            buf.order(ByteOrder.nativeOrder());

            for (Group group : groups) {
                // Each group seeks to its own offset rather than trusting where the previous
                // group's writes stopped.
                buf.position(group.byteOffset());
                for (Item item : group.items()) {
                    group.atlas().buildVerticesRaw(buf, item.pose(), item.text(),
                            item.x(), item.y(), item.color(), bounds, item.layoutScale(), item.stretch(),
                            item.snap());
                }
            }
        }

        int targetHeightPx = WLRenderSystem.targetHeight();

        // Every flush here passes true, so the GUI projection is always bound.
        WLUniformBuffer projection = ownProjection ? MsdfRenderQueue.guiProjection() : null;

        // Vertices are built once above, and every target replays the same groups from that
        // buffer.
        for (WLTexture target : targets) {
            try (WLPass pass = WLRenderSystem.pass(PASS_LABEL, target)) {
                for (Group group : groups) {
                    int[] rect = null;
                    if (group.scissor() != null) {
                        rect = DevicePixels.scissorToRenderPass(group.scissor(), targetHeightPx);
                        // A scissor that does not map to a render-pass rectangle skips the whole
                        // group on this target.
                        if (rect == null) {
                            continue;
                        }
                    }

                    //pixel atlases use the pixel pipeline; others pick by stretch.
                    //Sampling is NEAREST unless the group is smooth or a stretched vector atlas.
                    pass.pipeline(group.atlas().pixelArt() ? BitmapTextPipeline.pixel()
                            : group.stretched() ? BitmapTextPipeline.stretched() : BitmapTextPipeline.get());
                    if (ownProjection) {
                        pass.uniform("Projection", projection);
                    } else {
                        pass.defaultUniforms();
                    }
                    pass.transforms(transform);
                    pass.texture("Sampler0",
                            WLRenderSystem.texture(group.atlas().texture()),
                            !group.smooth() && (group.atlas().pixelArt() || !group.stretched())
                                    ? WLFilter.NEAREST
                                    : WLFilter.LINEAR);
                    if (rect != null) {
                        pass.scissor(rect[0], rect[1], rect[2], rect[3]);
                    } else {
                        pass.noScissor();
                    }
                    // Four vertices per glyph, matching the byte length computed for the group.
                    pass.drawQuads(vertexSlot, group.byteOffset(), group.byteLength(),
                            group.totalGlyphs() * 4);
                }
            }
        }
        // The list is cleared only after every target has drawn, so all passes see the same items.
        queue.clear();
    }

    private record GroupKey(BitmapFontAtlas atlas, @Nullable WLRect scissor, boolean stretched, boolean smooth) {
    }
}
