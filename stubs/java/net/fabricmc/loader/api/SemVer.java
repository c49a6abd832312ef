// Part of the Fabric Loader stand-in: semantic versions (numeric core, pre-release, build metadata ignored).
package net.fabricmc.loader.api;

final class SemVer implements Version {
    private final String friendly;
    private final int[] core;
    private final String[] pre; // empty for a release

    private SemVer(String friendly, int[] core, String[] pre) {
        this.friendly = friendly;
        this.core = core;
        this.pre = pre;
    }

    static SemVer parse(String s) throws VersionParsingException {
        if (s == null || s.isEmpty()) throw new VersionParsingException("Empty version");
        int plus = s.indexOf('+');
        String rest = plus < 0 ? s : s.substring(0, plus);
        if (plus >= 0 && !s.substring(plus + 1).matches("[0-9A-Za-z-]+(\\.[0-9A-Za-z-]+)*")) {
            throw new VersionParsingException("Bad build metadata in " + s);
        }
        int dash = rest.indexOf('-');
        String coreText = dash < 0 ? rest : rest.substring(0, dash);
        String[] pre = new String[0];
        if (dash >= 0) {
            String preText = rest.substring(dash + 1);
            if (!preText.matches("[0-9A-Za-z-]+(\\.[0-9A-Za-z-]+)*")) throw new VersionParsingException("Bad pre-release in " + s);
            pre = preText.split("\\.");
        }
        if (!coreText.matches("\\d+(\\.\\d+)*")) throw new VersionParsingException("Could not parse version " + s);
        String[] parts = coreText.split("\\.");
        int[] core = new int[parts.length];
        try {
            for (int i = 0; i < parts.length; i++) core[i] = Integer.parseInt(parts[i]);
        } catch (NumberFormatException e) {
            throw new VersionParsingException("Version component too large in " + s);
        }
        return new SemVer(s, core, pre);
    }

    @Override
    public String getFriendlyString() {
        return friendly;
    }

    @Override
    public int compareTo(Version other) {
        // Any Version other than this stub's SemVer throws ClassCastException here, whereas Fabric
        // Loader compares a semantic version with a non-semantic one by their friendly strings.
        SemVer o = (SemVer) other;
        // Missing core components count as 0, so 1.2 == 1.2.0.
        for (int i = 0; i < Math.max(core.length, o.core.length); i++) {
            int c = Integer.compare(i < core.length ? core[i] : 0, i < o.core.length ? o.core[i] : 0);
            if (c != 0) return c;
        }
        // A pre-release sorts below its release.
        if (pre.length == 0 || o.pre.length == 0) {
            return pre.length == o.pre.length ? 0 : pre.length == 0 ? 1 : -1;
        }
        for (int i = 0; i < Math.min(pre.length, o.pre.length); i++) {
            int c = comparePre(pre[i], o.pre[i]);
            if (c != 0) return c;
        }
        return Integer.compare(pre.length, o.pre.length);
    }

    /** Numeric identifiers compare numerically and sort below alphanumeric ones, which compare as text. */
    private static int comparePre(String a, String b) {
        boolean na = a.matches("\\d+"), nb = b.matches("\\d+");
        if (na && nb) return new java.math.BigInteger(a).compareTo(new java.math.BigInteger(b));
        if (na != nb) return na ? -1 : 1;
        return a.compareTo(b);
    }
}
