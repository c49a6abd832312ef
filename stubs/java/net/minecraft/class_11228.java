// Stand-in for the game's GUI renderer (class_11228): the GUI elements of the frame, and the call that renders them.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_11228 {

    private final List<Object> field_59915 = new ArrayList<>();

    /** Renders the frame's GUI elements; here it does nothing. The list is left as it is: the host clears it. */
    public void method_71291() {
    }

    /** Stand-in: adds a GUI element for this frame. */
    public void add(Object element) {
        field_59915.add(element);
    }

    /** Stand-in: forgets the frame's elements. */
    public void clear() {
        field_59915.clear();
    }
}
