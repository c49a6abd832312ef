// Stand-in for Minecraft's Text: a literal string.
package net.minecraft;

public final class class_2561 {
    private final String literal;

    private class_2561(String literal) {
        this.literal = literal;
    }

    public static class_2561 method_43470(String literal) {
        return new class_2561(literal);
    }

    public String getString() {
        return literal;
    }
}
