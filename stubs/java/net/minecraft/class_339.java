// Stand-in for Minecraft's ClickableWidget: position, size, alpha, active flag, hit test and render.
package net.minecraft;

public abstract class class_339 {
    private int x, y, width, height;
    private float alpha = 1f;
    public boolean field_22763 = true;

    public class_339(int x, int y, int width, int height, class_2561 message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public int method_46426() { return x; }

    public int method_46427() { return y; }

    public int method_25368() { return width; }

    public int method_25364() { return height; }

    public void method_46421(int x) { this.x = x; }

    public void method_46419(int y) { this.y = y; }

    public void method_25358(int width) { this.width = width; }

    public void method_53533(int height) { this.height = height; }

    public float method_75798() { return alpha; }

    public void method_25350(float alpha) { this.alpha = alpha; }

    /** Whether the point is over the widget (active widgets only). */
    public boolean method_25405(double mouseX, double mouseY) {
        return field_22763 && mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    /** A mouse press; true when handled. */
    public boolean method_25402(class_11909 click, boolean doubled) {
        return false;
    }

    /** A mouse release; true when handled. */
    public boolean method_25406(class_11909 click) {
        return false;
    }

    protected abstract void method_48579(class_332 g, int mouseX, int mouseY, float partialTick);

    public void method_25394(class_332 g, int mouseX, int mouseY, float partialTick) {
        method_48579(g, mouseX, mouseY, partialTick);
    }
}
