package com.valvalia.pm.vmm.service.spi.dictionary.model;

/**
 * The range of releases that a tech pack module accepts, from its compatible release up to its
 * release, both included. A release is a dotted list of numbers ("5", "5.1", "5.1.2"); releases
 * compare number by number, a missing number counting as 0, so "5.1" equals "5.1.0" and "5.10"
 * comes after "5.9".
 */
public class TPVersion {
    /**
     * A release that is not a dotted list of numbers.
     */
    public static class InvalidVersionStringException extends Exception {
        public InvalidVersionStringException(String message) {
            super(message);
        }
    }

    private int[] compatibleRelease = null;
    private int[] release = null;

    /**
     * @param compatibleRelease the oldest release in the range; when null or empty, the range holds
     *            only the release.
     * @param release the newest release in the range; required.
     * @throws InvalidVersionStringException if a release is missing or not a dotted list of
     *             numbers, or if the compatible release comes after the release.
     */
    public TPVersion(String compatibleRelease, String release) throws InvalidVersionStringException {
        this.release = parse(release);
        // trim() makes a blank string such as "  " count as empty, just like null.
        if (compatibleRelease == null || compatibleRelease.trim().length() == 0) {
            // This shares the release array, so the range holds a single release. With release
            // "5.1", both "5.1" and "5.1.0" are accepted, but "5.1.1" is not.
            this.compatibleRelease = this.release;
        } else {
            this.compatibleRelease = parse(compatibleRelease);
        }
        // For example, compatible release "5.2" with release "5.1" is rejected, while "5.1.0" with
        // "5.1" compares equal and is accepted.
        if (compare(this.compatibleRelease, this.release) > 0) {
            throw new InvalidVersionStringException("Compatible release " + compatibleRelease
                    + " comes after release " + release);
        }
    }

    /**
     * Tells whether the given release falls in the range. No release (null or empty) asks for
     * nothing and is compatible; a release that cannot be read is not.
     */
    public boolean isCompatible(String version) {
        if (version == null || version.trim().length() == 0) {
            return true;
        }
        int[] wanted = null;
        try {
            wanted = parse(version);
        } catch (InvalidVersionStringException e) {
            return false;
        }
        // With the range "5.0" to "5.2", "5.1.3" is accepted and "5.2.1" is not.
        return compare(compatibleRelease, wanted) <= 0 && compare(wanted, release) <= 0;
    }

    private static int[] parse(String version) throws InvalidVersionStringException {
        if (version == null || version.trim().length() == 0) {
            throw new InvalidVersionStringException("Missing release");
        }
        // The limit -1 keeps trailing empty parts, so "5." and "5..1" fail the empty-part check
        // below instead of being read as "5" or "5.1".
        String[] parts = version.trim().split("\\.", -1);
        int[] numbers = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            // Allowing at most nine digits keeps parseInt within the int range: 999999999 fits,
            // but ten digits could overflow.
            if (parts[i].length() == 0 || parts[i].length() > 9) {
                throw new InvalidVersionStringException("Invalid release " + version);
            }
            for (int j = 0; j < parts[i].length(); j++) {
                char c = parts[i].charAt(j);
                // Only ASCII digits pass. Signs, as in "+1" or "-1", which parseInt would accept,
                // are refused here.
                if (c < '0' || c > '9') {
                    throw new InvalidVersionStringException("Invalid release " + version);
                }
            }
            numbers[i] = Integer.parseInt(parts[i]);
        }
        return numbers;
    }

    private static int compare(int[] a, int[] b) {
        // The shorter array is padded with zeros up to the longer length, so [5,1] against [5,1,0]
        // gives 0.
        int length = Math.max(a.length, b.length);
        for (int i = 0; i < length; i++) {
            int x = (i < a.length) ? a[i] : 0;
            int y = (i < b.length) ? b[i] : 0;
            if (x != y) {
                return (x < y) ? -1 : 1;
            }
        }
        return 0;
    }
}
