/*
 * Maps each of the library's two sampling choices to the blaze3d FilterMode that mode() hands to
 * sampler binding.
 */
package main.walksy.lib.core.render.gpu;

import com.mojang.blaze3d.textures.FilterMode;

/** How a texture is sampled. */
public enum WLFilter {
    LINEAR(FilterMode.LINEAR),
    NEAREST(FilterMode.NEAREST);

    private final FilterMode mode;

    WLFilter(FilterMode mode) {
        this.mode = mode;
    }

    public FilterMode mode() {
        return this.mode;
    }
}
