// Stand-in for the game's com.mojang.blaze3d.systems.RenderPass: the state and draws of one pass.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTextureView;

public interface RenderPass extends AutoCloseable {

    void setPipeline(RenderPipeline pipeline);

    void setUniform(String name, GpuBufferSlice slice);

    void bindSampler(String name, GpuTextureView texture, FilterMode filter);

    /** Scissor in target pixels, y counted up from the bottom row. */
    void enableScissor(int x, int y, int width, int height);

    void disableScissor();

    void setVertexBuffer(int slot, GpuBuffer buffer);

    /** Index buffer of 32-bit indices. */
    void setIndexBuffer(GpuBuffer buffer);

    void drawIndexed(int baseVertex, int firstIndex, int indexCount, int instanceCount);

    @Override
    void close();
}
