// Stand-in for Minecraft's window: framebuffer size, GUI scale, and presenting a frame.
package net.minecraft;

import com.mojang.blaze3d.systems.RenderSystem;

public class class_1041 {
    /**
     * In this stub these are fixed when the window is made, while the game's window changes its
     * framebuffer size and GUI scale on resize and option changes.
     */
    private final int framebufferWidth, framebufferHeight, guiScale;

    public class_1041(int framebufferWidth, int framebufferHeight, int guiScale) {
        this.framebufferWidth = framebufferWidth;
        this.framebufferHeight = framebufferHeight;
        this.guiScale = guiScale;
    }

    /** GUI-scaled width. */
    public int method_4486() {
        return (int) Math.ceil(framebufferWidth / (double) guiScale);
    }

    /** GUI-scaled height. */
    public int method_4502() {
        return (int) Math.ceil(framebufferHeight / (double) guiScale);
    }

    public int method_4489() {
        return framebufferWidth;
    }

    public int method_4506() {
        return framebufferHeight;
    }

    public double method_4495() {
        return guiScale;
    }

    /** Presents the finished frame. */
    public void method_15998(class_10219 capture) {
        RenderSystem.flipFrame(this, capture);
    }
}
