package main.walksy.lib.core.mods.remote;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import main.walksy.lib.core.WalksyLib;

/**
 * WalksyLib's own changelog, loaded from its version list on Modrinth.
 */
public final class Changelog {

    public enum State {
        IDLE,
        LOADING,
        LOADED,
        FAILED
    }

    /**
     * One release of this mod.
     * {@code id} is Modrinth's version id, which is the segment of its version page URL.
     * {@code changelog} is the markdown Modrinth stores for that version, verbatim.
     */
    public record Release(
            String id,
            String versionNumber,
            String type,
            Instant published,
            List<String> gameVersions,
            String changelog
    ) {}

    /**
     * running allows only one fetch thread at a time. revision gives callers a single number to
     * compare instead of the list.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    private final AtomicInteger revision = new AtomicInteger();

    private volatile State state = State.IDLE;
    private volatile List<Release> releases = List.of();
    private volatile String error = "";

    /** The state of the last refresh. */
    public State state() { return state; }

    /** Releases, newest first. Empty until {@link #state()} is {@link State#LOADED}. */
    public List<Release> releases() { return releases; }

    /** Why the last refresh failed. Blank unless {@link #state()} is {@link State#FAILED}. */
    public String error() { return error; }

    /** Bumped when {@link #state()} or {@link #releases()} changes. */
    public int revision() { return revision.get(); }

    /** The Modrinth page of {@code release}, where its downloads live. */
    public String versionUrl(Release release) {
        return "https://modrinth.com/mod/walksylib/version/" + release.id();
    }

    /** The full changelog page on Modrinth. */
    public String changelogUrl() {
        return "https://modrinth.com/mod/walksylib/changelog";
    }

    /** Loads the changelog the first time it is looked at. */
    public void ensureLoaded() {
        if (state == State.IDLE) {
            refresh();
        }
    }

    /** Starts a reload. A no-op while one is already running. */
    public void refresh() {
        // compareAndSet lets exactly one caller start the thread. The finally block clears
        // running, so a failed fetch does not block later refreshes.
        if (!running.compareAndSet(false, true)) {
            return;
        }
        state = State.LOADING;
        error = "";
        // revision rises once here and once when the thread ends, so a poller sees both the
        // LOADING and the final state.
        revision.incrementAndGet();

        Thread thread = new Thread(() -> {
            try {
                // releases is written before the volatile state. A reader that sees LOADED
                // therefore also sees the new list.
                releases = fetch();
                state = State.LOADED;
            } catch (InterruptedException ignored) {
                // Restores the interrupt flag that catching InterruptedException cleared.
                Thread.currentThread().interrupt();
                error = "Interrupted";
                state = State.FAILED;
            } catch (Exception e) {
                WalksyLib.getLogger().err("Could not load the WalksyLib changelog from Modrinth: " + e);
                error = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
                state = State.FAILED;
            } finally {
                revision.incrementAndGet();
                running.set(false);
            }
        }, "WalksyLib changelog");
        // As a daemon thread, a slow request does not keep the JVM alive at exit.
        thread.setDaemon(true);
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    private List<Release> fetch() throws IOException, InterruptedException {
        String slug = ModUpdates.slugOf(ModUpdates.LIBRARY_PAGE_URL);
        List<Release> all = new ArrayList<>();
        for (JsonObject version : ModrinthApi.projectVersions(slug)) {
            String id = ModrinthApi.string(version, "id", "");
            // Versions without an id are dropped, because versionUrl needs it.
            if (id.isEmpty()) {
                continue;
            }
            all.add(new Release(
                    id,
                    ModrinthApi.string(version, "version_number", ""),
                    ModrinthApi.string(version, "version_type", "release"),
                    published(ModrinthApi.string(version, "date_published", "")),
                    List.copyOf(ModrinthApi.strings(version, "game_versions")),
                    ModrinthApi.string(version, "changelog", "")
            ));
        }

        // Dates that fail to parse become EPOCH, so those releases sort last.
        all.sort(Comparator.comparing(Release::published).reversed());
        return List.copyOf(all);
    }

    private Instant published(String raw) {
        try {
            return Instant.parse(raw);
        } catch (DateTimeParseException e) {
            return Instant.EPOCH;
        }
    }
}
