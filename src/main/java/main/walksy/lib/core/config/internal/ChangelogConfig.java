package main.walksy.lib.core.config.internal;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import main.walksy.lib.api.config.Config;
import main.walksy.lib.api.config.PathUtils;
import main.walksy.lib.api.config.option.AvailabilityMode;
import main.walksy.lib.api.config.option.Category;
import main.walksy.lib.api.config.option.OptionDescription;
import main.walksy.lib.api.config.option.OptionGroup;
import main.walksy.lib.api.config.option.Options;
import main.walksy.lib.core.WalksyLib;
import main.walksy.lib.core.mods.remote.Changelog;
import main.walksy.lib.core.mods.remote.ModUpdate;
import main.walksy.lib.core.mods.remote.ModrinthApi;
import main.walksy.lib.core.platform.WLClient;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Shows WalksyLib's own Modrinth changelog as a page of the panel, made of plain lines,
 * bullets and buttons like every other page.
 */
public final class ChangelogConfig {
    public static final String PAGE = "Changelog";
    private static final String GROUP = "Recent Updates";
    /** The most changelog lines a release's tooltip shows. */
    private static final int MAX_CHANGELOG_LINES = 12;
    /** How many releases the page shows before someone has to click through for the rest. */
    public static final int MAX_RELEASES = 10;

    /** The filter value that stands for every version rather than one of them. */
    public static final String ALL_VERSIONS = "";

    /**
     * The English locale keeps month names fixed regardless of the default locale. The attached
     * zone lets the formatter print values that carry no zone of their own.
     */
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("d MMM yyyy", Locale.ENGLISH)
            .withZone(ZoneId.systemDefault());
    private Config config;
    /**
     * Stays -1 until the first build. A null config also forces the first build.
     */
    private int builtRevision = -1;
    /**
     * Null until a version is picked. While null, the filter follows the running game.
     */
    private String versionFilter;

    /** One displayable line. */
    public record Note(boolean heading, boolean bullet, String text) {}

    /**
     * Turns Modrinth's markdown into lines made only of things this panel can draw.
     *
     * <p>Which means stripping rather than rendering: the markers and formatting are removed
     * and the remaining text is kept.
     */
    public List<Note> notes(String markdown) {
        var out = new ArrayList<Note>();
        // Splits on any line break sequence, so \r\n text yields no stray carriage returns.
        for (String raw : markdown.split("\\R")) {
            String line = raw.strip();
            // Tested on the stripped line. Blank lines do not match, since the pattern needs three
            // characters, and they are dropped later by the isEmpty check.
            if (line.matches("[-*_\\s]{3,}")) continue;                 // horizontal rule

            // Decided before the # markers are removed below.
            boolean heading = line.matches("#{1,6}\\s+.*");
            line = line.replaceFirst("^#{1,6}\\s*", "");
            line = line.replaceFirst("^>\\s*", "");

            boolean bullet = false;
            // The marker must be followed by whitespace, so "**bold**" and "-5" are not treated as
            // bullets.
            if (line.matches("[-*+]\\s+.*")) {
                line = line.replaceFirst("^[-*+]\\s+", "");
                bullet = true;
            }

            // The markdown itself goes; only its text is kept.
            line = line.replaceAll("!\\[[^\\]]*]\\([^)]*\\)", "");      // ![alt](url)
            line = line.replaceAll("\\[([^\\]]*)]\\([^)]*\\)", "$1");   // [text](url)
            line = line.replaceAll("<[^>]+>", "");                      // <img ...> and friends
            line = line.replaceAll("\\*\\*|__|~~|`", "");               // emphasis
            // Runs before the final strip, because non-breaking spaces only become ordinary spaces
            // here.
            line = ascii(line).strip();
            if (line.isEmpty()) continue;

            // A line counts as a heading only when it is not a bullet.
            out.add(new Note(heading && !bullet, bullet, line));
        }
        return out;
    }

    /** The release date, in English and the system time zone, independent of the default locale. */
    public String formatDate(Changelog.Release release) {
        return DATE.format(release.published());
    }

    /** The versions these releases support, newest Minecraft first. */
    public List<String> gameVersions(List<Changelog.Release> releases) {
        // Duplicates are dropped, keeping the first occurrence, before sorting.
        var out = new ArrayList<String>();
        for (Changelog.Release release : releases) {
            for (String version : release.gameVersions()) {
                if (!out.contains(version)) out.add(version);
            }
        }
        // Parsed rather than string-sorted, so 1.16 sits below 1.9 and not above it.
        out.sort(ChangelogConfig::compareGameVersions);
        return out;
    }

    private static int compareGameVersions(String a, String b) {
        var pa = ModUpdate.parse(a);
        var pb = ModUpdate.parse(b);
        // Sorts descending. If either side fails to parse, it falls back to reverse string order.
        if (pa != null && pb != null) return pb.compareTo(pa);
        return b.compareTo(a);
    }

    /** Follows the running game until someone picks a version that is available, then keeps that choice. */
    public String versionFilter(List<String> available) {
        // A stored pick is used only when it is ALL_VERSIONS or still in the list. Otherwise it is
        // ignored but kept, and it applies again if that version reappears.
        if (versionFilter == null || !versionFilter.equals(ALL_VERSIONS) && !available.contains(versionFilter)) {
            // Default to the version we are actually running, not the newest the mod
            // supports. Someone on 1.20.1 opening this should see 1.20.1 releases first.
            String running = ModrinthApi.gameVersion();
            // If the running version has no releases listed, every version is shown.
            return available.contains(running) ? running : ALL_VERSIONS;
        }
        return versionFilter;
    }

    public void setVersionFilter(String value) {
        this.versionFilter = value;
    }

    /** The releases for one Minecraft version, or all of them for {@link #ALL_VERSIONS}. */
    public List<Changelog.Release> forGameVersion(List<Changelog.Release> releases, String gameVersion) {
        // For ALL_VERSIONS the given list itself is returned, not a filtered copy.
        if (gameVersion.equals(ALL_VERSIONS)) return releases;
        return releases.stream()
                // A release with no listed versions is shown against everything.
                .filter(r -> r.gameVersions().isEmpty() || r.gameVersions().contains(gameVersion))
                .toList();
    }

    public Config config() {
        // Kicks off the load the first time the page is asked for.
        WalksyLib.getInstance().getChangelog().ensureLoaded();

        int revision = WalksyLib.getInstance().getChangelog().revision();
        // Rebuilt whenever the changelog revision moves, so a finished load or a failure reaches
        // the page.
        if (config == null || builtRevision != revision) {
            builtRevision = revision;
            config = build();
        }
        return config;
    }

    /** True once the changelog has changed since the page was last built. */
    public boolean isStale() {
        // Always false before the first build.
        return config != null && builtRevision != WalksyLib.getInstance().getChangelog().revision();
    }

    private Config build() {
        var group = OptionGroup.builder(GROUP);

        switch (WalksyLib.getInstance().getChangelog().state()) {
            // A grayed-out placeholder, so the group is never empty while waiting.
            case IDLE, LOADING -> group.option(Options.ofButton("Loading...", () -> {})
                            .availability(() -> false, "", AvailabilityMode.GRAY_OUT)
                            .description(OptionDescription.ofText(
                                    () -> "Fetching WalksyLib's recent updates from Modrinth.")).build());
            case FAILED -> group.option(Options.ofButton("Try Again", WalksyLib.getInstance().getChangelog()::refresh)
                            .description(OptionDescription.ofText(
                                    () -> "Could not reach Modrinth: " + WalksyLib.getInstance().getChangelog().error()))
                            .build());
            case LOADED -> addReleases(group, WalksyLib.getInstance().getChangelog().releases());
            // Any other state leaves the group empty.
            default -> { }
        }

        return Config.builder()
                .path(PathUtils.ofLibraryDir("walksylib"))
                .sharedFile()
                .category(Category.builder(PAGE)
                        .library()
                        .group(group.build())
                        .build())
                .build();
    }

    private void addReleases(OptionGroup.Builder group, List<Changelog.Release> releases) {
        if (releases.isEmpty()) {
            group.option(Options.ofButton("No updates yet", () -> {})
                    .availability(() -> false, "", AvailabilityMode.GRAY_OUT)
                    .description(OptionDescription.ofText(
                            () -> "WalksyLib has not published anything on Modrinth.")).build());
            return;
        }

        String installed = installedVersion();
        // Shows at most MAX_RELEASES entries. Fewer releases are all shown.
        for (var release : releases.subList(0, Math.min(MAX_RELEASES, releases.size()))) {
            // Exact string match against the loader's version. A release matching it gets the
            // Installed suffix.
            String name = release.versionNumber().equals(installed)
                    ? release.versionNumber() + "  (Installed)" : release.versionNumber();

            // Computed once, not each time the tooltip asks for its text.
            String tooltip = describe(release);
            // The URL is looked up when the button is clicked, not when the page is built.
            group.option(Options.ofButton(name, () -> WLClient.openUri(WalksyLib.getInstance().getChangelog().versionUrl(release)))
                            .description(OptionDescription.ofText(() -> tooltip))
                            .build());
        }

        group.option(Options.ofButton("View Full Changelog",
                        () -> WLClient.openUri(WalksyLib.getInstance().getChangelog().changelogUrl()))
                .build());
    }

    private String describe(Changelog.Release release) {
        // The first line reads "Type, date", with the game versions appended when any are listed.
        var sb = new StringBuilder(typeName(release.type()))
                .append(", ").append(DATE.format(release.published()));

        if (!release.gameVersions().isEmpty()) {
            sb.append(", for Minecraft ").append(String.join(", ", release.gameVersions()));
        }

        // The tooltip shows the changelog as plain lines.
        var lines = plainText(release.changelog());
        if (lines.isEmpty()) {
            return sb.append("\nNo changelog was written for this version.").toString();
        }

        // Shows at most 12 changelog lines. A longer changelog ends with a pointer to Modrinth
        // instead.
        int shown = Math.min(lines.size(), MAX_CHANGELOG_LINES);
        for (int i = 0; i < shown; i++) sb.append('\n').append(lines.get(i));
        if (lines.size() > shown) {
            sb.append("\nClick to read the rest on Modrinth.");
        }
        return sb.toString();
    }

    public String typeName(String type) {
        // ROOT lower-casing keeps locale rules from altering letters. Any type other than beta or
        // alpha reads as "Release".
        return switch (type.toLowerCase(Locale.ROOT)) {
            case "beta" -> "Beta";
            case "alpha" -> "Alpha";
            default -> "Release";
        };
    }

    /** Keeps bullets as "- ", drops formatting. Used for the release tooltips. */
    private List<String> plainText(String markdown) {
        // The same stripping as notes(), without the heading flag. Keep the patterns of both
        // methods in step.
        var out = new ArrayList<String>();
        for (String raw : markdown.split("\\R")) {
            String line = raw.strip();
            if (line.matches("[-*_\\s]{3,}")) continue;
            boolean bullet = false;
            line = line.replaceFirst("^#{1,6}\\s*", "");
            line = line.replaceFirst("^>\\s*", "");
            if (line.matches("[-*+]\\s+.*")) {
                line = line.replaceFirst("^[-*+]\\s+", "");
                bullet = true;
            }
            // The markdown itself goes; only its text is kept.
            line = line.replaceAll("!\\[[^\\]]*]\\([^)]*\\)", "");      // ![alt](url)
            line = line.replaceAll("\\[([^\\]]*)]\\([^)]*\\)", "$1");   // [text](url)
            line = line.replaceAll("<[^>]+>", "");                      // <img ...> and friends
            line = line.replaceAll("\\*\\*|__|~~|`", "");               // emphasis
            line = ascii(line).strip();
            if (!line.isEmpty()) out.add(bullet ? "- " + line : line);
        }
        return out;
    }

    /** Replaces common typographic characters with plain ASCII and drops any other character outside printable ASCII. */
    private String ascii(String text) {
        var sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            switch (text.charAt(i)) {
                // Curly quotes, dashes and bullets map to their ASCII forms. An ellipsis becomes
                // three dots, and tabs and non-breaking spaces become single spaces.
                case '\u2019', '\u2018' -> sb.append('\'');
                case '\u201D', '\u201C' -> sb.append('"');
                case '\u2013', '\u2014', '\u2022' -> sb.append('-');
                case '\u2026' -> sb.append("...");
                case '\t', '\u00A0' -> sb.append(' ');
                default -> {
                    char c = text.charAt(i);
                    // Anything else is kept only if it is ordinary printable text.
                    if (c >= 32 && c < 127) sb.append(c);
                }
            }
        }
        return sb.toString();
    }

    /** This mod's installed version, read from the loader; empty if it cannot be found. */
    public String installedVersion() {
        // Returns an empty string when no mod with this id is loaded.
        return FabricLoader.getInstance().getModContainer("walksylib")
                .map(container -> container.getMetadata().getVersion().getFriendlyString()).orElse("");
    }
}
