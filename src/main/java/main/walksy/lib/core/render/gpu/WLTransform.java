package main.walksy.lib.core.render.gpu;

import java.util.LinkedHashMap;
import java.util.Map;

import org.joml.Matrix4f;

/**
 * The per-draw transforms uniform ("DynamicTransforms"): model-view matrix, colour modulator
 * (white), model offset (zero) and texture matrix (identity). One uniform buffer is kept per
 * distinct model-view, so a flush that repeats its matrix every frame makes no new buffers.
 */
public final class WLTransform {

    static final String NAME = "DynamicTransforms";
    private static final int SIZE = 64 + 16 + 16 + 64;
    private static final int KEPT = 32;

    private static final Map<Matrix4f, WLTransform> KNOWN = new LinkedHashMap<>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Matrix4f, WLTransform> eldest) {
            return size() > KEPT;
        }
    };
    private final WLUniformBuffer uniform;

    private WLTransform(Matrix4f modelView) {
        this.uniform = WLUniformBuffer.create("walksylib transforms", SIZE);
        this.uniform.write(w -> w.putMat4f(modelView).putVec4(1f, 1f, 1f, 1f)
                .putVec4(0f, 0f, 0f, 0f).putMat4f(new Matrix4f()));
    }

    public static WLTransform of(Matrix4f modelView) {
        // Keyed by a copy: callers may keep mutating the matrix they passed.
        Matrix4f key = new Matrix4f(modelView);
        return KNOWN.computeIfAbsent(key, WLTransform::new);
    }

    public WLUniformBuffer uniform() {
        return this.uniform;
    }
}
