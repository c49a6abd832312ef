/*
 * Mixes an override of method_25420 into Mod Menu's mods screen; extending the superclass lets the
 * body call its inherited members directly.
 */
package main.walksy.lib.core.mixin.modmenu;

import com.terraformersmc.modmenu.gui.ModsScreen;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Replaces Mod Menu's background rendering with the base screen's background steps.
 */
@Mixin(ModsScreen.class)
public abstract class ModsScreenMixin extends class_437 {

    /**
     * Present only so the class compiles against the superclass's constructor.
     */
    protected ModsScreenMixin(class_2561 title) {
        super(title);
    }

    @Override
    public void method_25420(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        // When this check holds, only method_52752 runs.
        if (method_73150()) {
            method_52752(graphics);
            return;
        }

        // method_57728 runs only while field_1687 is null; the calls after it run whenever the
        // first check fails.
        if (field_22787.field_1687 == null) {
            method_57728(graphics, partialTick);
        }
        method_57734(graphics);

        field_22787.field_1705.method_72738();
    }
}
