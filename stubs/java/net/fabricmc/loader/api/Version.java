// Stand-in for Fabric Loader's Version: a parsed semantic version, ordered as semver orders it.
package net.fabricmc.loader.api;

public interface Version extends Comparable<Version> {
    /** Reads {@code 1.2.3}, {@code 1.2.3-beta.1}, {@code 1.2.3+build}; throws on anything else. */
    static Version parse(String string) throws VersionParsingException {
        return SemVer.parse(string);
    }

    String getFriendlyString();
}
