package main.walksy.lib.api.config.option;

import java.util.ArrayList;
import java.util.List;

/**
 * A page of a config: its groups, plus loose options that belong to no group. The name is also
 * the key the category's values are saved under.
 */
public final class Category {
    private final String name;
    /** Whether the page belongs to the library itself rather than to a mod. */
    private final boolean library;
    private final List<OptionGroup> groups;
    private final List<Option<?>> options;

    private Category(Builder builder) {
        this.name = builder.name;
        this.library = builder.library;
        this.groups = List.copyOf(builder.groups);
        this.options = List.copyOf(builder.options);
    }

    public static Builder builder(String name) {
        return new Builder(name);
    }

    public String getName() {
        return name;
    }

    public List<OptionGroup> groups() {
        return groups;
    }

    /** The loose options, in the order given. */
    public List<Option<?>> options() {
        return options;
    }

    public static final class Builder {
        private final String name;
        private boolean library;
        private final List<OptionGroup> groups = new ArrayList<>();
        private final List<Option<?>> options = new ArrayList<>();

        private Builder(String name) {
            this.name = name;
        }

        public Builder library() {
            this.library = true;
            return this;
        }

        public Builder group(OptionGroup group) {
            groups.add(group);
            return this;
        }

        public Builder option(Option<?> option) {
            options.add(option);
            return this;
        }

        public Category build() {
            return new Category(this);
        }
    }
}
