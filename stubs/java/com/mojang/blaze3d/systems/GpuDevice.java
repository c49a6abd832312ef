// Stand-in for the game's com.mojang.blaze3d.systems.GpuDevice: what the project asks of the GPU device.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

import java.nio.ByteBuffer;
import java.util.function.Supplier;

public interface GpuDevice {

    /** A zero-filled buffer of size bytes; usage is a mix of the GpuBuffer.USAGE_* bits. */
    GpuBuffer createBuffer(Supplier<String> label, int usage, int size);

    /** A buffer holding the remaining bytes of data. */
    GpuBuffer createBuffer(Supplier<String> label, int usage, ByteBuffer data);

    /** An RGBA texture, one mip level. */
    GpuTexture createTexture(String label, int width, int height);

    GpuTextureView createTextureView(GpuTexture texture);

    CommandEncoder createCommandEncoder();
}
