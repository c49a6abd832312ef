/*
 * Holds a heading and a fixed list of options, gathered through the builder in the order added.
 * When Config loads and saves a category, it walks each group's options before the category's
 * loose ones.
 */
package main.walksy.lib.api.config.option;

import java.util.ArrayList;
import java.util.List;

/** A named run of options shown under one heading. */
public final class OptionGroup {
    private final String name;
    private final List<Option<?>> options;

    private OptionGroup(String name, List<Option<?>> options) {
        this.name = name;
        // The list is copied here, so options added to the builder later never reach a built
        // group; List.copyOf also rejects a null option.
        this.options = List.copyOf(options);
    }

    public static Builder builder(String name) {
        return new Builder(name);
    }

    public String getName() {
        return name;
    }

    public List<Option<?>> getOptions() {
        return options;
    }

    public static final class Builder {
        private final String name;
        private final List<Option<?>> options = new ArrayList<>();

        private Builder(String name) {
            this.name = name;
        }

        public Builder option(Option<?> option) {
            options.add(option);
            return this;
        }

        public OptionGroup build() {
            return new OptionGroup(name, options);
        }
    }
}
