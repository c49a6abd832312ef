package main.walksy.lib.api.config.option;

import java.util.function.Supplier;

/** An option's tooltip. The text is asked for each time it is shown. */
public final class OptionDescription {
    private final Supplier<String> text;

    private OptionDescription(Supplier<String> text) {
        this.text = text;
    }

    public static OptionDescription ofText(Supplier<String> text) {
        return new OptionDescription(text);
    }

    public String text() {
        return text.get();
    }
}
