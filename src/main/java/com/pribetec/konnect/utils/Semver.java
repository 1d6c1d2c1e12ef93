/*
 * Parses dotted version strings into major, minor and patch numbers and compares versions by
 * packing them into one long. The comparisons and toString go through getSortableVersion and
 * isNull. A version left incomplete by parsing is therefore never less than, equal to, or at least
 * any other version.
 */
package com.pribetec.konnect.utils;

public class Semver {
    public Integer major;
    public Integer minor;
    public Integer patch;

    public Semver(String version) {
        // Null, empty, or more than three parts leave every field null. A missing minor or patch
        // defaults to 0, so "1.2" gives 1.2.0.
        if (version != null && !version.isEmpty()) {
            String[] parts = version.split("\\.");
            if (parts.length == 0 || parts.length > 3) return;
            major = Integer.parseInt(parts[0]);
            minor = (parts.length < 2) ? 0 : Integer.parseInt(parts[1]);
            patch = (parts.length >= 3) ? Integer.parseInt(parts[2]) : 0;
        }
    }

    public Semver(int major, int minor, int patch) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
    }

    public boolean lt(Semver comp) {
        Long sort = this.getSortableVersion();

        if (sort == null || sort >= comp.getSortableVersion()) {
            return false;
        }

        return true;
    }

    public boolean eq(Semver comp) {
        Long sort = this.getSortableVersion();

        if (sort != null && sort.equals(comp.getSortableVersion())) {
            return true;
        }

        return false;
    }

    public boolean gte(Semver comp) {
        Long sort = this.getSortableVersion();

        if (sort == null || sort < comp.getSortableVersion()) {
            return false;
        }

        return true;
    }

    // Packs major/minor/patch into one comparable number; minor and patch each fit below 1000000.
    public Long getSortableVersion() {
        if (isNull()) return null;
        long version = 0;
        // Example: 1.2.3 becomes 1000000000000 + 2000000 + 3 = 1000002000003. The long literal
        // makes the multiplication 64-bit.
        version += major * 1000000000000L;
        version += minor * 1000000L;
        version += patch;
        return version;
    }

    public boolean isNull() {
        return (major == null || minor == null || patch == null);
    }

    @Override
    public String toString() {
        return (isNull()) ? null : String.format("%d.%d.%d", major, minor, patch);
    }
}
