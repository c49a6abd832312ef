// Stand-in for Mod Menu's mod list screen; its own background is only recorded.
package com.terraformersmc.modmenu.gui;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

public class ModsScreen extends class_437 {
    public ModsScreen(class_437 parent) {
        super(class_2561.method_43470("Mods"));
    }

    /** Mod Menu's own background (ModsScreenMixin replaces it). */
    @Override
    public void method_25420(class_332 g, int mouseX, int mouseY, float partialTick) {
        steps.add("modmenu background");
    }
}
