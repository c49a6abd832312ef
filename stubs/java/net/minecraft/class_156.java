// Stand-in for Minecraft's Util: the OS link opener, which here only keeps what it was asked to open.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class class_156 {
    private static final class_158 OPERATING_SYSTEM = new class_158();

    private class_156() {
    }

    public static class_158 method_668() {
        return OPERATING_SYSTEM;
    }

    public static class class_158 {
        /** Stand-in: every URI opened, in order. */
        public static final List<String> OPENED = Collections.synchronizedList(new ArrayList<>());

        public void method_670(String uri) {
            OPENED.add(uri);
        }
    }
}
