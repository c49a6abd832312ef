// Stand-in for Minecraft's in-game HUD (InGameHud): counts what it was asked to do.
package net.minecraft;

public class class_329 {
    /** Stand-in counters: HUD renders and method_72738 calls. */
    public int renders, method72738Calls;

    /** Renders the HUD (the stand-in only counts; mixins inject into it). */
    public void method_1753(class_332 context, float tickDelta) {
        renders++;
    }

    public void method_72738() {
        method72738Calls++;
    }
}
