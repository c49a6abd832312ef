package main.walksy.lib.core.toast;

import java.util.ArrayList;
import java.util.List;

import main.walksy.lib.core.WalksyLib;
import main.walksy.lib.core.gui.WLScreen;
import main.walksy.lib.core.render.WLGraphics2D;

import net.minecraft.class_1041;
import net.minecraft.class_310;

/**
 * Keeps the toasts on screen and, once a frame, lays them out in the Appearance corner, steps their
 * animations and draws them into the deferred top layer. Toasts may be submitted from any thread
 * (update checks submit from theirs).
 */
public final class ToastManager {
    private static final float MARGIN = 10f;
    private static final float GAP = 8f;

    /** Cards in submission order; the first sits nearest its corner. */
    private final List<ToastCard> cards = new ArrayList<>();

    /** Shows a toast, replacing in place the card showing a toast with the same id. */
    public synchronized void submit(WLToast toast) {
        Object id = toast.getId();
        if (id != null) {
            for (ToastCard card : this.cards) {
                if (id.equals(card.id())) {
                    card.replaceWith(toast);
                    return;
                }
            }
        }
        this.cards.add(new ToastCard(toast));
    }

    public synchronized boolean hasCards() {
        return !this.cards.isEmpty();
    }

    /** Lays out, steps and draws every card, then drops the ones that have left. */
    public synchronized void frame(WLGraphics2D top, float dtSeconds) {
        if (this.cards.isEmpty()) return;
        class_1041 window = class_310.method_1551().method_22683();
        float screenW = window.method_4486();
        float screenH = window.method_4502();
        float scale = WLScreen.uiScaleFactor();
        float margin = MARGIN * scale;
        float gap = GAP * scale;
        ToastCorner corner = WalksyLib.getInstance().getAppearancePage().toastCorner();
        boolean bottom = corner == ToastCorner.BOTTOM_LEFT || corner == ToastCorner.BOTTOM_RIGHT;

        // Each card's slot starts where the cards before it end; a leaving card weighs only the
        // share of its slot it still holds, so the ones after it close the gap smoothly.
        float offset = margin;
        for (ToastCard card : this.cards) {
            card.measure(scale, screenW - margin * 2f);
            card.update(dtSeconds, bottom ? screenH - offset - card.height() : offset);
            offset += (card.height() + gap) * card.occupancy();
        }
        for (ToastCard card : this.cards) card.extract(top, screenW, margin, corner);
        this.cards.removeIf(ToastCard::isGone);
    }
}
