// Stand-in for the game's com.mojang.blaze3d.buffers.GpuBufferSlice: a byte range of a GPU buffer.
package com.mojang.blaze3d.buffers;

public record GpuBufferSlice(GpuBuffer buffer, int offset, int length) {
}
