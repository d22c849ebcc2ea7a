/*
 * Parses, compares and prints semantic versions: of builds an immutable value from numbers or
 * text, and compareTo ranks two values by major, minor and patch, then by their dot-separated
 * pre-release fields. equals and hashCode follow that order, so a differing build part never makes
 * two versions unequal.
 */
package ru.cynelin.semver;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * A semantic version "major.minor.patch[-preRelease][+build]". Order and equality follow semver precedence: a
 * pre-release is lower than its release, and the build part is ignored.
 */
public final class Version implements Comparable<Version>, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Minor and patch are optional, so "2" or "2.1" parse with the missing numbers as 0; the
	 * pre-release follows "-" and the build follows "+".
	 */
	private static final Pattern FORMAT = Pattern.compile("(\\d+)(?:\\.(\\d+))?(?:\\.(\\d+))?(?:-([0-9A-Za-z.-]+))?(?:\\+([0-9A-Za-z.-]+))?");

	private final int major;
	private final int minor;
	private final int patch;
	private final String preRelease;
	private final String build;

	private Version(int major, int minor, int patch, String preRelease, String build) {
		this.major = major;
		this.minor = minor;
		this.patch = patch;
		this.preRelease = preRelease;
		this.build = build;
	}

	/** major[, minor[, patch]]; missing numbers are 0. */
	public static Version of(int... numbers) {
		// Needs at least one number; an empty call fails on numbers[0].
		return new Version(numbers[0], numbers.length > 1 ? numbers[1] : 0, numbers.length > 2 ? numbers[2] : 0, null, null);
	}

	/**
	 * Missing minor and patch are 0.
	 *
	 * @throws IllegalArgumentException when the text is not a version
	 */
	@JsonCreator
	public static Version of(String version) {
		// Null, or text that does not match FORMAT after trimming, is rejected with
		// IllegalArgumentException; a number too large for int fails in parseInt with
		// NumberFormatException, which is also an IllegalArgumentException.
		Matcher m = version == null ? null : FORMAT.matcher(version.trim());
		if (m == null || !m.matches()) {
			throw new IllegalArgumentException("Not a version: " + version);
		}
		return new Version(Integer.parseInt(m.group(1)), m.group(2) == null ? 0 : Integer.parseInt(m.group(2)),
				m.group(3) == null ? 0 : Integer.parseInt(m.group(3)), m.group(4), m.group(5));
	}

	public int getMajor() {
		return major;
	}

	public int getMinor() {
		return minor;
	}

	public int getPatch() {
		return patch;
	}

	public boolean isPreRelease() {
		return preRelease != null;
	}

	public boolean gt(Version other) {
		return compareTo(other) > 0;
	}

	public boolean ge(Version other) {
		return compareTo(other) >= 0;
	}

	public boolean lt(Version other) {
		return compareTo(other) < 0;
	}

	@Override
	public int compareTo(Version o) {
		int c = major != o.major ? Integer.compare(major, o.major)
				: minor != o.minor ? Integer.compare(minor, o.minor) : Integer.compare(patch, o.patch);
		// When the numbers differ, or either side has no pre-release, the result is settled here:
		// a release outranks its pre-release, so 1.0.0 > 1.0.0-rc.
		if (c != 0 || preRelease == null || o.preRelease == null) {
			return c != 0 ? c : preRelease == null ? (o.preRelease == null ? 0 : 1) : -1;
		}
		String[] a = preRelease.split("\\."), b = o.preRelease.split("\\.");
		for (int i = 0; i < Math.min(a.length, b.length); i++) {
			boolean an = a[i].matches("\\d+"), bn = b[i].matches("\\d+");
			// Numeric fields compare as numbers, so alpha.2 < alpha.10; a numeric field ranks
			// below a non-numeric one; other fields compare as text.
			c = an && bn ? Long.compare(Long.parseLong(a[i]), Long.parseLong(b[i])) : an != bn ? (an ? -1 : 1) : a[i].compareTo(b[i]);
			if (c != 0) {
				return c;
			}
		}
		// When all shared fields are equal, the shorter list is lower, so alpha < alpha.1.
		return Integer.compare(a.length, b.length);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Version && compareTo((Version) o) == 0;
	}

	@Override
	public int hashCode() {
		// Hashes the text without the build, matching equals, so 1.0.0+a and 1.0.0+b hash alike.
		return toComparableString().hashCode();
	}

	/** The version without its build part. */
	public String toComparableString() {
		return major + "." + minor + "." + patch + (preRelease == null ? "" : "-" + preRelease);
	}

	@JsonValue
	@Override
	public String toString() {
		return toComparableString() + (build == null ? "" : "+" + build);
	}
}
