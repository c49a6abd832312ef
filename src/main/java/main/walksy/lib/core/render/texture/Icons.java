package main.walksy.lib.core.render.texture;

import main.walksy.lib.core.render.WLGraphics2D;

import net.minecraft.class_2960;

import org.joml.Matrix3x2f;

/** The library's glyphs, one texture each under {@code assets/walksylib/textures/gui/icons}. */
public enum Icons {
    /** An arrow into a tray; its file is a blank placeholder image. */
    UPDATE("update");

    private final class_2960 texture;

    Icons(String name) {
        this.texture = class_2960.method_60655("walksylib", "textures/gui/icons/" + name + ".png");
    }

    /** Draws the icon {@code size} square around (cx, cy), tinted {@code argb}, turned {@code rotation} radians. */
    public void extractCentered(WLGraphics2D graphics, float cx, float cy, float size, int argb, float rotation) {
        float half = size / 2f;
        if (rotation == 0f) {
            graphics.blitUv(texture, cx - half, cy - half, size, size, 0f, 0f, 1f, 1f, argb);
            return;
        }
        Matrix3x2f pose = graphics.pose();
        Matrix3x2f saved = new Matrix3x2f(pose);
        pose.translate(cx, cy).rotate(rotation).translate(-cx, -cy);
        graphics.blitUv(texture, cx - half, cy - half, size, size, 0f, 0f, 1f, 1f, argb);
        pose.set(saved);
    }
}
