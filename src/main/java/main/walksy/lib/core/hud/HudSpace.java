package main.walksy.lib.core.hud;

import main.walksy.lib.api.hud.HudElement;
import main.walksy.lib.api.hud.HudPlacement;
import main.walksy.lib.core.WalksyLib;
import main.walksy.lib.core.render.WLGraphics2D;

import net.minecraft.class_310;

/**
 * A placement is an anchor per axis plus a pixel offset from it. This keeps an element against its
 * edge or centre when the screen size changes.
 */
public final class HudSpace implements HudPlacement {

    /** Null until bound; an unbound space is not registered, so it is neither drawn nor saved. */
    private String id;
    private final String name;
    private final HudElement element;

    /**
     * After snapAnchor the anchors are only ever 0, 0.5 or 1.
     */
    private float anchorX = 0.5f, anchorY = 0.5f, offsetX, offsetY;
    private float scale = 1f;

    public HudSpace(String id, String name, HudElement element) {
        this.id = id;
        this.name = name;
        this.element = element;
        // Defaults get snapped so a provider declaring 0.25 still anchors left.
        this.anchorX = snapAnchor(element.defaultAnchorX());
        this.anchorY = snapAnchor(element.defaultAnchorY());
        this.offsetX = element.defaultOffsetX();
        this.offsetY = element.defaultOffsetY();
    }

    @Override
    public String id() {
        return id;
    }

    public boolean isBound() {
        return this.id != null;
    }

    void bind(String id) {
        this.id = id;
    }

    public String name() {
        return this.name;
    }

    @Override
    public boolean visible() {
        return this.element.visible();
    }

    public HudElement element() {
        return this.element;
    }

    public float scale() {
        return this.scale;
    }

    /**
     * Sets the scale, clamped to 0.25–8 and rounded to the element's {@link HudElement#scaleStep()}
     * grid when it has one.
     */
    public void setScale(float scale) {
        float step = this.element.scaleStep();
        // With step 0.5, a scale of 1.3 gives round(2.6) = 3, so 1.5. The result is never below
        // one step and never above 8.
        float value = Math.max(0.25f, Math.min(8f, scale));
        if (step > 0f)
            value = Math.min(8f, Math.max(step, Math.round(value / step) * step));
        this.scale = value;
        WalksyLib.getInstance().getHudSpaces().markDirty();
    }

    /** Sets the scale, snapping it to the step grid only for elements that declare {@code snapScale}. */
    public void resize(float scale) {
        if (this.element.snapScale()) {
            setScale(scale);
            return;
        }
        // Only clamped, so free resizing keeps any value in 0.25–8.
        this.scale = Math.max(0.25f, Math.min(8f, scale));
        WalksyLib.getInstance().getHudSpaces().markDirty();
    }

    /**
     * Getters resolve a pending fractional position first, so callers see anchored values once the
     * screen size is known.
     */
    public float anchorX() {
        resolveLegacy();
        return this.anchorX;
    }

    public float anchorY() {
        resolveLegacy();
        return this.anchorY;
    }

    public float offsetX() {
        resolveLegacy();
        return this.offsetX;
    }

    public float offsetY() {
        resolveLegacy();
        return this.offsetY;
    }

    /** True while the placement and scale are still the element's defaults. */
    public boolean isDefault() {
        resolveLegacy();
        // Exact float comparison. The defaults are snapped the same way the constructor snaps
        // them.
        return this.anchorX == snapAnchor(this.element.defaultAnchorX())
                && this.anchorY == snapAnchor(this.element.defaultAnchorY())
                && this.offsetX == this.element.defaultOffsetX()
                && this.offsetY == this.element.defaultOffsetY()
                && this.scale == 1f;
    }

    /** Back to scale 1 and the element's own declared edge anchor and offset. */
    public void reset() {
        // Drops any pending fractional position so it is not applied later over the reset
        // placement.
        this.legacy = false;
        this.legacyX = 0;
        this.legacyY = 0;
        this.anchorX = snapAnchor(this.element.defaultAnchorX());
        this.anchorY = snapAnchor(this.element.defaultAnchorY());
        this.offsetX = this.element.defaultOffsetX();
        this.offsetY = this.element.defaultOffsetY();
        this.scale = 1f;
        WalksyLib.getInstance().getHudSpaces().markDirty();
    }

    /**
     * Does not mark the layout dirty; it is used when copying or loading a placement.
     */
    void setAnchored(float anchorX, float anchorY, float offsetX, float offsetY) {
        this.legacy = false;
        this.anchorX = snapAnchor(anchorX);
        this.anchorY = snapAnchor(anchorY);
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    // A placement saved without anchors: a position as a fraction of the screen size, turned into
    // an anchored one once the screen size is known.
    private boolean legacy;
    private float legacyX, legacyY;

    void setLegacyFraction(float x, float y) {
        this.legacy = true;
        this.legacyX = x;
        this.legacyY = y;
    }

    boolean isLegacy() {
        return this.legacy;
    }

    float legacyX() {
        return this.legacyX;
    }

    float legacyY() {
        return this.legacyY;
    }

    /**
     * Put the element's top-left at this pixel, against whichever screen edges it is nearest.
     */
    public void setScreenPosition(float screenX, float screenY) {
        // Cleared first so a later getter cannot overwrite this placement with a fractional one.
        this.legacy = false;
        float screenWidth = screenWidth();
        float screenHeight = screenHeight();
        float w = width(), h = height();

        // Clamped onto the screen before the anchor is picked.
        float x = onScreen(screenX, w, screenWidth);
        float y = onScreen(screenY, h, screenHeight);

        this.anchorX = pickAnchor(x, w, screenWidth);
        this.anchorY = pickAnchor(y, h, screenHeight);
        // Half-pixel rounding comes before snapping. With a screen 400 wide, an element 100 wide
        // and x = 298, the anchor is 1 (10 px from the end), floor(1 × 300) = 300, and an offset
        // of −2 snaps to 0.
        this.offsetX = snapToAnchor(subPixel(x - anchoredX(screenWidth, w)));
        this.offsetY = snapToAnchor(subPixel(y - anchoredY(screenHeight, h)));
        WalksyLib.getInstance().getHudSpaces().markDirty();
    }

    private static final float SNAP = 2.5f;

    // Offsets within SNAP pixels of the anchor become exactly zero.
    private static float snapToAnchor(float offset) {
        // Snapped offsets make isOnAnchorX/Y true.
        return Math.abs(offset) <= SNAP ? 0f : offset;
    }

    // Rounds to the nearest half pixel.
    private static float subPixel(float offset) {
        // For example, 3.3 gives round(6.6) = 7, so 3.5.
        return Math.round(offset * 2f) / 2f;
    }

    /** Whether the element sits exactly on its horizontal anchor. */
    public boolean isOnAnchorX() {
        resolveLegacy();
        return this.offsetX == 0f;
    }

    /** Whether the element sits exactly on its vertical anchor. */
    public boolean isOnAnchorY() {
        resolveLegacy();
        return this.offsetY == 0f;
    }

    /** Shift the element by pixels, keeping it on screen. */
    public void nudge(float dx, float dy) {
        resolveLegacy();
        float screenWidth = screenWidth(), screenHeight = screenHeight();
        float w = width(), h = height();
        // Keeps the current anchors and skips the snap, so small nudges near an anchor are not
        // swallowed.
        float x = onScreen(anchoredX(screenWidth, w) + this.offsetX + dx, w, screenWidth);
        float y = onScreen(anchoredY(screenHeight, h) + this.offsetY + dy, h, screenHeight);
        this.offsetX = subPixel(x - anchoredX(screenWidth, w));
        this.offsetY = subPixel(y - anchoredY(screenHeight, h));
        WalksyLib.getInstance().getHudSpaces().markDirty();
    }

    /** The nearest screen edge, or the centre when the element's middle is at least as close to the centreline. */
    private static float pickAnchor(float position, float size, float screenSize) {
        float fromStart = Math.abs(position);
        float fromEnd = Math.abs(screenSize - size - position);
        // Measured from the element's middle to the screen's middle.
        float fromCentre = Math.abs(position + size / 2f - screenSize / 2f);

        // The centre wins a tie with either edge.
        if (fromCentre <= fromStart && fromCentre <= fromEnd) return 0.5f;
        return fromStart <= fromEnd ? 0f : 1f;
    }

    // Keeps the element within the screen; one larger than the screen is kept covering it.
    private static float onScreen(float position, float size, float screenSize) {
        float slack = screenSize - size;
        // Screen 400, size 100: slack 300, position clamped to 0..300. Size 500: slack −100,
        // clamped to −100..0.
        return Math.max(Math.min(0f, slack), Math.min(Math.max(0f, slack), position));
    }

    // Any anchor becomes the start edge, the middle or the end edge.
    private static float snapAnchor(float anchor) {
        // Bounds are inclusive: 0.25 snaps to 0 and 0.75 snaps to 1.
        if (anchor <= 0.25f) return 0f;
        if (anchor >= 0.75f) return 1f;
        return 0.5f;
    }

    private void resolveLegacy() {
        if (!this.legacy) return;
        float screenWidth = screenWidth(), screenHeight = screenHeight();
        // No usable screen size yet; stay legacy until there is one.
        if (screenWidth <= 1 || screenHeight <= 1) return;
        this.legacy = false;

        // The fraction becomes the element's top-left pixel, e.g. 0.5 × 400 = 200.
        float x = this.legacyX * screenWidth;
        float y = this.legacyY * screenHeight;

        // This marks the layout dirty, so the next save writes the anchored form.
        setScreenPosition(x, y);
    }

    @Override
    public float screenX() {
        resolveLegacy();
        float screenWidth = screenWidth(), w = width();
        // Clamped again on each read, so a smaller screen or a larger scale cannot push the
        // element off screen.
        return onScreen(anchoredX(screenWidth, w) + this.offsetX, w, screenWidth);
    }

    @Override
    public float screenY() {
        resolveLegacy();
        float screenHeight = screenHeight(), h = height();
        return onScreen(anchoredY(screenHeight, h) + this.offsetY, h, screenHeight);
    }

    // Floored to whole pixels.
    private float anchoredX(float screenWidth, float w) {
        // For anchor 0.5 with a slack of 301, this gives 150.
        return (float) Math.floor(this.anchorX * (screenWidth - w));
    }

    private float anchoredY(float screenHeight, float h) {
        return (float) Math.floor(this.anchorY * (screenHeight - h));
    }

    @Override
    public float width() {
        // Never below one pixel.
        return Math.max(1f, this.element.width(this.scale));
    }

    @Override
    public float height() {
        return Math.max(1f, this.element.height(this.scale));
    }

    private static float screenWidth() {
        // A zero-size window still yields 1, which keeps the slack and fraction arithmetic finite.
        return Math.max(1, class_310.method_1551().method_22683().method_4486());
    }

    private static float screenHeight() {
        return Math.max(1, class_310.method_1551().method_22683().method_4502());
    }

    public void render(WLGraphics2D graphics, boolean editing) {
        this.element.render(graphics, screenX(), screenY(), this.scale, editing);
    }
}
