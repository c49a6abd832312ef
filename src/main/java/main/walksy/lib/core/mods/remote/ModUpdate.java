package main.walksy.lib.core.mods.remote;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import main.walksy.lib.core.WalksyLib;
import main.walksy.lib.core.platform.WLClient;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.VersionParsingException;

import org.jetbrains.annotations.Nullable;

public final class ModUpdate {

    public enum State {
        IDLE,
        CHECKING,
        UP_TO_DATE,
        OUTDATED,
        FAILED
    }

    public enum Install {
        /** No install has been started. */
        NONE,
        /** A background download is running. */
        DOWNLOADING,
        /** The newer jar is in {@code mods/}. */
        DONE,
        /** The download or swap failed. */
        FAILED
    }

    /**
     * Maximum summary length in characters, including the three-character "...".
     */
    private static final int CHANGELOG_LIMIT = 120;

    /** How long a new jar gets to show up on disk before the swap is called failed. */
    private static final long INSTALL_VERIFY_TIMEOUT_MS = 10_000L;
    /**
     * Polling every 200 ms within the 10 s timeout gives about 50 checks.
     */
    private static final long INSTALL_VERIFY_POLL_MS = 200L;

    private final String modId;
    private final String slug;
    private final String pageUrl;

    /**
     * These fields are written by check and install threads and read from others.
     */
    private volatile State state = State.IDLE;
    private volatile Install install = Install.NONE;
    private volatile String error = "";
    private volatile String installError = "";
    private volatile String latestVersion = "";
    private volatile String changelog = "";
    private volatile @Nullable String downloadUrl;
    private volatile @Nullable String downloadSha1;
    private volatile @Nullable String downloadFileName;

    public ModUpdate(String modId, String slug, String pageUrl) {
        this.modId = modId;
        this.slug = slug;
        this.pageUrl = pageUrl;
    }

    public String modId() {
        return modId;
    }

    public String pageUrl() {
        return pageUrl;
    }

    public State state() {
        return state;
    }

    public boolean isOutdated() {
        return state == State.OUTDATED;
    }

    public Install installState() {
        return install;
    }

    public String latestVersion() {
        return latestVersion;
    }

    public String currentVersion() {
        return installedVersionString(modId);
    }

    public String changelog() {
        return changelog;
    }

    /** Why the last check failed. Blank unless {@link #state()} is {@link State#FAILED}. */
    public String error() {
        return error;
    }

    /** Why the last install failed. Blank unless {@link #installState()} is {@link Install#FAILED}. */
    public String installError() {
        return installError;
    }

    public String displayName() {
        return FabricLoader.getInstance().getModContainer(modId)
                .map(c -> c.getMetadata().getName())
                .orElse(modId);
    }

    /** Resolves the newest compatible version. Blocks on the network. */
    void check() {
        // A second call during a check returns at once and leaves the state unchanged.
        if (state == State.CHECKING) {
            return;
        }
        state = State.CHECKING;
        error = "";
        try {
            // resolve may return FAILED and set error itself, so error is cleared before it runs.
            state = resolve();
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
            state = State.FAILED;
            error = "Interrupted";
        } catch (Exception e) {
            WalksyLib.getLogger().err("Could not check " + modId + " for updates: " + e);
            state = State.FAILED;
            error = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
        }
    }

    /**
     * Resets the check to {@link State#IDLE}, unless a check is running or an install
     * has been started.
     */
    void clearCheck() {
        // Once an install has started, OUTDATED is kept. installLatest requires that state.
        if (state != State.CHECKING && install == Install.NONE) {
            state = State.IDLE;
            error = "";
        }
    }

    private State resolve() throws IOException, InterruptedException {
        // An absent mod yields "", which parse turns into null.
        Version installed = parse(installedVersionString(modId));
        if (installed == null) {
            // The installed version cannot be parsed, so there is nothing to compare against.
            error = "This build's version number is not comparable";
            return State.FAILED;
        }

        String gameVersion = ModrinthApi.gameVersion();

        // Every version for this client is parsed and the highest one is kept.
        List<JsonObject> candidates = new ArrayList<>();
        for (JsonObject version : ModrinthApi.projectVersions(slug)) {
            if (ModrinthApi.isForThisClient(version, gameVersion)) {
                candidates.add(version);
            }
        }

        JsonObject newest = null;
        Version newestVersion = null;
        for (JsonObject candidate : candidates) {
            Version parsed = parse(ModrinthApi.string(candidate, "version_number", ""));
            // Candidates whose version fails to parse are skipped. On equal versions the first one
            // seen is kept.
            if (parsed != null && (newestVersion == null || parsed.compareTo(newestVersion) > 0)) {
                newest = candidate;
                newestVersion = parsed;
            }
        }

        // An equal version counts as up to date, as does having no parsable candidate.
        if (newest == null || newestVersion.compareTo(installed) <= 0) {
            return State.UP_TO_DATE;
        }

        latestVersion = ModrinthApi.string(newest, "version_number", "");
        changelog = summarise(ModrinthApi.string(newest, "changelog", ""));

        // Without a primary file, the download fields are cleared, and blockedReason reports that.
        JsonObject file = ModrinthApi.primaryFile(newest);
        if (file != null) {
            downloadUrl = ModrinthApi.stringOrNull(file, "url");
            downloadFileName = ModrinthApi.string(file, "filename", slug + ".jar");
            downloadSha1 = ModrinthApi.sha1(file);
        } else {
            downloadUrl = downloadFileName = downloadSha1 = null;
        }

        return State.OUTDATED;
    }

    private static String summarise(String markdown) {
        // Only the first line that is non-blank after stripping is used. For example, "## - Fixed
        // crash" gives "Fixed crash". A 200-character line becomes 117 characters plus "...",
        // which is 120.
        for (String line : markdown.split("\\R")) {
            String trimmed = line.replaceAll("^[#\\-*>\\s]+", "").trim();
            if (trimmed.isEmpty()) {
                continue;
            }
            return trimmed.length() <= CHANGELOG_LIMIT
                    ? trimmed
                    : trimmed.substring(0, CHANGELOG_LIMIT - 3) + "...";
        }
        return "";
    }

    /**
     * Parses a version string, tolerating a leading {@code v} or {@code V}.
     * Returns {@code null} for blank strings and anything the Fabric version parser cannot read.
     */
    public static @Nullable Version parse(String raw) {
        // Only one leading v is removed, so "vv1.0" becomes "v1.0". A bare "v" becomes "", which
        // returns null.
        String cleaned = raw.startsWith("v") || raw.startsWith("V") ? raw.substring(1) : raw;
        if (cleaned.isBlank()) {
            return null;
        }
        try {
            return Version.parse(cleaned);
        } catch (VersionParsingException e) {
            return null;
        }
    }

    private static String installedVersionString(String modId) {
        return FabricLoader.getInstance().getModContainer(modId)
                .map(c -> c.getMetadata().getVersion().getFriendlyString())
                .orElse("");
    }

    /**
     * Why this update cannot be installed in place, or {@code null} when it can.
     */
    public @Nullable String blockedReason() {
        if (FabricLoader.getInstance().isDevelopmentEnvironment()) {
            return "This is a development run.";
        }
        if (downloadUrl == null) {
            return "Modrinth did not publish a downloadable file for that version.";
        }
        return null;
    }

    /**
     * Opens the project page, then downloads the newer jar on a background thread.
     */
    public void installLatest() {
        // Only a running download blocks a repeat. After DONE or FAILED, another install can start
        // while the state is still OUTDATED.
        if (install == Install.DOWNLOADING || state != State.OUTDATED) {
            return;
        }
        if (blockedReason() != null) {
            return;
        }

        install = Install.DOWNLOADING;
        installError = "";
        // The page opens on the calling thread before the download starts, whatever the download's
        // outcome.
        WLClient.openUri(pageUrl);

        Thread thread = new Thread(() -> {
            try {
                swapIn();
                // DONE is set only after swapIn returns without throwing.
                install = Install.DONE;
            } catch (Exception e) {
                WalksyLib.getLogger().err("Failed to install the " + modId + " update: " + e);
                installError = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
                install = Install.FAILED;
            }

            // Tells the registry the install has finished, whatever its outcome.
            WalksyLib.getInstance().getModUpdates().installFinished(this);
        }, "WalksyLib update install " + modId);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Downloads the newer jar, checked against its published SHA-1, into the mods folder.
     */
    private void swapIn() throws IOException, InterruptedException {
        // Reads the volatile once, so the null check and the download use the same URL.
        String url = downloadUrl;
        if (url == null) {
            throw new IOException("No download for that version");
        }

        byte[] bytes = ModrinthDownload.fetchVerified(url, downloadSha1);
        String fileName = ModrinthDownload.safeFileName(
                downloadFileName == null ? slug + "-" + latestVersion + ".jar" : downloadFileName);
        Path target = ModrinthDownload.modsDirectory().resolve(fileName);

        // A file of that name may already be there. That is not a failure.
        boolean ours = !Files.isRegularFile(target);
        // An existing file of that name is never overwritten. In that case only its presence is
        // checked, and its size is not.
        if (ours) {
            ModrinthDownload.writeToMods(bytes, fileName);
        }

        // Checks the jar is still there, and complete if it was written here.
        awaitPresent(target, ours ? bytes.length : -1L);
    }

    /**
     * Waits until {@code target} exists and, unless {@code expectedSize} is -1, has that size.
     * Throws once the timeout has passed.
     */
    private static void awaitPresent(Path target, long expectedSize) throws IOException, InterruptedException {
        long deadline = System.currentTimeMillis() + INSTALL_VERIFY_TIMEOUT_MS;
        while (true) {
            // An expectedSize of -1 skips the size check. Otherwise a partly written file fails
            // the check until it reaches full length.
            if (Files.isRegularFile(target) && (expectedSize < 0L || Files.size(target) == expectedSize)) {
                return;
            }
            // The presence test runs before the deadline test, so a file that appears exactly at
            // the deadline still passes.
            if (System.currentTimeMillis() >= deadline) {
                throw new IOException("The download did not stay in your mods folder - " + target.getFileName()
                        + " is not there. Antivirus removing new jars is the usual cause.");
            }
            // An interrupt during the sleep propagates to installLatest, which records the install
            // as FAILED.
            Thread.sleep(INSTALL_VERIFY_POLL_MS);
        }
    }
}
