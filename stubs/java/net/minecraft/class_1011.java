// Stand-in for the game's image (class_1011, NativeImage): ARGB pixels in an int[], row 0 at the top.
package net.minecraft;

public class class_1011 {

    public enum class_1012 {
        /** RGBA, 8 bits a channel. */
        field_4997
    }

    private final int width, height;
    final int[] pixels;

    public class_1011(class_1012 format, int width, int height, boolean clear) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public int method_4307() {
        return width;
    }

    public int method_4323() {
        return height;
    }

    /** Fills a rectangle with one ARGB colour. */
    public void method_4326(int x, int y, int w, int h, int argb) {
        for (int row = y; row < y + h; row++)
            java.util.Arrays.fill(pixels, row * width + x, row * width + x + w, argb);
    }

    /** Sets the ARGB pixel at (x, y). */
    public void method_61941(int x, int y, int argb) {
        pixels[y * width + x] = argb;
    }
}
