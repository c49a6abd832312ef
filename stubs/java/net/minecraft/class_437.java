// Stand-in for Minecraft's Screen: the background steps, recorded so a run can see which ran.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public abstract class class_437 {
    protected class_310 field_22787 = class_310.method_1551();
    /** Stand-in: the names of the background steps that ran, in order. */
    public final List<String> steps = new ArrayList<>();

    protected class_437(class_2561 title) {
    }

    /** Renders the background: in-world blur only, or panorama + blur + menu background. */
    public void method_25420(class_332 g, int mouseX, int mouseY, float partialTick) {
        if (method_73150()) {
            method_52752(g);
            return;
        }
        if (field_22787.field_1687 == null) method_57728(g, partialTick);
        method_57734(g);
    }

    /** Whether only the in-world blur is drawn (stand-in: never). */
    protected boolean method_73150() {
        steps.add("method_73150");
        return false;
    }

    protected void method_52752(class_332 g) {
        steps.add("method_52752");
    }

    protected void method_57728(class_332 g, float partialTick) {
        steps.add("method_57728");
    }

    protected void method_57734(class_332 g) {
        steps.add("method_57734");
    }
}
