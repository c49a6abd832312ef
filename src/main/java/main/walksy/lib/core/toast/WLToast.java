package main.walksy.lib.core.toast;

import main.walksy.lib.core.gui.style.Theme;
import main.walksy.lib.core.utils.ColorUtils;

import org.jetbrains.annotations.Nullable;

/**
 * One notification: a title, an optional message or custom content, how long it stays and an id
 * that lets a later toast replace it on screen. Made with {@code WLToast.of(title, message)...info()}.
 */
public final class WLToast {
    private static final float DEFAULT_SECONDS = 5f;

    /** A filled accent circle with a white "i" (dot and stem). */
    private static final ToastIcon INFO_ICON = (g, x, y, size, accent, alpha, layer) -> {
        int fill = ColorUtils.withAlpha(accent, alpha);
        g.fillRoundedGradient(x, y, x + size, y + size, fill, fill, fill, fill, size / 2f);
        int mark = ColorUtils.withAlpha(0xFFFFFFFF, alpha);
        float cx = x + size / 2f;
        float bar = size * 0.12f;
        g.fillRoundedGradient(cx - bar / 2f, y + size * 0.22f, cx + bar / 2f, y + size * 0.22f + bar, mark, mark, mark, mark, bar / 2f);
        g.fillRoundedGradient(cx - bar / 2f, y + size * 0.42f, cx + bar / 2f, y + size * 0.78f, mark, mark, mark, mark, bar / 2f);
    };

    private final String title;
    private final @Nullable String message;
    private final @Nullable Object id;
    private final float seconds;
    private final @Nullable ToastContent content;

    private WLToast(Builder b) {
        this.title = b.title;
        this.message = b.message;
        this.id = b.id;
        this.seconds = b.seconds;
        this.content = b.content;
    }

    public static Builder of(String title, @Nullable String message) {
        return new Builder(title == null ? "" : title, message);
    }

    /** The id a later toast replaces this one by, or null (never replaced). */
    public @Nullable Object getId() {
        return this.id;
    }

    /** Seconds on screen before Time On Screen scales it; zero or less stays until dismissed. */
    public float getSeconds() {
        return this.seconds;
    }

    public @Nullable ToastContent getContent() {
        return this.content;
    }

    public String getTitle() {
        return this.title;
    }

    public @Nullable String getMessage() {
        return this.message;
    }

    public @Nullable ToastIcon resolveIcon() {
        return INFO_ICON;
    }

    public int resolveAccent() {
        return Theme.get().accent();
    }

    public static final class Builder {
        private final String title;
        private final @Nullable String message;
        private @Nullable Object id;
        private float seconds = DEFAULT_SECONDS;
        private @Nullable ToastContent content;

        private Builder(String title, @Nullable String message) {
            this.title = title;
            this.message = message;
        }

        public Builder id(@Nullable Object id) {
            this.id = id;
            return this;
        }

        public Builder seconds(float seconds) {
            this.seconds = seconds;
            return this;
        }

        public Builder content(@Nullable ToastContent content) {
            this.content = content;
            return this;
        }

        /** An information toast: the info icon in the theme's accent. */
        public WLToast info() {
            return new WLToast(this);
        }
    }
}
