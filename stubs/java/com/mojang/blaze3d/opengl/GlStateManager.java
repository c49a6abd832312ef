// Stand-in for the game's com.mojang.blaze3d.opengl.GlStateManager: no GL context exists, each call is logged in CALLS.
package com.mojang.blaze3d.opengl;

import java.util.ArrayList;
import java.util.List;

public final class GlStateManager {

    /** Stand-in: every call, in order, as "name(args)". */
    public static final List<String> CALLS = new ArrayList<>();

    private GlStateManager() {
    }

    public static void _disableScissorTest() {
        CALLS.add("_disableScissorTest()");
    }

    public static void _glBindFramebuffer(int target, int framebuffer) {
        CALLS.add("_glBindFramebuffer(" + target + ", " + framebuffer + ")");
    }

    public static void _glBlitFrameBuffer(int srcX0, int srcY0, int srcX1, int srcY1,
                                          int dstX0, int dstY0, int dstX1, int dstY1, int mask, int filter) {
        CALLS.add("_glBlitFrameBuffer(" + srcX0 + ", " + srcY0 + ", " + srcX1 + ", " + srcY1 + ", " + dstX0 + ", "
                + dstY0 + ", " + dstX1 + ", " + dstY1 + ", " + mask + ", " + filter + ")");
    }
}
