// Stand-in for the game's texture base (class_1044, AbstractTexture): a device texture and its view.
package net.minecraft;

import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

public abstract class class_1044 {

    protected GpuTexture texture;
    protected GpuTextureView view;

    public GpuTextureView method_71659() {
        return view;
    }
}
