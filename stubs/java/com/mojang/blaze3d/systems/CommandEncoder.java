// Stand-in for the game's com.mojang.blaze3d.systems.CommandEncoder: uploads and render passes.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

import java.nio.ByteBuffer;
import java.util.OptionalInt;
import java.util.function.Supplier;

import net.minecraft.class_1011;

public interface CommandEncoder {

    /** Copies the remaining bytes of data to the start of the slice; they must fit in it. */
    void writeToBuffer(GpuBufferSlice slice, ByteBuffer data);

    /** Uploads the image's pixels to the texture's top-left corner. */
    void writeToTexture(GpuTexture texture, class_1011 image);

    /** Opens a pass drawing into colour; clearArgb, when present, clears it first. */
    RenderPass createRenderPass(Supplier<String> label, GpuTextureView colour, OptionalInt clearArgb);
}
