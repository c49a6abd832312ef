package main.walksy.lib.core.render.font.msdf;

import main.walksy.lib.core.render.DevicePixels;
import main.walksy.lib.core.render.WLRenderSystem;
import main.walksy.lib.core.render.gpu.WLUniformBuffer;

import org.joml.Matrix4f;

/** What the text queues share: the GUI projection uniform their passes bind. */
final class MsdfRenderQueue {
    private static WLUniformBuffer projection;

    private MsdfRenderQueue() {
    }

    /**
     * Orthographic projection over the GUI: x 0..width and y 0..height in GUI units (y down), depth
     * 1000..21000, which the text model-view's z of -11000 falls inside. Rewritten on every call, so
     * a resized window is followed.
     */
    static WLUniformBuffer guiProjection() {
        if (projection == null) projection = WLUniformBuffer.create("walksylib text projection", 64);
        float width = WLRenderSystem.targetWidth() / DevicePixels.perLogicalX();
        float height = WLRenderSystem.targetHeight() / DevicePixels.perLogicalY();
        Matrix4f ortho = new Matrix4f().setOrtho(0f, width, height, 0f, 1000f, 21000f);
        projection.write(w -> w.putMat4f(ortho));
        return projection;
    }
}
