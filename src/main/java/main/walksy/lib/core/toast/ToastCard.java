/*
 * Lays out, animates and draws one toast card. update() places the slot spring on its first call
 * and advances the timeout. It switches the card to leaving when time runs out or a dismiss is
 * requested, then steps both springs in substeps of at most 1/120 s. measure() must run before
 * extract(), which draws nothing while uiScale is still -1; measure() caches width, height,
 * wrapped message lines and title widths. extract() turns the presence spring's value into staged
 * fade, drop, grow and slide phases, then draws a glass card or a nine-slice vanilla frame and the
 * body, scrolling an overflowing title as a marquee.
 */
package main.walksy.lib.core.toast;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import main.walksy.lib.core.WalksyLib;
import main.walksy.lib.core.config.internal.AppearanceConfig;
import main.walksy.lib.core.gui.style.Theme;
import main.walksy.lib.core.gui.style.Type;
import main.walksy.lib.core.gui.style.UiStyle;
import main.walksy.lib.core.gui.widget.options.control.LiquidKnob;
import main.walksy.lib.core.render.DevicePixels;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.font.msdf.MsdfFont;
import main.walksy.lib.core.render.glass.api.GlassStyle;
import main.walksy.lib.core.utils.ColorUtils;

import net.minecraft.class_2960;

import org.jetbrains.annotations.Nullable;

final class ToastCard {
    /**
     * Each card takes a distinct key from this shared counter and passes it to its glass style as
     * the fade key.
     */
    private static final AtomicLong FADE_KEYS = new AtomicLong(0x707A5700L);
    private static final float PAD_X = 12f;
    private static final float PAD_Y = 7f;
    private static final float ICON_SIZE = 22f;
    private static final float ICON_GAP = 10f;
    private static final float CORNER_RADIUS = 16f;
    private static final float MIN_WIDTH = 148f;
    private static final float MAX_WIDTH = 236f;
    private static final float TITLE_LINE = 14f;
    private static final float MESSAGE_LINE = 12f;
    private static final float TITLE_MESSAGE_GAP = 1f;
    private static final int MAX_MESSAGE_LINES = 3;
    private static final float CAP_HEIGHT_RATIO = 0.59043f;

    /**
     * Marquee holds are in seconds and speed is in GUI units per second; speed, gap and fade width
     * are multiplied by the UI scale where used.
     */
    private static final float MARQUEE_START_HOLD = 1.2f;
    private static final float MARQUEE_SPEED = 30f;
    private static final float MARQUEE_GAP = 28f;
    private static final float MARQUEE_END_HOLD = 1.5f;
    private static final float MARQUEE_TOLERANCE = 0.5f;
    private static final float MARQUEE_FADE = 10f;

    private static final int TITLE_COLOR = 0xFFFFFFFF;
    private static final float MESSAGE_LABEL_ALPHA = 0.72f;

    private static final float CARD_TINT_ALPHA = 0.20f;
    private static final int CARD_BLUR = 2;
    private static final float CARD_LENS_THICKNESS = 6f;
    private static final float CARD_LENS_REACH = 0.34f;

    /**
     * Angular frequency and damping ratio for each spring use: a zeta below 1 lets the entrance
     * overshoot slightly, while the slot spring is critically damped.
     */
    private static final float ENTER_OMEGA = 13f;
    private static final float ENTER_ZETA = 0.72f;
    private static final float LEAVE_OMEGA = 17f;
    private static final float LEAVE_ZETA = 0.95f;
    private static final float SLOT_OMEGA = 17f;
    private static final float SLOT_ZETA = 1f;
    /**
     * A leaving card counts as gone once its presence falls below this value.
     */
    private static final float GONE_BELOW = 0.004f;
    private static final float MAX_SPRING_STEP = 1f / 120f;

    /**
     * Presence thresholds on 0..1 stage the entrance: fade is full by 0.30 and descent by 0.45,
     * growth runs from 0.20 to 0.80, the slide starts at 0.30, and the body fades in from 0.70 to
     * 0.92.
     */
    private static final float APPEAR_END = 0.30f;

    private static final float DESCEND_END = 0.45f;
    private static final float GROW_START = 0.20f;
    private static final float GROW_END = 0.80f;
    private static final float GLIDE_START = 0.30f;

    private static final float CONTENT_START = 0.70f;
    private static final float CONTENT_END = 0.92f;
    private static final float SMALL_SCALE = 0.58f;

    private static final class_2960 MINECRAFT_FRAME = class_2960.method_60656("textures/gui/sprites/toast/advancement.png");
    private static final float FRAME_WIDTH = 160f;
    private static final float FRAME_HEIGHT = 32f;
    private static final float FRAME_BORDER = 4f;

    private static final float MAX_DROP = 140f;
    private static final float SLIDE_RIGHT = 30f;

    private final long fadeKey = FADE_KEYS.incrementAndGet();

    private final Spring presence = new Spring();
    private final Spring slot = new Spring();

    private WLToast spec;
    private float age;
    private boolean leaving;
    private boolean dismissRequested;
    private boolean slotPlaced;

    /**
     * -1 marks the card as unmeasured; extract() skips it until measure() stores a positive scale.
     */
    private float uiScale = -1;
    private float width;
    private float height;

    private @Nullable List<String> messageLines;
    private String title = "";
    private float titleWidth;
    private float textWidth;

    private float marqueeClock;

    /**
     * Presence starts at 0 aiming for 1, so the card animates in; the slot spring is placed on the
     * first update(), once its target is known.
     */
    ToastCard(WLToast spec) {
        this.spec = spec;
        this.presence.configure(ENTER_OMEGA, ENTER_ZETA);
        this.presence.reset(0f);
        this.presence.target = 1f;
        this.slot.configure(SLOT_OMEGA, SLOT_ZETA);
    }

    /**
     * Reuses this card for a new spec: it restarts the timeout and marquee and forces a
     * re-measure. If the card was leaving, presence is retargeted to 1, so it springs back from
     * its current value instead of restarting.
     */
    void replaceWith(WLToast next) {
        this.spec = next;
        this.age = 0f;
        this.marqueeClock = 0f;
        this.uiScale = -1;
        if (this.leaving) {
            this.leaving = false;
            this.dismissRequested = false;
            this.presence.configure(ENTER_OMEGA, ENTER_ZETA);
            this.presence.target = 1f;
        }
    }

    WLToast spec() {
        return this.spec;
    }

    @Nullable Object id() {
        return this.spec.getId();
    }

    void requestDismiss() {
        this.dismissRequested = true;
    }

    boolean isGone() {
        return this.leaving && this.presence.value < GONE_BELOW;
    }

    float height() {
        return this.height;
    }

    /**
     * Returns 1 while shown and the presence value clamped to 0..1 while leaving, for example 0.4
     * midway through the exit.
     */
    float occupancy() {
        return this.leaving ? Math.max(0f, Math.min(1f, this.presence.value)) : 1f;
    }

    void update(float dt, float targetY) {
        // The first call snaps the slot to its target, so a new card appears in place instead of
        // sliding in from 0.
        if (!this.slotPlaced) {
            this.slot.reset(targetY);
            this.slotPlaced = true;
        }
        this.slot.target = targetY;

        // A negative dt never moves the marquee clock backwards.
        this.marqueeClock += Math.max(0f, dt);

        if (!this.leaving) {
            this.age += dt;
            // The timeout is the spec's seconds times the appearance time scale. A positive
            // timeout is stretched to at least the marquee read time, so 4 s with a 5.1 s read
            // time becomes 5.1 s; zero or less means no automatic timeout.
            float timed = this.spec.getSeconds() * WalksyLib.getInstance().getAppearancePage().toastTimeScale();
            float seconds = timed > 0f ? Math.max(timed, this.marqueeReadSeconds()) : timed;
            if (this.dismissRequested || (seconds > 0f && this.age >= seconds)) {
                // Only the presence spring's tuning and target change here; its current value and
                // velocity carry over.
                this.leaving = true;
                this.presence.configure(LEAVE_OMEGA, LEAVE_ZETA);
                this.presence.target = 0f;
            }
        }
        // Substepping keeps the explicit spring integration stable on long frames; for example, dt
        // 0.03 runs three steps of 1/120 s and one of 0.005 s.
        float remaining = Math.max(0f, dt);
        while (remaining > 0f) {
            float step = Math.min(MAX_SPRING_STEP, remaining);
            this.presence.step(step);
            this.slot.step(step);
            remaining -= step;
        }
    }

    /**
     * Computes the card size for a UI scale and the available width; available caps maxWidth, but
     * maxWidth never drops below twice the padding plus one.
     */
    void measure(float scale, float available) {
        MsdfFont emphasized = Type.HEADLINE.emphasized();
        MsdfFont regular = Type.SUBHEADLINE.regular();

        float padX = PAD_X * scale;
        float padY = PAD_Y * scale;
        float maxWidth = Math.max(padX * 2f + 1f, Math.min(MAX_WIDTH * scale, available));

        ToastContent custom = this.spec.getContent();
        // Custom content sizes the card from its own reported dimensions plus padding, with each
        // dimension at least 1.
        if (custom != null) {
            this.uiScale = scale;
            this.messageLines = null;
            this.titleWidth = 0f; // no title is shown, so none scrolls or extends the timeout
            // Width is the content width plus padding, capped at the larger of maxWidth and
            // available.
            this.width = Math.min(Math.max(maxWidth, available),
                    padX * 2f + Math.max(1f, custom.width(scale)));
            this.height = padY * 2f + Math.max(1f, custom.height(scale));
            return;
        }

        float titlePx = Type.HEADLINE.size() * scale;
        float messagePx = Type.SUBHEADLINE.size() * scale;
        // Horizontal room taken by the icon and the gap after it.
        float icon = this.spec.resolveIcon() == null ? 0f : (ICON_SIZE + ICON_GAP) * scale;
        String title = this.spec.getTitle();
        String message = this.spec.getMessage();

        // Worked case at scale 1 with no icon and available 300: maxWidth 236, textAvail 212,
        // fitMin min(212, 148 - 24) = 124, so a desired width of 80 becomes natural 124.
        float textAvail = Math.max(1f, maxWidth - padX * 2f - icon);
        float desired = Math.max(emphasized.width(title, titlePx),
                message == null ? 0f : regular.width(message, messagePx));
        float fitMin = Math.min(textAvail, MIN_WIDTH * scale - padX * 2f - icon);
        float natural = Math.max(Math.min(textAvail, desired), fitMin);

        this.title = title;
        this.titleWidth = emphasized.width(title, titlePx);
        // A long title may widen the text column past natural, up to all available room; a
        // 260-wide title with available 300 gives min(276, 260) = 260, a card width of 284 and no
        // marquee.
        float textWidth = Math.max(natural, Math.min(Math.max(1f, available - padX * 2f - icon), this.titleWidth));
        this.textWidth = textWidth;
        this.messageLines = message == null ? null
                : ToastText.wrap(regular, message, messagePx, textWidth, MAX_MESSAGE_LINES);

        int messageRows = this.messageLines == null ? 0 : this.messageLines.size();
        // Text block height is one title line plus, when there are message rows, a 1-unit gap and
        // 12 units per row; two rows at scale 1 give 14 + 1 + 24 = 39.
        float text = TITLE_LINE * scale + (messageRows == 0 ? 0f : (TITLE_MESSAGE_GAP + messageRows * MESSAGE_LINE) * scale);

        this.uiScale = scale;
        this.width = padX * 2f + icon + textWidth;
        // The icon only sets the height when it is taller than the text block.
        this.height = padY * 2f + Math.max(text, icon == 0f ? 0f : ICON_SIZE * scale);
    }

    void extract(WLGraphics2D g, float anchorW, float margin, ToastCorner corner) {
        if (this.uiScale <= 0f) return;
        float scale = this.uiScale;
        float presence = Math.max(0f, this.presence.value);

        // Opacity ramps in over the first 0.30 of presence and returns early when it is nearly
        // invisible.
        float fade = smoothstep(presence / APPEAR_END);
        if (fade <= 0.002f) return;

        boolean right = corner.isRight();
        // x0 is the resting left edge, measured from the margin on the chosen side.
        float x0 = right ? anchorW - margin - this.width : margin;
        float topY = this.slot.value;

        float descend = smoothstep(presence / DESCEND_END);
        float resize = smoothstep((presence - GROW_START) / (GROW_END - GROW_START));
        float horizontal = settle((presence - GLIDE_START) / (1f - GLIDE_START));

        boolean smallStart = !UiStyle.minecraft();
        // Non-vanilla styles start at 0.58 of full size and grow with resize; the vanilla frame
        // always stays at full size.
        float scaleFactor = smallStart ? SMALL_SCALE + (1f - SMALL_SCALE) * resize : 1f;
        float cardWidth = this.width * scaleFactor;
        float cardHeight = this.height * scaleFactor;

        // The card starts above its slot by enough to clear the top edge plus the margin, capped
        // at 140 scaled units; topY 10, height 40, margin 8 at scale 1 gives min(58, 140) = 58, so
        // y starts at -48.
        float smallDrop = Math.min(topY + this.height + margin, MAX_DROP * scale);
        float y = topY - (1f - descend) * smallDrop;

        // The shrunken card starts 30 scaled units further toward the screen edge and stays
        // anchored to its outer edge, so a right-corner card grows leftwards from x0 + width.
        float entryShift = (1f - horizontal) * SLIDE_RIGHT * scale;
        float smallX = right ? x0 + this.width + entryShift : x0 - entryShift;
        float left = right ? smallX - cardWidth : smallX;

        if (!smallStart) {
            extractMinecraftFrame(g, left, y, cardWidth, cardHeight, scale, fade);
        } else {
            // The radius is capped at half the shorter side, so a card shrunk by the entrance
            // never gets overlapping corners.
            float radius = Math.min(CORNER_RADIUS * scale, 0.5f * Math.min(cardWidth, cardHeight));
            g.glass()
                    .dimensions(left, y, cardWidth, cardHeight)
                    .cornerRadius(radius)
                    .style(cardStyle(scale).fadeKey(this.fadeKey).opacity(fade))
                    .extract();
        }

        // The body appears only late in the entrance, after the card has mostly grown.
        float bodyFade = smoothstep((presence - CONTENT_START) / (CONTENT_END - CONTENT_START));
        if (bodyFade <= 0.002f) return;
        extractBody(g, left, y, cardWidth, cardHeight, scale, bodyFade);
    }

    /**
     * Extract the vanilla advancement frame around the card as a nine-slice, keeping its borders unstretched.
     */
    private static void extractMinecraftFrame(WLGraphics2D g, float x, float y, float width, float height, float scale, float fade) {
        float guiScale = DevicePixels.perLogicalY();
        // Frame scale rounds device pixels per frame unit to a whole number, at least 1, to keep
        // the border pixel-aligned; GUI scale 2 with toast scale 1.3 gives round(2.6) = 3, then 3
        // / 2 = 1.5.
        float frameScale = Math.max(1f, Math.round(guiScale * scale)) / guiScale;
        float border = Math.min(FRAME_BORDER * frameScale, 0.5f * Math.min(width, height));
        float left = DevicePixels.snapX(x, g.pose());
        float top = DevicePixels.snapY(y, g.pose());
        float right = DevicePixels.snapX(x + width, g.pose());
        float bottom = DevicePixels.snapY(y + height, g.pose());
        float[] xs = {left, left + border, right - border, right};
        float[] ys = {top, top + border, bottom - border, bottom};
        // The 4-pixel border of the 160x32 texture gives edge UVs of 0.025 and 0.125, so the
        // corners map 1:1 and only the middle strips stretch.
        float edgeU = FRAME_BORDER / FRAME_WIDTH;
        float edgeV = FRAME_BORDER / FRAME_HEIGHT;
        float[] us = {0f, edgeU, 1f - edgeU, 1f};
        float[] vs = {0f, edgeV, 1f - edgeV, 1f};
        int color = ColorUtils.withAlpha(0xFFFFFFFF, fade);
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                float cellWidth = xs[column + 1] - xs[column];
                float cellHeight = ys[row + 1] - ys[row];
                // When the border fills the card, the middle cells collapse to zero size and are
                // skipped.
                if (cellWidth <= 0f || cellHeight <= 0f) continue;
                g.blitUv(MINECRAFT_FRAME, xs[column], ys[row], cellWidth, cellHeight,
                        us[column], vs[row], us[column + 1], vs[row + 1], color);
            }
        }
    }

    private void extractBody(WLGraphics2D g, float x, float y, float width, float height, float scale, float fade) {
        float padX = PAD_X * scale;
        float padY = PAD_Y * scale;

        ToastContent custom = this.spec.getContent();
        if (custom != null) {
            custom.extract(g, x + padX, y + padY, width - padX * 2f, height - padY * 2f, fade, scale, 1001);
            return;
        }

        ToastIcon icon = this.spec.resolveIcon();
        float iconSize = ICON_SIZE * scale;
        float textX = x + padX;
        if (icon != null) {
            icon.extract(g, x + padX, y + (height - iconSize) / 2f, iconSize, this.spec.resolveAccent(), fade, 1001);
            textX += iconSize + ICON_GAP * scale;
        }

        int messageRows = this.messageLines == null ? 0 : this.messageLines.size();
        float block = TITLE_LINE * scale + (messageRows == 0 ? 0f : (TITLE_MESSAGE_GAP + messageRows * MESSAGE_LINE) * scale);
        // The title and message block is centered vertically within the card.
        float blockY = y + (height - block) / 2f;

        float titlePx = Type.HEADLINE.size() * scale;
        int titleColor = ColorUtils.withAlpha(TITLE_COLOR, fade);
        float overflow = this.titleOverflow();
        // A title that still overflows the text column after measuring scrolls inside a clipped
        // viewport instead of being drawn once.
        if (overflow > 0f) {
            float viewportRight = x + width - padX;
            float viewWidth = Math.max(0f, Math.min(this.textWidth, viewportRight - textX));
            extractMarquee(g, textX, viewWidth, blockY, y, height, scale, titlePx, titleColor);
        } else {
            extractLine(g, Type.HEADLINE.emphasized(), this.title, textX, blockY, TITLE_LINE * scale, titlePx, titleColor);
        }
        blockY += (TITLE_LINE + TITLE_MESSAGE_GAP) * scale;

        if (messageRows == 0) return;

        float messagePx = Type.SUBHEADLINE.size() * scale;
        int messageColor = ColorUtils.withAlpha(TITLE_COLOR, fade * MESSAGE_LABEL_ALPHA);
        for (String line : this.messageLines) {
            extractLine(g, Type.SUBHEADLINE.regular(), line, textX, blockY, MESSAGE_LINE * scale, messagePx, messageColor);
            blockY += MESSAGE_LINE * scale;
        }
    }

    private float titleOverflow() {
        float overflow = this.titleWidth - this.textWidth;
        return overflow > MARQUEE_TOLERANCE ? overflow : 0f;
    }

    /**
     * Time to scroll once is the start hold, plus the overflow divided by the scaled speed, plus
     * the end hold; an overflow of 60 at scale 1 gives 1.2 + 2 + 1.5 = 4.7 s.
     */
    private float marqueeReadSeconds() {
        float overflow = this.titleOverflow();
        if (overflow <= 0f || this.uiScale <= 0f) return 0f;
        return MARQUEE_START_HOLD + overflow / (MARQUEE_SPEED * this.uiScale) + MARQUEE_END_HOLD;
    }

    private void extractMarquee(WLGraphics2D g, float textX, float viewWidth, float blockY, float cardY, float cardHeight,
                                float scale, float titlePx, int titleColor) {
        // The viewport is snapped inward to whole pixels so the scissor strips fall on pixel
        // columns.
        int left = (int) Math.ceil(textX);
        int right = (int) Math.floor(textX + viewWidth);
        if (right <= left) return;

        float speed = MARQUEE_SPEED * scale;
        // After the start hold, the title scrolls by one period (title width plus gap), which
        // lands the second copy where the first began, so the loop wraps seamlessly; a 200-wide
        // title at scale 1 gives period 228 and a cycle of 1.2 + 7.6 = 8.8 s.
        float period = this.titleWidth + MARQUEE_GAP * scale;
        float cycle = MARQUEE_START_HOLD + period / speed;
        float phase = this.marqueeClock % cycle;
        float offset = phase <= MARQUEE_START_HOLD ? 0f : (phase - MARQUEE_START_HOLD) * speed;
        float baseX = textX - offset;

        int top = (int) Math.floor(cardY);
        int bottom = (int) Math.ceil(cardY + cardHeight);
        // The fade band is 10 scaled units but at most a quarter of the viewport; the leading band
        // grows with offset, so the left edge stays sharp until scrolling starts (offset 5 with
        // band 10 gives 5).
        int fadeBand = Math.min(Math.round(MARQUEE_FADE * scale), (right - left) / 4);
        int leadingBand = fadeBand <= 0 ? 0 : Math.round(fadeBand * Math.min(1f, offset / fadeBand));

        // Draws the fully opaque middle, then one-pixel strips whose alpha (i + 0.5) / band is
        // lowest at the outer pixel of each edge.
        this.extractMarqueeBand(g, left + leadingBand, right - fadeBand, top, bottom,
                baseX, period, blockY, scale, titlePx, titleColor);
        for (int i = 0; i < leadingBand; i++) {
            int color = ColorUtils.withAlpha(titleColor, (i + 0.5f) / leadingBand);
            this.extractMarqueeBand(g, left + i, left + i + 1, top, bottom,
                    baseX, period, blockY, scale, titlePx, color);
        }
        for (int i = 0; i < fadeBand; i++) {
            int color = ColorUtils.withAlpha(titleColor, (i + 0.5f) / fadeBand);
            this.extractMarqueeBand(g, right - i - 1, right - i, top, bottom,
                    baseX, period, blockY, scale, titlePx, color);
        }
    }

    /**
     * Draw the looping marquee's two cycle copies clipped to one strip of the fade mask.
     */
    private void extractMarqueeBand(WLGraphics2D g, int x0, int x1, int y0, int y1,
                                    float baseX, float period, float blockY, float scale,
                                    float titlePx, int color) {
        // Empty strips and colors with zero alpha are skipped before any scissor is set.
        if (x1 <= x0 || (color >>> 24) == 0) return;

        MsdfFont font = Type.HEADLINE.emphasized();
        float height = TITLE_LINE * scale;
        g.enableScissor(x0, y0, x1, y1);
        try {
            // The first copy is drawn only while its right end is still inside the strip; the
            // second follows one period later and is drawn only if it starts before the strip
            // ends.
            if (baseX + this.titleWidth > x0) {
                extractLine(g, font, this.title, baseX, blockY, height, titlePx, color);
            }
            float secondX = baseX + period;
            if (secondX < x1) {
                extractLine(g, font, this.title, secondX, blockY, height, titlePx, color);
            }
        } finally {
            g.disableScissor();
        }
    }

    private static float smoothstep(float t) {
        float k = Math.max(0f, Math.min(1f, t));
        return k * k * (3f - 2f * k);
    }

    /**
     * Unlike smoothstep, settle passes values above 1 through unchanged, so an overshooting
     * presence carries the card slightly past its resting x.
     */
    private static float settle(float t) {
        if (t <= 0f) return 0f;
        return t >= 1f ? t : t * t * (3f - 2f * t);
    }

    private static void extractLine(WLGraphics2D g, MsdfFont font, String text, float x, float y,
                                    float height, float px, int color) {
        // The baseline sits half a cap height below the line's midpoint, so capitals center
        // vertically on the line.
        float baseline = y + height / 2f + px * CAP_HEIGHT_RATIO * 0.5f;
        font.extract(g, text, x, font.topForBaseline(baseline, px), px, color);
    }

    private static GlassStyle cardStyle(float scale) {
        AppearanceConfig appearance = WalksyLib.getInstance().getAppearancePage();
        // Card glass builds on the knob bevel style, takes its tint and opacity from the
        // appearance settings, and has its lengths scaled by the UI scale.
        return LiquidKnob.bevelKnobStyle(1000)
                .blurRadius(CARD_BLUR)
                .tint(appearance.toastTint(), CARD_TINT_ALPHA * appearance.toastOpacityScale())
                .refractionThickness(CARD_LENS_THICKNESS)
                .refractionReach(CARD_LENS_REACH)
                .refractionDispersion(0f)
                .toneRange(0.16f, 0.72f)
                .chroma(Theme.get().chroma())
                .scaled(scale);
    }

    /**
     * A damped spring integrated with semi-implicit Euler: velocity is updated first, then value
     * moves by the new velocity; k is the stiffness omega squared and c the damping 2 zeta omega.
     */
    private static final class Spring {
        private float value;
        private float velocity;
        private float target;
        private float omega = 1f;
        private float zeta = 1f;

        void configure(float omega, float zeta) {
            this.omega = omega;
            this.zeta = zeta;
        }

        /**
         * Sets value and target to the same point with no velocity, so the spring rests there
         * until the target changes.
         */
        void reset(float at) {
            this.value = at;
            this.velocity = 0f;
            this.target = at;
        }

        void step(float dt) {
            float k = this.omega * this.omega;
            float c = 2f * this.zeta * this.omega;
            this.velocity += (k * (this.target - this.value) - c * this.velocity) * dt;
            this.value += this.velocity * dt;
        }
    }

}
