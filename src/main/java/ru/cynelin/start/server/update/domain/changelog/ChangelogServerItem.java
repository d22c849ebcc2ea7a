/*
 * Bundles a version number, its release time and its titled change blocks; each setter returns
 * this, so an item can be filled in one chain.
 */
package ru.cynelin.start.server.update.domain.changelog;

import java.time.LocalDateTime;
import java.util.List;

import ru.cynelin.semver.Version;

/**
 * The changes of one released version.
 */
public class ChangelogServerItem {
	private Version version;
	/**
	 * LocalDateTime holds date and time with no zone or offset, so the value is used exactly as
	 * given.
	 */
	private LocalDateTime date;
	private List<ChangelogServerInfo> info;

	public Version getVersion() {
		return version;
	}

	public ChangelogServerItem setVersion(Version version) {
		this.version = version;
		return this;
	}

	public LocalDateTime getDate() {
		return date;
	}

	public ChangelogServerItem setDate(LocalDateTime date) {
		this.date = date;
		return this;
	}

	public List<ChangelogServerInfo> getInfo() {
		return info;
	}

	public ChangelogServerItem setInfo(List<ChangelogServerInfo> info) {
		this.info = info;
		return this;
	}
}
