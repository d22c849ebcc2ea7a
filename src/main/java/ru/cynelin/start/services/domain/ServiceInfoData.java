package ru.cynelin.start.services.domain;

import ru.cynelin.semver.Version;

/**
 * Information read from an installed service: its software version, null when unknown.
 */
public class ServiceInfoData {
	private final Version version;

	public ServiceInfoData(String version) {
		this.version = version == null ? null : Version.of(version);
	}

	public Version getVersion() {
		return version;
	}
}
