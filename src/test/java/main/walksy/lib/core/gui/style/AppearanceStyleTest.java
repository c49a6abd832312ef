package main.walksy.lib.core.gui.style;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;

import main.walksy.lib.api.config.option.Option;
import main.walksy.lib.api.config.value.WLColor;
import main.walksy.lib.core.TestGame;
import main.walksy.lib.core.config.internal.AppearanceConfig;
import main.walksy.lib.core.gui.WLScreen;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The style reads the Appearance settings, set the way the panel sets them: through their options. */
class AppearanceStyleTest {
    @TempDir
    Path tmp;

    @SuppressWarnings("unchecked")
    private static <T> Option<T> option(AppearanceConfig page, String name) {
        return (Option<T>) page.config().options().stream().filter(o -> o.getName().equals(name)).findFirst().orElseThrow();
    }

    @Test
    void theThemeFollowsLightModeAndEachHasItsOwnColours() {
        AppearanceConfig page = TestGame.start(tmp).getAppearancePage();
        option(page, "Light Mode").set(false);
        assertSame(Theme.DARK, Theme.get());
        option(page, "Light Mode").set(true);
        assertSame(Theme.LIGHT, Theme.get());

        assertNotEquals(Theme.LIGHT.panelTint(), Theme.DARK.panelTint());
        assertNotEquals(Theme.LIGHT.sidebarTint(), Theme.DARK.sidebarTint());
        assertNotEquals(Theme.LIGHT.fieldTint(), Theme.DARK.fieldTint());
        assertNotEquals(Theme.LIGHT.label(), Theme.DARK.label());
        assertNotEquals(Theme.LIGHT.tertiaryLabel(), Theme.DARK.tertiaryLabel());
        assertFalse(Arrays.equals(Theme.LIGHT.systemPalette(), Theme.DARK.systemPalette()));
        for (Theme theme : Theme.values()) {
            // The banner takes index 3 as its green: green outweighs red and blue there.
            int green = theme.systemPalette()[3];
            assertTrue((green >> 8 & 0xFF) > (green >> 16 & 0xFF) && (green >> 8 & 0xFF) > (green & 0xFF));
        }
    }

    @Test
    void theAccentSettingBecomesTheThemesAccentInBothModes() {
        AppearanceConfig page = TestGame.start(tmp).getAppearancePage();
        option(page, "Accent Colour").set(new WLColor(0x3366CC));
        assertEquals(0xFF3366CC, Theme.get().accent());
        option(page, "Light Mode").set(false);
        assertEquals(0xFF3366CC, Theme.get().accent());
        // Back to the defaults, for the tests that follow in this JVM.
        page.setAccent(new WLColor(Theme.DARK.accentRgb()));
        option(page, "Light Mode").set(true);
    }

    @Test
    void theMinecraftStyleFollowsTheStyleSetting() {
        AppearanceConfig page = TestGame.start(tmp).getAppearancePage();
        assertFalse(UiStyle.minecraft());
        option(page, "Style").set(UiStyle.MINECRAFT);
        assertTrue(UiStyle.minecraft());
        option(page, "Style").set(UiStyle.MODERN);
        assertFalse(UiStyle.minecraft());
    }

    @Test
    void theScreenScaleFollowsUiScale() {
        AppearanceConfig page = TestGame.start(tmp).getAppearancePage();
        assertEquals(1f, WLScreen.uiScaleFactor());
        option(page, "UI Scale").set(150);
        assertEquals(1.5f, WLScreen.uiScaleFactor());
    }
}
