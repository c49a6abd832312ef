// Stand-in for Minecraft's Text: made from a literal string, which nothing here reads back.
package net.minecraft;

public final class class_2561 {
    private class_2561(String literal) {
    }

    public static class_2561 method_43470(String literal) {
        return new class_2561(literal);
    }
}
