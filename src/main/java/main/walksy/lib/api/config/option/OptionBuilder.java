package main.walksy.lib.api.config.option;

import java.util.function.Consumer;
import java.util.function.Supplier;

import main.walksy.lib.core.hud.HudSpace;

/** Builds an {@link Option}; made by the factories in {@link Options}. */
public final class OptionBuilder<T> {
    final String name;
    final Class<T> type;
    final Supplier<T> getter;
    final T defaultValue;
    final Consumer<T> setter;
    String saveKey;
    Supplier<Boolean> visibility = () -> true;
    int min = Integer.MIN_VALUE, max = Integer.MAX_VALUE, step = 1;
    OptionDescription description;
    boolean alpha = true, chroma = true;
    Supplier<Boolean> availability;
    String unavailableReason;
    AvailabilityMode availabilityMode;
    HudSpace hudSpace;

    OptionBuilder(String name, Class<T> type, Supplier<T> getter, T defaultValue, Consumer<T> setter) {
        this.name = name;
        this.type = type;
        this.getter = getter;
        this.defaultValue = defaultValue;
        this.setter = setter;
    }

    /** Whether the option is listed; a hidden option is still loaded, saved and in the config's options. */
    public OptionBuilder<T> visibility(Supplier<Boolean> visible) {
        this.visibility = visible;
        return this;
    }

    public OptionBuilder<T> range(int min, int max, int step) {
        this.min = min;
        this.max = max;
        this.step = step;
        return this;
    }

    public OptionBuilder<T> description(String text) {
        return description(OptionDescription.ofText(() -> text));
    }

    public OptionBuilder<T> description(OptionDescription description) {
        this.description = description;
        return this;
    }

    public OptionBuilder<T> saveKey(String key) {
        this.saveKey = key;
        return this;
    }

    /** Colour options: no alpha channel offered. */
    public OptionBuilder<T> disableAlpha() {
        this.alpha = false;
        return this;
    }

    /** Colour options: no rainbow offered. */
    public OptionBuilder<T> disableChroma() {
        this.chroma = false;
        return this;
    }

    /** While {@code available} says no, the option shows as {@code mode} with {@code reason}. */
    public OptionBuilder<T> availability(Supplier<Boolean> available, String reason, AvailabilityMode mode) {
        this.availability = available;
        this.unavailableReason = reason;
        this.availabilityMode = mode;
        return this;
    }

    /** Attaches a HUD space to this option, so HudSpaces registers and saves it. */
    public OptionBuilder<T> hudSpace(HudSpace space) {
        this.hudSpace = space;
        return this;
    }

    public Option<T> build() {
        return new Option<>(this);
    }
}
