package main.walksy.lib.core.mixin.core.render.hud;

import main.walksy.lib.core.WalksyLib;
import main.walksy.lib.core.hud.HudEditScreen;
import main.walksy.lib.core.render.WLGraphics2D;

import net.minecraft.class_329;
import net.minecraft.class_332;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Draws the registered HUD elements after the game's own HUD, each frame, and writes a changed
 * layout once the Edit HUD screen is closed.
 */
@Mixin(class_329.class)
public abstract class InGameHudMixin {

    @Inject(method = "method_1753", at = @At("RETURN"))
    private void walksylib$renderHudSpaces(class_332 context, float tickDelta, CallbackInfo ci) {
        var hudSpaces = WalksyLib.getInstance().getHudSpaces();
        hudSpaces.renderAll(WLGraphics2D.of(context));
        // save() returns at once unless the layout changed; not while editing, so a drag is one write.
        if (!HudEditScreen.isOpen()) hudSpaces.save();
    }
}
