package main.walksy.lib.core.gui.widget;

import java.util.function.Consumer;

import main.walksy.lib.core.gui.WLScreen;
import main.walksy.lib.core.gui.style.Theme;
import main.walksy.lib.core.gui.style.Type;
import main.walksy.lib.core.gui.widget.options.control.LiquidKnob;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.font.msdf.MsdfFont;
import main.walksy.lib.core.render.glass.api.GlassStyle;
import main.walksy.lib.core.utils.ColorUtils;

import net.minecraft.class_11909;

/** A glass pill with a centred label. A press over it while it is active runs onPress. */
public class WLButton extends WLWidget {
    /** Label inset from each end, and how faint an inactive button is drawn. */
    private static final float LABEL_PAD = 6f;
    private static final float INACTIVE_ALPHA = 0.45f;

    private final Consumer<WLButton> onPress;
    private final Style style = new Style();
    private String label;
    /** ARGB, or null to follow the theme's label colour. */
    private Integer textColor;
    /** Negative: half the height, a full pill. */
    private float cornerRadius = -1f;
    /** Pressed and not yet released. */
    private boolean held;

    public WLButton(int x, int y, int width, int height, String label, Consumer<WLButton> onPress) {
        super(x, y, width, height);
        this.label = label;
        this.onPress = onPress;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setTextColor(int argb) {
        this.textColor = argb;
    }

    public void setCornerRadius(float radius) {
        this.cornerRadius = radius;
    }

    /** The button's own glass look, changed in place. */
    public Style style() {
        return style;
    }

    @Override
    protected void extract(WLGraphics2D graphics, int mouseX, int mouseY, float partialTick) {
        float alpha = Math.max(0f, Math.min(1f, method_75798()));
        if (alpha <= 0.001f) return;
        float x = method_46426(), y = method_46427(), w = method_25368(), h = method_25364();
        float fade = field_22763 ? alpha : alpha * INACTIVE_ALPHA;
        float scale = WLScreen.uiScaleFactor();

        graphics.glass().dimensions(x, y, w, h).cornerRadius(cornerRadius < 0f ? h / 2f : cornerRadius)
                .style(style.glass().scaled(scale).opacity(fade)).extract();

        float px = Type.SUBHEADLINE.size() * scale;
        MsdfFont font = Type.SUBHEADLINE.emphasized();
        String text = font.truncate(label, px, w - 2f * LABEL_PAD * scale);
        int color = textColor != null ? textColor : Theme.get().label();
        // The cap height is centred on the button's middle, as the banner centres its lines.
        float top = font.topForBaseline(y + h / 2f + px * 0.59043f * 0.5f, px);
        font.extract(graphics, text, x + (w - font.width(text, px)) / 2f, top, px, ColorUtils.withAlpha(color, fade));
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        // method_25405 is false for an inactive button, so a greyed-out one never fires.
        if (!method_25405(click.comp_4798(), click.comp_4799())) return false;
        held = true;
        onPress.accept(this);
        return true;
    }

    /** Ends a press: true when this button was the one pressed. */
    @Override
    public boolean method_25406(class_11909 click) {
        boolean was = held;
        held = false;
        return was;
    }

    /** A button's glass layer and tint; the glass style is rebuilt from them every frame, so nothing compounds. */
    public static final class Style {
        private int layer = 1;
        private int tintRgb;
        private float tintStrength;

        public Style layer(int layer) {
            this.layer = layer;
            return this;
        }

        public Style tint(int rgb, float strength) {
            this.tintRgb = rgb;
            this.tintStrength = strength;
            return this;
        }

        GlassStyle glass() {
            GlassStyle glass = LiquidKnob.bevelKnobStyle(layer);
            return tintStrength > 0f ? glass.tint(tintRgb, tintStrength) : glass;
        }
    }
}
