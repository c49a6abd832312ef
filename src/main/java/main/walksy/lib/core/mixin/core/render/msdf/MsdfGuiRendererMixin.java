package main.walksy.lib.core.mixin.core.render.msdf;

import java.util.List;

import main.walksy.lib.core.render.WLRenderSystem;

import net.minecraft.class_11228;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Flushes the MSDF text renderer's batched draws when the GUI render pass returns, then
 * finishes the GUI frame and flushes the dev overlay.
 */
@Mixin(class_11228.class)
public class MsdfGuiRendererMixin {

    @Shadow @Final private List<?> field_59915;

    @Inject(method = "method_71291", at = @At("RETURN"))
    private void walksylib$flushMsdfText(CallbackInfo ci) {
        if (!field_59915.isEmpty()) {
            WLRenderSystem.flushText();
        }
        WLRenderSystem.finishGuiFrame();
        WLRenderSystem.flushDev();
    }

}
