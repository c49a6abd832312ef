package main.walksy.lib.core.gui.widget;

import main.walksy.lib.core.render.WLGraphics2D;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_339;

/** A game widget that draws through {@link WLGraphics2D} rather than the game's draw context. */
public abstract class WLWidget extends class_339 {

    protected WLWidget(int x, int y, int width, int height) {
        super(x, y, width, height, class_2561.method_43470(""));
    }

    /** Draws the widget at its current bounds. */
    protected abstract void extract(WLGraphics2D graphics, int mouseX, int mouseY, float partialTick);

    /** What {@link WLGraphics2D#widget} calls, for widgets drawn inside another one. */
    public void draw(WLGraphics2D graphics, int mouseX, int mouseY, float partialTick) {
        extract(graphics, mouseX, mouseY, partialTick);
    }

    /** The game's render hook: the widget joins the game's GUI pass. */
    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float partialTick) {
        draw(WLGraphics2D.of(context), mouseX, mouseY, partialTick);
    }
}
