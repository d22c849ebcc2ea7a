/*
 * Checks that Version orders numeric parts as numbers and puts a pre-release below its release,
 * and that the text from toString parses back to an equal Version.
 */
package ru.cynelin.semver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class VersionTest {

	@Test
	void numbersCompareNumericallyAndPreReleaseIsBelowRelease() {
		assertTrue(Version.of("1.10.0").gt(Version.of("1.9.9")));
		// A missing patch number must not count as higher than 0: "2.4" is at least 2.4.0.
		assertTrue(Version.of("2.4").ge(Version.of(2, 4, 0)));
		assertTrue(Version.of("1.2.0-rc.2").lt(Version.of("1.2.0")));
		// rc.10 above rc.2 shows that numeric identifiers compare as numbers; compared as text,
		// "10" would sort before "2".
		assertTrue(Version.of("1.2.0-rc.10").gt(Version.of("1.2.0-rc.2")));
		assertFalse(Version.of("1.2.0").isPreRelease());
	}

	/** The database keeps toString() and reads it back with of(); the build part does not make versions differ. */
	@Test
	void storedTextReadsBackEqualAndBadTextIsRefused() {
		Version version = Version.of("3.1.7-beta.1+20240101");
		assertEquals(version, Version.of(version.toString()));
		// The build suffix after '+' is absent from toComparableString.
		assertEquals("3.1.7-beta.1", version.toComparableString());
		assertEquals(Version.of("3.1.7-beta.1"), version);
		assertThrows(IllegalArgumentException.class, () -> Version.of("3.x"));
	}
}
