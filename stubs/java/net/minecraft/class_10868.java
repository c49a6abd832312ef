// Stand-in for the game's OpenGL texture (class_10868): ARGB pixels in an int[], and the id of the framebuffer
// that draws into it.
package net.minecraft;

import com.mojang.blaze3d.textures.GpuTexture;

public class class_10868 extends GpuTexture {

    final int[] pixels;
    private final int framebuffer;
    private boolean closed;

    class_10868(String label, int width, int height, int framebuffer) {
        super(label, width, height);
        this.pixels = new int[width * height];
        this.framebuffer = framebuffer;
    }

    /** The framebuffer drawing into this texture (with the given depth texture, unused here). */
    public int method_68426(Object dsa, GpuTexture depth) {
        return framebuffer;
    }

    /** Stand-in: ARGB pixel at (x, y), row 0 at the top. */
    public int pixel(int x, int y) {
        return pixels[y * getWidth(0) + x];
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        closed = true;
    }
}
