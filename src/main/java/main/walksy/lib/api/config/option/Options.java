package main.walksy.lib.api.config.option;

import java.util.function.Consumer;
import java.util.function.Supplier;

import main.walksy.lib.api.config.value.WLColor;
import main.walksy.lib.core.hud.HudSpace;

/** Starts an option of each kind. */
public final class Options {
    private Options() {}

    public static OptionBuilder<Boolean> ofBoolean(String name, Supplier<Boolean> get, boolean defaultValue, Consumer<Boolean> set) {
        return new OptionBuilder<>(name, Boolean.class, get, defaultValue, set);
    }

    public static <E extends Enum<E>> OptionBuilder<E> ofEnum(String name, Supplier<E> get, E defaultValue, Consumer<E> set, Class<E> type) {
        return new OptionBuilder<>(name, type, get, defaultValue, set);
    }

    public static OptionBuilder<Integer> ofNumber(String name, Supplier<Integer> get, int defaultValue, Consumer<Integer> set) {
        return new OptionBuilder<>(name, Integer.class, get, defaultValue, set);
    }

    public static OptionBuilder<WLColor> ofColor(String name, Supplier<WLColor> get, WLColor defaultValue, Consumer<WLColor> set) {
        return new OptionBuilder<>(name, WLColor.class, get, defaultValue, set);
    }

    /** A button: its value is the action, never saved. */
    public static OptionBuilder<Runnable> ofButton(String name, Runnable action) {
        return new OptionBuilder<>(name, Runnable.class, () -> action, action, null);
    }

    /** An option that only places a HUD element: a button named after the space, doing nothing. */
    public static OptionBuilder<Runnable> ofHudSpace(HudSpace space) {
        return ofButton(space.name(), () -> {}).hudSpace(space);
    }
}
