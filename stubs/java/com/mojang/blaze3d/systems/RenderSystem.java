// Stand-in for the game's com.mojang.blaze3d.systems.RenderSystem: hands out the GPU device and counts presented frames.
package com.mojang.blaze3d.systems;

import net.minecraft.class_10219;
import net.minecraft.class_1041;
import net.minecraft.class_10865;

public final class RenderSystem {

    private static GpuDevice device;
    private static int frames;

    private RenderSystem() {
    }

    /** The device, made on first use: the recording GL device stand-in. */
    public static GpuDevice getDevice() {
        if (device == null) device = new class_10865();
        return device;
    }

    /** Presents the window's frame; here it only counts. */
    public static void flipFrame(class_1041 window, class_10219 capture) {
        frames++;
    }

    /** Stand-in: frames presented so far. */
    public static int frames() {
        return frames;
    }
}
