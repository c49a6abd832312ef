package main.walksy.lib.core.mixin.core.render.toast;

import static org.lwjgl.opengl.GL11.GL_COLOR_BUFFER_BIT;
import static org.lwjgl.opengl.GL11.GL_NEAREST;
import static org.lwjgl.opengl.GL30.GL_DRAW_FRAMEBUFFER;
import static org.lwjgl.opengl.GL30.GL_FRAMEBUFFER;
import static org.lwjgl.opengl.GL30.GL_READ_FRAMEBUFFER;

import com.mojang.blaze3d.opengl.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import main.walksy.lib.core.render.WLRenderSystem;

import net.minecraft.class_10219;
import net.minecraft.class_1041;
import net.minecraft.class_10865;
import net.minecraft.class_10868;
import net.minecraft.class_276;
import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Composites the deferred top layer over the finished frame, right before the window flips it.
 * <p>
 * Under VulkanMod this only draws when the frame-end hook in {@link VulkanModPresentMixin} has
 * not been seen. On OpenGL, when the window and the main render target have the same size, the
 * default framebuffer is first copied into the main target's colour texture; the glass top layer
 * is then drawn and the main target is passed on with {@code method_1237}.
 */
@Mixin(value = class_1041.class, priority = 1100)
public abstract class PresentMixin {

    @Inject(
            method = "method_15998",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/mojang/blaze3d/systems/RenderSystem;flipFrame(Lnet/minecraft/class_1041;Lnet/minecraft/class_10219;)V"
            )
    )
    private void walksylib$compositeTopOverFinishedFrame(class_10219 capture, CallbackInfo ci) {
        // Under VulkanMod the OpenGL copy below never runs. Once frameEndHookSeen() is true, the
        // deferred top is left for VulkanModPresentMixin and is not taken here.
        if (WLRenderSystem.vulkanMod()) {
            if (WLRenderSystem.frameEndHookSeen()) return;
            if (WLRenderSystem.takeDeferredTop()) WLRenderSystem.renderGlassTop();
            return;
        }
        // Any device other than class_10865 returns before takeDeferredTop(), so a pending top
        // layer is not consumed on that path.
        if (!(RenderSystem.getDevice() instanceof class_10865 gl)) return;
        if (!WLRenderSystem.takeDeferredTop()) return;

        class_276 target = class_310.method_1551().method_1522();
        class_1041 window = (class_1041)(Object)this;
        // The blit maps both rectangles one to one at the target's size, so it only runs when the
        // sizes match. On a mismatch the copy is skipped, but the top layer is still drawn and
        // passed on.
        if (window.method_4489() == target.field_1482 && window.method_4506() == target.field_1481
                && target.method_30277() instanceof class_10868 texture) {
            // glBlitFramebuffer honours the scissor test, and a scissor left on would clip the
            // copy.
            GlStateManager._disableScissorTest();
            // Framebuffer 0 is the default framebuffer, which is the source of the copy.
            GlStateManager._glBindFramebuffer(GL_READ_FRAMEBUFFER, 0);
            GlStateManager._glBindFramebuffer(GL_DRAW_FRAMEBUFFER, texture.method_68426(gl.method_68401(), null));
            GlStateManager._glBlitFrameBuffer(
                    0,
                    0,
                    target.field_1482,
                    target.field_1481,
                    0,
                    0,
                    target.field_1482,
                    target.field_1481,
                    GL_COLOR_BUFFER_BIT,
                    GL_NEAREST
            );
            // Read and draw bindings both go back to 0, so later GL calls do not target the
            // texture's framebuffer.
            GlStateManager._glBindFramebuffer(GL_FRAMEBUFFER, 0);
        }

        WLRenderSystem.renderGlassTop();
        target.method_1237();
    }

}
