/*
 * Holds a version string restricted to digits and dots, and orders versions part by part as
 * numbers.
 */
package com.belsatix.bigyotta.client.core.constants;

/**
 * Version number made of dot-separated numbers (e.g. 1.2.10), compared number by number.
 */
public class Version implements Comparable<Version> {

    private final String version;

    public Version(String version) {
        // Empty parts fail the pattern, so "1..2", ".1" and "1." are rejected here.
        if (!version.matches("[0-9]+(\\.[0-9]+)*")) {
            throw new IllegalArgumentException("Invalid version format: " + version);
        }
        this.version = version;
    }

    public final String get() {
        return this.version;
    }

    @Override
    public int compareTo(Version that) {
        String[] thisParts = this.get().split("\\.");
        String[] thatParts = that.get().split("\\.");
        // Missing trailing parts count as 0, so "1.2" equals "1.2.0".
        int length = Math.max(thisParts.length, thatParts.length);
        for (int i = 0; i < length; i++) {
            // Parts are compared as numbers, not text, so "1.10" is after "1.9".
            long thisPart = i < thisParts.length ? Long.parseLong(thisParts[i]) : 0;
            long thatPart = i < thatParts.length ? Long.parseLong(thatParts[i]) : 0;
            if (thisPart < thatPart) {
                return -1;
            }
            if (thisPart > thatPart) {
                return 1;
            }
        }
        return 0;
    }
}
