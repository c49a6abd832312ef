/*
 * Drives the appearance settings page through its Config, finding each option by save key and
 * calling its setter, then reads the results back through the page's getters, a freshly loaded
 * page, or the JSON on disk. Saving writes an "Appearance" object into the global walksylib file
 * and leaves the file's other top-level parts in place. Loading reads the global file first, then
 * the library file, then the older per-mod file. Bad values, missing keys and out-of-range numbers
 * are checked against the options' current values and ranges. WalksyLibPanelScreen.THEME is static
 * and changed by these options, so it is put back to light after each test.
 */
package main.walksy.lib.core.config.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import main.walksy.lib.api.config.Config;
import main.walksy.lib.api.config.PathUtils;
import main.walksy.lib.api.config.option.Option;
import main.walksy.lib.api.config.value.WLColor;
import main.walksy.lib.core.TestGame;
import main.walksy.lib.core.WalksyLib;
import main.walksy.lib.core.config.serialization.JsonFiles;
import main.walksy.lib.core.gui.WalksyLibPanelScreen;
import main.walksy.lib.core.gui.style.Theme;
import main.walksy.lib.core.gui.style.UiStyle;
import main.walksy.lib.core.mods.remote.ModUpdate;
import main.walksy.lib.core.toast.ToastCorner;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AppearanceConfigTest {

    /**
     * THEME is shared static state that Light Mode changes, so without this a later test could
     * start in dark mode.
     */
    @AfterEach
    void lightAgain() {
        WalksyLibPanelScreen.THEME = Theme.LIGHT;
    }

    @Test
    void changedSettingsReadBackIntoANewPageAfterSaving(@TempDir Path tmp) {
        AppearanceConfig page = TestGame.start(tmp).getAppearancePage();
        // The set calls below go through each option's own setter, found by save key.
        Config config = page.config();
        set(config, "UI Scale", 150);
        set(config, "Style", UiStyle.MINECRAFT);
        set(config, "Light Mode", false);
        set(config, "Dark Panel", new WLColor(0x123456));
        set(config, "Accent Colour", new WLColor(0x3366CC));
        set(config, "Popovers", 450);
        set(config, "Corner", ToastCorner.BOTTOM_LEFT);
        set(config, "Blur", 50);
        set(config, "Time On Screen", 200);
        set(config, "Text Box Focus Ring", true);
        set(config, "Notify For New Updates", false);
        page.save();

        // Resetting the shared theme first means the dark state checked below has to come from the
        // saved file, not from the setter above.
        WalksyLibPanelScreen.THEME = Theme.LIGHT;
        var fresh = new AppearanceConfig();
        // config() is what loads the saved values into the new page, so the getters are read only
        // after it.
        fresh.config();
        // The option holds a percentage: 150 reads back as 1.5.
        assertEquals(1.5f, fresh.uiScale());
        assertEquals(UiStyle.MINECRAFT, fresh.style());
        assertFalse(fresh.lightMode());
        assertEquals(0x123456, fresh.panelTint());
        assertEquals(0x3366CC, fresh.accent());
        // blurRadius takes two arguments; with the settings saved above and arguments 10 and 30 it
        // returns 45.
        assertEquals(45, fresh.blurRadius(10, 30));
        assertEquals(ToastCorner.BOTTOM_LEFT, fresh.toastCorner());
        // Blur 50 reads back as an opacity scale of 0.5, and Time On Screen 200 as a time scale of
        // 2.
        assertEquals(0.5f, fresh.toastOpacityScale());
        assertEquals(2f, fresh.toastTimeScale());
        assertTrue(fresh.focusRing());
        assertFalse(fresh.checksForUpdates());
    }

    @Test
    void savingRewritesOnlyTheAppearancePartOfTheGlobalFile(@TempDir Path tmp) throws Exception {
        WalksyLib lib = TestGame.start(tmp);
        Path global = PathUtils.ofGlobalDir("walksylib");
        assertTrue(global.startsWith(tmp));
        // The hud part and a stale Appearance value are written first, so the save must replace
        // only Appearance and keep hud as it was.
        write(global, "{\"hud\": {\"clockmod:Clock:Clock\": {\"scale\": 2}}, \"Appearance\": {\"UI Scale\": 50}}");

        lib.getAppearancePage().save();
        JsonObject root = JsonFiles.read(global);
        assertEquals(2, root.getAsJsonObject("hud").getAsJsonObject("clockmod:Clock:Clock").get("scale").getAsInt());
        JsonObject part = root.getAsJsonObject("Appearance");
        // 100 is the page's in-memory UI Scale, not the 50 in the file, because save writes
        // current values without reading the file's Appearance first.
        assertEquals(100, part.get("UI Scale").getAsInt());
        // Options left at their defaults are still written, while the Show Me One button has no
        // entry.
        assertEquals("#FFFFFF", part.get("Light Notifications").getAsString());
        assertFalse(part.has("Show Me One"));
    }

    @Test
    void theOptionsActThroughThePagesOwnSetters(@TempDir Path tmp) {
        WalksyLib lib = TestGame.start(tmp);
        AppearanceConfig page = lib.getAppearancePage();
        Config config = page.config();

        // No panel takes the queued swap, so the choice applies at once.
        set(config, "Style", UiStyle.MINECRAFT);
        assertEquals(UiStyle.MINECRAFT, page.style());
        // The choice also reaches UiStyle's shared state, not only the page.
        assertTrue(UiStyle.minecraft());
        set(config, "Light Mode", false);
        // Turning Light Mode off switches the static theme to dark.
        assertEquals(Theme.DARK, WalksyLibPanelScreen.THEME);

        assertFalse(lib.getToastManager().hasCards());
        ((Runnable) option(config, "Show Me One").get()).run();
        assertTrue(lib.getToastManager().hasCards());

        // Modrinth is unreachable: the start's check of the library fails, switching off clears it.
        ModUpdate library = lib.getModUpdates().library();
        await(() -> library.state() == ModUpdate.State.FAILED);
        set(config, "Notify For New Updates", false);
        // Switching off puts the library's update at IDLE at once, and switching back on starts a
        // new check that fails again.
        assertEquals(ModUpdate.State.IDLE, library.state());
        set(config, "Notify For New Updates", true);
        await(() -> library.state() == ModUpdate.State.FAILED);

        // Hidden: the update switch, and the light tints while dark mode shows.
        assertTrue(config.options().contains(page.updateChecksOption()));
        assertEquals("Light Panel", option(config, "Light Panel").getSaveKey());
    }

    @Test
    void whereTheGlobalFileHoldsNothingTheLibraryFileSeedsItAheadOfTheOldFile(@TempDir Path tmp) throws Exception {
        TestGame.start(tmp);
        // Only the older per-mod file exists here, so it alone supplies UI Scale 0.6.
        write(PathUtils.ofConfigDir("walksylib-appearance"), "{\"Appearance\": {\"UI Scale\": 60, \"Time On Screen\": 300}}");
        assertEquals(0.6f, loaded().uiScale());

        // Once the library file exists it wins over the older file entirely: its missing Time On
        // Screen stays at the default 1 instead of taking 300 from the older file.
        write(PathUtils.ofLibraryDir("walksylib"), "{\"hud\": {}, \"Appearance\": {\"UI Scale\": 70}}");
        AppearanceConfig seeded = loaded();
        assertEquals(0.7f, seeded.uiScale());
        assertEquals(1f, seeded.toastTimeScale());

        // The global file then wins over both.
        write(PathUtils.ofGlobalDir("walksylib"), "{\"Appearance\": {\"UI Scale\": 80}}");
        assertEquals(0.8f, loaded().uiScale());
    }

    @Test
    void missingFilesKeysAndBadValuesLeaveTheOptionsAsTheyWere(@TempDir Path tmp) throws Exception {
        AppearanceConfig page = TestGame.start(tmp).getAppearancePage();
        assertEquals(1f, page.uiScale());
        Path global = PathUtils.ofGlobalDir("walksylib");
        // Each wrong type and each unknown enum name leaves that option unchanged, while the valid
        // Time On Screen is still applied.
        write(global, "{\"Appearance\": {\"UI Scale\": \"big\", \"Corner\": \"NOWHERE\", \"Notify For New Updates\": \"yes\","
                + " \"Time On Screen\": 300}}");
        page.config().load();
        assertEquals(1f, page.uiScale());
        assertEquals(ToastCorner.TOP_RIGHT, page.toastCorner());
        assertTrue(page.checksForUpdates());
        assertEquals(3f, page.toastTimeScale());

        Files.delete(global);
        // A missing file loads nothing, so the 3 read before is kept.
        page.config().load();
        assertEquals(3f, page.toastTimeScale());

        // A file that cannot be written is logged, naming what was being saved.
        Files.delete(global.getParent());
        // A plain file where the folder should be makes the write fail; System.err is swapped to
        // capture the message and restored in finally so later tests log normally.
        Files.writeString(global.getParent(), "not a folder");
        var err = new ByteArrayOutputStream();
        PrintStream was = System.err;
        System.setErr(new PrintStream(err, true));
        try {
            page.save();
        } finally {
            System.setErr(was);
        }
        assertTrue(err.toString().contains("Could not save the settings"));
    }

    @Test
    void numbersStayWithinTheRangeTheyWereBuiltWith(@TempDir Path tmp) throws Exception {
        AppearanceConfig page = TestGame.start(tmp).getAppearancePage();
        // Both values lie outside the options' ranges: 5 reads as 0.25 and 1000 as 2.5, the ends
        // of those ranges.
        write(PathUtils.ofGlobalDir("walksylib"), "{\"Appearance\": {\"Time On Screen\": 5, \"Blur\": 1000}}");
        page.config().load();
        assertEquals(.25f, page.toastTimeScale());
        assertEquals(2.5f, page.toastOpacityScale());
        set(page.config(), "Time On Screen", 9000);
        assertEquals(4f, page.toastTimeScale());
    }

    /**
     * Returns a new page after config(), so it has loaded whichever file the lookup order picks.
     */
    private static AppearanceConfig loaded() {
        var page = new AppearanceConfig();
        page.config();
        return page;
    }

    /**
     * orElseThrow fails the test with NoSuchElementException when no option has that save key.
     */
    private static Option<?> option(Config config, String saveKey) {
        return config.options().stream().filter(o -> o.getSaveKey().equals(saveKey)).findFirst().orElseThrow();
    }

    /**
     * The cast is unchecked, so a value of the wrong type is only caught once the option uses it.
     */
    @SuppressWarnings("unchecked")
    private static <T> void set(Config config, String saveKey, T value) {
        ((Option<T>) option(config, saveKey)).set(value);
    }

    /**
     * Parent folders are created first, since a fresh temporary folder has none of the config
     * folders.
     */
    private static void write(Path file, String json) throws Exception {
        Files.createDirectories(file.getParent());
        Files.writeString(file, json);
    }

    /**
     * Polls every 10 ms (10 000 000 ns) for up to 15 seconds and fails with "timed out" once the
     * deadline passes; ChangelogConfigTest imports it too.
     */
    static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15_000;
        while (!done.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            LockSupport.parkNanos(10_000_000);
        }
    }
}
