// Stand-in for the game's texture base (class_1044, AbstractTexture): a device texture and its view.
package net.minecraft;

import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

public abstract class class_1044 implements AutoCloseable {

    protected GpuTexture texture;
    protected GpuTextureView view;

    public GpuTexture method_68004() {
        return texture;
    }

    public GpuTextureView method_71659() {
        return view;
    }

    @Override
    public void close() {
        if (view != null) view.close();
        if (texture != null) texture.close();
    }
}
