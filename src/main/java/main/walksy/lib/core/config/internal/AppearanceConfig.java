package main.walksy.lib.core.config.internal;

import java.util.function.Consumer;
import java.util.function.Supplier;

import main.walksy.lib.api.config.Config;
import main.walksy.lib.api.config.PathUtils;
import main.walksy.lib.api.config.option.Category;
import main.walksy.lib.api.config.option.Option;
import main.walksy.lib.api.config.option.OptionDescription;
import main.walksy.lib.api.config.option.OptionGroup;
import main.walksy.lib.api.config.option.Options;
import main.walksy.lib.api.config.value.WLColor;
import main.walksy.lib.core.WalksyLib;
import main.walksy.lib.core.gui.WalksyLibPanelScreen;
import main.walksy.lib.core.gui.style.Theme;
import main.walksy.lib.core.gui.style.UiStyle;
import main.walksy.lib.core.toast.ToastCorner;
import main.walksy.lib.core.toast.WLToast;

/**
 * Settings for the panel itself: its style, scale, tint, accent, notifications and how
 * strongly each of its surfaces blurs what lies behind it.
 *
 * <p>The tint is stored as a pair, one colour for light mode and one for dark mode, and
 * only the half matching the mode currently showing is offered for editing.
 */
public final class AppearanceConfig {
    /**
     * Name of the panel category built in config().
     */
    public static final String CATEGORY = "Appearance";

    /** Save key of the notification tint strength. */
    private static final String TOAST_OPACITY_KEY = "Blur";
    /**
     * Surface indices shared by tint(), stockTint(), tintFor() and setTint(). Any other value
     * falls to the panel case in each of those switches.
     */
    private static final int PANEL = 0;
    private static final int SIDEBAR = 1;
    private static final int TAB_BAR = 2;
    /** Index for notification/toast surfaced colours. */
    private static final int TOAST = 3;

    /** The smallest percentage a setting accepts. 0% turns the effect off. */
    private static final int PERCENT_MIN = 0;

    /** The largest percentage the scroll smoothness setting accepts. */
    private static final int PERCENT_MAX = 300;
    /** The largest percentage a blur setting accepts. */
    private static final int BLUR_PERCENT_MAX = 600;
    /** What every setting reads as out of the box. */
    private static final int PERCENT_DEFAULT = 100;
    /** The backdrop starts out blurred more strongly than the surfaces resting on it. */
    private static final int SHEET_BLUR_DEFAULT = 200;

    private static final int POPOVER_BLUR_DEFAULT = 300;

    /**
     * Notifications use the same white in both modes, unlike the other surfaces, whose stock tints
     * come from the theme.
     */
    private static final int TOAST_STOCK_TINT = 0xFFFFFF;

    /**
     * Tint strength runs from 0% to 250%, so toastOpacityScale() stays within 0.0 to 2.5.
     */
    private static final int TOAST_OPACITY_MAX = 250;

    /**
     * Time on screen runs from 25% to 400%, so toastTimeScale() stays within 0.25 to 4.0.
     */
    private static final int TOAST_TIME_MIN = 25;
    private static final int TOAST_TIME_MAX = 400;

    /**
     * Each blur field is a percentage of the authored radius, chosen by factorForLayer and applied
     * by scaleRadius.
     */
    private int sheetBlur = SHEET_BLUR_DEFAULT;
    private int sidebarBlur = PERCENT_DEFAULT;
    private int tabBarBlur = PERCENT_DEFAULT;
    private int popoverBlur = POPOVER_BLUR_DEFAULT;
    private int controlBlur = PERCENT_DEFAULT;
    private int toastBlur = PERCENT_DEFAULT;

    private WLColor lightPanel = new WLColor(Theme.LIGHT.panelTint());
    private WLColor darkPanel = new WLColor(Theme.DARK.panelTint());

    private WLColor lightSidebar = new WLColor(Theme.LIGHT.sidebarTint());
    private WLColor darkSidebar = new WLColor(Theme.DARK.sidebarTint());

    private WLColor lightTabBar = new WLColor(Theme.LIGHT.fieldTint());
    private WLColor darkTabBar = new WLColor(Theme.DARK.fieldTint());

    private WLColor lightToast = new WLColor(TOAST_STOCK_TINT);
    private WLColor darkToast = new WLColor(TOAST_STOCK_TINT);

    /**
     * The accent starts at the dark theme's accent in both modes.
     */
    private WLColor accent = new WLColor(Theme.DARK.accentRgb());

    /**
     * Must match the default given to the Scroll Smoothness option, or a reset lands somewhere
     * else.
     */
    private int scrollGlide = 150;

    private UiStyle style = UiStyle.MODERN;

    /** A style change waiting to be applied by the screen. See the theme twin. */
    private UiStyle queuedStyle;
    /**
     * The theme twin of queuedStyle. It is null when no theme change is pending.
     */
    private Theme queuedTheme;

    private ToastCorner toastCorner = ToastCorner.TOP_RIGHT;
    private int toastOpacity = PERCENT_DEFAULT;
    private int toastTime = PERCENT_DEFAULT;

    private static final int UI_SCALE_MIN = 50;
    private static final int UI_SCALE_MAX = 200;
    /**
     * Kept within 50 to 200 by setUiScale.
     */
    private int uiScale = PERCENT_DEFAULT;

    private Config config;

    private boolean sidebarCategories;

    private boolean focusRing;

    private boolean updateChecks = true;

    /**
     * Kept in a field so the same instance sits in the Notifications group and is returned by
     * updateChecksOption().
     */
    private Option<Boolean> updateChecksOption;

    public Config config() {
        // Built once, on first use. Later calls return the same Config.
        if (config == null) {
            // Created before the Config because the group below adds it. It is never shown, so it
            // can only be reached through updateChecksOption().
            updateChecksOption = Options.ofBoolean("Notify For New Updates", this::checksForUpdates, true, this::setUpdateChecks)
                    .visibility(() -> false)
                    .build();
            config = Config.builder()
                    .path(PathUtils.ofGlobalDir("walksylib"))
                    .sharedFile()
                    .seedFrom(PathUtils.ofLibraryDir("walksylib"))
                    .movedFrom(PathUtils.ofConfigDir("walksylib-appearance"))
                    .category(Category.builder(CATEGORY)
                            .library()
                            .group(OptionGroup.builder("General")
                                    .option(Options.ofEnum("Style", this::targetStyle, UiStyle.MODERN, this::setStyle, UiStyle.class).build())
                                    .option(Options.ofBoolean("Light Mode", this::targetLightMode, true, this::setLightMode).build())
                                    .option(Options.ofNumber("UI Scale", () -> uiScale, PERCENT_DEFAULT, this::setUiScale)
                                            .range(UI_SCALE_MIN, UI_SCALE_MAX, 5).build())
                                    .option(Options.ofNumber("Scroll Smoothness", () -> scrollGlide, 150, v -> scrollGlide = v)
                                            .range(PERCENT_MIN, PERCENT_MAX, 5)
                                            .description("How long scrolling keeps gliding after you stop"
                                            ).build())
                                    .option(Options.ofBoolean("Text Box Focus Ring", this::focusRing, false, v -> focusRing = v).description(
                                            OptionDescription.ofText(() -> "Sweep a light around the edge of a text box while it is being typed in."
                                            )).build())
                                    .build())
                            .group(OptionGroup.builder("Notifications")
                                    .option(Options.ofEnum("Corner", this::toastCorner, ToastCorner.TOP_RIGHT, this::setToastCorner,
                                            ToastCorner.class).description(
                                            OptionDescription.ofText(() -> "Which corner notifications sit in and animate out of."
                                            )).build())
                                    .option(Options.ofNumber("Tint Strength", () -> toastOpacity, PERCENT_DEFAULT, v -> toastOpacity = v)
                                            .range(PERCENT_MIN, TOAST_OPACITY_MAX, 5)
                                            .saveKey(TOAST_OPACITY_KEY).description("How strong the notification tint is").build())
                                    .option(Options.ofNumber("Time On Screen", () -> toastTime, PERCENT_DEFAULT, v -> toastTime = v)
                                            .range(TOAST_TIME_MIN, TOAST_TIME_MAX, 5)
                                            .build())
                                    .option(updateChecksOption)
                                    // Declared last so it lands at the bottom of its own group.
                                    .option(Options.ofButton("Show Me One", this::previewToast).build())
                                    .build())
                            .group(OptionGroup.builder("Tint")
                                    .option(tint("Panel", true, PANEL))
                                    .option(tint("Side Panels", true, SIDEBAR))
                                    .option(tint("Tab Bar", true, TAB_BAR))
                                    .option(tint("Notifications", true, TOAST))
                                    .option(tint("Panel", false, PANEL))
                                    .option(tint("Side Panels", false, SIDEBAR))
                                    .option(tint("Tab Bar", false, TAB_BAR))
                                    .option(tint("Notifications", false, TOAST))
                                    .build())
                            .group(OptionGroup.builder("Accent")
                                    .option(Options.ofColor("Accent Colour", () -> accent, new WLColor(Theme.DARK.accentRgb()), this::setAccent)
                                            .disableAlpha().disableChroma().build())
                                    .build())
                            .group(OptionGroup.builder("Blur")
                                    .option(blur("Background", () -> sheetBlur, v -> sheetBlur = v, SHEET_BLUR_DEFAULT,
                                            "How frosted the world behind the panel is"))
                                    .option(blur("Side Panels", () -> sidebarBlur, v -> sidebarBlur = v,
                                            "The mods list and category rail"))
                                    .option(blur("Tab Bar", () -> tabBarBlur, v -> tabBarBlur = v,
                                            "The category strip, search bar and Reset button"))
                                    .option(blur("Popovers", () -> popoverBlur, v -> popoverBlur = v, POPOVER_BLUR_DEFAULT,
                                            "Dropdowns, color pickers and other floating panels"))
                                    .option(blur("Controls", () -> controlBlur, v -> controlBlur = v,
                                            "Switches, sliders and text boxes"))
                                    .option(blur("Notifications", () -> toastBlur, v -> toastBlur = v, "The notification cards")).build())
                            .build())
                    .build();
            config.load();
        }
        return config;
    }

    /** Persists edits made in the panel. */
    public void save() {
        // If the panel's config was never built, there is nothing to write.
        if (config != null) {
            config.save();
        }
    }

    /**
     * Builds one half of a light/dark tint pair. All eight tint options go through here. Each
     * option is visible only while lightMode() matches its half, and lightMode() reads the theme
     * currently showing, not a queued one.
     */
    private Option<WLColor> tint(String name, boolean light, int surface) {
        // The stock colour this half of the pair reads against.
        var stock = new WLColor(stockTint(light ? Theme.LIGHT : Theme.DARK, surface));
        return Options.ofColor(name, () -> tintFor(light, surface), stock, v -> setTint(light, surface, v))
                // Light and dark halves are saved under separate keys.
                .saveKey((light ? "Light " : "Dark ") + name)
                .visibility(() -> lightMode() == light)
                .disableAlpha()
                .build();
    }

    /** A blur strength slider, in percent of the authored radius. */
    private Option<Integer> blur(String name, Supplier<Integer> get, Consumer<Integer> set, int defaultValue, String description) {
        // Every blur slider accepts 0% to 600% in steps of 5.
        return Options.ofNumber(name, get, defaultValue, set)
                .range(PERCENT_MIN, BLUR_PERCENT_MAX, 5)
                .description(description)
                .build();
    }

    /**
     * Blur slider whose default is 100%.
     */
    private Option<Integer> blur(String name, Supplier<Integer> get, Consumer<Integer> set, String description) {
        return blur(name, get, set, PERCENT_DEFAULT, description);
    }

    /**
     * Keep these cases in step with tintFor and setTint so that each surface resets to the colour
     * it reads.
     */
    private static int stockTint(Theme theme, int surface) {
        return switch (surface) {
            case SIDEBAR -> theme.sidebarTint();
            case TAB_BAR -> theme.fieldTint();
            case TOAST -> TOAST_STOCK_TINT;
            default -> theme.panelTint();
        };
    }

    /**
     * Returns the stored colour object itself, so both rgb() callers and the option getter see the
     * live value.
     */
    private WLColor tintFor(boolean light, int surface) {
        return switch (surface) {
            case SIDEBAR -> light ? lightSidebar : darkSidebar;
            case TAB_BAR -> light ? lightTabBar : darkTabBar;
            case TOAST -> light ? lightToast : darkToast;
            default -> light ? lightPanel : darkPanel;
        };
    }

    /**
     * The light flag picks the half. The surface picks the field, with any unknown index treated
     * as the panel.
     */
    private void setTint(boolean light, int surface, WLColor value) {
        switch (surface) {
            case SIDEBAR -> {
                if (light) lightSidebar = value; else darkSidebar = value;
            }
            case TAB_BAR -> {
                if (light) lightTabBar = value; else darkTabBar = value;
            }
            case TOAST -> {
                if (light) lightToast = value; else darkToast = value;
            }
            default -> {
                if (light) lightPanel = value; else darkPanel = value;
            }
        }
    }

    /** Pops a real toast so the user can see what the Notifications settings are doing. */
    private void previewToast() {
        WalksyLib.getInstance().getToastManager().submit(WLToast.of("Notifications", "This is what a toast looks like!").info());
    }

    /** Sets the accent colour. Rainbow is switched off, so it is one flat colour. */
    public void setAccent(WLColor value) {
        // This mutates the caller's colour object as well as storing it.
        value.setRainbow(false);
        accent = value;
        // The high byte forces full opacity, e.g. 0x3366CC becomes 0xFF3366CC.
        Theme.setAccentOverride(0xFF000000 | rgb(value));
        WalksyLibPanelScreen.applyAppearance();
    }

    /** The accent as packed RGB. */
    public int accent() {
        return rgb(accent);
    }

    private static int rgb(WLColor color) {
        // Alpha is dropped. For example, red 0x12, green 0x34 and blue 0x56 pack to 0x123456.
        return (color.getRed() << 16) | (color.getGreen() << 8) | color.getBlue();
    }

    /** The draw size as a scale factor rather than a percentage the caller has to remember. */
    public float uiScale() {
        // For example, 150 gives 1.5f and 50 gives 0.5f.
        return uiScale / 100f;
    }

    private void setUiScale(int value) {
        // A value outside 50 to 200 is pulled to the nearer end, e.g. 300 becomes 200. If nothing
        // changes, the panel is not refreshed.
        int clamped = Math.max(UI_SCALE_MIN, Math.min(UI_SCALE_MAX, value));
        if (uiScale == clamped) return;
        uiScale = clamped;
        WalksyLibPanelScreen.applyAppearance();
    }

    /** The panel's visual style. */
    public UiStyle style() {
        return style;
    }

    /** The style the panel is heading for: a queued change if there is one, else the current style. */
    public UiStyle targetStyle() {
        return queuedStyle != null ? queuedStyle : style;
    }

    private void setStyle(UiStyle value) {
        // A null choice falls back to MODERN.
        UiStyle next = value == null ? UiStyle.MODERN : value;
        // Compared against the last request, not only against what is showing.
        if (targetStyle() == next) return;

        // Queued before the swap starts, so targetStyle() already reports the new style while the
        // screen animates toward it.
        queuedStyle = next;
        // If the screen takes over the swap, it applies the style itself.
        if (WalksyLibPanelScreen.swapAppearance(() -> applyStyle(next))) return;

        // No screen took the swap over, so the style is applied at once and the panel refreshed.
        applyStyle(next);
        WalksyLibPanelScreen.applyAppearance();
    }

    private void applyStyle(UiStyle value) {
        style = value;
        // The queue is cleared only if it still holds this value, so a newer request queued during
        // the swap is kept.
        if (queuedStyle == value) queuedStyle = null;
    }

    /** Whether text boxes show a focus ring while being typed in. */
    public boolean focusRing() {
        return focusRing;
    }

    /** Whether WalksyLib checks for updates. */
    public boolean checksForUpdates() {
        return updateChecks;
    }

    /** The update-checks switch, which is kept hidden in the panel. */
    public Option<Boolean> updateChecksOption() {
        // Forces {@code config()} to build first, which is what creates the option.
        config();
        return updateChecksOption;
    }

    private void setUpdateChecks(boolean updateChecks) {
        // applyUpdateChecks runs only when the value actually flips. Writing the same value again
        // does nothing.
        boolean changed = this.updateChecks != updateChecks;
        this.updateChecks = updateChecks;

        if (changed) {
            // Applied live rather than on next launch.
            WalksyLib.getInstance().applyUpdateChecks();
        }
    }

    // Not a setting: set by code rather than shown in the panel.
    /** Whether the category column shows labels. */
    public boolean sidebarCategories() {
        return sidebarCategories;
    }

    /** Shows or hides category labels, refreshing the panel when it changes. */
    public void setSidebarCategories(boolean value) {
        // An unchanged value returns early, so the panel is not refreshed.
        if (sidebarCategories == value) return;
        sidebarCategories = value;
        WalksyLibPanelScreen.applyAppearance();
    }

    /** The panel tint for the current mode, as packed RGB. */
    public int panelTint() {
        return rgb(tintFor(lightMode(), PANEL));
    }

    /** The side panel tint for the current mode, as packed RGB. */
    public int sidebarTint() {
        return rgb(tintFor(lightMode(), SIDEBAR));
    }

    /** The tab bar tint for the current mode, as packed RGB. */
    public int tabBarTint() {
        return rgb(tintFor(lightMode(), TAB_BAR));
    }

    /**
     * The notification tint for the current mode, as packed RGB.
     */
    public int toastTint() {
        return rgb(tintFor(lightMode(), TOAST));
    }

    /** How strong the notification tint is, as a factor. */
    public float toastOpacityScale() {
        return toastOpacity / 100f;
    }

    /** How long notifications stay on screen, as a multiplier on their own duration. */
    public float toastTimeScale() {
        return toastTime / 100f;
    }

    /** The corner notifications appear in. */
    public ToastCorner toastCorner() {
        return toastCorner;
    }

    private void setToastCorner(ToastCorner value) {
        // A null choice falls back to TOP_RIGHT.
        toastCorner = value == null ? ToastCorner.TOP_RIGHT : value;
    }

    /** Whether the panel is rendering the bright theme. */
    public boolean lightMode() {
        // Any theme other than DARK counts as light.
        return WalksyLibPanelScreen.THEME != Theme.DARK;
    }

    /** Whether the panel is heading for the bright theme, counting a queued change, for the same reason as {@link #targetStyle()}. */
    private boolean targetLightMode() {
        return (queuedTheme != null ? queuedTheme : WalksyLibPanelScreen.THEME) != Theme.DARK;
    }

    /** Flips the panel theme; the matching tint half starts showing automatically. */
    public void setLightMode(boolean light) {
        Theme wanted = light ? Theme.LIGHT : Theme.DARK;
        // Compared against the target, for the same reason as setStyle.
        if (targetLightMode() == light) return;

        // Queued before the swap, so targetLightMode() reports it during the animation.
        queuedTheme = wanted;
        if (WalksyLibPanelScreen.swapAppearance(() -> applyTheme(wanted))) return;

        applyTheme(wanted);
        WalksyLibPanelScreen.applyAppearance();
    }

    private void applyTheme(Theme theme) {
        WalksyLibPanelScreen.THEME = theme;
        // Same guard as applyStyle: a newer queued theme survives.
        if (queuedTheme == theme) queuedTheme = null;
    }

    /**
     * Maps a layer to the setting that governs it. Popovers and toasts are matched by range
     * rather than by one value, so every layer at or above their start lands in their band.
     */
    private int factorForLayer(int layer) {
        // The order of these checks matters. Layers 1000 and up must be tested before the
        // 30-and-up band, or toasts would read the popover setting. Layers 1 to 29, apart from 5
        // and 19, fall to controls.
        if (layer <= 0) return sheetBlur;
        if (layer == 5) return sidebarBlur;
        if (layer == 19) return tabBarBlur;
        if (layer >= 1000) return toastBlur;
        if (layer >= 30) return popoverBlur;
        return controlBlur;
    }

    /**
     * Scales an authored blur radius by the percentage for the layer being drawn, clamped to
     * at most 512 and, unless the percentage is 0 or less, at least 1.
     */
    public int blurRadius(int authored, int layer) {
        return scaleRadius(authored, factorForLayer(layer));
    }

    /** Pure so the scaling and clamping can be checked without the settings around them. */
    private static int scaleRadius(int authored, int percent) {
        // An authored radius of 0 or less always stays 0, whatever the percentage.
        if (authored <= 0) return 0;
        // At exactly 100% the authored radius is returned untouched.
        if (percent == PERCENT_DEFAULT) return authored;
        // For example, 8 at 150% gives 12, and 3 at 10% gives 0.3, which rounds to 0.
        int scaled = Math.round(authored * percent / (float) PERCENT_DEFAULT);
        // The floor of 1 keeps a nonzero percentage from erasing the blur, so the 10% example ends
        // up as 1. Only 0% yields 0.
        return Math.max(percent <= 0 ? 0 : 1, Math.min(512, scaled));
    }

    /** The scroll glide percentage; 0 means no glide at all. */
    public int scrollGlidePercent() {
        return scrollGlide;
    }

    /** The glide speed to hand the scroller, scaled from a rate authored at 100%. 0 returns 0, which is what turns the glide off entirely. */
    public float scrollGlideSpeed(float authoredRate) {
        // At 0% or below the speed is 0, which disables the glide.
        if (scrollGlide <= 0) return 0f;
        if (scrollGlide == PERCENT_DEFAULT) return authoredRate;
        // This is inverse scaling: a longer glide means a slower rate. For example, 0.4 at 200%
        // gives 0.2, and at 150% gives about 0.267.
        return authoredRate * PERCENT_DEFAULT / scrollGlide;
    }

}
