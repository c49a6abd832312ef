package main.walksy.lib.api.config.option;

import java.util.function.Consumer;
import java.util.function.Supplier;

import main.walksy.lib.api.hud.HudElement;
import main.walksy.lib.core.hud.HudSpace;

/**
 * One setting. Its value lives with its owner and is reached through the getter and setter
 * given to {@link Options}; a button is a {@code Runnable} option whose value is its action.
 */
public final class Option<T> {
    private final String name;
    private final Class<T> type;
    private final Supplier<T> getter;
    private final T defaultValue;
    private final Consumer<T> setter;
    private final String saveKey;
    private final Supplier<Boolean> visibility;
    private final int min, max, step;
    private final OptionDescription description;
    private final boolean alpha, chroma;
    private final Supplier<Boolean> availability;
    private final String unavailableReason;
    private final AvailabilityMode availabilityMode;
    private HudSpace hudSpace;

    Option(OptionBuilder<T> b) {
        this.name = b.name;
        this.type = b.type;
        this.getter = b.getter;
        this.defaultValue = b.defaultValue;
        this.setter = b.setter;
        this.saveKey = b.saveKey != null ? b.saveKey : b.name;
        this.visibility = b.visibility;
        this.min = b.min;
        this.max = b.max;
        this.step = b.step;
        this.description = b.description;
        this.alpha = b.alpha;
        this.chroma = b.chroma;
        this.availability = b.availability;
        this.unavailableReason = b.unavailableReason;
        this.availabilityMode = b.availabilityMode;
        this.hudSpace = b.hudSpace;
    }

    public String getName() {
        return name;
    }

    /** The value's class: Boolean, Integer, an enum, WLColor, or Runnable for buttons. */
    public Class<T> getType() {
        return type;
    }

    /** The key the value is saved under: the name unless one was set. */
    public String getSaveKey() {
        return saveKey;
    }

    /** The current value, read through the getter (a button's action). */
    public T get() {
        return getter.get();
    }

    /** Sets the value through the setter, a number kept within its range; a button has none and ignores it. */
    public void set(T value) {
        if (value instanceof Integer n) value = type.cast(Math.max(min, Math.min(max, n)));
        if (setter != null) setter.accept(value);
    }

    /** The tooltip, or null. */
    public OptionDescription getDescription() {
        return description;
    }

    /** False while the availability check given to the builder says no. */
    public boolean isAvailable() {
        return availability == null || availability.get();
    }

    /** The HUD space this option places, or null. */
    public HudSpace getHudSpace() {
        return hudSpace;
    }

    /** The element of the space this option places, or null. */
    public HudElement getHudElement() {
        return hudSpace == null ? null : hudSpace.element();
    }

    /** The name the placed element goes by: the space's name, else the option's. */
    public String getHudName() {
        return hudSpace == null ? name : hudSpace.name();
    }

    public void bindHudSpace(HudSpace space) {
        this.hudSpace = space;
    }
}
