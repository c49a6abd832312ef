package main.walksy.lib.api.config;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import main.walksy.lib.api.config.option.Category;
import main.walksy.lib.api.config.option.Option;
import main.walksy.lib.api.config.option.OptionGroup;
import main.walksy.lib.api.config.value.WLColor;
import main.walksy.lib.core.config.serialization.JsonFiles;

/**
 * A mod's settings and the file they are kept in. The file's root holds one object per category,
 * keyed by the category's name, mapping each option's save key to its value: a boolean, a number,
 * an enum constant's name, or a colour as {@code "#RRGGBB"}. Buttons are not saved.
 *
 * <p>Where the file holds nothing for a category yet, its values are taken from the
 * {@link Builder#seedFrom seed} file, else from the file it was {@link Builder#movedFrom moved from}:
 * the seed is the newer home, the moved-from file the oldest. A config without a path is kept in
 * memory only.
 */
public final class Config {
    private final Path path;
    private final boolean shared;
    private final Path seed, moved;
    private final List<Category> categories;

    private Config(Builder builder) {
        this.path = builder.path;
        this.shared = builder.shared;
        this.seed = builder.seed;
        this.moved = builder.moved;
        this.categories = List.copyOf(builder.categories);
    }

    public static Builder builder() {
        return new Builder();
    }

    public List<Category> categories() {
        return categories;
    }

    /** Every option: each category's groups in order, then its loose options. */
    public List<Option<?>> options() {
        var all = new ArrayList<Option<?>>();
        for (var category : categories) {
            for (OptionGroup group : category.groups()) all.addAll(group.getOptions());
            all.addAll(category.options());
        }
        return all;
    }

    /** Sets every saved option through its setter. Missing files, parts and keys leave values as they are. */
    public void load() {
        if (path == null) return;
        JsonObject own = JsonFiles.read(path);
        JsonObject seeded = seed == null ? null : JsonFiles.read(seed);
        JsonObject old = moved == null ? null : JsonFiles.read(moved);
        for (var category : categories) {
            JsonObject part = part(own, category);
            if (part == null) part = part(seeded, category);
            if (part == null) part = part(old, category);
            if (part == null) continue;
            for (OptionGroup group : category.groups()) load(part, group.getOptions());
            load(part, category.options());
        }
    }

    private static void load(JsonObject part, List<Option<?>> options) {
        for (var option : options) {
            JsonElement value = part.get(option.getSaveKey());
            if (value == null || option.getType() == Runnable.class) continue;
            try {
                set(option, decode(option.getType(), value));
            } catch (RuntimeException ignored) {
                // A value of the wrong kind leaves the option as it was.
            }
        }
    }

    private static <T> void set(Option<T> option, Object value) {
        option.set(option.getType().cast(value));
    }

    /** Writes every option's current value; a shared file keeps its other keys. */
    public void save() {
        if (path == null) return;
        JsonObject root = shared ? JsonFiles.read(path) : null;
        if (root == null) root = new JsonObject();
        for (var category : categories) {
            var part = new JsonObject();
            for (OptionGroup group : category.groups()) save(part, group.getOptions());
            save(part, category.options());
            root.add(category.getName(), part);
        }
        JsonFiles.write(path, root, "settings");
    }

    private static void save(JsonObject part, List<Option<?>> options) {
        for (var option : options) {
            if (option.getType() == Runnable.class) continue;
            Object value = option.get();
            if (value != null) part.add(option.getSaveKey(), encode(value));
        }
    }

    private static JsonObject part(JsonObject root, Category category) {
        JsonElement part = root == null ? null : root.get(category.getName());
        return part != null && part.isJsonObject() ? part.getAsJsonObject() : null;
    }

    private static JsonElement encode(Object value) {
        if (value instanceof Boolean b) return new JsonPrimitive(b);
        if (value instanceof Number n) return new JsonPrimitive(n);
        if (value instanceof Enum<?> e) return new JsonPrimitive(e.name());
        var c = (WLColor) value;
        return new JsonPrimitive(String.format("#%02X%02X%02X", c.getRed(), c.getGreen(), c.getBlue()));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object decode(Class<?> type, JsonElement value) {
        if (type == Boolean.class) {
            if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isBoolean()) throw new IllegalArgumentException(value.toString());
            return value.getAsBoolean();
        }
        if (type == Integer.class) return value.getAsInt();
        if (type.isEnum()) return Enum.valueOf((Class) type, value.getAsString());
        String hex = value.getAsString();
        if (!hex.startsWith("#")) throw new IllegalArgumentException(hex);
        return new WLColor(Integer.parseInt(hex.substring(1), 16));
    }

    public static final class Builder {
        private Path path;
        private boolean shared;
        private Path seed, moved;
        private final List<Category> categories = new ArrayList<>();

        private Builder() {}

        public Builder path(Path path) {
            this.path = path;
            return this;
        }

        /** Other configs keep their parts in the same file: saving rewrites only this one's. */
        public Builder sharedFile() {
            this.shared = true;
            return this;
        }

        /** A file in this layout whose values are taken while the path holds none; tried first. */
        public Builder seedFrom(Path path) {
            this.seed = path;
            return this;
        }

        /** The file these settings used to live in, in this layout; tried after the seed. */
        public Builder movedFrom(Path path) {
            this.moved = path;
            return this;
        }

        public Builder category(Category category) {
            categories.add(category);
            return this;
        }

        public Config build() {
            return new Config(this);
        }
    }
}
