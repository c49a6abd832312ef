// Stand-in for the game's com.mojang.blaze3d.textures.GpuTextureView: the view a pass draws into or samples.
package com.mojang.blaze3d.textures;

public class GpuTextureView implements AutoCloseable {

    private final GpuTexture texture;
    private boolean closed;

    public GpuTextureView(GpuTexture texture) {
        this.texture = texture;
    }

    public GpuTexture texture() {
        return texture;
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        closed = true;
    }
}
