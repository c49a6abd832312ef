package main.walksy.lib.core.render.gpu;

import com.mojang.blaze3d.textures.GpuTextureView;

import org.jetbrains.annotations.Nullable;

/**
 * A device texture view, to draw into or sample; {@code filter} is the sampling it was made for,
 * or null when the caller picks one at bind time.
 */
public record WLTexture(GpuTextureView view, @Nullable WLFilter filter) {

    public int width() {
        return this.view.texture().getWidth(0);
    }

    public int height() {
        return this.view.texture().getHeight(0);
    }
}
