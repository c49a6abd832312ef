// Stand-in for the game's com.mojang.blaze3d.textures.GpuTexture: a labelled, sized GPU texture.
package com.mojang.blaze3d.textures;

public abstract class GpuTexture implements AutoCloseable {

    private final String label;
    private final int width;
    private final int height;

    /**
     * Unlike the game's constructor, this one takes no usage, format or mip count.
     */
    protected GpuTexture(String label, int width, int height) {
        this.label = label;
        this.width = width;
        this.height = height;
    }

    public String getLabel() {
        return label;
    }

    public int getWidth(int mip) {
        return Math.max(1, width >> mip);
    }

    public int getHeight(int mip) {
        return Math.max(1, height >> mip);
    }

    public abstract boolean isClosed();

    @Override
    public abstract void close();
}
