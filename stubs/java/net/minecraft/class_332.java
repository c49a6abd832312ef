// Stand-in for the game's GUI draw context (class_332): its pose stack.
package net.minecraft;

import org.joml.Matrix3x2fStack;

public class class_332 {

    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);

    public class_332(class_310 client) {
    }

    public Matrix3x2fStack method_51448() {
        return pose;
    }
}
