package main.walksy.lib.core.mixin.core.render.toast;

import main.walksy.lib.core.render.WLRenderSystem;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Under VulkanMod, draws the deferred top layer just before VulkanMod's main pass ends, while
 * the pass is still open. {@code require = 0} keeps the hook optional when VulkanMod is absent.
 */
@Pseudo
@Mixin(targets = "net/vulkanmod/vulkan/Renderer", remap = false)
public abstract class VulkanModPresentMixin {

    @Inject(
            method = "endFrame",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/vulkanmod/vulkan/pass/MainPass;end(Lorg/lwjgl/vulkan/VkCommandBuffer;)V"
            ),
            require = 0,
            remap = false
    )
    private void walksylib$compositeTopBeforeMainPassEnds(CallbackInfo ci) {
        // The draw happens before MainPass.end, while the pass can still record it. When
        // takeDeferredTopAtFrameEnd() is false, nothing is drawn.
        if (WLRenderSystem.takeDeferredTopAtFrameEnd()) {
            WLRenderSystem.renderGlassTop();
        }
    }

}
