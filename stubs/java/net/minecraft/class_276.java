// Stand-in for the game's render target (class_276): a size and a colour texture made on the GPU device.
package net.minecraft;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTexture;

public class class_276 {

    /** Width and height in pixels. */
    public int field_1482, field_1481;
    private GpuTexture colour;
    /** Stand-in: how many times method_1237 passed the target on. */
    public int passedOn;

    public class_276(int width, int height) {
        this.field_1482 = width;
        this.field_1481 = height;
    }

    /** The colour texture, made on the current device at first use. */
    public GpuTexture method_30277() {
        if (colour == null || colour.isClosed())
            colour = RenderSystem.getDevice().createTexture("Main / Color", field_1482, field_1481);
        return colour;
    }

    /** Passes the finished target on to the window; here it only counts. */
    public void method_1237() {
        passedOn++;
    }
}
