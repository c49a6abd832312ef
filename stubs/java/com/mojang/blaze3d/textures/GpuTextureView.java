// Stand-in for the game's com.mojang.blaze3d.textures.GpuTextureView: the view a pass draws into or samples.
package com.mojang.blaze3d.textures;

public class GpuTextureView {

    private final GpuTexture texture;

    public GpuTextureView(GpuTexture texture) {
        this.texture = texture;
    }

    public GpuTexture texture() {
        return texture;
    }
}
