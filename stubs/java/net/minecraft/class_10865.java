// Stand-in for the game's OpenGL GpuDevice (class_10865). Nothing reaches a GPU: the device keeps what it is given
// (buffers with their bytes, textures with their pixels, every render pass and the state of each of its draws)
// so runs and tests can read a frame back. Every pipeline here draws 24-byte vertices (position, uv, colour).
package net.minecraft;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.function.Supplier;

public class class_10865 implements GpuDevice {

    public static final int VERTEX_BYTES = 24;

    // The GL direct-state-access helper the game hands to its textures; here only an identity.
    private final Object dsa = new Object();
    private final List<Buffer> buffers = new ArrayList<>();
    private final List<class_10868> textures = new ArrayList<>();
    private final List<Pass> passes = new ArrayList<>();
    private final List<Write> writes = new ArrayList<>();
    private int nextFramebuffer = 1;

    /** The direct-state-access object textures take to make their framebuffer. */
    public Object method_68401() {
        return dsa;
    }

    // ---- readback (stand-in) ----

    /** One upload into a buffer by writeToBuffer. */
    public record Write(Buffer buffer, int offset, int length) {}

    public record Sampler(GpuTexture texture, FilterMode filter) {}

    /**
     * One draw with the pass state it ran under: uniform bytes as they were at the draw, scissor
     * {x, y, w, h} (null when off), and the bytes of the vertices it read.
     */
    public record Draw(RenderPipeline pipeline, Map<String, byte[]> uniforms, Map<String, Sampler> samplers,
                       int[] scissor, int vertices, byte[] vertexBytes) {
        /** The vertex bytes, native order, for reading floats and colours. */
        public ByteBuffer vertexData() {
            return ByteBuffer.wrap(vertexBytes).order(ByteOrder.nativeOrder());
        }
    }

    public static final class Pass {
        public final String label;
        public final GpuTexture target;
        public final OptionalInt clear;
        public final List<Draw> draws = new ArrayList<>();
        public boolean closed;

        Pass(String label, GpuTexture target, OptionalInt clear) {
            this.label = label;
            this.target = target;
            this.clear = clear;
        }
    }

    /** The newest buffer with this label, or null. */
    public Buffer buffer(String label) {
        for (int i = buffers.size() - 1; i >= 0; i--) if (buffers.get(i).label.equals(label)) return buffers.get(i);
        return null;
    }

    /** The writes into buffers with this label. */
    public List<Write> writes(String label) {
        return writes.stream().filter(w -> w.buffer.label.equals(label)).toList();
    }

    public List<class_10868> textures() {
        return textures;
    }

    public List<Pass> passes() {
        return passes;
    }

    /** Between frames: forgets passes and writes, and drops closed buffers and textures. */
    public void clear() {
        passes.clear();
        writes.clear();
        buffers.removeIf(Buffer::isClosed);
        textures.removeIf(class_10868::isClosed);
    }

    /** One line per pass and per draw, for a run to print. */
    public String describe() {
        StringBuilder out = new StringBuilder();
        for (Pass p : passes) {
            out.append("pass '").append(p.label).append("' -> ").append(p.target.getLabel());
            p.clear.ifPresent(argb -> out.append(String.format(", cleared to #%08X", argb)));
            out.append(": ").append(p.draws.size()).append(" draw(s)\n");
            for (Draw d : p.draws) {
                out.append("  ").append(d.pipeline).append(", ").append(d.vertices).append(" vertices");
                d.samplers.forEach((n, s) -> out.append(", ").append(n).append('=').append(s.texture.getLabel())
                        .append('/').append(s.filter));
                if (d.scissor != null) out.append(", scissor ").append(Arrays.toString(d.scissor));
                out.append('\n');
            }
        }
        return out.toString();
    }

    // ---- GpuDevice ----

    @Override
    public GpuBuffer createBuffer(Supplier<String> label, int usage, int size) {
        Buffer buffer = new Buffer(label.get(), usage, size);
        buffers.add(buffer);
        return buffer;
    }

    @Override
    public GpuBuffer createBuffer(Supplier<String> label, int usage, ByteBuffer data) {
        Buffer buffer = (Buffer) createBuffer(label, usage, data.remaining());
        data.duplicate().get(buffer.bytes);
        return buffer;
    }

    @Override
    public GpuTexture createTexture(String label, int width, int height) {
        class_10868 texture = new class_10868(label, width, height, nextFramebuffer++);
        textures.add(texture);
        return texture;
    }

    @Override
    public GpuTextureView createTextureView(GpuTexture texture) {
        return new GpuTextureView(texture);
    }

    @Override
    public CommandEncoder createCommandEncoder() {
        return new Encoder();
    }

    /** A buffer whose contents live in a byte array. */
    public static final class Buffer extends GpuBuffer {
        public final String label;
        private final byte[] bytes;
        private boolean closed;

        Buffer(String label, int usage, int size) {
            super(usage, size);
            this.label = label;
            this.bytes = new byte[size];
        }

        /** The buffer's current contents (live array). */
        public byte[] bytes() {
            return bytes;
        }

        @Override
        public boolean isClosed() {
            return closed;
        }

        @Override
        public void close() {
            closed = true;
        }

        Buffer live() {
            if (closed) throw new IllegalStateException("buffer '" + label + "' is closed");
            return this;
        }
    }

    private final class Encoder implements CommandEncoder {
        @Override
        public void writeToBuffer(GpuBufferSlice slice, ByteBuffer data) {
            Buffer buffer = ((Buffer) slice.buffer()).live();
            int length = data.remaining();
            if (length > slice.length())
                throw new IllegalArgumentException(length + " bytes do not fit a slice of " + slice.length());
            data.duplicate().get(buffer.bytes, slice.offset(), length);
            writes.add(new Write(buffer, slice.offset(), length));
        }

        @Override
        public void writeToTexture(GpuTexture texture, class_1011 image) {
            class_10868 dst = (class_10868) texture;
            int w = Math.min(image.method_4307(), dst.getWidth(0)), h = Math.min(image.method_4323(), dst.getHeight(0));
            for (int y = 0; y < h; y++)
                System.arraycopy(image.pixels, y * image.method_4307(), dst.pixels, y * dst.getWidth(0), w);
        }

        @Override
        public RenderPass createRenderPass(Supplier<String> label, GpuTextureView colour, OptionalInt clearArgb) {
            class_10868 target = (class_10868) colour.texture();
            clearArgb.ifPresent(argb -> Arrays.fill(target.pixels, argb));
            Pass pass = new Pass(label.get(), target, clearArgb);
            passes.add(pass);
            return new Recorder(pass);
        }
    }

    /** Keeps the pass state and copies it into each draw. */
    private static final class Recorder implements RenderPass {
        private final Pass pass;
        private RenderPipeline pipeline;
        private final Map<String, GpuBufferSlice> uniforms = new LinkedHashMap<>();
        private final Map<String, Sampler> samplers = new LinkedHashMap<>();
        private int[] scissor;
        private Buffer vertices;
        private Buffer indices;

        Recorder(Pass pass) {
            this.pass = pass;
        }

        private void open() {
            if (pass.closed) throw new IllegalStateException("render pass '" + pass.label + "' is closed");
        }

        @Override
        public void setPipeline(RenderPipeline pipeline) {
            open();
            this.pipeline = pipeline;
        }

        @Override
        public void setUniform(String name, GpuBufferSlice slice) {
            open();
            uniforms.put(name, slice);
        }

        @Override
        public void bindSampler(String name, GpuTextureView texture, FilterMode filter) {
            open();
            samplers.put(name, new Sampler(texture.texture(), filter));
        }

        @Override
        public void enableScissor(int x, int y, int width, int height) {
            open();
            scissor = new int[]{x, y, width, height};
        }

        @Override
        public void disableScissor() {
            open();
            scissor = null;
        }

        @Override
        public void setVertexBuffer(int slot, GpuBuffer buffer) {
            open();
            vertices = (Buffer) buffer;
        }

        @Override
        public void setIndexBuffer(GpuBuffer buffer) {
            open();
            indices = (Buffer) buffer;
        }

        @Override
        public void drawIndexed(int baseVertex, int firstIndex, int indexCount, int instanceCount) {
            open();
            if (pipeline == null || vertices == null || indices == null)
                throw new IllegalStateException("draw without a pipeline, vertex buffer or index buffer");
            if ((long) (firstIndex + indexCount) * 4 > indices.live().size())
                throw new IllegalStateException("draw reads past the index buffer");
            // Quads: 6 indices (two triangles) over 4 vertices.
            int first = baseVertex + firstIndex / 6 * 4, count = indexCount / 6 * 4;
            int from = first * VERTEX_BYTES, to = from + count * VERTEX_BYTES;
            if (to > vertices.live().size()) throw new IllegalStateException("draw reads past the vertex buffer");
            Map<String, byte[]> uniformBytes = new LinkedHashMap<>();
            uniforms.forEach((name, s) -> uniformBytes.put(name,
                    Arrays.copyOfRange(((Buffer) s.buffer()).bytes, s.offset(), s.offset() + s.length())));
            pass.draws.add(new Draw(pipeline, uniformBytes, new LinkedHashMap<>(samplers),
                    scissor == null ? null : scissor.clone(), count,
                    Arrays.copyOfRange(vertices.bytes, from, to)));
        }

        @Override
        public void close() {
            pass.closed = true;
        }
    }
}
