package main.walksy.lib.core.render.gpu;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.OptionalInt;
import java.util.function.Supplier;

import main.walksy.lib.core.render.DevicePixels;

import net.minecraft.class_1041;
import net.minecraft.class_310;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/**
 * One render pass into a target texture, its contents kept or first cleared. Draws are quads of
 * 24-byte vertices (position, uv, colour) indexed by the shared quad index buffer.
 */
public final class WLPass implements AutoCloseable {

    private static final int VERTEX_BYTES = 24;
    private static WLUniformBuffer projection;

    private final RenderPass pass;

    /** @param clearArgb the colour the target is cleared to first, or empty to draw over its contents */
    public WLPass(Supplier<String> label, WLTexture target, OptionalInt clearArgb) {
        this.pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(label, target.view(), clearArgb);
    }

    public WLPass pipeline(RenderPipeline pipeline) {
        this.pass.setPipeline(pipeline);
        return this;
    }

    public WLPass uniform(String name, WLUniformBuffer buffer) {
        this.pass.setUniform(name, buffer.slice());
        return this;
    }

    /**
     * The GUI projection (orthographic over the window's GUI units, y down, depth 1000..21000)
     * and identity transforms.
     */
    public WLPass defaultUniforms() {
        if (projection == null) projection = WLUniformBuffer.create("walksylib gui projection", 64);
        class_1041 window = class_310.method_1551().method_22683();
        float w = window.method_4489() / DevicePixels.perLogicalX(), h = window.method_4506() / DevicePixels.perLogicalY();
        projection.write(u -> u.putMat4f(new Matrix4f().setOrtho(0f, w, h, 0f, 1000f, 21000f)));
        uniform("Projection", projection);
        return transforms(WLTransform.of(new Matrix4f()));
    }

    public WLPass transforms(WLTransform transform) {
        return uniform(WLTransform.NAME, transform.uniform());
    }

    /** Binds a sampler; a null filter falls back to the texture's own, then LINEAR. */
    public WLPass texture(String name, WLTexture texture, @Nullable WLFilter filter) {
        WLFilter f = filter != null ? filter : texture.filter() != null ? texture.filter() : WLFilter.LINEAR;
        this.pass.bindSampler(name, texture.view(), f.mode());
        return this;
    }

    /** Scissor in target pixels, y counted up from the bottom (see DevicePixels.scissorToRenderPass). */
    public WLPass scissor(int x, int y, int width, int height) {
        this.pass.enableScissor(x, y, width, height);
        return this;
    }

    public WLPass noScissor() {
        this.pass.disableScissor();
        return this;
    }

    /** Draws {@code vertices} vertices (4 per quad) that start {@code byteOffset} bytes into the buffer. */
    public void drawQuads(WLVertexBuffer buffer, int byteOffset, int byteLength, int vertices) {
        if (byteLength != vertices * VERTEX_BYTES)
            throw new IllegalArgumentException(byteLength + " bytes for " + vertices + " vertices");
        WLGpu.reserveQuadIndices(vertices);
        this.pass.setVertexBuffer(0, buffer.buffer());
        this.pass.setIndexBuffer(WLGpu.quadIndices());
        this.pass.drawIndexed(byteOffset / VERTEX_BYTES, 0, vertices / 4 * 6, 1);
    }

    @Override
    public void close() {
        this.pass.close();
    }
}
