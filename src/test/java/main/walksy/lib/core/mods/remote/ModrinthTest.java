/*
 * Exercises the jobs that talk to Modrinth against a local ModrinthServer that serves project and
 * version JSON from a directory tree. Tests build that tree with project and version, which write
 * one project.json per slug and one JSON file per version number, sometimes after exampleData
 * copies the stubs/modrinth examples. They cover the changelog's load, failure and retry states,
 * update checks that find mods by page URL, slug, author and name, or jar checksum, the install
 * flow with its development-run and checksum guards, the sweep of superseded jars, and the slug
 * and download helpers. TestGame.settle runs after each background job before its state is read.
 */
package main.walksy.lib.core.mods.remote;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import main.walksy.lib.core.TestGame;
import main.walksy.lib.core.WalksyLib;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_156;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.ModrinthServer;

/** The jobs that talk to Modrinth, run against the stand-in Modrinth server. */
class ModrinthTest {
    /**
     * Root of the example data; served as is by two tests and copied by exampleData for another.
     */
    private static final Path EXAMPLE = Path.of("stubs/modrinth");

    @Test
    void changelogLoadsNewestFirstFailsWhileUnreachableAndRecoversOnTryAgain(@TempDir Path tmp) throws Exception {
        Changelog changelog = TestGame.start(tmp).getChangelog(); // Modrinth unreachable
        // A failed load advances the revision by two here, and a successful retry by two more.
        int before = changelog.revision();
        changelog.ensureLoaded();
        TestGame.settle();
        assertEquals(Changelog.State.FAILED, changelog.state());
        assertFalse(changelog.error().isBlank());
        assertEquals(before + 2, changelog.revision());

        ModrinthServer server = ModrinthServer.start(EXAMPLE);
        try {
            // The retry below reaches the server through this property although the game was
            // started before it was set.
            System.setProperty("walksylib.modrinth", server.baseUrl());
            changelog.ensureLoaded(); // only the first look loads
            // Unchanged revision: ensureLoaded does nothing after the first attempt, even a failed
            // one.
            assertEquals(before + 2, changelog.revision());
            changelog.refresh(); // Try Again
            TestGame.settle();
            assertEquals(Changelog.State.LOADED, changelog.state());
            assertEquals(before + 4, changelog.revision());
            assertEquals(List.of("1.1.0", "1.0.0"), changelog.releases().stream().map(Changelog.Release::versionNumber).toList());
            // The newest release's changelog is the markdown body as published.
            assertTrue(changelog.releases().get(0).changelog().startsWith("## Liquid glass toasts"));
        } finally {
            server.stop();
        }
    }

    @Test
    void updateChecksResolveModsAndKeepTheNewestBuildForThisClient(@TempDir Path tmp) throws Exception {
        // Starting from the examples publishes the walksylib project itself, whose newest version
        // is 1.1.0.
        Path data = exampleData(tmp);
        project(data, "foo", "FooId001", "Walksy");
        // Of foo's versions, 3.0.0 targets neoforge and 4.0.0 another game version, and nightly is
        // not chosen over 2.0.0, so 2.0.0 ends up as the newest build for this client.
        version(data, "foo", "1.0.0", "1.21.11", "fabric", "");
        // The check cuts this changelog to its first line without the heading and list marks,
        // leaving Fixed crash.
        version(data, "foo", "2.0.0", "1.21.11", "fabric", "## - Fixed crash\nmore");
        version(data, "foo", "3.0.0", "1.21.11", "neoforge", "");
        version(data, "foo", "4.0.0", "1.20.1", "fabric", "");
        version(data, "foo", "nightly", "1.21.11", "fabric", "");
        // bar is published under another slug, so only the checksum of its jar, copied below as
        // the published file, can link them.
        project(data, "bar-published", "BarId001", "Someone");
        version(data, "bar-published", "1.0.0", "1.21.11", "fabric", "");
        // The last argument matches the author written for foo's project, which together with the
        // name is how foo is found.
        TestGame.modJar(tmp, "foo", "1.0.0", null, "Walksy");
        Files.copy(TestGame.modJar(tmp, "bar", "1.0.0", null), data.resolve("bar-published/bar-published-1.0.0.jar"));
        // baz has no project, so of returns null for it although it still counts among trackedIds.
        TestGame.modJar(tmp, "baz", "1.0.0", null, "Walksy");

        ModrinthServer server = ModrinthServer.start(data);
        try {
            ModUpdates updates = TestGame.start(tmp, server.baseUrl()).getModUpdates();
            updates.register("page", "https://modrinth.com/mod/pagemod/versions");
            updates.register("bare", "bareslug");
            // Both a page URL and a bare slug register; a URL on another host gets no update
            // entry.
            updates.register("bad", "https://example.com/mod/bad");
            for (String id : List.of("foo", "bar", "baz")) updates.registerIfPublished(id);
            List<String> heard = new CopyOnWriteArrayList<>();
            // The callback fires for mods found outdated; here that is foo and the library.
            updates.checkAll(update -> heard.add(update.modId()));
            TestGame.settle();

            assertNotNull(updates.of("page"));
            assertNotNull(updates.of("bare"));
            assertNull(updates.of("bad"));
            assertEquals("https://modrinth.com/mod/foo", updates.of("foo").pageUrl());      // by author and name
            assertEquals("https://modrinth.com/mod/BarId001", updates.of("bar").pageUrl()); // by the jar's SHA-1
            assertNull(updates.of("baz"));                                                    // not published
            // Tracked ids hold the library and every registered or registerIfPublished id,
            // published or not, but not the rejected URL.
            assertEquals(Set.of("walksylib", "page", "bare", "foo", "bar", "baz"), updates.trackedIds());

            ModUpdate foo = updates.of("foo");
            assertEquals(ModUpdate.State.OUTDATED, foo.state());
            assertEquals("2.0.0", foo.latestVersion());
            assertEquals("Fixed crash", foo.changelog());
            assertEquals(ModUpdate.State.UP_TO_DATE, updates.of("bar").state());
            assertSame(updates.of("walksylib"), updates.library());
            assertEquals("1.1.0", updates.library().latestVersion());
            // Set.copyOf collapses repeated callbacks, so only which mods were heard is compared.
            assertEquals(Set.of("foo", "walksylib"), Set.copyOf(heard));
            assertTrue(updates.anyOutdated());

            // Stopping the checks returns foo to IDLE and clears anyOutdated.
            updates.stopChecking();
            assertFalse(updates.anyOutdated());
            assertEquals(ModUpdate.State.IDLE, foo.state());
        } finally {
            server.stop();
        }
    }

    @Test
    void installLatestWritesTheVerifiedJarIntoModsUnlessBlocked(@TempDir Path tmp) throws Exception {
        // Built without the examples, so foo is the only published project.
        Path data = tmp.resolve("data");
        project(data, "foo", "FooId001", "Walksy");
        version(data, "foo", "2.0.0", "1.21.11", "fabric", "");
        Path published = data.resolve("foo/foo-2.0.0.jar");
        // Built under another directory, then copied in as the file the server publishes; the
        // running foo is the 1.0.0 jar made below.
        Files.copy(TestGame.modJar(tmp.resolve("built"), "foo", "2.0.0", null), published);
        TestGame.modJar(tmp, "foo", "1.0.0", null);

        ModrinthServer server = ModrinthServer.start(data);
        try {
            WalksyLib lib = TestGame.start(tmp, server.baseUrl());
            ModUpdates updates = lib.getModUpdates();
            updates.register("foo", "https://modrinth.com/mod/foo");
            List<ModUpdate> finished = new CopyOnWriteArrayList<>();
            updates.onInstallFinished(finished::add);
            updates.checkAll(update -> {});
            TestGame.settle();
            ModUpdate foo = updates.of("foo");
            assertTrue(foo.isOutdated());

            // Each change of this property is followed by FabricLoader.reset so the next check
            // reads the new value.
            System.setProperty("fabric.development", "true");
            FabricLoader.reset();
            // Counted first to show the blocked attempt opens no page.
            int opened = class_156.class_158.OPENED.size();
            foo.installLatest();
            assertEquals("This is a development run.", foo.blockedReason());
            assertEquals(ModUpdate.Install.NONE, foo.installState());
            assertEquals(opened, class_156.class_158.OPENED.size());
            System.setProperty("fabric.development", "false");
            FabricLoader.reset();

            byte[] good = Files.readAllBytes(published);
            // The published bytes no longer match their checksum, so the install fails with that
            // message.
            Files.write(published, "tampered".getBytes(StandardCharsets.UTF_8));
            foo.installLatest();
            TestGame.settle();
            assertEquals(ModUpdate.Install.FAILED, foo.installState());
            assertEquals("Downloaded file did not match its published checksum", foo.installError());

            // With the bytes restored the install succeeds, the jar lands in game/mods under its
            // published file name, and the mod's page is the last one opened.
            Files.write(published, good);
            foo.installLatest();
            TestGame.settle();
            assertEquals(ModUpdate.Install.DONE, foo.installState());
            assertArrayEquals(good, Files.readAllBytes(tmp.resolve("game/mods/foo-2.0.0.jar")));
            assertEquals("https://modrinth.com/mod/foo", class_156.class_158.OPENED.get(class_156.class_158.OPENED.size() - 1));
            // The listener heard the failed and the successful install, but not the blocked one.
            assertEquals(List.of(foo, foo), finished);

            // A newer build with no file: the older build's download is not kept for it.
            version(data, "foo", "3.0.0", "1.21.11", "fabric", "");
            Path v3 = data.resolve("foo/3.0.0.json");
            // The regex matches the only array of objects, the files list, and empties it, so
            // 3.0.0 has nothing to download.
            Files.writeString(v3, Files.readString(v3).replaceAll("\\[\\{.*?\\}\\]", "[]"));
            updates.checkAll(update -> {});
            TestGame.settle();
            assertEquals("3.0.0", foo.latestVersion());
            assertEquals("Modrinth did not publish a downloadable file for that version.", foo.blockedReason());
        } finally {
            server.stop();
        }
    }

    @Test
    void sweepRemovesOnlyStrictlyOlderJarsOfTrackedLibraryMods(@TempDir Path tmp) throws Exception {
        // The jar the game loads foo 2.0.0 from when it starts.
        Path loaded = TestGame.modJar(tmp, "foo", "2.0.0", null);
        TestGame.modJar(tmp, "other", "1.0.0", null);
        TestGame.start(tmp);
        // The jar the running foo came from now says 1.0.0: still kept.
        Files.move(TestGame.modJar(tmp, "foo", "1.0.0", null), loaded, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        Path older = TestGame.modJar(tmp, "foo", "1.0.0", null);
        Path newer = TestGame.modJar(tmp, "foo", "3.0.0", null);
        Path untracked = TestGame.modJar(tmp, "other", "0.9.0", null);
        // A jar that is not a zip is skipped rather than failing the sweep.
        Path broken = Files.writeString(loaded.resolveSibling("broken.jar"), "not a zip");

        // Only foo is tracked, so other's older jar stays; of foo's files, the running one and
        // 3.0.0 stay while the 1.0.0 copy goes.
        SupersededJars.sweep(Set.of("foo"));

        assertFalse(Files.exists(older));
        for (Path kept : List.of(loaded, newer, untracked, broken)) assertTrue(Files.exists(kept), kept.toString());
    }

    @Test
    void slugsAndChecksums(@TempDir Path tmp) throws Exception {
        assertEquals("walksylib", ModUpdates.slugOf("https://modrinth.com/mod/walksylib"));
        // The www host and a plugin path are accepted, and anything after the slug is ignored.
        assertEquals("x", ModUpdates.slugOf("https://www.modrinth.com/plugin/x/version/1.0"));
        assertEquals("bare", ModUpdates.slugOf(" bare "));
        // Null for another host, for a path with no slug, and for a URL with no scheme.
        assertNull(ModUpdates.slugOf("https://notmodrinth.com/mod/x"));
        assertNull(ModUpdates.slugOf("https://modrinth.com/mod"));
        assertNull(ModUpdates.slugOf("modrinth.com/mod/x"));

        ModrinthServer server = ModrinthServer.start(EXAMPLE);
        try {
            TestGame.reset(tmp, server.baseUrl());
            // The primary file of the walksylib project's first listed version.
            JsonObject file = ModrinthApi.primaryFile(ModrinthApi.projectVersions("walksylib").get(0));
            String url = ModrinthApi.string(file, "url", "");
            String sha1 = ModrinthApi.sha1(file);
            // A null checksum skips the check and the comparison ignores case, so both fetches
            // return the same bytes.
            assertArrayEquals(ModrinthDownload.fetchVerified(url, null), ModrinthDownload.fetchVerified(url, sha1.toUpperCase()));
            // A wrong checksum of the right length fails with IOException, as does a missing file
            // below.
            assertThrows(IOException.class, () -> ModrinthDownload.fetchVerified(url, "0".repeat(40)));
            assertThrows(IOException.class, () -> ModrinthDownload.fetchVerified(server.baseUrl() + "/data/x.jar", null));
            // An unknown project fails with the HTTP status in the message.
            IOException missing = assertThrows(IOException.class, () -> ModrinthApi.projectVersions("missing"));
            assertTrue(missing.getMessage().contains("404"), missing.getMessage());
        } finally {
            server.stop();
        }
    }

    /**
     * Copies the examples into tmp/data so a test can add projects without touching them; walk
     * lists each directory before its contents, so parents exist before files are copied.
     */
    private static Path exampleData(Path tmp) throws IOException {
        Path data = tmp.resolve("data");
        try (Stream<Path> files = Files.walk(EXAMPLE)) {
            for (Path from : files.toList()) {
                Path to = data.resolve(EXAMPLE.relativize(from).toString());
                if (Files.isDirectory(from)) Files.createDirectories(to);
                else Files.copy(from, to);
            }
        }
        return data;
    }

    /**
     * Writes slug/project.json with the given id and author, the slug as title and mod as the
     * project type.
     */
    private static void project(Path data, String slug, String id, String author) throws IOException {
        Files.createDirectories(data.resolve(slug));
        Files.writeString(data.resolve(slug + "/project.json"), String.format(
                "{\"id\":\"%s\",\"slug\":\"%s\",\"title\":\"%s\",\"project_type\":\"mod\",\"author\":\"%s\"}", id, slug, slug, author));
    }

    /**
     * Writes one version for a single game version and loader, with one primary file named after
     * slug and number.
     */
    private static void version(Path data, String slug, String number, String game, String loader, String changelog) throws IOException {
        JsonObject v = JsonParser.parseString(String.format("{\"id\":\"%s-%s\",\"version_number\":\"%s\",\"date_published\":"
                + "\"2025-01-01T00:00:00Z\",\"game_versions\":[\"%s\"],\"loaders\":[\"%s\"],\"files\":[{\"filename\":\"%s-%s.jar\","
                + "\"primary\":true}]}", slug, number, number, game, loader, slug, number)).getAsJsonObject();
        // Added through Gson rather than the format string so newlines and quotes in the changelog
        // are escaped.
        v.addProperty("changelog", changelog);
        Files.writeString(data.resolve(slug + "/" + number + ".json"), v.toString());
    }
}
