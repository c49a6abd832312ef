/*
 * Checks what the changelog settings page lists for each state of the library's Changelog. A
 * pending request shows a disabled Loading... placeholder, and a failure shows a Try Again option
 * carrying the error. Once loaded, the ten newest releases are listed with the installed one
 * marked, plus an option that opens the changelog page. When Modrinth lists no versions, a
 * disabled No updates yet option is shown. The Modrinth address is passed to TestGame.start,
 * pointing it either at a local socket that never answers or at a local server fed from JSON files
 * written in the temporary folder.
 */
package main.walksy.lib.core.config.internal;

import static main.walksy.lib.core.config.internal.AppearanceConfigTest.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import main.walksy.lib.api.config.option.Option;
import main.walksy.lib.core.TestGame;
import main.walksy.lib.core.WalksyLib;
import main.walksy.lib.core.mods.remote.Changelog;

import net.minecraft.class_156;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.ModrinthServer;

class ChangelogConfigTest {

    @Test
    void whileLoadingAGrayedPlaceholderThenTryAgainWithTheError(@TempDir Path tmp) throws Exception {
        var page = new ChangelogConfig();
        Changelog changelog;
        // Update checks off: their pass would wait on the silent port too.
        Files.createDirectories(tmp.resolve("global"));
        // Written before start so the setting is in place when the library loads it.
        Files.writeString(tmp.resolve("global/walksylib.json"), "{\"Appearance\": {\"Notify For New Updates\": false}}");
        // A port that takes the connection but never answers keeps the changelog loading.
        try (var silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            // The placeholder is read while the socket is still open; once it closes, the pending
            // request can fail, and the await below waits for that.
            changelog = TestGame.start(tmp, "http://127.0.0.1:" + silent.getLocalPort()).getChangelog();
            Option<?> loading = only(page);
            assertEquals("Loading...", loading.getName());
            assertFalse(loading.isAvailable());
        }
        await(() -> changelog.state() == Changelog.State.FAILED);
        // The page reports itself stale once the changelog's state has changed since it was built.
        assertTrue(page.isStale());
        Option<?> retry = only(page);
        assertEquals("Try Again", retry.getName());
        // The description prefixes the changelog's own error text.
        assertEquals("Could not reach Modrinth: " + changelog.error(), retry.getDescription().text());
    }

    @Test
    void theNewestTenReleasesWithTheInstalledOneMarkedThenNoUpdatesYet(@TempDir Path tmp) throws Exception {
        Path data = tmp.resolve("modrinth/walksylib");
        Files.createDirectories(data);
        Files.writeString(data.resolve("project.json"), "{\"id\": \"wLks7Lb1\", \"slug\": \"walksylib\", \"author\": \"Walksy\"}");
        // 1.0.0, the installed one, is the newest; 1.0.10 the oldest, one past the ten shown.
        for (int n = 0; n <= 10; n++)
            Files.writeString(data.resolve(n + ".json"), "{\"id\": \"v" + n + "\", \"version_number\": \"1.0." + n
                    + "\", \"date_published\": \"2025-01-" + (20 - n) + "T12:00:00Z\", \"game_versions\": [\"1.21.11\"],"
                    + " \"loaders\": [\"fabric\"], \"changelog\": \"- Fix " + n + "\", \"files\": []}");
        var modrinth = ModrinthServer.start(tmp.resolve("modrinth"));
        try {
            Changelog changelog = TestGame.start(tmp, modrinth.baseUrl()).getChangelog();
            var page = new ChangelogConfig();
            page.config();
            await(() -> changelog.state() == Changelog.State.LOADED);

            List<Option<?>> options = options(page);
            // Eleven options: the ten newest releases and one more whose value opens the changelog
            // page.
            assertEquals(11, options.size());
            assertEquals("1.0.0  (Installed)", options.get(0).getName());
            // The first line joins release type, publish date and game versions; the changelog
            // text follows on the next line.
            assertEquals("Release, 20 Jan 2025, for Minecraft 1.21.11\n- Fix 0", options.get(0).getDescription().text());
            assertEquals("1.0.9", options.get(9).getName());
            ((Runnable) options.get(10).get()).run();
            // The last entry of OPENED must be the changelog URL, showing that running the option
            // opened it.
            assertEquals(changelog.changelogUrl(), class_156.class_158.OPENED.get(class_156.class_158.OPENED.size() - 1));

            // With every version file removed, the server lists no versions.
            for (int n = 0; n <= 10; n++) Files.delete(data.resolve(n + ".json"));
            int revision = changelog.revision();
            changelog.refresh();
            // The state was already LOADED before the refresh, so the wait is on the revision
            // counter instead, two steps past the value read before refresh.
            await(() -> changelog.revision() >= revision + 2);
            Option<?> none = only(page);
            assertEquals("No updates yet", none.getName());
            assertFalse(none.isAvailable());
        } finally {
            modrinth.stop();
        }
    }

    private static List<Option<?>> options(ChangelogConfig page) {
        return page.config().options();
    }

    /**
     * Fails unless the page has exactly one option, then returns it.
     */
    private static Option<?> only(ChangelogConfig page) {
        List<Option<?>> options = options(page);
        assertEquals(1, options.size());
        return options.get(0);
    }
}
