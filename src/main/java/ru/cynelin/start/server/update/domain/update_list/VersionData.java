package ru.cynelin.start.server.update.domain.update_list;

import ru.cynelin.semver.Version;

/**
 * The version a patch brings the product to.
 */
public class VersionData {
	private Version from;
	private Version to;

	public VersionData() {
	}

	public VersionData(Version from, Version to) {
		this.from = from;
		this.to = to;
	}

	public Version getTo() {
		return to;
	}
}
