/*
 * Parses a migration name into its version and keeps the full name as its identity. equals and
 * hashCode use the name, and the ordering sorts by version first, so migrations sort in version
 * order while two distinct names never compare as equal.
 */
package ru.cynelin.start.services.db.migration;

import java.util.Comparator;

import ru.cynelin.semver.Version;

/**
 * A migration named &lt;major&gt;.&lt;minor&gt;.&lt;patch&gt;_&lt;description&gt;, e.g. 1.0.1_add_column.
 * The name is kept as is, so {@link #toString()} gives back what {@link #of(String)} parsed.
 */
public class Migration implements Comparable<Migration> {
	/**
	 * Breaks version ties by the full name, so 1.0.1_a sorts before 1.0.1_b; compareTo returns 0
	 * only for equal names.
	 */
	private static final Comparator<Migration> ORDER = Comparator.comparing(Migration::getVersion)
			.thenComparing(Migration::toString);
	private final String name;
	private final Version version;

	private Migration(String name, Version version) {
		this.name = name;
		this.version = version;
	}

	/**
	 * Only the part before the first underscore is parsed as the version, so "1.0.1_add_column"
	 * gives 1.0.1; a name without an underscore is parsed whole.
	 */
	public static Migration of(String name) {
		int separator = name.indexOf('_');
		return new Migration(name, Version.of(separator < 0 ? name : name.substring(0, separator)));
	}

	public Version getVersion() {
		return version;
	}

	@Override
	public int compareTo(Migration other) {
		return ORDER.compare(this, other);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Migration && name.equals(((Migration) o).name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	public String toString() {
		return name;
	}
}
